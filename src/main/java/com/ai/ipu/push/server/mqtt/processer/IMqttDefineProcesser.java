/*
 * Custom MQTT handling hooks registered per message type through MqttProcesserManager. Each hook
 * receives the context and the incoming message, and the later two also receive an ack message.
 */
package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * 定制化的MQTT报文处理: doStart、doProcesser返回false时不再继续处理
 */
public interface IMqttDefineProcesser {
	public boolean doStart(ChannelHandlerContext ctx, MqttMessage message);

	public boolean doProcesser(ChannelHandlerContext ctx, MqttMessage message, MqttMessage ackMessage);

	public void doEnd(ChannelHandlerContext ctx, MqttMessage message, MqttMessage ackMessage);
}
