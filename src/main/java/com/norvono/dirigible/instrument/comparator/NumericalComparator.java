package com.norvono.dirigible.instrument.comparator;

import java.util.Comparator;
import java.util.Map;

/***
 * 数字顺序
 */
public class NumericalComparator implements Comparator<Object>
{
		
	/**
	 * 是否逆序作比较
	 * */
	private boolean isReverse;	


	//-----------------------------  如果是Map类型的字符串数组参数  ------------------------------------
	
	/**
	 * Map结构元素中参与比较的键值，按顺序依次比较 例如：
	 * 
	 * key[0]="user"
	 * */
	private String keys[];
	
	
	//-----------------------------  如果是数组数组类型的字符串数组参数  ---------------------------------
	
	/**
	 * 数组结构元素中参与比较的索引值，按顺序依次比较 例如：
	 * 
	 * positions[0]=0
	 * */
	private int positions[];	
	
	
	//------------------------------------------------------------------------------------->>>>>>	
	
	
	/**
	 * 私有化的构造方法，应该避免直接利用new方式来实例化该类，应该使用getInstance()方法来获取实例
	 */
	private NumericalComparator()
	{
		super();
	}	
	
	
	/**
	 * 获取该类的实例
	 * @return NumericalComparator.this
	 */
	public static NumericalComparator getInstance()
	{
		return new NumericalComparator();
	}

	/**
     * Compares its two arguments for order. Returns a negative integer,
     * zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second.<p>
     * 比较两个数组或者对象的数值大小<br>
     * 如果使用该比较器来排序，那么在排序之前，必须设置与比较器匹配的参数，即：keys或positions字段
     * @param one the first object to be compared
     * @param two the second object to be compared
     * @return a negative integer, zero, or a positive integer as the first argument is
     *		less than, equal to, or greater than the second.
     * */
	@Override
	public int compare(Object one, Object two)
	{		
		//如果排序关键字符、排序关键字符索引都没有设置，或者排序关键字符长度为0，排序关键字符的索引值长度为0，那么比较结果为相等，返回0
		if((keys == null || keys.length <= 0) && (positions == null || positions.length <= 0))
		{
			return 0;
		}			
		
		//如果是Map类型
		if(keys != null)
		{
			// keys wins when both are set. An empty non-null keys array returns 0 without
			// consulting positions.
			return compareByKeys(one, two);
		}
		//如果是数组类型
		else if(positions != null)
		{
			return compareByPositions(one, two);
		}
		
		//其他数据类型，一般不会运行到这里
		return 0;		
	}
	
	/**
	 * Compares its two arguments for order.  Returns a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second.
	 * 按照给定的关键字即指定的关键字的属性值作为比较的内容，属性值按Double解析，解析失败时返回0<br>
     * @param one the first object to be compared
     * @param two the second object to be compared
     * @return a negative integer, zero, or a positive integer as the first argument is
	 *		less than, equal to, or greater than the second.
	 */
	public int compareByKeys(Object one, Object two)
	{		
		try
		{
			//依照关键符key[0]比较，如果比较结果相等，依照第二次顺序的排序关键字符key[1]比较
			for(int i = 0; i < keys.length; i++)
			{	
				//如果参数one即当前的对象不存在某个给定属性，那么该两者属性比较结果时，当前对象应该在其下级，不应该有属性的对象在其上级，因此逻辑上返回1，排在后面
				if(one == null || ((Map<?, ?>)one).get(keys[i]) == null)
				{
					// A null object or a missing value sorts after the other. If both lack it, they
					// are equal on this key.
					if(two == null || ((Map<?, ?>)two).get(keys[i]) == null) continue;
					return 1;
				}	
				//如果参数two即目标的对象不存在某个给定属性，那么该两者属性比较结果时，目标对象应该在其下级，不应该有属性的对象在其上级，因此逻辑上当前对象应该位于目标对象的上级，应该返回-1，排在前面。
				else if(two == null || ((Map<?, ?>)two).get(keys[i]) == null)
				{
					return -1;
				}			

				//取得两个对象的属性值，先转为字符串再解析为数值
				Double lOne = Double.valueOf(String.valueOf(((Map<?, ?>)one).get(keys[i])));
				Double lTwo = Double.valueOf(String.valueOf(((Map<?, ?>)two).get(keys[i])));
				
				//已经到了最后一项参数，不必再比较下一项参数，直接返回当前这一项参数的比较结果
				if(i == keys.length - 1)
				{
					// On the last key the result, including 0, is returned directly.
					return isReverse ? (lTwo.compareTo(lOne)) : (lOne.compareTo(lTwo));
				}
				//如果这一次比较的返回的结果不是相等的，那么直接返回，不再进行下一次参数的比较
				else if((isReverse ? (lTwo.compareTo(lOne)) : (lOne.compareTo(lTwo))) != 0)
				{
					return isReverse ? (lTwo.compareTo(lOne)) : (lOne.compareTo(lTwo));
				}
			}
			// This is reached when keys is empty, or when both lack the remaining keys.
			return 0;
		}
		catch(Exception e)
		{
			// Non-numeric text or a non-Map argument makes the pair equal instead of aborting the
			// sort.
			return 0;
		}		
	}
	
