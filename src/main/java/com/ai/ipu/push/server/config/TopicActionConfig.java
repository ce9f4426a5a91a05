/*
 * Reads topic-action.xml from the classpath once, on the first lookup, into a map from topic name
 * to that topic's attribute map. It then answers which class handles a topic and whether that
 * topic is flushed.
 */
package com.ai.ipu.push.server.config;

import com.ai.ipu.common.xml.Dom4jHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * topic处理类配置初始化
 */
public class TopicActionConfig extends AbstractConfig {

	private static final String TOPIC_ACTION_FILE = "topic-action.xml";

	private static final String TOPIC_PATH = "topic";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_CLASS = "class";
	private static final String ATTR_FLUSH = "flush";

	private static volatile TopicActionConfig config = null;

	protected TopicActionConfig() throws Exception {
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Map<String,?> loadConfig() throws Exception {
		Dom4jHelper dh = new Dom4jHelper(getClass().getClassLoader().getResourceAsStream(TOPIC_ACTION_FILE));
		// Each item of the topics list is a map, and its topic_attr entry holds that element's
		// attributes.
		List<Map<String,Object>> topics = (List<Map<String,Object>>) dh.getAll().get("topics");
		Map<String,Object> topicsMap = new HashMap<String,Object>();
		for (Map<String,Object> topic : topics) {
			Map<String,Object> attrsMap = (Map<String,Object>) topic.get(TOPIC_PATH + "_attr");
			// Items without attributes are skipped; when a name repeats, the last item wins.
			if (attrsMap != null) {
				topicsMap.put((String)attrsMap.get(ATTR_NAME), attrsMap);
			}
		}
		return topicsMap;
	}

	// 只在首次创建时加锁
	protected static TopicActionConfig getInstance() throws Exception {
		// The volatile field lets later callers skip the lock, and the second check stops two
		// threads from both loading the file.
		if(config == null) {
			synchronized (TopicActionConfig.class) {
				if(config == null) {
					config = new TopicActionConfig();
				}
			}
		}
		return config;
	}

	//topic对应的处理类, 未配置时返回null
	public static String getClass(String topic) throws Exception {
		return getInstance().getAttrValue(topic, ATTR_CLASS);
	}

	//flush不为false时回复PUBACK
	public static boolean isFlush(String topic) throws Exception {
		// Only the exact text false disables flushing; a missing topic or attribute gives null and
		// therefore true.
		return !"false".equals(getInstance().getAttrValue(topic, ATTR_FLUSH));
	}
}
