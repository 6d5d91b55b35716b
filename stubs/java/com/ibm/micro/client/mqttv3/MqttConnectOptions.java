/*
 * Stand-in for IBM's MQTT client (com.ibm.micro.client.mqttv3.MqttConnectOptions), a thin layer
 * over Eclipse Paho 1.2.5: it is Paho's connect options (clean session, user name, password,
 * keep-alive, socket factory).
 */
package com.ibm.micro.client.mqttv3;

public class MqttConnectOptions extends org.eclipse.paho.client.mqttv3.MqttConnectOptions {
}
