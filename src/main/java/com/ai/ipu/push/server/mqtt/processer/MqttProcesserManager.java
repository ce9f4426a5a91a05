/*
 * Looks up the processor for an MQTT message type. It keeps a fixed built-in table and a separate
 * table of custom hooks that can be registered at runtime.
 */
package com.ai.ipu.push.server.mqtt.processer;

import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按报文类型取得处理类
 */
public class MqttProcesserManager {

	/**
	 * Filled once in the static block and only read afterwards, so a plain EnumMap serves lookups
	 * from all threads.
	 */
	private static final Map<MqttMessageType, IMqttProcesser> processers = new EnumMap<MqttMessageType, IMqttProcesser>(MqttMessageType.class);

	/**
	 * Concurrent because registration may run alongside lookups. A null type or hook throws, and a
	 * second registration for the same type replaces the first.
	 */
	private static final Map<MqttMessageType, IMqttDefineProcesser> defineProcessers = new ConcurrentHashMap<MqttMessageType, IMqttDefineProcesser>();

	static {
		processers.put(MqttMessageType.CONNECT, new ConnectProcesser());
		processers.put(MqttMessageType.PUBLISH, new PublishProcesser());
		processers.put(MqttMessageType.PUBACK, new PublishAckProcesser());
		processers.put(MqttMessageType.SUBSCRIBE, new SubscribeProcesser());
		processers.put(MqttMessageType.UNSUBSCRIBE, new UnsubscribeProcesser());
		processers.put(MqttMessageType.PINGREQ, new PingReqProcesser());
		processers.put(MqttMessageType.DISCONNECT, new DisconnectProcesser());
	}

	public static IMqttProcesser getProcesser(MqttMessageType type) {
		// Types not listed above, such as PUBREC or PUBCOMP, give null.
		return processers.get(type);
	}

	public static IMqttDefineProcesser getDefineProcesser(MqttMessageType type) {
		return defineProcessers.get(type);
	}

	public static void registerDefineProcesser(MqttMessageType type, IMqttDefineProcesser defineProcesser) {
		defineProcessers.put(type, defineProcesser);
	}
}
