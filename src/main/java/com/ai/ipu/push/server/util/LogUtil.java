/*
 * Builds and emits two kinds of log records: UDP records sent to a log server, and lines written
 * through an ILogger. Both kinds join their fields with "##". The static initializer reads the UDP
 * host and port from PushConfig and turns UDP sending off unless the host is present and the port
 * is positive; each UDP method returns at once when sending is off. Channel-bound variants prefix
 * every line with a common block of code, time, client id, trace id, local host and local port.
 * The trace id is created once per channel and kept as a channel attribute.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.net.udp.UdpUtil;
import com.ai.ipu.common.date.TimeUtil;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.util.PushConstant.LogCode;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <pre>
 * 类名: LogUtil 
 *
 * 功能: 实现UDP日志、标准日志的拼装和输出
 */
public class LogUtil {

    
    public static final String separator = "##";      //日志分隔符
    
    public static final String LOG_CODE_KEY = "logCode";  //日志事件码key
    
    /**
     * Attribute under which getTraceId caches a channel's trace id, so all lines from one
     * connection carry the same id.
     */
    private static final AttributeKey<String> ATTR_TRACE_ID = AttributeKey.valueOf("TRACE_ID"); // 消息追踪id
    
    public static String udpHost = null;  //日志服务器host
    public static int udpPort = 0;  //日志服务器端口
    /**
     * Decided once, at class load, by the static block below; it stays false if reading or parsing
     * the configuration throws.
     */
    public static boolean isLog;   // 是否写日志
    
    static {
        //日志服务器在配置文件中的配置
        try {
            //读取日志服务器host
            udpHost = PushConfig.getValue("udpLogHost");
            ///读取日志服务器端口
            udpPort = Integer.parseInt(PushConfig.getValue("udpLogPort"));
        } catch (Exception e) {
            error(e);
        }
        
        //是否记录UDP日志
        if (udpHost == null || udpPort <= 0) {
            isLog = false;
        } else {
            isLog = true;
        }
    }
    
    /**
     * 描述:发送UDP日志(可附带日志码)
     * 
     * @param logCode  UDP日志码
     * @param contents UDP日志内容
     */
    public static void sendByUdp(LogCode logCode, String... contents) {
        if (!isLog) {
            return;
        }
        
        // Example: code 5 with contents "a" and "b" yields "5##a##b" once the trailing separator
        // is cut.
        StringBuilder udpLog = new StringBuilder();
        if (logCode != null) {
            udpLog.append(logCode.getCode()).append(separator);
        }
        // A null content is appended as the text "null".
        for (String content : contents) {
            udpLog.append(content).append(separator);
        }
        // 去除最后一个分隔符
        udpLog.setLength(udpLog.length() - separator.length());
        try {
        	// Send failures are printed and not rethrown, so a broken log server does not break
        	// the caller.
        	UdpUtil.send(udpHost, udpPort, udpLog.toString());
        } catch (Exception e) {
            error(e);
        }
    }
    
    /**
     * 描述:发送UDP日志(不带日志码,默认该日志为全部日志)
     * 
     * @param contents UDP日志内容
     */
    public static void sendByUdp(String... contents) {
        // With a null code the record starts directly with the first content.
        sendByUdp(null, contents);
    }

    /**
     * 描述:发送UDP日志(可附带日志码)
     * 
     * @param logCode  UDP日志码
     * @param contentMap UDP参数集合
     */
    public static void sendByUdp(LogCode logCode, LinkedHashMap<String, Object> contentMap) {
        if (!isLog) {
            return;
        }
        
        StringBuilder udpLog = new StringBuilder();
        if (logCode != null){
        	// The code is written as "key:value" like the entries, e.g. "logCode:3##k:v".
        	udpLog.append(LOG_CODE_KEY).append(":").append(logCode.getCode()).append(separator);
        }
        
        // LinkedHashMap keeps insertion order, so entries appear in the order they were put; a
        // null value prints as "null".
        for (Map.Entry<String, Object> entry : contentMap.entrySet()) {
        	udpLog.append(entry.getKey()).append(":").append(entry.getValue()).append(separator);
        }
        
        // 去除最后一个分隔符
        udpLog.setLength(udpLog.length() - separator.length());
        
        try {
        	UdpUtil.send(udpHost, udpPort, udpLog.toString());
        } catch (Exception e) {
            error(e);
        }
    }
    
    /**
     * 描述:发送UDP日志(不带日志码,默认该日志为全部日志)
     * 
     * @param contentMap UDP日志内容
     */
    public static void sendByUdp(LinkedHashMap<String, Object> contentMap) {
        sendByUdp(null, contentMap);
    }
    
    /**
     * 描述:记录建立连接的UDP日志
     * 
     * @param log
     * @param channel
     */
    public static void logConnect(ILogger log, Channel channel) {
        // Connect records hold eight key:value fields, and the last one is written without a
        // separator, so no trimming is needed.
        if (!isLog){
        	return;
        }
        try {
        	StringBuilder udpLog = new StringBuilder();
            udpLog.append(LOG_CODE_KEY).append(":").append(LogCode.connCode.getCode()).append(separator);
            udpLog.append("event:").append("建立连接").append(separator);
            // The client id reads as "null" when none was saved on the channel.
            udpLog.append("clientId:").append(NettyAttrUtil.takeClientId(channel)).append(separator);
            udpLog.append("time:").append(TimeUtil.getSysTime()).append(separator);
            udpLog.append("localHost:").append(IpUtil.getLocalHost(channel)).append(separator);
            udpLog.append("localPort:").append(IpUtil.getLocalPort(channel)).append(separator);
            udpLog.append("remoteHost:").append(IpUtil.getRemoteHost(channel)).append(separator);
            udpLog.append("remotePort:").append(IpUtil.getRemotePort(channel));
            UdpUtil.send(udpHost, udpPort, udpLog.toString());
            // This second copy goes to the ILogger only when PushConfig.getEnableLog() is true.
            debug(log, udpLog.toString());
        } catch (Exception e) {
        	// Any failure, whether in the time lookup, the address lookup or the send, is printed
        	// and swallowed.
        	error(e);
        }
    }
    
