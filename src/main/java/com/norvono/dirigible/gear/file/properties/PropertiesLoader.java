/*
 * Reads the properties file called name from a directory into a new Properties object. A null or
 * non-directory path gives an empty Properties instead of an error. A directory that lacks the
 * file throws FileNotFoundException from the stream constructor. The String overload wraps the
 * path in a File and delegates to the File version.
 */
package com.norvono.dirigible.gear.file.properties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * 
 * <pre>
 * 
 * 类描述：加载配置文件
 * 
 * </pre>
 */
public class PropertiesLoader
{
	/**
	 * 读取相关的配置文件
	 * 
	 * @param path
	 *            配置文件所在的目录
	 * @param name
	 *            配置文件的名称
	 * @throws Exception
	 */
	public static Properties load(File path, String name) throws Exception
	{
		Properties properties = new Properties();
		if (null == path || !path.isDirectory())
			return properties;
		FileInputStream fis = new FileInputStream(new StringBuilder(path.getCanonicalPath()).append(File.separator)
																							.append(name).toString());
		properties.load(new BufferedInputStream(fis));
		fis.close();
		return properties;
	}

	/**
	 * 读取相关的配置文件
	 * 
	 * @param path
	 *            配置文件所在的目录
	 * @param name
	 *            配置文件的名称
	 * @throws Exception
	 */
	public static Properties load(String path, String name) throws Exception
	{
		Properties properties = new Properties();
		if (null == path)
			return properties;
		properties = load(new File(path), name);
		return properties;
	}
}
