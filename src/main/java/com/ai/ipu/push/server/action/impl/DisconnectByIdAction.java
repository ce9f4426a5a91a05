/*
 * Closes the connection of one client, named by the client_id parameter, and returns a map whose
 * "msg" entry says whether a live channel entity was found. In cluster mode it also removes that
 * client's route entry, whether or not a local channel existed.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

public class DisconnectByIdAction implements IPushAction {

    final transient ILogger log = IpuLoggerFactory.createLogger(getClass());

    @Override
    public IData doAction(IData params) {
        String clientId = params.getString("client_id");

        ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
        IData result = new DataMap();
        if (channelEntity != null) {
            channelEntity.getChannel().close();

            result.put("msg", "断开任务成功[" + clientId + "]");
        } else {
            result.put("msg", "[" + clientId + "]无断开连接");
        }

        // Failures from the cluster check or from route removal are only logged, so the caller
        // still gets the result built above.
        try {
            if (PushConfig.isCluster()) {
                ServerRouteManager.unregisterRouteServer(clientId);
            }
        } catch (Exception e) {
            log.error("判断是否集群模式异常", e);
        }

        return result;
    }

}
