package com.norvono.dirigible.instrument.constant;

/**
 * 分隔符集合
 */
public interface Separator 
{
	
	
	//----------------------------------------------------------------------------------------------------------------------------------------------------
	//------------ 符号 -----------------------------------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------------------------------------------------------------
	
	
	/**
	 * 点 . 
	 */
	public static final String REFERENCE = ".";
	
	/**
	 * 键值分隔符  :
	 */
	public static final String KEY = ":";
	
	/**
	 * 属性区间分隔符  减号作为区间符号
	 */
	public static final String TITLE = "-";	
	
	/**
	 * 属性数值集分隔符
	 */
	public static final String ITEM = ",";		
	
	/**
	 * 源属性分隔符
	 */
	public static final String SEMICOLON = ";";			
	
	/**
	 * 配置参数空格
	 */
	public static final String BLANK = " ";
	
	/**
	 * HTTP路径斜杠  /
	 */
	public static final String HTTP_PATH = "/";
	
	/**
	 * HTTP参数分隔符
	 */
	public static final String HTTP_PARAMETER = "?";
	
	/**
	 * HTTP参数连接符
	 */
	public static final String HTTP_PARAMETER_CONNECTOR = "&";
	
	/**
	 * 下划线  _
	 */
	public static final String UNDERLINE = "_";			
	
}
