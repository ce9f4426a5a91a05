/*
 * Contract for per-topic handlers: they receive a published MQTT message with its topic and
 * channel, and offer a logging hook.
 */
package com.ai.ipu.push.server.topic;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

public interface ITopicResponse {
	public void doResponse(String topic, Channel channel, MqttPublishMessage mqttPubMsg) throws Exception;
	
	public void doLog(String topic, String method, String log) throws Exception ;
}
