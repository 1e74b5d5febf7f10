/*
 * Converts text between simplified and traditional Chinese one character at a time, using two
 * lookup maps built from a UTF-8 table file in the application home's conf directory. Both
 * conversion methods call check first. check reloads the shared static maps when they are unset or
 * when the file's modification time is newer than the last recorded one. Characters with no
 * mapping are copied through unchanged. Multi-byte ones among them are reported through
 * DailyLogger when the configured log level allows warnings.
 */
package com.norvono.dirigible.gear.file;

import com.norvono.dirigible.gear.datatype.converter.Unicode;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.gear.file.properties.Parameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class S2TConverter
{
	public static final String S2T_CONFIGURATION = "S2T.table";
	/**
	 * Modification time of the table at the last load or check, compared in check to detect edits.
	 */
	private static long lastModifyTime;
	/**
	 * Maps a simplified character to the traditional form taken from the second character of its
	 * table line.
	 */
	private static Map<String, String> S2T;
	/**
	 * Maps each traditional character back to its simplified source, so several traditional forms
	 * can share one source.
	 */
	private static Map<String, String> T2S;

	public static File getS2TFile() throws Exception
	{
		return new File(new File(new File(Environment.getApplicationHome()).getCanonicalFile(),
				"conf").getCanonicalFile(), S2T_CONFIGURATION);
	}//getS2TFile

	public static String convertToTraditional(String applicationName, String data) throws Exception
	{
		check();
		// Text containing a literal backslash-u sequence is passed through Unicode.loadConvert
		// before mapping.
		if (data.indexOf("\\u") >= 0)
		{
			data = Unicode.loadConvert(data);
		}//if

		StringBuffer target = new StringBuffer();
		for (int i = 0; i < data.length(); i++)
		{
			// S2T is tested first, so a character present in both maps is converted rather than
			// kept.
			if (S2T.containsKey(data.substring(i, i + 1)))
			{
				target.append(S2T.get(data.substring(i, i + 1)));
			}//if

			else if (T2S.containsKey(data.substring(i, i + 1)))
			{
				// A character that is already traditional is kept as it is and is not reported as
				// unconvertible.
				target.append(data.substring(i, i + 1));
			}//else if

			else
			{
				target.append(data.substring(i, i + 1));
				// Only characters that take more than one byte in the platform default charset are
				// logged, so plain ASCII passes silently.
				if (data.substring(i, i + 1).getBytes().length > 1)
				{
					// The warning is written only when the configured LOG_LEVEL is at or below the
					// warn level.
					if (DailyLogger.TYPE_WARN_LEVEL >= Parameter.getIntItem("systematism",
							"conf", "parameter.properties", "LOG_LEVEL"))
					{
						DailyLogger.log(new File(Environment.getApplicationHome()), applicationName,
								DailyLogger.TYPE_WARN_LEVEL,
								new StringBuffer(Unicode.saveConvert(data.substring(i, i + 1),
										false) + " Can't be converted to traditional.\r\n")
										.toString());
					}//if
				}//if
			}//else
		}//for

		return target.toString();
	}//convertToTraditional

	public static String convertToSimplified(String applicationName, String data) throws Exception
	{
		check();
		if (data.indexOf("\\u") >= 0)
		{
			data = Unicode.loadConvert(data);
		}//if

		StringBuffer target = new StringBuffer();
		for (int i = 0; i < data.length(); i++)
		{

			// T2S is tested first here, so a character present in both maps is treated as
			// traditional and converted back.
			if (T2S.containsKey(data.substring(i, i + 1)))
			{
				target.append(T2S.get(data.substring(i, i + 1).intern()));
			}//if

			else if (S2T.containsKey(data.substring(i, i + 1)))
			{
				target.append(data.substring(i, i + 1));
			}//else if

			else
			{
				target.append(data.substring(i, i + 1));
				if (data.substring(i, i + 1).getBytes().length > 1)
				{
					if (DailyLogger.TYPE_WARN_LEVEL >= Parameter.getIntItem("systematism",
							"conf", "parameter.properties", "LOG_LEVEL"))
					{
						DailyLogger.log(new File(Environment.getApplicationHome()), applicationName,
								DailyLogger.TYPE_WARN_LEVEL,
								new StringBuffer(Unicode.saveConvert(data.substring(i, i + 1),
										false) + " Can't be converted to simplified.\r\n")
										.toString());
					}//if
				}//if
			}//else

		}//for

		return target.toString();
	}//convertToSimplified

	private static void check() throws Exception
	{
		File file = getS2TFile();
		if ((file == null) || (!file.exists()))
		{
			file.createNewFile();
		}//if

		// Reloads when the maps were never loaded or the file changed after the recorded time.
		if ((S2T == null) || ((file.exists()) && (file.lastModified() > lastModifyTime)))
		{
			loadS2T();
		}//if

		if (file.exists())
		{
			lastModifyTime = file.lastModified();
		}//if
	}//check

	private static void loadS2T() throws Exception
	{
		S2T = new HashMap<String, String>();
		T2S = new HashMap<String, String>();
		FileInputStream fis = new FileInputStream(getS2TFile());
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF8"));

		String dataLine = new String();
		while ((dataLine = reader.readLine()) != null)
		{
			// Each line is unescaped before the blank-line and '#' comment test.
			dataLine = Unicode.loadConvert(dataLine);
			if ((dataLine.length() == 0) || (dataLine.charAt(0) == '#'))
			{
				continue;
			}//if

			// Example: a line "abc" gives S2T a to b, and T2S b to a and c to a, because every
			// character after the first maps back to it.
			S2T.put(dataLine.substring(0, 1), dataLine.substring(1, 2));
			for (int i = 1; i < dataLine.length(); i++)
			{
				T2S.put(dataLine.substring(i, i + 1), dataLine.substring(0, 1));
			}//for

		}//while

		fis.close();
		lastModifyTime = getS2TFile().lastModified();
	}//loadS2T
}//S2TConverter
