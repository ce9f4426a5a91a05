/*
 * Serves the HTTP management port. It maps each request path to an IPushAction and collects
 * parameters from the query string and, for POST, from a form-encoded body. It writes the action's
 * result as plain text and then closes the connection. Unknown paths get 404, and action failures
 * get 500 with the exception message. It is sharable because MqttServer.main adds one instance to
 * every HTTP channel.
 */
package com.ai.ipu.push.server.http.handler;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.action.impl.ChannelStatusAction;
import com.ai.ipu.push.server.action.impl.DisconnectByIdAction;
import com.ai.ipu.push.server.util.PushConstant;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 请求路径对应管理动作: /channelStatus, /disconnectById; 查询串和POST表单参数传给动作
 */
@ChannelHandler.Sharable
public class NettyHttpServerHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

	private static final transient ILogger log = IpuLoggerFactory.createLogger(NettyHttpServerHandler.class);

	private static final Charset CHARSET = Charset.forName(PushConstant.ENCODE);

	/**
	 * Filled only in the static block; adding a path here exposes a new action.
	 */
	private static final Map<String, IPushAction> actions = new HashMap<String, IPushAction>();

	static {
		actions.put("/channelStatus", new ChannelStatusAction());
		actions.put("/disconnectById", new DisconnectByIdAction());
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
		// Parameters are percent-decoded with PushConstant.ENCODE. path() excludes the query, so
		// /channelStatus?clientId=a looks up /channelStatus.
		QueryStringDecoder uriDecoder = new QueryStringDecoder(request.uri(), CHARSET);
		IPushAction action = actions.get(uriDecoder.path());
		HttpResponseStatus status = HttpResponseStatus.OK;
		String text;
		if (action == null) {
			status = HttpResponseStatus.NOT_FOUND;
			text = "无此动作:" + uriDecoder.path();
		} else {
			IData params = new DataMap();
			putParams(params, uriDecoder);
			if (HttpMethod.POST.equals(request.method())) {
				// The body is parsed as a query string without a path, so a=1&b=2 gives two
				// parameters. Body values are put after query values, so they win when a name
				// appears in both; for other methods the body is ignored.
				putParams(params, new QueryStringDecoder(request.content().toString(CHARSET), CHARSET, false));
			}
			try {
				// String.valueOf turns a null result into the text null.
				text = String.valueOf(action.doAction(params));
			} catch (Exception e) {
				log.error("管理动作异常:" + uriDecoder.path(), e);
				status = HttpResponseStatus.INTERNAL_SERVER_ERROR;
				// An exception with no message gives the body null.
				text = String.valueOf(e.getMessage());
			}
		}
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(text, CHARSET));
		response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=" + PushConstant.ENCODE);
		// The length counts encoded bytes rather than characters, so multi-byte text is sized
		// correctly.
		response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
		// The connection closes after every response, so each request needs its own connection.
		ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
	}

	private static void putParams(IData params, QueryStringDecoder decoder) {
		for (Map.Entry<String, List<String>> param : decoder.parameters().entrySet()) {
			// Only the first value of a repeated name is kept: ?id=a&id=b gives id=a.
			params.put(param.getKey(), param.getValue().get(0));
		}
	}
}
