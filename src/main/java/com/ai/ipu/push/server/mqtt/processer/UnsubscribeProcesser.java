/*
 * Unregisters each topic named in an UNSUBSCRIBE from the channel, then returns an UNSUBACK built
 * from the request.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

public class UnsubscribeProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {
		MqttUnsubscribeMessage msg = (MqttUnsubscribeMessage) message;
		for (String topic : msg.payload().topics()) {
			MqttEntityManager.unregisterTopic(ctx.channel(), topic);
		}
		// The ack is sent even for topics the client never subscribed to.
		return NettyMqttUtil.createMqttUnsubAckMessage(msg);
	}
}
