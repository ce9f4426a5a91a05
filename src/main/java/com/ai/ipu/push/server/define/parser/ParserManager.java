/*
 * Turns one JSON line into a message object chosen by its type field, and gives a bare placeholder
 * for types it does not map.
 */
package com.ai.ipu.push.server.define.parser;

import com.ai.ipu.push.server.define.prot.AbstractMessage;
import com.ai.ipu.push.server.define.prot.RegisterMessage;
import com.ai.ipu.push.server.define.prot.TextMessage;
import com.ai.ipu.push.server.util.PushConstant;
import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * 按JSON的type转为对应的消息类
 */
public class ParserManager {

	/**
	 * Filled only in the static block and only read afterwards.
	 */
	private static final Map<String, Class<? extends AbstractMessage>> messageClasses = new HashMap<String, Class<? extends AbstractMessage>>();

	static {
		messageClasses.put(PushConstant.TYPE_REGISTER, RegisterMessage.class);
		messageClasses.put(PushConstant.TYPE_TEXT, TextMessage.class);
	}

	public static AbstractMessage parse(String line) {
		// A line that is not a JSON object throws here; a line without a type field gives null.
		String type = JSON.parseObject(line).getString("type");
		Class<? extends AbstractMessage> messageClass = messageClasses.get(type);
		if (messageClass != null) {
			return JSON.parseObject(line, messageClass);
		}
		// 其他类型只带type, 由调用方回复405
		AbstractMessage message = new AbstractMessage() {
		};
		// An unmapped or absent type, for example {"type":"x"}, yields a message whose only field
		// is that type, here x or null.
		message.setType(type);
		return message;
	}
}
