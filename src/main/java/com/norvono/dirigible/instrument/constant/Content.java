package com.norvono.dirigible.instrument.constant;

/**
 * 响应集合
 */
public interface Content
{
	
	
	/**
	 * 资源内容
	 * */
	public static final String RESOURCE = "content";
	
	/**
	 * 响应字符
	 * */
	public static final String RESPONSE = "response";
	
	/**
	 * 成功标识
	 * */
	public static final String SUCCEED = "succeed";
	
	/**
	 * 成功响应字符
	 * */
	public static final String SUCCEED_RESPONSE = "Succeed: ";
	
	/**
	 * 错误标识
	 * */
	public static final String FAULT = "fault";
	
	/**
	 * 错误响应字符
	 * */
	public static final String FAULT_RESPONSE = "Fault: ";
	
	/**
	 * 资源标题
	 * */
	public static final String TITLE = "title";
	
	/**
	 * 资源条目
	 * */
	public static final String ITEM = "item";
	
	
}
