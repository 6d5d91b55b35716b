/*
 * Stand-in for IBM's MQTT client (com.ibm.micro.client.mqttv3.MqttSecurityException), a thin
 * layer over Eclipse Paho 1.2.5: Paho's MqttSecurityException (e.g. bad user name or password).
 */
package com.ibm.micro.client.mqttv3;

public class MqttSecurityException extends MqttException {

	public MqttSecurityException(int reasonCode, Throwable cause) {
		super(reasonCode, cause);
	}
}
