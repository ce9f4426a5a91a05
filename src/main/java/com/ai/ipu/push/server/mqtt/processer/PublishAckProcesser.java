/*
 * Handles a PUBACK from a client by logging its fixed and variable headers at info level, adding a
 * debug line with the clientId only when PushConfig.getEnableLog() is set, and returning null so
 * the handler sends no reply.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

import org.apache.log4j.Logger;

public class PublishAckProcesser implements IMqttProcesser {

    protected final Logger logger = Logger.getLogger(PublishAckProcesser.class);

    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
        Channel channel = ctx.channel();
        logger.info("receive PubAck..........");
        String clientId = NettyAttrUtil.takeClientId(channel);
        if(PushConfig.getEnableLog()) {
            logger.debug("clientId[" + clientId + "],Channel[" + channel + "]接收到publishAck~");
        }
        logger.info("puback head:"+msg.fixedHeader().toString()+","+msg.variableHeader().toString());
        return null;
    }
}
