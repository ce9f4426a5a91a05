/*
 * Registers each topic filter of a SUBSCRIBE for the channel at the requested QoS, then answers
 * with a SUBACK.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

import java.util.ArrayList;
import java.util.List;

public class SubscribeProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {
		MqttSubscribeMessage msg = (MqttSubscribeMessage) message;
		// 按请求的QoS授权
		List<Integer> grantedQos = new ArrayList<Integer>();
		// Produces one return code per filter, in request order, as SUBACK requires. Every
		// requested level is granted unchanged, so filters at QoS 0 then 2 give [0, 2].
		for (MqttTopicSubscription subscription : msg.payload().topicSubscriptions()) {
			MqttEntityManager.registerTopic(ctx.channel(), subscription.topicName(), subscription.qualityOfService());
			grantedQos.add(subscription.qualityOfService().value());
		}
		return NettyMqttUtil.createMqttSubAckMessage(msg, new MqttSubAckPayload(grantedQos));
	}
}
