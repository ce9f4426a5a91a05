/*
 * Entry point and MQTT server kind. main registers the mqtt and define server classes, saves both
 * ports in DefineServerManager and binds the HTTP management port. It then instantiates and starts
 * the server chosen by key, which reads its port back from DefineServerManager. Every bind goes
 * through bind, so all ports share the two static event loop groups and the socket options from
 * NettyServerConfig.
 */
package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.config.NettyServerConfig;
import com.ai.ipu.push.server.define.DefineProtServer;
import com.ai.ipu.push.server.http.handler.NettyHttpServerHandler;
import com.ai.ipu.push.server.metrics.ServerMetricsCollector;
import com.ai.ipu.push.server.mqtt.handler.NettyMqttServerHandler;
import com.ai.ipu.push.server.util.DefineServerManager;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.timeout.ReadTimeoutHandler;

/**
 * 启动类: 参数 [serverKey] [serverPort] [httpPort], 默认 mqtt 1883 8080
 */
public class MqttServer implements INettyServer {

	private static final ILogger log = IpuLoggerFactory.createLogger(MqttServer.class);

	/**
	 * One boss thread accepts connections for every bound port; workerGroup, with its default
	 * thread count, handles all connection I/O.
	 */
	private static final EventLoopGroup bossGroup = new NioEventLoopGroup(1);
	private static final EventLoopGroup workerGroup = new NioEventLoopGroup();

	public static void main(String[] args) throws Exception {
		// Arguments are positional: define 9000 starts the define server on 9000 with HTTP on the
		// default 8080. A non-numeric port throws NumberFormatException.
		String serverKey = args.length > 0 ? args[0] : "mqtt";
		int serverPort = args.length > 1 ? Integer.parseInt(args[1]) : 1883;
		int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 8080;

		DefineServerManager.registerDefineServer("mqtt", MqttServer.class);
		DefineServerManager.registerDefineServer("define", DefineProtServer.class);
		// Ports are saved before anything starts, because start() reads the server port back from
		// DefineServerManager.
		DefineServerManager.saveServerPort(serverPort);
		DefineServerManager.saveHttpPort(httpPort);

		// HTTP管理端口
		final NettyHttpServerHandler httpHandler = new NettyHttpServerHandler();
		// HTTP binds first, so a busy HTTP port stops startup before the push server opens.
		bind(httpPort, new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) {
				// The aggregator joins a request of up to 1 MiB into one FullHttpRequest, which is
				// the type the handler accepts.
				ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1024 * 1024), httpHandler);
			}
		});
		// The chosen class needs a public no-argument constructor for newInstance.
		DefineServerManager.takeDefineServer(serverKey).newInstance().start();
	}

	@Override
	public void start() throws Exception {
		final ServerMetricsCollector metricsCollector = new ServerMetricsCollector();
		final NettyMqttServerHandler mqttHandler = new NettyMqttServerHandler();
		bind(DefineServerManager.takeServerPort(), new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) {
				// The read timeout comes first, so it sees every inbound read and closes
				// connections silent for the configured seconds. The decoder comes before the
				// collector and handler, so they receive MqttMessage objects.
				ch.pipeline().addLast(new ReadTimeoutHandler(NettyServerConfig.getChannelIdleTimeout()), new MqttDecoder(),
						MqttEncoder.INSTANCE, metricsCollector, mqttHandler);
			}
		});
	}

	/**
	 * 按NettyServerConfig的参数绑定端口, 绑定成功后返回
	 */
	public static void bind(int port, ChannelInitializer<SocketChannel> initializer) throws Exception {
		ServerBootstrap bootstrap = new ServerBootstrap();
		bootstrap.group(bossGroup, workerGroup)
				.channel(NioServerSocketChannel.class)
				.option(ChannelOption.SO_BACKLOG, NettyServerConfig.getSoBacklog())
				.option(ChannelOption.SO_REUSEADDR, NettyServerConfig.getSoReuseaddr())
				.childOption(ChannelOption.TCP_NODELAY, NettyServerConfig.getTcpNodelay())
				.childOption(ChannelOption.SO_KEEPALIVE, NettyServerConfig.getSoKeepalive())
				.childOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, NettyServerConfig.getChannelConnTimeout())
				.childOption(ChannelOption.SO_LINGER, NettyServerConfig.getSoLinger())
				.childHandler(initializer);
		// sync waits for the bind and rethrows its failure, for example when the port is already
		// in use.
		bootstrap.bind(port).sync();
		log.info("端口[" + port + "]启动成功");
	}

	public static int getMqttPort() {
		// Returns the saved server port, whichever server kind was started.
		return DefineServerManager.takeServerPort();
	}

	public static int getHttpPort() {
		return DefineServerManager.takeHttpPort();
	}
}
