/*
 * Stand-in for IBM's MQTT client (com.ibm.micro.client.mqttv3.MqttException), a thin layer over
 * Eclipse Paho 1.2.5 which does the real MQTT work: Paho's exception is carried as the cause and
 * its reason code kept.
 */
package com.ibm.micro.client.mqttv3;

public class MqttException extends Exception {

	private final int reasonCode;

	public MqttException(int reasonCode, Throwable cause) {
		super(cause == null ? "MqttException (" + reasonCode + ")" : cause.getMessage(), cause);
		this.reasonCode = reasonCode;
	}

	public int getReasonCode() {
		return reasonCode;
	}

	/** Paho的异常转为对应的IBM异常 */
	static MqttException from(org.eclipse.paho.client.mqttv3.MqttException e) {
		if (e instanceof org.eclipse.paho.client.mqttv3.MqttSecurityException) {
			return new MqttSecurityException(e.getReasonCode(), e);
		}
		if (e instanceof org.eclipse.paho.client.mqttv3.MqttPersistenceException) {
			return new MqttPersistenceException(e.getReasonCode(), e);
		}
		return new MqttException(e.getReasonCode(), e);
	}
}
