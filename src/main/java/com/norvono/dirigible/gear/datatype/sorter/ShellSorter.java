package com.norvono.dirigible.gear.datatype.sorter;

import java.util.List;

/**
 * Shell sort with the 3h+1 gap sequence; elements must be Strings holding ints and the reverse
 * flag is ignored.
 */
public class ShellSorter extends Sorter
{
	
	public void sort(Object[] list, boolean reverse)
	{
		int increament = 1;
		
		
		// The starting gap stays below about a ninth of the length; e.g. length 100 stops at 40.
		while (increament <= list.length/9)
		{
			increament = 3 * increament + 1;
		}
		
		while (increament > 0)
		{
			// Indices here are one-based, hence the -1 on every array access.
			for(int i=increament+1, j; i <= list.length; i += increament)
			{
				Object current = list[i-1];
				
				// Shifts while the earlier element is less than current, so the result is in
				// descending numeric order.
				for(j = i; j > increament && compare(new Integer((String)list[j-increament-1]).intValue(),new Integer((String)current).intValue()) == -1; j -= increament)
				{
					list[j-1] = list[j-increament-1];
				}
				
				list[j-1] = current;
			}
			increament = increament / 3;
		}
	}
	
	public int compare(int a, int b)
	{
		if(a < b)
		{
			return -1;
		}
		else if (a > b)
		{
			return 1;
		}
		return 0;
	}
	
	/**
	 * The scan loop has an empty body and the method always returns 0.
	 */
	public int find(List list, Object element) {
		int increament = 1;
		while (increament <= list.size()/9)
		{
			increament = 3 * increament + 1;
		}
		
		while (increament > 0)
		{
			for(int i=increament + 1; i < list.size(); i += increament)
			{
				
			}
			increament = increament / 3;
		}
		return 0;
	}
}
