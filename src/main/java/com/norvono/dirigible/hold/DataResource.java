/*
 * Defines the contract for data sources: resource definition lookup and cache flushing.
 */
package com.norvono.dirigible.hold;

/**
 * 数据源：资源定义与缓存刷新。
 */
public interface DataResource {

	public Object[] getResourceDefinition(String identifier, String resource) throws Exception;

	public void flush() throws Exception;
}
