/*
 * Stand-in for IBM's MQTT client (com.ibm.micro.client.mqttv3.MqttClient), a thin layer over the
 * served Eclipse Paho 1.2.5 MqttClient, which does the real MQTT work. Paho's callback
 * messageArrived(String, MqttMessage) is handed on as the IBM form with an MqttTopic, and Paho's
 * exceptions as the IBM ones. A null persistence is Paho's MemoryPersistence.
 */
package com.ibm.micro.client.mqttv3;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClient {

	private final org.eclipse.paho.client.mqttv3.MqttClient client;

	public MqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
		try {
			client = new org.eclipse.paho.client.mqttv3.MqttClient(serverURI, clientId,
					persistence == null ? new MemoryPersistence() : persistence);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.from(e);
		} catch (IllegalArgumentException e) {
			// Paho refuses a malformed server URI this way
			throw new MqttException(org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_CLIENT_EXCEPTION, e);
		}
	}

	public void setCallback(final MqttCallback callback) {
		if (callback == null) {
			client.setCallback(null);
			return;
		}
		client.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {
			@Override
			public void connectionLost(Throwable cause) {
				callback.connectionLost(cause);
			}

			@Override
			public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message)
					throws Exception {
				MqttMessage m = new MqttMessage(message.getPayload());
				m.setQos(message.getQos());
				m.setRetained(message.isRetained());
				callback.messageArrived(getTopic(topic), m);
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
				callback.deliveryComplete(new MqttDeliveryToken(token));
			}
		});
	}

	public void connect(MqttConnectOptions options) throws MqttSecurityException, MqttException {
		try {
			client.connect(options);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public MqttTopic getTopic(String topic) {
		return new MqttTopic(client.getTopic(topic));
	}

	public void subscribe(String topicFilter, int qos) throws MqttSecurityException, MqttException {
		try {
			client.subscribe(topicFilter, qos);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public void unsubscribe(String topicFilter) throws MqttException {
		try {
			client.unsubscribe(topicFilter);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public void disconnect() throws MqttException {
		try {
			client.disconnect();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.from(e);
		}
	}
}
