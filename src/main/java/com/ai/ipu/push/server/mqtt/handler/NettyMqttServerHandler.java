/*
 * Netty inbound handler, marked sharable so one instance serves every channel and keeps no
 * per-channel fields. Each decoded MqttMessage goes through an optional custom processor's
 * doStart, then the standard processor for its type, then the custom doProcesser, the write of any
 * ack, the custom doEnd and, for PUBLISH, release of its buffer. A false from doStart or
 * doProcesser ends the pipeline at that point. On disconnect it logs and either releases the
 * client's cached data or resets the release flag kept by MqttEntityManager, and on errors it
 * closes the channel.
 */
package com.ai.ipu.push.server.mqtt.handler;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.disconnect.DisconnectManager;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.processer.IMqttDefineProcesser;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;
import com.ai.ipu.push.server.util.LogUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.PushConstant;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.ReadTimeoutException;

@ChannelHandler.Sharable
public class NettyMqttServerHandler extends ChannelInboundHandlerAdapter {

	static final transient ILogger log = IpuLoggerFactory.createLogger(NettyMqttServerHandler.class.getName());

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        LogUtil.debug(log, "连接：[ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) +" ,channel:" +ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {

		LogUtil.debug(log, ctx.channel(), PushConstant.LogCode.disconnCode, "连接断开");
        LogUtil.debug(log, "channel status;active:" + ctx.channel().isActive() + ";registered:" + ctx.channel().isRegistered() + ";open:" + ctx.channel().isOpen() + ";writable:" + ctx.channel().isWritable());

        super.channelInactive(ctx);

        DisconnectManager.getDisconnect().sendLog(ctx.channel());


		LogUtil.logDisconnect(log, ctx.channel());

        // The flag is false only for a channel that ConnectProcesser closed because the same
        // clientId connected again. For such a channel the client release is skipped, since a
        // newer connection holds that clientId, and the flag goes back to true.
        if (MqttEntityManager.isReleaseFlag(ctx.channel().id())) {
            // 正常释放 清除缓存数据
            NettyAttrUtil.releaseClient(ctx.channel());
        } else {
            MqttEntityManager.setReleaseFlag(ctx.channel().id(), true);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object message
    ) throws Exception {
        // An MQTT decoder must sit before this handler in the pipeline; any other message object
        // fails this cast.
        MqttMessage msg = (MqttMessage) message;

        if (msg == null || msg.fixedHeader() == null) {
			log.debug("receive " + (msg==null?"msg is null":"msg.fixedHeader is null"));
            return;
        }

        IMqttDefineProcesser defineProcesser = null;

        // -------------------1.如果定制化的接口中有对应的处理类------------------------------

        defineProcesser = MqttProcesserManager.getDefineProcesser(msg.fixedHeader().messageType());

        // The custom processor is looked up by message type and may be absent; when present,
        // doStart can veto the message before any standard handling.
        if (defineProcesser != null) {
            // -------------------2.定制化的前置处理------------------------------
            boolean isContinue = defineProcesser.doStart(ctx, msg);
            if(!isContinue){
				log.debug("return by"+msg.fixedHeader().messageType()+"::doStart");
                return;
            }
        }

        IMqttProcesser processer = MqttProcesserManager.getProcesser(msg.fixedHeader().messageType());
        // Message types without a registered standard processor are dropped without a reply.
        if (processer == null) {
			log.debug("return by "+msg.fixedHeader().messageType()+"::unknown messageType");
            return;
        }
        // -------------------3.处理MQTT相关协议--------------------------------

        MqttMessage ackMessage = processer.process(ctx, msg);
        if(PushConfig.getEnableLog()){
			log.debug("[channelRead][ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel())+",channel:"+ctx.channel());
        }
        // -------------------4.定制化的处理逻辑--------------------------------

        if (defineProcesser != null) {
			log.debug("enter doProcesser");
            // doProcesser sees the ack before it is sent; returning false suppresses both the
            // write and doEnd.
            boolean isContinue = defineProcesser.doProcesser(ctx, msg, ackMessage);
            if(!isContinue){
				log.debug("return by "+msg.fixedHeader().messageType()+"::defineProcesser return");
                return;
            }
        }

        // -------------------5.写返回信息--------------------------------
        if (ackMessage != null && ctx.channel().isOpen()) {
            // 返回值如果是DisconnectMessage的话，则应该及时关闭链接
            if (ackMessage.fixedHeader().messageType() == MqttMessageType.DISCONNECT) {
                // We close the channel on disconnect
                if(ctx.channel().isWritable()) {
					log.debug("disconnect by :"+ackMessage);
                    // A DISCONNECT ack closes the channel once the write completes; a channel that
                    // cannot take writes is closed at once without sending.
                    ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE);
                }else{
					log.debug("channel isn't writable.closed. [ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()));
                    ctx.close();
                }
            } else {
                if(ctx.channel().isWritable()) {
					log.debug("send ackMessage by :"+ackMessage);
                   // Other acks keep the connection open and close it only if the write fails. A
                   // processor returning null, such as a refused CONNECT that already wrote its
                   // own CONNACK, sends nothing here.
                   ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
                }else{
					log.debug("channel isn't writable.closed [ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()));
                    ctx.close();
                }
            }
        }

        // -------------------6.定制化的处理逻辑--------------------------------
        if (defineProcesser != null) {
			log.debug("enter doEnd by "+msg.fixedHeader().messageType());
            defineProcesser.doEnd(ctx, msg, ackMessage);
        }
        if (msg instanceof MqttPublishMessage) {
            release((MqttPublishMessage) msg);
        }
    }

    /**
     * Decrements the reference count until Netty reports the buffer freed, so the message is
     * released however many times it was retained; with a count of 2, the first release returns
     * false and the second true.
     */
    private void release(MqttPublishMessage msg) {
        boolean released = false;
        while (!released) {
            released = msg.release();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        try {
            if (cause instanceof ReadTimeoutException) {
                log.error(".....MQTT.......readTimeOut.............Trying reconnect to client.........");
                // On a read timeout, a PINGRESP with QoS 0 and remaining length 0 is queued,
                // closing on failure, before the channel is closed below like on any other error.
                MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0);
                MqttMessage message = MqttMessageFactory.newMessage(header, null, null);
                ctx.write(message).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        cause.printStackTrace();

        // Every exception, read timeout or not, ends with the channel closed, which in turn fires
        // channelInactive.
        ctx.close();
    }
}
