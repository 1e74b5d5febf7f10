package com.norvono.dirigible.instrument.constant;

/**
 * 文件关键字集合 File KeySystem
 */
public interface Archives 
{
	
	
	//----------------------------------------------------------------------------------------------------------------------------------------------------
	//------------ 文件常量 --------------------------------------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------------------------------------------------------------	

	
	/**
	 * 文件类型 - 目录
	 */
	public static final String DIRECTORY = "directory";
	
	/**
	 * 文件夹
	 */
	public static final String FOLDER = "folder";	
	
	/**
	 * 资源路径
	 */
	public static final String PATH = "path";
	
	/**
	 * 父资源节点
	 */
	public static final String PARENT = "parent";	
	
	/**
	 * 文件类型 - 文件
	 */
	public static final String FILE = "file";		
	
	/**
	 * 文件类型 - HTML
	 */
	public static final String HTML = "html";
	
	/**
	 * 文件类型 - XML
	 */
	public static final String XML = "xml";
	
	/**
	 * 文件类型 - XSL
	 */
	public static final String XSL = "xsl";
	
	/**
	 * 文件类型 - JAR
	 */
	public static final String JAR = "jar";
	
	/**
	 * 文件类型 - ZIP
	 */
	public static final String ZIP = "zip";
	
	/**
	 * 文件类型 - CSS
	 */
	public static final String CSS = "css";
	
	/**
	 * 文件类型 - JS
	 */
	public static final String JS = "js";
	
	/**
	 * 文件类型 - IMAGE
	 */
	public static final String IMAGE = "image";
	
	/**
	 * Flash
	 */
	public static final String FLASH = "flash";
	
	/**
	 * 临时文件夹
	 */
	public static final String TEMPORARY = "temporary";
	
	/**
	 * 系统配置文件
	 */
	public static final String PROPERTIES = "properties";
	
	/**
	 * 控制台注册信息
	 */
	public static final String CONSOLE_FILE = "CONSOLE.MF";	
	
	/**
	 * 主注册信息
	 */
	public static final String MAIN_FILE = "MAIN.MF";
	
	/**
	 * 服务注册信息
	 */
	public static final String SERVICE_FILE = "SERVICE.MF";
	
	/**
	 * 应用注册信息
	 */
	public static final String SERVE_FILE = "SERVE.MF";
	
	/**
	 * 刷新注册信息
	 */
	public static final String FLUSH_FILE = "FLUSH.MF";
	
	
	/**
	 * 组件注册信息
	 */
	public static final String BUDDLE_FILE = "BUDDLE.MF";
}
