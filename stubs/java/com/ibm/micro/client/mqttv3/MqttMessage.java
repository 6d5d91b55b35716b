/*
 * Stand-in for IBM's MQTT client (com.ibm.micro.client.mqttv3.MqttMessage), a thin layer over
 * Eclipse Paho 1.2.5: it is Paho's message (payload, QoS, retained).
 */
package com.ibm.micro.client.mqttv3;

public class MqttMessage extends org.eclipse.paho.client.mqttv3.MqttMessage {

	public MqttMessage(byte[] payload) {
		super(payload);
	}
}
