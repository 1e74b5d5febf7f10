package com.norvono.dirigible.hold.xml;

import com.norvono.dirigible.hold.DataResource;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Each method reads one slot of the array built by XMLSource.getResource: 0 change-from, 1
 * change-to, 2 current, 3 document, 4 index, 5 sort.
 */
public interface XMLResource
	extends DataResource {

	/**
	 * 返回 XML Document。
	 * @param bundle 所属数据包
	 * @param resource 数据源标识
	 * @param data 取后数据
	 * @return XML Document
	 * @throws Exception
	 */
	public Document getDocument( 
		String bundle , 
		String resource , 
		Object[] data ) 
		throws Exception ;

	/**
	 * 返回数据源的当前有效的有序数据列表。
	 * @param bundle 所属数据包
	 * @param resource 数据源标识
	 * @param data 取后数据
	 * @return 数据源的当前有效的有序数据列表
	 * @throws Exception
	 */
	public List<Object[]> getCurrent( 
		String bundle , 
		String resource , 
		Object[] data ) 
		throws Exception ;

	/**
	 * 返回换代前数据列表。
	 * @param bundle 所属数据包
	 * @param resource 数据源标识
	 * @param data 取后数据
	 * @return 换代前数据列表
	 * @throws Exception
	 */
	public Map<String, String> getChangeFromList( 
		String bundle , 
		String resource , 
		Object[] data ) 
		throws Exception ;

	/**
	 * 返回换代后数据列表。
	 * @param bundle 所属数据包
	 * @param resource 数据源标识
	 * @param data 取后数据
	 * @return 换代后数据列表
	 * @throws Exception
	 */
	public Map<String, String> getChangeToList( 
		String bundle , 
		String resource , 
		Object[] data ) 
		throws Exception ;

	/**
	 * 返回索引排序数据列表。
	 * @param bundle 所属数据包
	 * @param resource 数据源标识
	 * @param data 取后数据
	 * @return 索引排序数据列表
	 * @throws Exception
	 */
	public List<Object[]> getIndex( 
		String bundle , 
		String resource , 
		Object[] data ) 
		throws Exception ;

	/**
	 * 返回用于展示的排序数据列表。
	 * @param bundle 所属数据包
	 * @param resource 数据源标识
	 * @param data 取后数据
	 * @return 用于展示的排序数据列表
	 * @throws Exception
	 */
	public List<Object[]> getSort( 
		String bundle , 
		String resource , 
		Object[] data ) 
		throws Exception ;
	
}
