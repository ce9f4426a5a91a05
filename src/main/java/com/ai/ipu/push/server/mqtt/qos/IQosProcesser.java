/*
 * Hook given a channel and a QoS 1 publish whose PUBACK is awaited.
 */
package com.ai.ipu.push.server.mqtt.qos;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

/**
 * QoS 1 下发消息等待PUBACK的处理
 */
public interface IQosProcesser {
	public void monitorAck(Channel channel, MqttPublishMessage publishMessage);
}
