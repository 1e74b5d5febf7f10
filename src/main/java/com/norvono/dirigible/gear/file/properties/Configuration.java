/*
 * Caches properties files in static maps keyed by path + "." + name. Each file is resolved once,
 * loaded on demand, and reloaded when its modification time grows. check is the first step of
 * every reader and writer: it resolves the file through getConfigurationFile, then fills
 * propertiesList and lastModifyTimeList through PropertiesLoader. The typed getters read the
 * cached Properties first, then fall back to the per-identifier table in
 * DispersedBasis.vocabularies, and otherwise return a default. They log any exception through
 * DailyLogger instead of throwing it. changeItem writes merged values back to the resolved file
 * and refreshes the cache.
 */
package com.norvono.dirigible.gear.file.properties;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.instrument.DataBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 
 * <pre>
 * 
 * 类描述：存放配置信息的加载和获取类
 * 
 * </pre>
 */

public abstract class Configuration
{

	/**
	 * 配置文件最后修改时间列表 其值为：修改时间
	 * 
	 */
	protected static Map<String, String> lastModifyTimeList;

	/**
	 * 配置信息列表 其值为：配置信息
	 * 
	 */
	protected static Map<String, Properties> propertiesList;

	/**
	 * 配置信息文件存放量表 其值为：配置文件
	 * 
	 */
	protected static Map<String, File> configurationList;

	/**
	 * 此方法为改变配置文件中的相关信息
	 * 
	 * @param path
	 *            需要改变的文件所在的路径
	 * @param name
	 *            需要改变的文件的文件名
	 * @param parameters
	 *            需要改变的数据 (key, value)
	 * @param comment
	 *            备注信息
	 * @throws Exception
	 */
	public static void changeItem(String path, String name, Map<String, Object> parameters, String comment)
			throws Exception
	{
		// The file must exist. Otherwise check caches nothing, getConfiguration returns null, and
		// the puts below fail. The Properties returned is the cached object itself, so the puts
		// change what every reader sees even before the store succeeds.
		check(path, name);
		Properties properties = getConfiguration(path, name);
		// Values are put as given. Properties.store casts each key and value to String, so a
		// non-String value makes the write fail.
		Object[] keys = parameters.keySet().toArray();
		for (int i = 0; i < keys.length; i++)
		{
			properties.put(keys[i], parameters.get(keys[i]));
		}
		// The whole Properties object is rewritten to the resolved file, including keys not passed
		// in. store drops the file's earlier comments and writes the given comment plus a
		// timestamp line.
		FileOutputStream fos = new FileOutputStream(getConfigurationFile(path, name));
		try
		{
			properties.store(new BufferedOutputStream(fos), comment);
		} finally
		{
			fos.close();
		}
		// lastModifyTimeList is not updated here, so the next check sees the newer file time and
		// reloads the file from disk.
		propertiesList.put(path + "." + name, properties);
	}
	
	/**
	 * 此方法为改变配置文件中的相关信息
	 * 
	 * @param path
	 *            需要改变的文件所在的路径
	 * @param name
	 *            需要改变的文件的文件名
	 * @param key
	 *            需要改变的key关键字段
	 * @param value
	 *            对应于key关键字段的value值
	 * @param comment
	 *            备注信息
	 * @throws Exception
	 */
	public static void changeItem(String path, String name, String key, String value, String comment)
		throws Exception
	{
		check(path, name);
		Properties properties = getConfiguration(path, name);
		// Same flow as the map overload, for a single key.
		properties.put(key, value);
		FileOutputStream fos = new FileOutputStream(getConfigurationFile(path, name));
		try
		{
			properties.store(new BufferedOutputStream(fos), comment);
		} finally
		{
			fos.close();
		}
		propertiesList.put(path + "." + name, properties);
	}

	/**
	 * 获取配置信息
	 * 
	 * @param path
	 *            需要获取的配置文件的路径
	 * @param name
	 *            需要获取的配置文件的文件名
	 * @return 配置信息，配置文件未加载时返回null
	 * @throws Exception
	 */
	public static Properties getConfiguration(String path, String name) throws Exception
	{
		check(path, name);
		// Returns null when the file was not found, because check only caches files that exist.
		return propertiesList.get(path + "." + name);
	}
	
	/**
	 * 此方法为获取配置文件
	 * 
	 * @param path
	 *            需要获取的配置文件的路径
	 * @param name
	 *            需要获取的配置文件的文件名
	 * @return 返回配置文件
	 * @throws Exception
	 */
	public static File getConfigurationFile(String path, String name) throws Exception
	{
		return getConfigurationFile(path, name, false);
	}

