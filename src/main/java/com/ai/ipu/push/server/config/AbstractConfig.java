/*
 * Base for config holders that load their entries once, in the constructor, into one static map
 * keyed by the subclass simple name. A second instance of the same class replaces the first one's
 * entries.
 */
package com.ai.ipu.push.server.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 配置基类: 实例化时加载配置, 按配置类的类名保存
 */
public abstract class AbstractConfig {

	//配置类名 - 该类加载的配置
	protected static Map<String, Map<String, ?>> configsMap = new ConcurrentHashMap<String, Map<String, ?>>();

	protected AbstractConfig() throws Exception {
		// loadConfig runs before the subclass constructor body and its instance initializers, so
		// it may rely only on static state.
		configsMap.put(getClass().getSimpleName(), loadConfig());
	}

	protected abstract Map<String,?> loadConfig() throws Exception;

	/**
	 * 取得配置项name的属性attr, 没有时返回null
	 */
	public String getAttrValue(String name, String attr) throws Exception {
		// An unknown item name gives null before the attribute lookup.
		Map<?, ?> attrsMap = (Map<?, ?>) configsMap.get(getClass().getSimpleName()).get(name);
		return attrsMap == null ? null : (String) attrsMap.get(attr);
	}
}
