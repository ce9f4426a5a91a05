/*
 * Netty inbound handler for a line-based text protocol, shared by all pipelines, that parses each
 * incoming string into a message, answers it, and tracks registered accounts. A register message
 * binds the account to a new session for this connection, and a text message is accepted only if
 * its sender already has a session. Replies are written in channelRead0 but only go out when
 * channelReadComplete flushes. When a connection goes inactive, the open-connection count drops
 * and its session is removed.
 */
package com.ai.ipu.push.server.define.handler;

import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.define.parser.ParserManager;
import com.ai.ipu.push.server.define.prot.AbstractMessage;
import com.ai.ipu.push.server.define.prot.RegisterMessage;
import com.ai.ipu.push.server.define.prot.ReplyMessage;
import com.ai.ipu.push.server.define.prot.TextMessage;
import com.ai.ipu.push.server.session.DefaultSessionManager;
import com.ai.ipu.push.server.session.PushSession;
import com.ai.ipu.push.server.util.PushConstant;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

@ChannelHandler.Sharable
public class DefineProtServerHandler extends SimpleChannelInboundHandler<String> {

	/**
	 * Static and updated atomically because one shared instance serves every connection; it counts
	 * connections opened and not yet closed.
	 */
	private static final AtomicInteger counter = new AtomicInteger(0); // 记录打开的连接数量

	protected final Logger logger = Logger.getLogger(DefineProtServerHandler.class);
	private boolean isDebug = false;

	@Override
	public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
		super.handlerAdded(ctx);
		System.out.println(ctx.channel().id() + "进来了");
	}
	
	@Override
	public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
		super.handlerRemoved(ctx);
		System.out.println(ctx.channel().id() + "离开了");
	}

	/**
	 * 连接注册时回调
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		if(PushConfig.getEnableLog()) {
			logger.debug("[channelRegistered]服务端连接注册");
		}
	}

	/**
	 * 连接打开时回调
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {

		// 计数器自增
		counter.incrementAndGet();

		if (PushConfig.getEnableLog()) {
			logger.debug("[channelActive]服务端连接打开新连接[" + counter + "]");
		}

		System.out.println("================" + this.hashCode());
	}

	@Override
	public void channelRead0(ChannelHandlerContext ctx, String msg) throws Exception {
		if(PushConfig.getEnableLog()) {
			logger.debug("[channelRead0]服务端接收信息");
		}
		// 转为对应解析类
		AbstractMessage absMessage = ParserManager.parse(msg);

		// 设置回传信息
		ReplyMessage reply = null;

		// 判断消息类型
		if ("register".equals(absMessage.getType())) {
			// 此处为注册信息
			PushSession pushSession = new PushSession(ctx);
			RegisterMessage registerMessage = (RegisterMessage) absMessage;
			pushSession.setAccount(registerMessage.getAccount());
			// 放入session
			DefaultSessionManager.getInstance().putSession(registerMessage.getAccount(), pushSession);
			reply = new ReplyMessage();
			reply.setCode(PushConstant.CODE_200);
			reply.setAccount(registerMessage.getAccount());
			reply.setContent("注册成功");
		} else if ("text".equals(absMessage.getType())) {
			// 此处为文本信息
			TextMessage textMessage = (TextMessage) absMessage;
			String account = textMessage.getSender();
			reply = new ReplyMessage();
			// Example: a text message from sender "a1", whose account has no session, gets code
			// 403 with a not-registered text; once "a1" has registered, the same message gets 200.
			if (!DefaultSessionManager.getInstance().containsSession(account)) {
				// session中无对应的account
				reply.setCode(PushConstant.CODE_403);
				reply.setAccount(account);
				reply.setContent("账号+[" + account + "]未注册");
			} else {
				reply.setCode(PushConstant.CODE_200);
				reply.setAccount(account);
				reply.setContent("信息接收成功");
			}
		}

		// 回传信息
		if (reply != null) {
			if(PushConfig.getEnableLog()) {
				logger.debug("[reply]: " + reply.toString());
			}
			// write only queues the reply, with a CRLF terminator appended to its string form;
			// nothing reaches the client until the flush in channelReadComplete.
			ctx.channel().write(reply + "\r\n");
		} else {
			// 异常回传
			reply = new ReplyMessage();
			reply.setCode(PushConstant.CODE_405);
			reply.setContent("服务端处理异常");
			ctx.channel().write(reply + "\r\n");
		}
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		if(PushConfig.getEnableLog()) {
			logger.debug("[channelReadComplete]服务端读完信息");
		}
		// Sends every reply queued by the reads of this batch; without it, replies would stay
		// buffered.
		ctx.flush();
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// 计数器自减, 移除该连接注册的session
		counter.decrementAndGet();
		DefaultSessionManager.getInstance().removeSession(ctx);
		if (PushConfig.getEnableLog()) {
			logger.debug("[channelInactive]服务端连接关闭");
		}
	}

	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
		if (PushConfig.getEnableLog()) {
			logger.debug("[channelUnregistered]服务端连接注销");
		}
	}

	/**
	 * 出现异常时记录日志并关闭连接
	 * 
	 * @param ctx
	 * @param cause
	 * @throws Exception
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		logger.error("[exceptionCaught]:" + cause.getMessage());
		cause.printStackTrace();
		// For an active channel, closing it leads Netty to call channelInactive, which decrements
		// the counter and removes the session.
		ctx.close();
	}
}