	/**
	 * 此方法为获取配置文件
	 * 
	 * @param path
	 *            需要获取的配置文件的路径
	 * @param name
	 *            需要获取的配置文件的文件名
	 * @param isPathExist
	 *            是否只需要所在目录存在
	 * @return 返回配置文件
	 * @throws Exception
	 */
	public static File getConfigurationFile(String path, String name, boolean isPathExist) throws Exception
	{
		// The first File resolved for a key is cached and returned on every later call. This holds
		// whatever isPathExist was on that first call and whether or not the file exists.
		if (null != configurationList && null != configurationList.get(path + "." + name))
		{
			return configurationList.get(path + "." + name);
		}
		if (null == configurationList)
		{
			configurationList = new HashMap<String, File>();
		}
		// Candidates are tried in this order: application home/path/name, web
		// home/WEB-INF/path/name, path/name against the working directory, then a classpath
		// resource named name. Example: path conf with name parameter.properties first tries
		// <application home>/conf/parameter.properties.
		File file = new File(new File(Environment.getApplicationHome() + File.separator + path).getCanonicalFile(),
							 name);
		try
		{
			// With isPathExist set, the first candidate whose directory exists is returned even
			// when the file itself is absent.
			if (isPathExist && file.getParentFile().exists())
				return file;

			if (!file.exists() || !file.isFile())
				file = new File(new File(Environment.getWebHome() + File.separator + "WEB-INF" + File.separator
										 + path).getCanonicalFile(), name);

			if (isPathExist && file.getParentFile().exists())
				return file;

			if (!file.exists() || !file.isFile())
				file = new File(new File(path).getCanonicalFile(), name);

			if (isPathExist && file.getParentFile().exists())
				return file;

			// The classpath lookup ignores path. If nothing matches, the working-directory
			// candidate is returned even though it does not exist.
			if (!file.exists() || !file.isFile())
				if (null != Thread.currentThread()
						&& null != Thread.currentThread().getContextClassLoader()
						&& null != Thread.currentThread().getContextClassLoader().getResource(name))
					file = new File(Thread.currentThread().getContextClassLoader().getResource(name).getFile());
			return file;
		} finally
		{
			// Runs on every return, including the early ones, so the cache always holds the file
			// that was handed back.
			configurationList.put(path + "." + name, file);
		}
	}

	/**
	 * 获取配置文件中的Int类型值
	 * 
	 * @param identifier
	 *            关键字列表的表示符
	 * @param path
	 *            从何处载入配置文件
	 * @param name
	 *            加载的配置文件
	 * @param key
	 *            配置文件中的属性值
	 * @return 获取的属性值，若此属性值不存在，返回1
	 */
	public static int getIntItem(String identifier, String path, String name, String key)
	{
		// The value is parsed as a float and then cast, so "2.9" gives 2. A value that is not a
		// number is logged and gives 1, and so does a key missing from both the file and the
		// vocabulary table.
		try
		{
			check(path, name);
			Properties properties = propertiesList.get(path + "." + name);
			if (properties != null && null != properties.getProperty(key))
				return (int) Float.valueOf(properties.getProperty(key).trim()).floatValue();
			else if (null != DispersedBasis.vocabularies.get(identifier)
					&& null != DispersedBasis.vocabularies.get(identifier).get(key))
				return (int) Float.valueOf(DispersedBasis.vocabularies.get(identifier).get(key).toString().trim())
						.floatValue();
			else
				return 1;
		} catch (Exception e)
		{
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
			return 1;
		}
	}

	/**
	 * 获取配置文件中的Int类型值
	 * 
	 * @param identifier
	 *            关键字列表的表示符
	 * @param path
	 *            从何处载入配置文件
	 * @param name
	 *            加载的配置文件
	 * @param key
	 *            配置文件中的属性值
	 * @param radix
	 *            结果乘数
	 * @return 获取的属性值，若此属性值不存在，返回radix的值
	 */
	public static int getIntItem(String identifier, String path, String name, String key, int radix)
	{
		try
		{
			// The parsed float is multiplied by radix before the cast. "1.5" with radix 100 gives
			// 150, while "0.005" with radix 100 gives 0. A missing key returns radix itself.
			check(path, name);
			Properties properties = propertiesList.get(path + "." + name);
			if (properties != null && null != properties.getProperty(key))
				return (int) (Float.valueOf(properties.getProperty(key).trim()) * radix);
			else if (null != DispersedBasis.vocabularies.get(identifier)
					&& null != DispersedBasis.vocabularies.get(identifier).get(key))
				return (int) (Float.valueOf(DispersedBasis.vocabularies.get(identifier).get(key).toString().trim()) * radix);
			else
				return radix;
		} catch (Exception e)
		{
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
			return radix;
		}
	}

	/**
	 * 获取配置文件中的Float类型值
	 * 
	 * @param identifier
	 *            关键字列表的表示符
	 * @param path
	 *            从何处载入配置文件
	 * @param name
	 *            加载的配置文件
	 * @param key
	 *            配置文件中的属性值
	 * @return 获取的属性值，若此属性值不存在，返回1
	 */
	public static float getFloatItem(String identifier, String path, String name, String key)
	{
		try
		{
			// The default of 1 covers both a missing key and a value that cannot be parsed.
			check(path, name);
			Properties properties = propertiesList.get(path + "." + name);
			if (properties != null && null != properties.getProperty(key))
				return Float.valueOf(properties.getProperty(key).trim());
			else if (null != DispersedBasis.vocabularies.get(identifier)
					&& null != DispersedBasis.vocabularies.get(identifier).get(key))
				return Float.valueOf(DispersedBasis.vocabularies.get(identifier).get(key).toString().trim());
			else
				return 1;
		} catch (Exception e)
		{
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
			return 1;
		}
	}

