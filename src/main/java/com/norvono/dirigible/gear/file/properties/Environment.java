/*
 * Resolves the application and web home directories from an environment.properties resource found
 * on the class loader. When that fails, it falls back to a directory derived from where the
 * resource sits. Each getter first runs check, which rereads the file when its modification time
 * has grown. If APPLICATION_HOME is present but blank, check writes both home keys back into the
 * file. The value itself is then read through ResourceBundle; any failure there falls back to the
 * derived directory, or to "." when the resource cannot be found.
 */
package com.norvono.dirigible.gear.file.properties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * <pre>
 * 
 * 类描述：应用环境类 获取应用所在的根目录
 * 
 * </pre>
 */

public class Environment
{
	/**
	 * 配置信息文件
	 */
	private static final String ENVIRONMENT_CONFIGURATION = "environment";

	/**
	 * HOME目录的键
	 */
	private static final String APPLICATION_HOME = "APPLICATION_HOME";
	
	/**
	 * WEB目录的键
	 */
	private static final String WEB_HOME = "WEB_HOME";

	/**
	 * 资源文件对象
	 */
	private static ResourceBundle bundle;

	/**
	 * 配置文件最新一次修改时间
	 */
	private static long lastModifyTime;

	/**
	 * 取得给配置的HOME目录
	 * 
	 * @return 配置的HOME目录
	 */
	public static String getApplicationHome()
	{
		return getApplicationHome(ENVIRONMENT_CONFIGURATION);
	}

	/**
	 * 取得给配置的HOME目录
	 * 
	 * @return 配置的HOME目录
	 */
	public static String getApplicationHome(String name)
	{
		try
		{
			check();
			// getString throws MissingResourceException for an absent key, and the catch then
			// returns the derived directory.
			bundle = ResourceBundle.getBundle(name);
			if (null != bundle.getString(APPLICATION_HOME) && bundle.getString(APPLICATION_HOME).length() > 0)
				return bundle.getString(APPLICATION_HOME);
			else
			{
				// The fallback always uses environment.properties, not the name passed in. The
				// three getParentFile calls climb two levels above the file's folder:
				// /app/WEB-INF/classes/environment.properties gives /app.
				File file = new File(Thread.currentThread().getContextClassLoader()
						.getResource(new StringBuffer(ENVIRONMENT_CONFIGURATION).append(".").append("properties")
										.toString()).getFile());
				return file.getParentFile().getParentFile().getParentFile().getCanonicalPath();
			}
		} catch (Exception e)
		{
			try
			{
				File file = new File(Thread.currentThread().getContextClassLoader()
						.getResource(new StringBuffer(ENVIRONMENT_CONFIGURATION).append(".").append("properties")
										.toString()).getFile());
				return file.getParentFile().getParentFile().getParentFile().getCanonicalPath();
			} catch (Exception ee)
			{
				// Reached when the resource is not on the class path, because getResource then
				// returns null.
				return ".";
			}
		}
	}
	
	/**
	 * 取得给配置的WEB目录
	 * 
	 * @return 配置的WEB目录
	 */
	public static String getWebHome()
	{
		return getWebHome(ENVIRONMENT_CONFIGURATION);
	}

	/**
	 * 取得给配置的WEB目录
	 * 
	 * @return 配置的WEB目录
	 */
	public static String getWebHome(String name)
	{
		try
		{
			check();
			bundle = ResourceBundle.getBundle(name);
			// Same lookup as getApplicationHome but with the WEB_HOME key, so both fall back to
			// the same derived directory.
			if (null != bundle.getString(WEB_HOME) && bundle.getString(WEB_HOME).length() > 0)
				return bundle.getString(WEB_HOME);
			else
			{
				File file = new File(Thread.currentThread().getContextClassLoader()
						.getResource(new StringBuffer(ENVIRONMENT_CONFIGURATION).append(".").append("properties")
										.toString()).getFile());
				return file.getParentFile().getParentFile().getParentFile().getCanonicalPath();
			}
		} catch (Exception e)
		{
			try
			{
				File file = new File(Thread.currentThread().getContextClassLoader()
						.getResource(new StringBuffer(ENVIRONMENT_CONFIGURATION).append(".").append("properties")
										.toString()).getFile());
				return file.getParentFile().getParentFile().getParentFile().getCanonicalPath();
			} catch (Exception ee)
			{
				return ".";
			}
		}
	}

	/**
	 * 比对配置文件的修改时间 如果最新修改时间不一样，则读取配置信息
	 * 
	 * @throws Exception
	 */
	private static void check() throws Exception
	{
		File file = null;
		try
		{
			file = new File(Thread.currentThread().getContextClassLoader()
					.getResource(new StringBuffer(ENVIRONMENT_CONFIGURATION).append(".").append("properties").toString())
					.getFile());
		} catch (Exception e)
		{
			// Used when getResource returns null; the file is then looked for in the working
			// directory.
			file = new File(new File("."), new StringBuffer(ENVIRONMENT_CONFIGURATION).append(".")
					.append("properties").toString());
		}
		// The Properties stay empty unless the file changed since the last read, so the rewrite
		// below can only run right after a fresh load.
		Properties properties = new Properties();
		if (file.exists() && file.lastModified() > lastModifyTime)
		{
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(file);
				properties.load(new BufferedInputStream(fis));
			} finally
			{
				if (null != fis)
				{
					try
					{
						fis.close();
					} catch (IOException e)
					{
					}
				}
			}
			// The time is recorded before any rewrite. The rewrite makes the file newer, so the
			// next call reads it again, now with a non-blank value that stops further writes.
			lastModifyTime = file.lastModified();
		}
		FileOutputStream fos = null;
		try
		{
			// The rewrite runs only when the key is present with a blank value. An absent key
			// leaves the file untouched.
			if (null != properties.getProperty(APPLICATION_HOME)
					&& properties.getProperty(APPLICATION_HOME).trim().length() <= 0)
			{
				File applicationHome = file.getParentFile().getParentFile().getParentFile();
				if (!applicationHome.exists())
					applicationHome.mkdirs();
				properties.setProperty(APPLICATION_HOME, applicationHome.getCanonicalPath());
				applicationHome = file.getParentFile().getParentFile().getParentFile();
				properties.setProperty(WEB_HOME, applicationHome.getCanonicalPath());
				fos = new FileOutputStream(file);
				// store rewrites the whole file with every loaded key and replaces its comments
				// with this header plus a timestamp.
				properties.store(new BufferedOutputStream(fos), "Compass Loging......");
			}
		} finally
		{
			if (null != fos)
			{
				try
				{
					fos.close();
				} catch (IOException e)
				{
				}
			}
		}
	}
}
