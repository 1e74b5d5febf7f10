/*
 * Class loader that exposes the jar URLs found in lib directories under the application home.
 * setSuspenderLoader must run before getClass, because it builds the inner URLClassLoader that
 * getClass uses. isInitialize reports whether that loader has been built. A single shared instance
 * is kept in a static field and is created or replaced under the class lock.
 */
package com.norvono.dirigible.instrument.loader;

import com.norvono.dirigible.gear.file.ClassFactory;
import com.norvono.dirigible.gear.file.properties.Environment;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class Pitcher extends ClassLoader
{
	public static final String LIB_PATH = "lib";
	private String currentPath;
	private URLClassLoader suspenderLoader;

	private static Pitcher crossover;

	public Pitcher()
	{
		// The parent is the loader that loaded Pitcher, so the inner URLClassLoader delegates
		// through it.
		super(Pitcher.class.getClassLoader());
	}//Pitcher

	/**
	 * The shared loader over the application home's lib jars, built on first use.
	 */
	public static synchronized Pitcher getCrossover() throws Exception
	{
		if (crossover == null)
		{
			rebuildCrossover();
		}//if
		return crossover;
	}//getCrossover

	/**
	 * Replaces the shared loader, so jars added to lib since are seen.
	 */
	public static synchronized void rebuildCrossover() throws Exception
	{
		Pitcher pitcher = new Pitcher();
		pitcher.setSuspenderLoader();
		// The new instance is fully set up before it is published, and if setup throws, the
		// previous shared loader is kept.
		crossover = pitcher;
	}//rebuildCrossover

	public void setCurrentPath(String path)
	{
		currentPath = path;
	}//setCurrentPath

	public void setSuspenderLoader() throws Exception
	{
		// currentPath becomes lib, or lib followed by the separator and the path given earlier.
		if (currentPath == null)
		{
			currentPath = LIB_PATH;
		}//if

		else
		{
			currentPath = new StringBuilder(LIB_PATH).append(File.separator).append(currentPath)
					.toString();
		}//else

		File applicationHome = new File(Environment.getApplicationHome());
		File[] homeFiles = applicationHome.listFiles();
		List<URL> libURLList = new ArrayList<URL>();
		// Example: a home containing lib and plugin/lib contributes the URLs of both, and any URL
		// already seen is not added again.
		for (File homeFile : homeFiles)
		{
			// A direct child named lib is scanned, and each child's own lib subdirectory is
			// scanned as well.
			if (LIB_PATH.equals(homeFile.getName()))
			{
				URL[] libURLs = ClassFactory.getCurrentList(homeFile);
				for (URL libURL : libURLs)
				{
					if (!libURLList.contains(libURL))
					{
						libURLList.add(libURL);
					}//if
				}//for
			}//if

			File file = new File(homeFile, LIB_PATH);
			if (file.exists())
			{
				URL[] libURLs = ClassFactory.getCurrentList(file);
				for (URL libURL : libURLs)
				{
					if (!libURLList.contains(libURL))
					{
						libURLList.add(libURL);
					}//if
				}//for
			}//if
		}//for

		URL[] libURLs = new URL[libURLList.size()];
		for (int i = 0; i < libURLList.size(); i++)
		{
			libURLs[i] = libURLList.get(i);
		}//for

		// The parent is this Pitcher, so classes visible through its parent are found before those
		// in the lib jars.
		suspenderLoader = new URLClassLoader(libURLs, this);
	}//setSuspenderLoader

	public Class<?> getClass(String className) throws Exception
	{
		// Throws NullPointerException if setSuspenderLoader has not run yet.
		Class<?> suspenderClass = suspenderLoader.loadClass(className);
		if (suspenderClass == null)
		{
			suspenderClass = Class.forName(className);
		}//if

		return suspenderClass;
	}//getClass

	public boolean isInitialize() throws Exception
	{
		if (suspenderLoader != null)
		{
			return true;
		}//if

		return false;
	}//isInitialize
}//Pitcher
