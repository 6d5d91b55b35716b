/*
 * Stand-in for IBM's MQTT client (com.ibm.micro.client.mqttv3.MqttPersistenceException), a thin
 * layer over Eclipse Paho 1.2.5: Paho's MqttPersistenceException.
 */
package com.ibm.micro.client.mqttv3;

public class MqttPersistenceException extends MqttException {

	public MqttPersistenceException(int reasonCode, Throwable cause) {
		super(reasonCode, cause);
	}
}
