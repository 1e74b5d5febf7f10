/*
 * Lazily created singleton that holds no state and has nothing but getInstance.
 */
package com.norvono.dirigible.bridge;

/**
 * 流程配置处理者
 */
public class ConfigConverter {

	private static ConfigConverter converter;

	private ConfigConverter() {
		return;
	}

	/**
	 * @return ConfigConverter
	 */
	public static ConfigConverter getInstance() {
		if (converter == null)
			converter = new ConfigConverter();
		return converter;
	}

}
