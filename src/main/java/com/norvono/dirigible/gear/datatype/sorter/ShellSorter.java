/*
 * Sorts an array in place into descending order with a shell sort, parsing each String element as
 * an int. Gaps follow the series 1, 4, 13, 40, starting with the first one above length / 9: for a
 * length of 100 they are 13, 4, then 1.
 */
package com.norvono.dirigible.gear.datatype.sorter;

import java.util.List;

public class ShellSorter extends Sorter
{
	
	public void sort(Object[] list, boolean reverse)
	{
		int increment = 1;
		
		
		while (increment <= list.length/9)
		{
			increment = 3 * increment + 1;
		}
		
		while (increment > 0)
		{
			// i is one-based, so list[i-1] is the current element. The final pass, with a gap of
			// 1, visits every index and acts as a plain insertion sort.
			for(int i=increment+1, j; i <= list.length; i += increment)
			{
				Object current = list[i-1];
				
				// Earlier elements smaller than current move one gap to the right, which brings
				// larger values to the front.
				for(j = i; j > increment && compare(Integer.parseInt((String)list[j-increment-1]),Integer.parseInt((String)current)) == -1; j -= increment)
				{
					list[j-1] = list[j-increment-1];
				}
				
				list[j-1] = current;
			}
			increment = increment / 3;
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
	
	public int find(List list, Object element) {
		int increment = 1;
		while (increment <= list.size()/9)
		{
			increment = 3 * increment + 1;
		}
		
		while (increment > 0)
		{
			for(int i=increment + 1; i < list.size(); i += increment)
			{
				
			}
			increment = increment / 3;
		}
		return 0;
	}
}
