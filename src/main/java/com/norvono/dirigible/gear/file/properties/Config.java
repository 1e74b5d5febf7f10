/*
 * Flattens the element children of a DOM node into Object arrays, ordered by a list of tag names
 * the caller supplies. loadSimpleNode maps each element child to the value of its first child
 * node. loadComplexNode does the same for ordinary children, but passes children whose names
 * appear in childTages to loadSimpleNode, so one level of nesting can be read. Both look only at
 * the direct children of the node they are given and read no attributes.
 */
package com.norvono.dirigible.gear.file.properties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <pre>
 * 
 * 类描述：                                                            
 * 					配置信息获得类
 * 
 * </pre>  
 */

public class Config
{
	/**
	 * 获取指定节点下的元素子节点信息
	 * 	子节点名包含在childTages中时，使用childTages中对应的元素名通过loadSimpleNode转换该子节点，
	 * 	同名子节点的转换结果依次收集，最终以Object[]保存；
	 * 	其它子节点的值(首个子节点的值，没有则为空字符串)以包含一个Object[]的List保存，同名子节点以最后一个为准。
	 * 
	 * @param node 获取哪个节点
	 * @param tages 需要获得那些子节点
	 * @param childTages 需要转换的子节点名，以及需要获取该子节点的哪些元素
	 * @return 包含子元素信息的数组Object[] 按照tages的顺序排列；node、tages或childTages为null时返回null
	 * @throws Exception 
	 */
	public static Object[] loadComplexNode(Node node, String[] tages, Map<String, String[]> childTages) throws Exception
	{
		if (null == node || null == tages || childTages == null)
			return null;
		NodeList nodeList = node.getChildNodes();
		// Every entry holds a list. A converted tag gathers one row per occurrence, in document
		// order. An ordinary tag holds a single one-element row, which each later duplicate
		// replaces.
		Map<String, List<Object[]>> childrenByName = new HashMap<String, List<Object[]>>();
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			if (Node.ELEMENT_NODE == nodeList.item(i).getNodeType())
			{
				if (childTages.containsKey(nodeList.item(i).getNodeName()))
				{
					List<Object[]> childes = new ArrayList<Object[]>();
					// Reuses the list already built for this name, so repeated children are
					// appended instead of overwriting each other.
					if (childrenByName.containsKey(nodeList.item(i).getNodeName()))
						childes = childrenByName.get(nodeList.item(i).getNodeName());
					childes.add(loadSimpleNode(nodeList.item(i), childTages.get(nodeList.item(i).getNodeName())));
					childrenByName.put(nodeList.item(i).getNodeName(), childes);
				} else
				{
					List<Object[]> childes = new ArrayList<Object[]>();
					if (null != nodeList.item(i).getFirstChild())
						childes.add(new Object[] { nodeList.item(i).getFirstChild().getNodeValue() });
					else
						childes.add(new Object[] { new String() });
					childrenByName.put(nodeList.item(i).getNodeName(), childes);
				}
			}
		}

		// Example: with children name=x and two table children holding col a and col b, tages
		// {name, table} and childTages {table:{col}}, the result is [List[[x]], [[a],[b]]]. A tag
		// absent from the node leaves null in its slot.
		Object[] complexNode = new Object[tages.length];
		for (int i = 0; i < tages.length; i++)
		{
			// Converted tags become an Object[] of rows, but ordinary tags are stored as the List
			// itself, so callers must cast each position differently.
			if (childTages.containsKey(tages[i]) && null != childrenByName.get(tages[i]))
				complexNode[i] = childrenByName.get(tages[i]).toArray();
			else
				complexNode[i] = childrenByName.get(tages[i]);
		}
		return complexNode;
	}

	/**
	 * 获得指定节点下的元素子节点信息(值为各子节点的首个子节点的值，没有则为空字符串)
	 *  		    
	 * @param node 哪个节点下的哪些子节点
	 * @param tages 需要获取的元素子节点数组
	 * @return 包含子元素信息的数组Object[] 按照tages的顺序排列；参数为null或没有元素子节点时返回null
	 * @throws Exception 
	 */
	public static Object[] loadSimpleNode(Node node, String[] tages) throws Exception
	{
		if (null == node || null == tages)
			return null;
		NodeList nodeList = node.getChildNodes();
		Map<String, String> valuesByName = new HashMap<String, String>();
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			if (Node.ELEMENT_NODE == nodeList.item(i).getNodeType())
			{
				// An element whose first child is itself an element has a null node value in DOM,
				// so null is stored. Text is kept untrimmed, including whitespace.
				if (null != nodeList.item(i).getFirstChild())
					valuesByName.put(nodeList.item(i).getNodeName(), nodeList.item(i).getFirstChild().getNodeValue());
				else
					valuesByName.put(nodeList.item(i).getNodeName(), new String());
			}
		}

		// A node with no element children returns null instead of an array of nulls. Otherwise a
		// tag that was not found leaves null, and for duplicate names the last value wins.
		if (valuesByName.size() <= 0)
			return null;
		Object[] simpleNode = new Object[tages.length];
		for (int i = 0; i < tages.length; i++)
		{
			simpleNode[i] = valuesByName.get(tages[i]);
		}
		return simpleNode;
	}
	

}
