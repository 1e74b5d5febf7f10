package com.norvono.dirigible.hold;

import java.util.Comparator;
import java.util.List;

/**
 * 数据基类：分页与列表定位。
 */
public abstract class BaseData {

	/**
	 * Keeps a zero-based page inside the pages that total records fill; with no page size or no
	 * records the page is 0.
	 */
	public static int adjustPageNumber(int page, int record, int total) throws Exception {
		// For example, 25 records at 10 per page give a last page of (25 + 9) / 10 - 1 = 2.
		if (record <= 0 || total <= 0) {
			return 0;
		}
		int last = (total + record - 1) / record - 1;
		// Negative pages clamp to 0 and pages past the end clamp to the last, so page 5 becomes 2.
		return Math.min(Math.max(page, 0), last);
	}

	/**
	 * The index of the first row whose column index holds key, or -1.
	 */
	public int getListStart(List<Object[]> list, String key, int index) throws Exception {
		return getListStart(list, new String[] { key }, new int[] { index });
	}

	/**
	 * The index of the first row whose columns indexes hold keys, or -1.
	 */
	public int getListStart(List<Object[]> list, String[] keys, int[] indexes) throws Exception {
		// Null arguments give -1 instead of throwing.
		if (list == null || keys == null || indexes == null) {
			return -1;
		}
		for (int i = 0; i < list.size(); i++) {
			Object[] row = list.get(i);
			boolean isMatch = true;
			for (int j = 0; j < keys.length && isMatch; j++) {
				// Keys and indexes pair by position. A null key never matches, a null cell reads
				// as "null", and empty keys match the first row.
				isMatch = keys[j] != null && keys[j].equals(String.valueOf(row[indexes[j]]));
			}
			if (isMatch) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The position of CHANGE_FROM among the child fields, or -1.
	 */
	public int getIndexChangeFrom(String[] child) throws Exception {
		for (int i = 0; i < child.length; i++) {
			if ("CHANGE_FROM".equals(child[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Orders rows by their first column, the record code.
	 */
	public static class IndexComparator implements Comparator<Object[]> {

		public int compare(Object[] first, Object[] second) {
			// Compared as text, so "10" sorts before "9".
			return String.valueOf(first[0]).compareTo(String.valueOf(second[0]));
		}
	}
}
