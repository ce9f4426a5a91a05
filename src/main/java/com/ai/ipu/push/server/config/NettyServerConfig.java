/*
 * Holds Netty socket and channel settings as strings loaded once, when the class is first used,
 * from resource bundles, and parses them into typed values on every getter call. The built-in
 * bundle under the package path is loaded first. Then a custom "netty_server" bundle is tried,
 * falling back to "mqtt_server"; if neither loads, only an info line is logged.
 */
package com.ai.ipu.push.server.config;

import com.ai.ipu.basic.file.ResourceBundleUtil;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.mqtt.MqttServer;

public class NettyServerConfig {

    private static final ILogger logger = IpuLoggerFactory.createLogger(NettyServerConfig.class);

    private static String SO_BACKLOG;
    private static String SO_REUSEADDR;
    private static String TCP_NODELAY;
    private static String SO_KEEPALIVE;
    private static String CHANNEL_CONN_TIMEOUT;
    private static String CHANNEL_IDLE_TIMEOUT;
    private static String SO_LINGER;
    
    static {
        try {
            ResourceBundleUtil.initialize("com/ai/ipu/push/server/config/netty_server", NettyServerConfig.class);
            // 继续加载自定义配置文件, netty_server不存在时尝试mqtt_server
            try {
                ResourceBundleUtil.initialize("netty_server", NettyServerConfig.class);
            } catch (Exception e) {
                try {
                    ResourceBundleUtil.initialize("mqtt_server", NettyServerConfig.class);
                } catch(Exception e1) {
                    logger.info("netty_server自定义配置文件未定义");
                }
            }
        } catch (Exception e) {
            logger.error(MqttServer.getMqttPort() + "配置文件加载失败:" + e.getMessage(), e);
        }
    }
    
    /**
     * A null or non-numeric value makes Integer.parseInt throw NumberFormatException on each call.
     * The boolean getters instead return false for null or for anything other than "true" in any
     * letter case.
     */
    public static int getSoBacklog() {
        return Integer.parseInt(SO_BACKLOG);
    }

    public static boolean getSoReuseaddr() {
        return Boolean.parseBoolean(SO_REUSEADDR);
    }

    public static boolean getTcpNodelay() {
        return Boolean.parseBoolean(TCP_NODELAY);
    }
    
    public static boolean getSoKeepalive() {
        return Boolean.parseBoolean(SO_KEEPALIVE);
    }
    
    public static int getChannelConnTimeout() {
        return Integer.parseInt(CHANNEL_CONN_TIMEOUT);
    }
    
    public static int getChannelIdleTimeout() {
        return Integer.parseInt(CHANNEL_IDLE_TIMEOUT);
    }

    public static int getSoLinger() {
        return Integer.parseInt(SO_LINGER);
    }
}
