/*
 * Stand-in for IBM's MQTT client (com.ibm.micro.client.mqttv3.MqttTopic), a thin layer over
 * Eclipse Paho 1.2.5: a topic of a client, to publish to, or the topic a message arrived on.
 */
package com.ibm.micro.client.mqttv3;

public class MqttTopic {

	private final org.eclipse.paho.client.mqttv3.MqttTopic topic;

	MqttTopic(org.eclipse.paho.client.mqttv3.MqttTopic topic) {
		this.topic = topic;
	}

	public String getName() {
		return topic.getName();
	}

	public MqttDeliveryToken publish(MqttMessage message) throws MqttPersistenceException, MqttException {
		try {
			return new MqttDeliveryToken(topic.publish(message));
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.from(e);
		}
	}

	@Override
	public String toString() {
		return getName();
	}
}
