/*
 * Reads and writes per-connection values stored as Netty channel attributes, chiefly the MQTT
 * client id and user name. It also releases a client's registrations. The attribute keys are
 * static constants, so every caller using them addresses the same slot on a given channel. Release
 * reads the stored client id, removes its route when the server runs as a cluster, and then
 * unregisters the id from MqttEntityManager.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.route.ServerRouteManager;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

/**
 * <pre>
 * NettyAttr属性保存类
 * Attribute设置与获取的工具类
 */
public class NettyAttrUtil {
    
    public static final String ATTR_CLIENTID = "ClientId";
    
    public static final String ATTR_USERNAME = "UserName";
    
    //@{ 注册属性的key(AttributeKey任何地方静态共有一个)
    //key - MQTT的ClientId
    private static final AttributeKey<String> ATTR_KEY_CLIENTID = AttributeKey.valueOf(ATTR_CLIENTID);
    //key - MQTT的UserName
    private static final AttributeKey<String> ATTR_KEY_USERNAME = AttributeKey.valueOf(ATTR_USERNAME);
    
    //@{ 属性设值相关方法
    
    /**
     * 描述:取得属性值(当前Channel相关的动态属性值)
     * 
     * @param <Type>
     * @param channel
     * @param key
     * @return
     */
    public static <Type> Type getAttribute(Channel channel, AttributeKey<Type> key) {
        // Returns null when the attribute was never set on this channel.
        return channel.attr(key).get();
    }
    
    /**
     * 描述:设置属性值(当前Channel相关的动态属性值)
     * 
     * @param <Type>
     * @param channel
     * @param key
     * @param value
     */
    public static <Type> void setAttribute(Channel channel, AttributeKey<Type> key, Type value) {
        channel.attr(key).set(value);
    }
    
    /**
     * 描述:存储客户端的唯一标识
     * 
     * @param channel
     * @param clientId
     */
    public static void saveClientId(Channel channel, String clientId) {
        channel.attr(ATTR_KEY_CLIENTID).set(clientId);
    }
    
    /**
     * 描述:获取客户端的唯一标识
     * 
     * @param channel
     * @return
     */
    public static String takeClientId(Channel channel) {
        return NettyAttrUtil.getAttribute(channel, ATTR_KEY_CLIENTID);
    }
    
    /**
     * 描述:存储客户端的用户名
     * 
     * @param channel
     * @param username
     */
    public static void saveUserName(Channel channel, String username) {
        channel.attr(ATTR_KEY_USERNAME).set(username);
    }

    /**
     * 描述:获取客户端的用户名
     * 
     * @param channel
     * @return
     */
    public static String takeUserName(Channel channel) {
        return getAttribute(channel, ATTR_KEY_USERNAME);
    }
    
    //@} 属性设值相关方法

    /**
     * 描述:释放连接的客户端资源
     * 
     * @param channel
     */
    public static void releaseClient(Channel channel) {
    	// Nothing is released for a channel that has no client id or an empty one.
    	String clientId = takeClientId(channel);
        if (clientId != null && !"".equals(clientId)) {
        	// A failing route removal is printed and ignored, so the local client entity is still
        	// unregistered below.
        	try {
        		//集群时需要从记录路由的地方移除此客户端
        		if (PushConfig.isCluster()){
        			ServerRouteManager.unregisterRouteServer(clientId);
        		}
        	} catch (Exception e){
        		e.printStackTrace();
        	}
        	
        	//本地连接的客户端实体记录需要移除
            MqttEntityManager.unregisterClientId(clientId);
        }
    }
    
}
