/*
 * Stand-in for IBM's MQTT client (com.ibm.micro.client.mqttv3.MqttCallback), a thin layer over
 * Eclipse Paho 1.2.5: MqttClient hands Paho's callbacks on in this form (the topic as an
 * MqttTopic).
 */
package com.ibm.micro.client.mqttv3;

public interface MqttCallback {

	void connectionLost(Throwable cause);

	void messageArrived(MqttTopic topic, MqttMessage message) throws Exception;

	void deliveryComplete(MqttDeliveryToken token);
}
