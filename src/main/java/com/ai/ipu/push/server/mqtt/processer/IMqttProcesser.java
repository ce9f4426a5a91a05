/*
 * Handles one MQTT message type; MqttProcesserManager maps each supported type to one
 * implementation.
 */
package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * MQTT报文处理: 返回要回写的报文, null表示不回写
 */
public interface IMqttProcesser {
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message);
}
