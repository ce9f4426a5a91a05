/*
 * Reports a snapshot of connection counts as a map with three entries: the server-wide channel
 * count from the metrics collector, plus the sizes of the MQTT channel-entity and topic-entity
 * registries. The params argument is not read.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.metrics.ServerMetricsCollector;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

public class ChannelStatusAction implements IPushAction {

    @Override
    public IData doAction(IData params) {
        IData result = new DataMap();

        result.put("channel_count", ServerMetricsCollector.countChannel());
        result.put("channel_entity_count", MqttEntityManager.getChannelEntitys().size());
        result.put("topic_entity_count", MqttEntityManager.getTopicEntitys().size());
        return result;
    }

}