	/**
	 * Compares its two arguments for order.  Returns a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second.
	 * 按照给定的索引即指定的索引位置的属性值作为比较的内容，属性值按Double解析，解析失败时返回0<br>
     * @param one the first object to be compared
     * @param two the second object to be compared
     * @return a negative integer, zero, or a positive integer as the first argument is
	 *		less than, equal to, or greater than the second.
	 */
	public int compareByPositions(Object one, Object two)
	{		
		try
		{
			//依照索引positions[0]比较，如果比较结果相等，依照第二次顺序的索引positions[1]比较
			for(int i = 0; i < positions.length; i++)
			{	
				//如果参数one即当前的对象不存在某个给定属性，那么该两者属性比较结果时，当前对象应该在其下级，不应该有属性的对象在其上级，因此逻辑上返回1，排在后面
				if(one == null || ((Object[])one)[positions[i]] == null)
				{
					// Missing values sort last, as in compareByKeys. An out-of-range index or a
					// non-array argument ends up as 0 in the catch below.
					if(two == null || ((Object[])two)[positions[i]] == null) continue;
					return 1;
				}	
				//如果参数two即目标的对象不存在某个给定属性，那么该两者属性比较结果时，目标对象应该在其下级，不应该有属性的对象在其上级，因此逻辑上当前对象应该位于目标对象的上级，应该返回-1，排在前面。
				else if(two == null || ((Object[])two)[positions[i]] == null)
				{
					return -1;
				}			

				//取得两个对象的属性值，先转为字符串再解析为数值
				Double lOne = Double.valueOf(String.valueOf(((Object[])one)[positions[i]]));
				Double lTwo = Double.valueOf(String.valueOf(((Object[])two)[positions[i]]));

				//已经到了最后一项参数，不必再比较下一项参数，直接返回当前这一项参数的比较结果
				if(i == positions.length - 1)
				{
					return isReverse ? (lTwo.compareTo(lOne)) : (lOne.compareTo(lTwo));
				}
				//如果这一次比较的返回的结果不是相等的，那么直接返回，不再进行下一次参数的比较
				else if((isReverse ? (lTwo.compareTo(lOne)) : (lOne.compareTo(lTwo))) != 0)
				{
					return isReverse ? (lTwo.compareTo(lOne)) : (lOne.compareTo(lTwo));
				}
			}
			return 0;
		}
		catch(Exception e)
		{
			// Parse and cast failures make the pair equal.
			return 0;
		}		
	}

	
//----------------------------------------------------------------------------------------------------------------------------------------------------
//-------- getter/setter -----------------------------------------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------------------------------------------------------------		
	
	
	/**
	 * 获取 逆序标识符
	 * @return isReverse
	 */
	public boolean isReverse() 
	{
		return isReverse;
	}

	/**
	 * 拥有参数isReverse的Setter方法
	 * @param isReverse isReverse
	 */
	public void setReverse(boolean isReverse)
	{
		this.isReverse = isReverse;
	}
	
	
	/**
	 * 获取排序关键字符
	 * @return keys
	 */
	public String[] getKeys() 
	{
		return keys;
	}

	/**
	 * 拥有参数keys的Setter方法
	 * @param keys keys
	 */
	public void setKeys(String[] keys) 
	{
		this.keys = keys;
	}
	
	
	/**
	 * 获取排序索引值
	 * @return positions
	 */
	public int[] getPositions() 
	{
		return positions;
	}

	/**
	 * 拥有参数positions的Setter方法
	 * @param positions positions
	 */
	public void setPositions(int[] positions) 
	{
		this.positions = positions;
	}	
}
