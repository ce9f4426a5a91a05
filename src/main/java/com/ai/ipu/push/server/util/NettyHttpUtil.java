/*
 * Checks a host against the limit-host list from PushConfig.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.config.PushConfig;

import java.util.Map;

public class NettyHttpUtil {

    /**
     * host是否在白名单(limit-host)内
     */
    public static boolean isHostLimit(String host) throws Exception {
        for (Map<String, String> limitHost : PushConfig.getLimitHosts()) {
            if (limitHost.get("host").equals(host)) {
                return true;
            }
        }
        return false;
    }
}
