/*
 * Starts the line-based JSON protocol server on the port saved in DefineServerManager. It binds
 * through MqttServer.bind, so it shares that class's event loops and socket options and returns
 * once bound.
 */
package com.ai.ipu.push.server.define;

import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.define.handler.DefineProtServerHandler;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.DefineServerManager;
import com.ai.ipu.push.server.util.PushConstant;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.nio.charset.Charset;

/**
 * 自定义协议服务端: 每行一条JSON消息
 */
public class DefineProtServer implements INettyServer {

	/**
	 * The longest accepted line is 1 MiB; a longer line fails decoding instead of being buffered
	 * without bound.
	 */
	private static final int MAX_LINE_LENGTH = 1024 * 1024;

	@Override
	public void start() throws Exception {
		final Charset charset = Charset.forName(PushConstant.ENCODE);
		// One handler instance goes into every connection's pipeline, so it must be marked
		// sharable and hold no per-connection state in its fields.
		final DefineProtServerHandler handler = new DefineProtServerHandler();
		MqttServer.bind(DefineServerManager.takeServerPort(), new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) {
				// Frames are split at line ends and decoded to strings in PushConstant.ENCODE
				// before the handler sees them; strings written back are encoded with the same
				// charset.
				ch.pipeline().addLast(new LineBasedFrameDecoder(MAX_LINE_LENGTH), new StringDecoder(charset),
						new StringEncoder(charset), handler);
			}
		});
	}
}
