/*
 * Resolves the process working directory to its canonical form, as either a path string or a File,
 * and logs to standard error when resolution fails.
 */
package com.norvono.dirigible.gear.file;

import java.io.File;
import java.io.IOException;

public class PathParser
{
	public PathParser()
	{
	}//PathParser

	public static String getCurrentPath()
	{
		// An empty string is returned if getCanonicalPath throws.
		String currentPath = new String();
		try
		{
			currentPath = new File(".").getCanonicalPath();
		}//try
		
		catch (IOException ioe)
		{
			System.err.println("The current file is not exist.");
		}//catch

		return currentPath;
	}//getCurrentPath

	public static File getCurrentFile()
	{
		// The relative "." File is returned as the fallback if canonicalization throws.
		File currentFile = new File(".");
		try
		{
			currentFile = new File(".").getCanonicalFile();
		}//try

		catch (IOException ioe)
		{
			System.err.println("The current file is not exist.");
		}//catch

		return currentFile;
	}//getCurrentFile
}//PathParser
