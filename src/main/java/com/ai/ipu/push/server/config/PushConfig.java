/*
 * Reads push-config.xml from the classpath into a lazily created singleton and exposes named
 * settings through static getters. The constructor caches the limit-host entries in a synchronized
 * map, and the same map later caches the enableLog flag, which setEnableLog can override at run
 * time. loadConfig builds a separate name-to-attributes map from the config elements. getValue
 * reads a setting's value attribute through the inherited getAttrValue.
 */
package com.ai.ipu.push.server.config;

import com.ai.ipu.common.xml.Dom4jHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地机器配置信息初始化
 */
public class PushConfig extends AbstractConfig {

	private static final String ROOT_PATH = "configs";
	
	private static final String PUSH_CONFIG_FILE = "push-config.xml";
	
	private static final String CONFIG_PATH = "config";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_VALUE = "value";
	
	//白名单配置
	private static final String LIMIT_HOST_PATH = "/limit-hosts/limit-host";
	
	
	/**
	 * Declared volatile so that the double-checked locking in getInstance hands other threads a
	 * fully constructed instance.
	 */
	private static volatile PushConfig config = null;
	//保存不同配置的对应map
	private Map<String,Object> datasMap;

	protected PushConfig() throws Exception {
		Dom4jHelper dh = new Dom4jHelper(getClass().getClassLoader().getResourceAsStream(PUSH_CONFIG_FILE));
		datasMap = Collections.synchronizedMap(new HashMap<String, Object>());
		//白名单
		datasMap.put(LIMIT_HOST_PATH, dh.getAttributes(ROOT_PATH + LIMIT_HOST_PATH));
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	protected Map<String,?> loadConfig() throws Exception {
		Dom4jHelper dh = new Dom4jHelper(getClass().getClassLoader().getResourceAsStream(PUSH_CONFIG_FILE));
		Map<String,Object> originData = dh.getAll();
		
		//配置列表
		List<Map<String,Object>> configs = (List<Map<String,Object>>)originData.get("configs");
		Map<String,Object> attrsMap = null;
		Map<String,Object> configsMap = new HashMap<String,Object>();
		// Each entry contributes its config_attr map, keyed by that map's name attribute. Entries
		// without attributes are skipped, and a later entry with the same name replaces an earlier
		// one.
		for (Map<String,Object> config : configs) {
			attrsMap = (Map<String,Object>) config.get(CONFIG_PATH + "_attr");
			if (attrsMap != null) {
				configsMap.put((String)attrsMap.get(ATTR_NAME), attrsMap);
			}
		}
		return configsMap;
	}
	
	// 只在首次创建时加锁
	protected static PushConfig getInstance() throws Exception {
		if(config == null) {
			synchronized (PushConfig.class) {
				if(config == null) {
					config = new PushConfig();
				}
			}
		}
		return config;
	}
	
	public Map<String, Object> getDatasMap() {
		return datasMap;
	}
	
	
	
	
	//获取白名单
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> getLimitHosts() throws Exception {
		return (List<Map<String, String>>) getInstance().getDatasMap().get(LIMIT_HOST_PATH);
	}

	/**
	 * Returns _default only when the lookup yields null; any other value, including an empty one,
	 * is returned unchanged.
	 */
	public static String getValue(String name,String _default) throws Exception{
		String value = getValue(name);
		if(value==null)
			return _default;
		return value;
	}
	
	public static String getValue(String name) throws Exception {
		return getInstance().getAttrValue(name, ATTR_VALUE);
	}
	
	public static Map<String,?> getConfig() throws Exception{
		getInstance();
		return configsMap.get(PushConfig.class.getSimpleName());
	}
	/***************************
	 * 下面写各个属性
	 ***************************
	 */
	public static boolean isCluster() throws Exception {
	    // Anything other than the exact string "false", including a missing setting, selects
	    // cluster mode.
	    return !"false".equals(getValue("isCluster"));
	}

	public static boolean getEnableLog() {
        boolean result = false;
        try {
            // The first call caches the configured value, and later calls read the cache, so
            // afterwards only setEnableLog changes it. A missing setting is cached as null, which
            // counts as enabled. If loading throws, the stack trace is printed and false is
            // returned.
            if (!getInstance().getDatasMap().containsKey("enableLog")) {
                getInstance().getDatasMap().put("enableLog", getValue("enableLog")); 
            }
            result = !"false".equals(getInstance().getDatasMap().get("enableLog"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
	
    public static void setEnableLog(String enableLog) {
        try {
            getInstance().getDatasMap().put("enableLog", enableLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
