/*
 * Accepts every directory, and accepts a file when no extension list is set or when its lowercased
 * extension is in the list, so list entries must be lowercase.
 */
package com.norvono.dirigible.gear.file;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class BaseFilter implements FileFilter {
	private ArrayList<String> arrayList = null;

	/**
	 * 设置文件扩展过滤清单
	 * 
	 * @param arrayList
	 *            为空或者清单数为零，表示全部文件都接受
	 */
	public BaseFilter(ArrayList<String> arrayList) {
		this.arrayList = arrayList;
	}

	public boolean accept(File file) {
		if (file != null) {
			if (file.isDirectory()) {
				return true;
			} else if (file.isFile()) {
				if (arrayList == null || arrayList.size() <= 0) {
					return true;
				} else if (arrayList.contains(getExtension(file))) {
					return true;
				}
			}
		}
		return false;
	}

	/** 获取文件的扩展字符 */
	public static String getExtension(File f) {
		String ext = new String();
		// Text after the last dot, lowercased, e.g. "Report.TXT" gives "txt"; names without a dot
		// or whose only dot is first give an empty string.
		if (f.getName().lastIndexOf('.') > 0) {
			ext = f.getName().substring(f.getName().lastIndexOf('.') + 1);
		}
		return ext.toLowerCase();
	}
}
