package com.norvono.dirigible.gear.file.properties;

/**
 * <pre>
 * 
 * 类描述：参数文件管理类
 * 
 * </pre>
 */

public class Parameter extends Configuration
{

	/**
	 * 参数配置文件路径
	 */
	public final static String CONFIGURATION_PATH = "conf";

	/**
	 * 参数配置文件
	 */
	public final static String PARAMETER_CONFIGURATION = "parameter.properties";

	
}
