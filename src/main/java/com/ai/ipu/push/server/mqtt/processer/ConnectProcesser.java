/*
 * Handles CONNECT by accepting only MQTT 3.1 or 3.1.1 and requiring a non-empty clientId. It
 * authenticates unless NettyHttpUtil.isHostLimit accepts the remote host, evicts any live channel
 * with the same clientId, records the clientId on the channel and in MqttEntityManager, and in
 * cluster mode registers a route to this server. Every refusal writes its own CONNACK, closes the
 * channel after the flush and returns null so the handler writes nothing more; success returns an
 * accepted CONNACK for the handler to send. sessionPresent is always the negation of cleanSession.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.auth.AuthManager;
import com.ai.ipu.push.server.auth.IAuthenticator;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.route.RouteEntity;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.LogUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyHttpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.ai.ipu.push.server.util.PushConstant;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttVersion;

public class ConnectProcesser implements IMqttProcesser {

	private static final transient ILogger log = IpuLoggerFactory.createLogger(ConnectProcesser.class);


	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {
		LogUtil.debug(log, "enter connectProcess");
		Channel channel = ctx.channel();
		MqttConnectMessage msg = (MqttConnectMessage) message;

		boolean cleanSession = msg.variableHeader().isCleanSession();

		MqttConnectPayload payload = msg.payload();
		String clientId = payload.clientIdentifier();
		MqttConnAckMessage connAckMessage;

		// 检测协议版本
		if (msg.variableHeader().version() != MqttVersion.MQTT_3_1.protocolLevel()
				&& msg.variableHeader().version() != MqttVersion.MQTT_3_1_1.protocolLevel()) {
			// Protocol level 3 is MQTT 3.1 and 4 is 3.1.1; a client sending level 5 gets
			// CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION.
			connAckMessage = connAck(MqttConnectReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION, !cleanSession);
			ctx.writeAndFlush(connAckMessage).addListener(ChannelFutureListener.CLOSE);
			LogUtil.debug(log, "bad protocol version:" + msg.variableHeader().version());
			return null;
		}

		// 检测clientID是否为空,防止出现空指针异常
		if (clientId == null || clientId.length() == 0) {
			// Both null and empty identifiers are refused before the id is used as a map key or
			// written to logs.
			connAckMessage = connAck(MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED, !cleanSession);
			ctx.writeAndFlush(connAckMessage).addListener(ChannelFutureListener.CLOSE);
			LogUtil.debug(log, "clientId is null");
			return null;
		}

		String host = IpUtil.getRemoteHost(channel);
		try {
			// Credentials are checked only when isHostLimit returns false; a host for which it
			// returns true connects without authentication.
			if (!NettyHttpUtil.isHostLimit(host)) {
				// 不在白名单内，校验账户密码
				if (!authenticate(ctx, msg, clientId)) {
					// authenticate has already written a refusal CONNACK and scheduled the close,
					// so only logging is left here.
					LogUtil.debug(log, "valid false;clientId:" + clientId);
					return null;
				}
			}
		} catch (Exception e) {
			log.error(MqttServer.getMqttPort() + " 客户端IP限制异常", e);
			// If the host check throws, the client is refused as server unavailable rather than
			// let through.
			connAckMessage = connAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE, !cleanSession);
			ctx.writeAndFlush(connAckMessage).addListener(ChannelFutureListener.CLOSE);
			return null;
		}

		// 同一clientId已有连接，踢掉旧channel关闭
		ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
		if (channelEntity != null) {
			LogUtil.debug(log, "close old channel;clientId:" + clientId + ";traceId:" + channelEntity.getChannel().hashCode());
			// The old channel's release flag is set before closing it, so its channelInactive sees
			// false and skips releasing client data while this new connection takes over the
			// clientId.
			MqttEntityManager.setReleaseFlag(channelEntity.getChannel().id(), false);
			channelEntity.getChannel().close();
		}
        // The clientId is stored on the channel before registration, because subscribe and
        // unsubscribe read it back from the channel attribute.
        NettyAttrUtil.saveClientId(channel, clientId);
		MqttEntityManager.registerClientId(clientId, channel);
        try {
            if (PushConfig.isCluster()) {
                // In cluster mode the route maps this clientId to this node's local address and
                // HTTP port; a failed or throwing registration refuses the connection as server
                // unavailable.
                String localHost = IpUtil.getLocalHost(channel);
                // clientId,web服务器
                if (!ServerRouteManager.registerRouteServer(clientId,
                        new RouteEntity(clientId, localHost, MqttServer.getHttpPort()))) {
                    ctx.writeAndFlush(connAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE, !cleanSession))
                            .addListener(ChannelFutureListener.CLOSE);
					LogUtil.debug(log, "cache client info error;clientId:" + clientId);
                    return null;
                }
            }
        } catch (Exception e){
			log.error("判断是否集群模式异常", e);
            ctx.writeAndFlush(connAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE, !cleanSession))
                    .addListener(ChannelFutureListener.CLOSE);
            return null;
        }
		// 构建返回报文
		LogUtil.logConnect(log, channel);
		LogUtil.debug(log, "[clientId:"+clientId+"] build connAck Message success");
		LogUtil.debug(log, "channel status;active:" + ctx.channel().isActive() + ";registered:" + ctx.channel().isRegistered() + ";open:" + ctx.channel().isOpen() + ";writable:" + ctx.channel().isWritable());
		LogUtil.debug(log, channel, PushConstant.LogCode.connCode, msg.toString());

		// With cleanSession true the CONNACK reports no stored session, and with false it reports
		// one.
		return connAck(MqttConnectReturnCode.CONNECTION_ACCEPTED, !cleanSession);
	}

	private boolean authenticate(ChannelHandlerContext ctx, MqttConnectMessage msg, String clientId) {
		Channel channel = ctx.channel();
		boolean cleanSession = msg.variableHeader().isCleanSession();
		// 判断是否有用户名、密码
		if (msg.variableHeader().hasUserName()) {
			// Without a username the client is refused as bad credentials. A username with no
			// password passes a null password string to the authenticator, along with the
			// payload's password bytes.
			IAuthenticator authenticator = AuthManager.getAuthenticator();
			String password = null;
			if (msg.variableHeader().hasPassword()) {
				password = msg.payload().password();
			}
			if (!authenticator.checkValid(channel, clientId, msg.payload().userName(), password, msg.payload().passwordInBytes())) {
				ctx.writeAndFlush(connAck(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD, !cleanSession))
						.addListener(ChannelFutureListener.CLOSE);
				LogUtil.debug(log, "valid false;clientId:" + clientId 
				        + ",userName:"+msg.payload().userName());
				return false;
			}
			// The username is kept on the channel only after the authenticator accepts it.
			NettyAttrUtil.saveUserName(channel, msg.payload().userName());
		} else {
			ctx.writeAndFlush(
					connAck(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD, !cleanSession))
					.addListener(ChannelFutureListener.CLOSE);
			LogUtil.debug(log, "valid false;clientId:" + clientId + ",userName is null,variableHeader:" + msg.variableHeader().toString());
			return false;
		}
		return true;
	}

	/**
	 * 构建返回报文 可变报头
	 * 
	 * @param returnCode
	 * @param sessionPresent
	 * @return
	 */
	private MqttConnAckMessage connAck(MqttConnectReturnCode returnCode, boolean sessionPresent) {
		return NettyMqttUtil.createMqttConnAckMessage(returnCode, sessionPresent);
	}
}
