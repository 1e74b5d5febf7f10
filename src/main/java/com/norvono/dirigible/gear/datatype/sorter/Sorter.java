/*
 * Base type for the array sorters; the one-argument sort calls the two-argument sort with reverse
 * set to false.
 */
package com.norvono.dirigible.gear.datatype.sorter;

import java.util.List;

public abstract class Sorter {
	
	public void sort(Object[] list) {
		sort(list, false);
	}
	
	public abstract void sort(Object[] list, boolean reverse);
	
	public abstract int find(List list ,Object element);
}