	/**
	 * 获取配置文件中的Float类型值
	 * 
	 * @param identifier
	 *            关键字列表的表示符
	 * @param path
	 *            从何处载入配置文件
	 * @param name
	 *            加载的配置文件
	 * @param key
	 *            配置文件中的属性值
	 * @param radix
	 *            结果乘数，同时为默认值
	 * @return 获取的属性值，若此属性值不存在，返回radix的值
	 */
	public static float getFloatItem(String identifier, String path, String name, String key, float radix)
	{
		try
		{
			// radix is both the multiplier and the default: "0.5" with radix 4 gives 2.0, and no
			// value gives 4.0.
			check(path, name);
			Properties properties = propertiesList.get(path + "." + name);
			if (properties != null && null != properties.getProperty(key))
				return Float.valueOf(properties.getProperty(key).trim()) * radix;
			else if (null != DispersedBasis.vocabularies.get(identifier)
					&& null != DispersedBasis.vocabularies.get(identifier).get(key))
				return Float.valueOf(DispersedBasis.vocabularies.get(identifier).get(key).toString().trim())
						* radix;
			else
				return radix;
		} catch (Exception e)
		{
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
			return radix;
		}
	}

	/**
	 * 获取配置文件中的Boolean类型值
	 * 
	 * @param identifier
	 *            关键字列表的表示符
	 * @param path
	 *            从何处载入配置文件
	 * @param name
	 *            加载的配置文件
	 * @param key
	 *            配置文件中的属性值
	 * @return 获取的属性值，若此属性值不存在，返回false
	 */
	public static boolean getBooleanItem(String identifier, String path, String name, String key)
	{
		try
		{
			// Boolean.valueOf is true only for "true" in any letter case. Values such as "yes" or
			// "1" read as false, the same as a missing key or an error.
			check(path, name);
			Properties properties = propertiesList.get(path + "." + name);
			if (properties != null && null != properties.getProperty(key))
				return Boolean.valueOf(properties.getProperty(key).trim());
			else if (null != DispersedBasis.vocabularies.get(identifier)
					&& null != DispersedBasis.vocabularies.get(identifier).get(key))
				return Boolean.valueOf(DispersedBasis.vocabularies.get(identifier).get(key).toString().trim());
		} catch (Exception e)
		{
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		}
		return false;
	}

	/**
	 * 获取配置文件中的String类型值
	 * 
	 * @param identifier
	 *            关键字列表的表示符
	 * @param path
	 *            从何处载入配置文件
	 * @param name
	 *            加载的配置文件
	 * @param key
	 *            配置文件中的属性值
	 * @return 获取的属性值，若此属性值不存在，返回一个空的String对象
	 */
	public static String getStringItem(String identifier, String path, String name, String key)
	{
		try
		{
			check(path, name);
			Properties properties = propertiesList.get(path + "." + name);
			// Unlike the numeric getters, values are returned untrimmed. An empty string covers
			// missing keys and errors.
			if (properties != null && null != properties.getProperty(key))
				return properties.getProperty(key);
			else if (null != DispersedBasis.vocabularies.get(identifier)
					&& null != DispersedBasis.vocabularies.get(identifier).get(key))
				return DispersedBasis.vocabularies.get(identifier).get(key).toString();
		} catch (Exception e)
		{
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		}
		return new String();
	}

	/**
	 * 检查配置文件信息是否为最新
	 */
	protected static void check(String path, String name) throws Exception
	{
		// Resolving the file here also creates configurationList on first use.
		File file = getConfigurationFile(path, name);
		// Reloads when nothing is cached yet for this key, or when the file is newer than the
		// recorded load time.
		if (null == propertiesList
			|| !propertiesList.containsKey(path + "." + name)
			|| (
			file.exists()
			&& null != lastModifyTimeList.get(path + "." + name)
			&& file.lastModified() > Long.valueOf(lastModifyTimeList.get(path + "." + name))))
		{
			// Both maps are created together, so the time lookup above can rely on
			// lastModifyTimeList existing whenever propertiesList does.
			if (null == propertiesList)
			{
				propertiesList = new HashMap<String, Properties>();
				lastModifyTimeList = new HashMap<String, String>();
			}
			// A missing file leaves any earlier cached entry in place, so values loaded before the
			// file was removed keep being served.
			if (file.exists())
			{
				// PropertiesLoader receives the parent directory, so a file resolved from the
				// classpath is read from its own folder.
				propertiesList.put(path + "." + name, PropertiesLoader.load(file.getParentFile(), name));
				lastModifyTimeList.put(path + "." + name, String.valueOf(file.lastModified()));
			}
		}
	}
	
}