    /**
     * 描述:记录断开链接的UDP日志
     * 
     * @param log
     * @param channel
     */
    public static void logDisconnect(ILogger log, Channel channel) {
        if (!isLog){ 
        	return;
        }
        
        try {
        	StringBuilder udpLog = new StringBuilder();
            // Disconnect records use the same "key:value" layout as connect records.
            udpLog.append(LOG_CODE_KEY).append(":").append(LogCode.disconnCode.getCode()).append(separator);
            udpLog.append("event:").append("断开连接").append(separator);
            udpLog.append("clientId:").append(NettyAttrUtil.takeClientId(channel)).append(separator);
            udpLog.append("time:").append(TimeUtil.getSysTime()).append(separator);
            udpLog.append("localHost:").append(IpUtil.getLocalHost(channel)).append(separator);
            udpLog.append("localPort:").append(IpUtil.getLocalPort(channel)).append(separator);
            udpLog.append("remoteHost:").append(IpUtil.getRemoteHost(channel)).append(separator);
            udpLog.append("remotePort:").append(IpUtil.getRemotePort(channel));
            UdpUtil.send(udpHost, udpPort, udpLog.toString());
            debug(log, udpLog.toString());
        } catch (Exception e) {
        	error(e);
        }
    }
    
    /**
     * Writes the stack trace to standard error. It is used where no ILogger is at hand, including
     * the static initializer.
     */
    private static void error(Throwable tr) {
    	tr.printStackTrace();
    }
    
    /**
     * 描述:取得追踪ID, 没有则生成并保存.
     * 
     * @param channel
     * @return one tracetId
     */
    public static String getTraceId(Channel channel) {
        // The id is the decimal hash code of the channel's toString(), computed on the first
        // request and stored on the channel. Later calls return the stored value instead of
        // recomputing it.
        String traceId = NettyAttrUtil.getAttribute(channel, ATTR_TRACE_ID);
        if (traceId == null) {
            traceId = String.valueOf(channel.toString().hashCode());
            NettyAttrUtil.setAttribute(channel, ATTR_TRACE_ID, traceId);
        }
        return traceId;
    }
    
    /**
     * 描述:拼装日志公共内容
     * 
     * @param channel
     * @param logCode
     * @return
     */
    private static String jointCommon(Channel channel, LogCode logCode) {
        int code = logCode.getCode();
        String time = "";
        // If the clock lookup fails, time stays empty and the field remains as an empty slot
        // between separators, so the positions of the later fields do not shift.
        try {
            time = TimeUtil.getSysTime();
        } catch (Exception e) {
            error(e);
        }
        String clientId = NettyAttrUtil.takeClientId(channel);
        String traceId = getTraceId(channel);
        String host = IpUtil.getLocalHost(channel);
        int port = IpUtil.getLocalPort(channel);
        // The result ends with a separator so callers can append content directly, e.g.
        // "3##<time>##c1##<traceId>##<host>##1883##" followed by the message.
        StringBuilder buff = new StringBuilder();
        buff.append(code).append(separator);
        buff.append(time).append(separator);
        buff.append(clientId).append(separator);
        buff.append(traceId).append(separator);
        buff.append(host).append(separator);
        buff.append(port).append(separator);
        return buff.toString();
    }
    
    /**
     * Channel-bound variants always write, whatever PushConfig.getEnableLog() says; only the
     * two-argument debug and info check that switch.
     */
    public static void debug(ILogger log, Channel channel, LogCode logCode, String content) {
        log.debug(jointCommon(channel, logCode) + content);
    }
    
    public static void info(ILogger log, Channel channel, LogCode logCode, String content) {
        log.info(jointCommon(channel, logCode) + content);
    }
    
    public static void warn(ILogger log, Channel channel, LogCode logCode, String content) {
        log.warn(jointCommon(channel, logCode) + content);
    }
    
    public static void error(ILogger log, Channel channel, LogCode logCode, String content) {
        log.error(jointCommon(channel, logCode) + content);
    }
    
    public static void debug(ILogger log, String content) {
    	if (PushConfig.getEnableLog()){
    		log.debug(content);
    	}
    }
    
    public static void info(ILogger log, String content) {
    	if (PushConfig.getEnableLog()){
    		log.info(content);
    	}
    }
    
    /**
     * The two-argument warn and error write unconditionally, unlike debug and info just above.
     */
    public static void warn(ILogger log, String content) {
        log.warn(content);
    }
    
    public static void error(ILogger log, String content) {
        log.error(content);
    }
    
    /**
     * Code-only variants prefix just the code and a separator, e.g. "3##message", with no channel
     * fields.
     */
    public static void debug(ILogger log, LogCode logCode, String content) {
        log.debug(logCode.getCode() + separator + content);
    }
    
    public static void info(ILogger log, LogCode logCode, String content) {
        log.info(logCode.getCode() + separator + content);
    }
    
    public static void warn(ILogger log, LogCode logCode, String content) {
        log.warn(logCode.getCode() + separator + content);
    }
    
    public static void error(ILogger log, LogCode logCode, String content) {
        log.error(logCode.getCode() + separator + content);
    }
    
}
