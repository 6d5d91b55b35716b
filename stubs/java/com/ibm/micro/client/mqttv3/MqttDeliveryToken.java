/*
 * Stand-in for IBM's MQTT client (com.ibm.micro.client.mqttv3.MqttDeliveryToken), a thin layer
 * over Eclipse Paho 1.2.5: it wraps Paho's delivery token of a published message.
 */
package com.ibm.micro.client.mqttv3;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

public class MqttDeliveryToken {

	private final IMqttDeliveryToken token;

	MqttDeliveryToken(IMqttDeliveryToken token) {
		this.token = token;
	}

	public boolean isComplete() {
		return token.isComplete();
	}

	/** 等待发送完成（QoS 1时为服务器确认），超时抛出MqttException */
	public void waitForCompletion(long timeout) throws MqttSecurityException, MqttException {
		try {
			token.waitForCompletion(timeout);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.from(e);
		}
	}

	@Override
	public String toString() {
		return "MqttDeliveryToken[" + token.getMessageId() + "]";
	}
}
