/*
 * Builds arrays of file URLs for a directory and the .jar and .zip archives in it, for its direct
 * subdirectories, or for both. getAllList joins getCurrentList and getChildList, and getChildList
 * calls getCurrentList once per subdirectory.
 */
package com.norvono.dirigible.gear.file;

import com.norvono.dirigible.gear.exception.BaseException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/** 类库工厂，用于取到用户定制的类库 */
public class ClassFactory {
	public static final String NETFILEPREFIX = "file://";

	/**
	 * 获取目录本身及目录下jar、zip库的地址
	 * 
	 * @param path
	 *           路径
	 * @return URL数组
	 * @throws Exception
	 *            发生异常时
	 */
	public static URL[] getCurrentList(File path) throws Exception {
		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File file) {
				// Matches by name only and ignores case, so a directory named like an archive is
				// included too.
				if (file != null && (file.getName().toLowerCase().endsWith(".jar") || file.getName().toLowerCase().endsWith(".zip"))) {
					return true;
				}
				return false;
			}
		};

		if (!path.exists()) {
			// A missing directory yields no URLs, not even its own.
			return new URL[0];
		}
		File[] files = path.listFiles(fileFilter);
		// Slot 0 holds the directory itself, followed by its archives in listing order.
		URL[] urls = new URL[files.length + 1];
		try {
			urls[0] = new URL(NETFILEPREFIX + File.separator + path.getCanonicalPath());
			for (int i = 0; i < files.length; i++) {
				urls[i + 1] = new URL(NETFILEPREFIX + File.separator + files[i].getCanonicalPath());
			}
			return urls;
		} catch (MalformedURLException mue) {
			throw new BaseException(NETFILEPREFIX, mue);
		} catch (IOException ioe) {
			throw new BaseException(NETFILEPREFIX, ioe);
		}
	}

	/**
	 * 获取目录的直接子目录下，所有类库的地址
	 * 
	 * @param path
	 *           默认路径
	 * @return URL数组
	 * @throws Exception
	 *            发生异常时
	 */
	public static URL[] getChildList(File path) throws Exception {
		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File file) {
				if (file != null && file.isDirectory()) {
					return true;
				}
				return false;
			}
		};
		if (!path.exists()) {
			// A missing directory is created, so the result is then empty but the directory
			// remains.
			path.mkdirs();
		}

		File[] files = path.listFiles(fileFilter);

		ArrayList<URL> list = new ArrayList<URL>();
		// Each subdirectory contributes its own URL followed by its archives; deeper levels are
		// not scanned.
		for (int i = 0; i < files.length; i++) {
			URL[] urls = getCurrentList(files[i]);
			for (int j = 0; j < urls.length; j++) {
				list.add(urls[j]);
			}
		}

		URL[] urls = new URL[list.size()];
		for (int i = 0; i < list.size(); i++) {
			urls[i] = list.get(i);
		}
		return urls;
	}

	/**
	 * 获取目录及其直接子目录下所有类库的地址
	 * 
	 * @param path
	 *           默认路径
	 * @return URL数组
	 * @throws Exception
	 *            发生异常时
	 */
	public static URL[] getAllList(File path) throws Exception {
		// Entries for the directory itself come before those of its subdirectories. A missing
		// directory gives an empty current list here, before getChildList creates it.
		URL[] urlsCurrent = getCurrentList(path);
		URL[] urlsChild = getChildList(path);

		URL[] urls = new URL[urlsCurrent.length + urlsChild.length];
		int index = 0;
		for (int i = 0; i < urlsCurrent.length; i++) {
			urls[index] = urlsCurrent[i];
			index++;
		}
		for (int i = 0; i < urlsChild.length; i++) {
			urls[index] = urlsChild[i];
			index++;
		}
		return urls;
	}
}
