/*
 * Creates one MessageListControler together with the handler and returns that same instance on
 * every call.
 */
package com.gartevo.fcc.mqtt;

/**
 * 即时消息的入口（MyApp.getIMHandler()）：消息列表的控制。
 */
public class IMHandler {

	private final MessageListControler messageListControler = new MessageListControler();

	public MessageListControler getMessageListControler() {
		return messageListControler;
	}
}
