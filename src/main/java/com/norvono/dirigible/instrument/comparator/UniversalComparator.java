/*
 * Orders Object[] rows by their elements at the configured indexes, taking the first index first
 * and moving on only while elements are equal. Each pair is compared as numbers when both parse as
 * Double, and as strings otherwise. isReverse swaps the operands to give descending order.
 */
package com.norvono.dirigible.instrument.comparator;

import java.util.Comparator;

/**
 * 通用比较器，优先使用Double类型转换比较，否则使用String类型<br/>
 * 比较器参数 int position[]，未设置时默认比较第一位<br/>
 * (1) 设置说明：position[0]=0，位置在第一位，重要程度最高。position[1]=1，排列在第二位，重要程度次之。<br/>
 * (2) 技术架构：Double 类型转换，否则String类型<br/>
 * (3) 该比较器使用的数据结构必须为数组对象<br/>
 */
public class UniversalComparator implements Comparator<Object>
{
    //如果为false 按升序排列
    private boolean isReverse;    //逆序标识

    private int position[];    //参与比较的索引位置

    private UniversalComparator()
    {
        super();
    }

    /**
     * 获取该类的实例
     * @return UniversalComparator.this
     */
    public static UniversalComparator getInstance()
    {
        return new UniversalComparator();
    }

    /**
     * 实现排序接口，自定义的排序方法
     * @param objectOne 第一个对象
     * @param objectTwo 第二个对象
     * */
    @Override
    public int compare(Object objectOne, Object objectTwo)
    {
        if (position == null || position.length <= 0)
        {
            // Stores index 0 in the field, so a comparator with an unset or empty position
            // compares the first element from then on.
            position = new int[1];
        }
        //把第二个参数和第一个参数转换成String类型，按位置逐个比较，参数的位置不可随意置换
        int result = 0;
        // Stops at the first index whose result is nonzero, so a later index only breaks ties.
        for (int i = 0; i < position.length && result == 0; i++)
        {
            // A null element compares as "null".
            String prefixOne = String.valueOf((((Object[]) objectOne)[position[i]]));
            // The casts and indexing sit outside the try, so a non-array argument or an index
            // outside either array throws to the caller.
            String prefixTwo = String.valueOf((((Object[]) objectTwo)[position[i]]));
            //根据数据格式，返回合理的compare值
            try
            {
                result = isReverse ? (Double.valueOf(prefixTwo)).compareTo(Double.valueOf(prefixOne)) : (Double.valueOf(prefixOne)).compareTo(Double.valueOf(prefixTwo));
            }
            catch (Exception e)
            {
                // Reached when either string fails to parse as a Double, as with "null" from a
                // null element, and the order is then lexical.
                result = isReverse ? prefixTwo.compareTo(prefixOne) : prefixOne.compareTo(prefixTwo);
            }
        }
        return result;
    }

    /**
     * 获取isReverse逆序标识
     * @return isReverse
     */
    public boolean isReverse()
    {
        return isReverse;
    }

    /**
     * 拥有参数isReverse的Setter方法
     * @param isReverse
     */
    public void setReverse(boolean isReverse)
    {
        this.isReverse = isReverse;
    }

    /**
     * 设置排序参数行列
     * @param position
     */
    public void setPosition(int position[])
    {
        this.position = position;
    }

    /**
     * 获取排序参数行列
     * @return position
     */
    public int[] getPosition()
    {
        return position;
    }
}
