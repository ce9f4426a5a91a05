/*
 * Reads the textual IP address and the port of either end of a channel.
 */
package com.ai.ipu.push.server.util;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * 连接两端的地址和端口
 */
public class IpUtil {

    public static String getRemoteHost(Channel channel) {
        return host(channel.remoteAddress());
    }

    public static int getRemotePort(Channel channel) {
        return port(channel.remoteAddress());
    }

    public static String getLocalHost(Channel channel) {
        return host(channel.localAddress());
    }

    public static int getLocalPort(Channel channel) {
        return port(channel.localAddress());
    }

    // 连接已关闭时地址可能为null
    private static String host(SocketAddress address) {
        return address == null ? null : ((InetSocketAddress) address).getAddress().getHostAddress();
    }

    private static int port(SocketAddress address) {
        // Port 0 stands for a missing address.
        return address == null ? 0 : ((InetSocketAddress) address).getPort();
    }
}
