/*
 * Base message that holds the type discriminator ParserManager uses to pick a subclass.
 */
package com.ai.ipu.push.server.define.prot;

/**
 * 自定义协议消息, type为PushConstant.TYPE_*
 */
public abstract class AbstractMessage {

	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
