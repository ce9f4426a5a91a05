/*
 * Holds shared constants for the push server: protocol prefix, charset, status and message type
 * strings, session and config keys, MQTT QoS cache names, and numeric log event codes.
 * NettyMqttUtil uses ENCODE both to turn publish content into bytes and to turn payload bytes back
 * into text.
 */
package com.ai.ipu.push.server.util;

public class PushConstant {
    /**
     * Read from the JVM system properties when the class loads, so it follows the platform running
     * the server.
     */
    public static final String LINE_SEPARATOR = System.getProperties().getProperty("line.separator");

    public final static byte MESSAGE_SEPARATE = 8;

    public final static int INIT_SIZE = 128;

    public static final String PREFIX_PROTOCOL = "tcp://";
    /** 编码格式 */
    public static final String ENCODE = "UTF-8";
    /** 心跳时间 */
    public static final int HEARTBEAT_TIME = 10000;

    /**
     * Status codes are kept as strings, not ints.
     */
    public static final String CODE_404 = "404";
    public static final String CODE_403 = "403";
    public static final String CODE_405 = "405";

    public static final String CODE_200 = "200";
    public static final String CODE_206 = "206";
    public static final String CODE_500 = "500";

    public static final String TYPE_TEXT = "text";
    public static final String TYPE_REGISTER = "register";
    public static final String TYPE_REPLY = "reply";
    public static final String TYPE_FILE = "file";

    public static final String VERSION = "VERSION";
    public static final String REQUEST_URI = "REQUEST_URI";
    public static final String X_STATUS_CODE = "X_STATUS_CODE";
    public static final String X_RESULT_INFO = "X_RESULT_INFO";

    /**
     * Numeric result flags, separate from the string status codes above.
     */
    public final static int CODE_SUCCESS = 1;
    public final static int CODE_FAIL = -1;

    /**
     * Key strings for the session's account, heartbeat and bind time attributes.
     */
    public static class PushSession {
        public final static String KEY_ACCOUNT = "account";
        public final static String KEY_HEARTBEAT = "heartbeat";
        public final static String KEY_BIND_TIME = "bindtime";
    }

    public static class Config {
        /**
         * The default is a package-path resource name, while NETTY_SERVER_CONFIG is a bare name.
         */
        public final static String NETTY_SERVER_DEFAULT_CONFIG = "com/ai/ipu/push/server/config/netty_server";
        public final static String NETTY_SERVER_CONFIG = "netty_server";
        public final static String SERVER_REGISTER_KEY = "serverRegisterKey";
        public final static String MGMT_SERVER = "mgmtServer";
        public final static String IS_CLUSTER = "isCluster";
        public final static String UDP_LOG_HOST = "udpLogHost";
        public final static String UDP_LOG_PORT = "udpLogPort";
        public final static String ENABLE_LOG = "enableLog";
    }

    public static class Mqtt {
        public final static String QOS_CACHE_SUFFIX = "_qos1";
        public final static String QOS_CACHE = "ssn";
    }

    /**
     * Event codes run from 100 to 105 in declaration order; getCode returns that number, not the
     * enum ordinal (0 to 5).
     */
    public enum LogCode {

        /**
         * 事件编码
         */
        connCode(100),
        disconnCode(101),
        receiveCode(102),
        processSuccess(103),
        processFailed(104),
        other(105);

        /**
         * Set once by the constructor and never changed afterwards.
         */
        private int code;

        private LogCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
