/*
 * Text message parsed from JSON; it adds the sender field.
 */
package com.ai.ipu.push.server.define.prot;

/**
 * 文本消息
 */
public class TextMessage extends AbstractMessage {

	private String sender;

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}
}
