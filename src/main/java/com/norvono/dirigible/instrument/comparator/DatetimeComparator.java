package com.norvono.dirigible.instrument.comparator;

import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.instrument.constant.Systematism;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Map;
import java.util.TimeZone;

/**
 * 时间日期比较器
 */
public class DatetimeComparator implements Comparator<Object>
{

    /**
     * 是否逆序作比较
     * */
    private boolean isReverse;


    //-----------------------------  如果是Map类型的字符串数组参数  ------------------------------------

    /**
     * Map结构元素中参与比较的键值，按顺序依次比较 例如：
     *
     * keys[0]="user"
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
    private DatetimeComparator()
    {
        super();
    }


    /**
     * 获取该类的实例
     * @return DatetimeComparator.this
     */
    public static DatetimeComparator getInstance()
    {
        return new DatetimeComparator();
    }

    /**
     * Compares its two arguments for order. Returns a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second.<p>
     * 比较两个对象的日期时间，必须设置排序关键字，否则直接返回0<br>
     * 如果使用该比较器来排序，那么在排序之前，必须设置与比较器匹配的参数，即：keys或positions字段
     * @param one the first object to be compared
     * @param two the second object to be compared
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second.
     * */
    @Override
    public int compare(Object one, Object two)
    {
        //如果排序关键字符、排序关键字符索引都没有设置，或者排序关键字符长度为0，排序关键字符的索引值长度为0，那么比较结果为相等，返回0
        if((keys == null || keys.length <= 0) && (positions == null || positions.length <= 0))
        {
            // With neither keys nor positions set every pair counts as equal, so a stable sort
            // leaves the input order unchanged.
            return 0;
        }

        //如果是Map类型
        if(keys != null)
        {
            // keys takes precedence when both are set. An empty but non-null keys array still
            // comes here, returns 0 and ignores positions.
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
     * 比较日期时间的大小，是基于Map类型的字符串比较<br>
     * Compares its two arguments for order. Returns a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second.
     * @param one the first object to be compared
     * @param two the second object to be compared
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second.
     */
    @SuppressWarnings("unchecked")
    private int compareByKeys(Object one, Object two)
    {
        try
        {
            //获取当前的时间日期
            Calendar cOne = Calendar.getInstance(TimeZone.getDefault());
            // Both Calendars are reused for every key. setTimeInMillis fully replaces the previous
            // instant, so no field carries over between keys.
            Calendar cTwo = Calendar.getInstance(TimeZone.getDefault());

            //依照关键符key[0]比较，如果比较结果相等，依照第二次顺序的排序关键字符key[1]比较
            for(int i = 0; i < keys.length; i++)
            {
                //如果参数one即当前的对象不存在某个给定属性，那么该两者属性比较结果时，当前对象应该在其下级，不应该有属性的对象在其上级，因此逻辑上返回1，排在后面
                if(one == null || ((Map<Object, Object>)one).get(keys[i]) == null)
                {
                    // A null object or a missing or null value sorts after the other. If both lack
                    // the value they are equal on this key.
                    if(two == null || ((Map<Object, Object>)two).get(keys[i]) == null) continue;
                    return 1;
                }
                //如果参数two即目标的对象不存在某个给定属性，那么该两者属性比较结果时，目标对象应该在其下级，不应该有属性的对象在其上级，因此逻辑上当前对象应该位于目标对象的上级，应该返回-1，排在前面。
                else if(two == null || ((Map<Object, Object>)two).get(keys[i]) == null)
                {
                    return -1;
                }

                //设置日期时间
                cOne.setTimeInMillis(new SimpleDateFormat(Parameter.getStringItem(Systematism.RESOURCE_NAME, "conf", "parameter.properties", Systematism.DATEFORMAT_STYLE)).parse(String.valueOf(((Map<Object, Object>)one).get(keys[i]))).getTime());
                cTwo.setTimeInMillis(new SimpleDateFormat(Parameter.getStringItem(Systematism.RESOURCE_NAME, "conf", "parameter.properties", Systematism.DATEFORMAT_STYLE)).parse(String.valueOf(((Map<Object, Object>)two).get(keys[i]))).getTime());

                //已经到了最后一项参数，不必再比较下一项参数，直接返回当前这一项参数的比较结果
                if(i == keys.length - 1)
                {
                    // On the last key the result is returned even when it is 0, so 0 means all
                    // keys were equal.
                    return isReverse ? (cTwo.compareTo(cOne)) : (cOne.compareTo(cTwo));
                }
                //如果这一次比较的返回的结果不是相等的，那么直接返回，不再进行下一次参数的比较
                else if((isReverse ? (cTwo.compareTo(cOne)) : (cOne.compareTo(cTwo))) != 0)
                {
                    return isReverse ? (cTwo.compareTo(cOne)) : (cOne.compareTo(cTwo));
                }
            }
            // This is reached when keys is empty, or when both lack the value of every key from
            // some key on.
            return 0;
        }
        catch(Exception e)
        {
            // A parse failure, a non-Map argument or a missing configured pattern makes the pair
            // compare as equal, so the sort does not fail.
            return 0;
        }
    }

    /**
     * 比较日期时间的大小，是基于数组对象的字符串比较<br>
     * Compares its two arguments for order. Returns a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second.
     * @param one the first object to be compared
     * @param two the second object to be compared
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second.
     */
    private int compareByPositions(Object one, Object two)
    {
        try
        {
            //获取当前的时间日期
            Calendar cOne = Calendar.getInstance(TimeZone.getDefault());
            Calendar cTwo = Calendar.getInstance(TimeZone.getDefault());

            //依照索引positions[0]比较，如果比较结果相等，依照第二次顺序的索引positions[1]比较
            for(int i = 0; i < positions.length; i++)
            {
                //如果参数one即当前的对象不存在某个给定属性，那么该两者属性比较结果时，当前对象应该在其下级，不应该有属性的对象在其上级，因此逻辑上返回1，排在后面
                if(one == null || ((Object[])one)[positions[i]] == null)
                {
                    // An index outside either array throws ArrayIndexOutOfBoundsException, which
                    // is caught below and yields 0. Null handling matches compareByKeys: if both
                    // lack the value they are equal on this index.
                    if(two == null || ((Object[])two)[positions[i]] == null) continue;
                    return 1;
                }
                //如果参数two即目标的对象不存在某个给定属性，那么该两者属性比较结果时，目标对象应该在其下级，不应该有属性的对象在其上级，因此逻辑上当前对象应该位于目标对象的上级，应该返回-1，排在前面。
                else if(two == null || ((Object[])two)[positions[i]] == null)
                {
                    return -1;
                }

                //设置日期时间
                cOne.setTimeInMillis(new SimpleDateFormat(Parameter.getStringItem(Systematism.RESOURCE_NAME, "conf", "parameter.properties", Systematism.DATEFORMAT_STYLE)).parse(String.valueOf(((Object[])one)[positions[i]])).getTime());
                // Same per-call formatter as compareByKeys. An element whose text does not match
                // the pattern makes the whole pair equal.
                cTwo.setTimeInMillis(new SimpleDateFormat(Parameter.getStringItem(Systematism.RESOURCE_NAME, "conf", "parameter.properties", Systematism.DATEFORMAT_STYLE)).parse(String.valueOf(((Object[])two)[positions[i]])).getTime());

                //已经到了最后一项参数，不必再比较下一项参数，直接返回当前这一项参数的比较结果
                if(i == positions.length - 1)
                {
                    return isReverse ? (cTwo.compareTo(cOne)) : (cOne.compareTo(cTwo));
                }
                //如果这一次比较的返回的结果不是相等的，那么直接返回，不再进行下一次参数的比较
                else if((isReverse ? (cTwo.compareTo(cOne)) : (cOne.compareTo(cTwo))) != 0)
                {
                    return isReverse ? (cTwo.compareTo(cOne)) : (cOne.compareTo(cTwo));
                }
            }
            return 0;
        }
        catch(Exception e)
        {
            // Any failure, including an argument that is not an Object[], makes the pair equal.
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
