/*
 * Appends timestamped messages to per-day text files under
 * home/log/<application>/<type>/<year>/<month>/<day>, with one type directory per severity. log
 * filters by the configured LOG_LEVEL, formats the entry and asks checkOutFile for a file.
 * checkOutFile reuses the file cached in the static files map for that application and type while
 * it stays under BUFFER_SIZE; otherwise it takes the last file in the day directory or creates one
 * named after the time. clean drops cached files last modified on another day, so the next write
 * moves to the current day's directory. logException and logError wrap the throwable and log it at
 * error level, and log swallows any failure while writing.
 */
package com.norvono.dirigible.gear.file;

import com.norvono.dirigible.gear.datatype.converter.Sequence;
import com.norvono.dirigible.gear.exception.BaseError;
import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.instrument.DataBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * 按日记录日志。
 * 
 * 日志文件位于 home/log/项目名/日志类型/年/月/日 下，通过日志等级LEVEL来区分日志文件位置。
 * 
 * 可以在 logger.properties 中设定单个文件的最大容量，超过容量则自动换文件。
 * 
 * 并且总会取最新的文件进行写入，满了之后，自动换成下一个文件。
 * 
 */
public class DailyLogger {
	public static final String TYPE_DEBUG = "debug";
	public static final String TYPE_INFO = "info";
	public static final String TYPE_WARN = "warn";
	public static final String TYPE_ERROR = "error";
	public static final String TYPE_FATAL = "fatal";

	/**
	 * Numeric levels compared with LOG_LEVEL: a message is kept only when its level is at least
	 * that value.
	 */
	public static final int TYPE_DEBUG_LEVEL = 0;
	public static final int TYPE_INFO_LEVEL = 1;
	public static final int TYPE_WARN_LEVEL = 2;
	public static final int TYPE_ERROR_LEVEL = 3;
	public static final int TYPE_FATAL_LEVEL = 4;

	private static final String LOGGER_CONFIGURATION = "logger.properties";
	private static final String START_POSITION = "log";
	private static final String suffix = ".txt";

	/**
	 * Cache keyed by "application:type", holding the file last chosen for that pair.
	 */
	private static Map<String, File> files = new HashMap<String, File>();

	/**
	 * Log the message of a raised exception.
	 * 
	 * @param exception
	 */
	public static void logException(final Exception exception) {
		DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, exception, new String());
	}

	/**
	 * Log exception info, while a exception raised.
	 * 
	 * @param home
	 * @param applicationName
	 * @param exception
	 */
	public static void logException(final File home, final String applicationName, final Exception exception) {
		DailyLogger.logException(home, applicationName, exception, new String());
	}

	/**
	 * Log exception info, while a exception raised and a request address is available.
	 * 
	 * @param home
	 * @param applicationName
	 * @param exception
	 * @param requestAddress
	 */
	public static void logException(final File home, final String applicationName, final Exception exception,
			final String requestAddress) {
		// The same cut-off that log applies to error level 3: with LOG_LEVEL 4 nothing is recorded
		// here.
		if (TYPE_ERROR_LEVEL < Parameter.getIntItem("systematism", "conf", "parameter.properties", "LOG_LEVEL")) {
			return;
		}
		BaseException e = null;
		// The exact class name is compared, so a subclass of BaseException is wrapped in a new
		// BaseException rather than cast.
		if (BaseException.class.getName().equals(exception.getClass().getName())) {
			e = (BaseException) exception;
		} else {
			e = new BaseException(exception);
		}
		// The entry starts with the request address and a line break, so the default empty address
		// leaves a blank line after the timestamp; INFO_LEVEL is read as a number and passed to
		// getMessage as text.
		DailyLogger.log(home, applicationName, TYPE_ERROR_LEVEL, new StringBuffer(requestAddress).append("\r\n").append("A exception occur: ").append(
				e.getMessage(String.valueOf(Parameter.getIntItem("systematism", "conf", "parameter.properties", "INFO_LEVEL"))))
				.toString());
	}

	/**
	 * Log error info, while a error occured.
	 * 
	 * @param home
	 * @param applicationName
	 * @param error
	 */
	public static void logError(final File home, final String applicationName, final Error error) {
		if (TYPE_ERROR_LEVEL < Parameter.getIntItem("systematism", "conf", "parameter.properties", "LOG_LEVEL")) {
			return;
		}
		BaseError e = null;
		// As for exceptions, only an exact BaseError is reused; other errors, subclasses included,
		// are wrapped.
		if (BaseError.class.getName().equals(error.getClass().getName())) {
			e = (BaseError) error;
		} else {
			e = new BaseError(error);
		}
		DailyLogger.log(home, applicationName, TYPE_ERROR_LEVEL, new StringBuffer("A error occur: ").append(
				e.getMessage(String.valueOf(Parameter.getIntItem("systematism", "conf", "parameter.properties", "INFO_LEVEL"))))
				.toString());
	}

	/**
	 * Log a message.
	 * 
	 * @param level
	 * @param message
	 */
	public static void log(final int level, final String message) {
		DailyLogger.log(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, level, message);
	}

	/** System's log */
	public static void log(final File home, final String applicationName, final int level, final String message) {
		// Example: LOG_LEVEL 2 drops debug (0) and info (1) and keeps warn, error and fatal.
		if (level < Parameter.getIntItem("systematism", "conf", "parameter.properties", "LOG_LEVEL")) {
			return;
		}
		String type = TYPE_WARN;
		// Levels 0 to 3 map to their names; any other value, negative ones included, is logged as
		// fatal.
		switch (level) {
		case TYPE_DEBUG_LEVEL:
			type = TYPE_DEBUG;
			break;
		case TYPE_INFO_LEVEL:
			type = TYPE_INFO;
			break;
		case TYPE_WARN_LEVEL:
			type = TYPE_WARN;
			break;
		case TYPE_ERROR_LEVEL:
			type = TYPE_ERROR;
			break;
		// 致命情况
		default:
			type = TYPE_FATAL;
			break;
		}

		Calendar now = Calendar.getInstance(TimeZone.getDefault());

		// Entry layout: the current time in Date.toString form, a line break, the message, then a
		// blank line.
		StringBuffer mBuffer = new StringBuffer(now.getTime().toString()).append("\r\n").append(message).append("\r\n\r\n");
		String content = mBuffer.toString();

		try {
			// The length passed is counted in characters, while the writer encodes with the
			// platform default charset, so the bytes written can exceed it.
			File file = checkOutFile(home, now, applicationName, type, content.length());
			// A null file skips the write, and an entry whose length reaches BUFFER_SIZE (default
			// 1048576) is not written at all.
			if (file != null && content.length() > 0
					&& content.length() < Parameter.getIntItem("systematism", "conf", LOGGER_CONFIGURATION, "BUFFER_SIZE", 1048576)) {
				FileOutputStream fos = new FileOutputStream(file, true);
				Writer fileWriter = null;
				try {
					fileWriter = new OutputStreamWriter(new BufferedOutputStream(fos));
					fileWriter.write(content);
					fileWriter.flush();
				} finally {
					if (fileWriter != null) {
						fileWriter.close();
					}
					if (fos != null) {
						fos.close();
					}
				}
			}
		} catch (Exception e) {
			// do nothing.
		}
	}

	/** 检查log文件 */
	private static File checkOutFile(final File home, final Calendar now, final String applicationName, final String type, final int messageLength)
			throws Exception {
		File file = null;

		// Before reuse, clean drops the entry if the cached file was last modified on another day,
		// so the lookup below goes to today's directory.
		if (files.containsKey(new StringBuffer(applicationName).append(":").append(type).toString())) {
			clean(now, new StringBuffer(applicationName).append(":").append(type).toString());
			file = files.get(new StringBuffer(applicationName).append(":").append(type).toString());
		}
		// The cached file is reused only while it exists and the new entry still fits under
		// BUFFER_SIZE.
		if (file != null && file.exists() && file.isFile()
				&& file.length() + messageLength < Parameter.getIntItem("systematism", "conf", LOGGER_CONFIGURATION, "BUFFER_SIZE", 1048576)) {
			return file;
		}

		// Day directory log/<application>/<type>/<year>/<month>/<day>, with the date parts
		// formatted by Sequence.ParseCode to widths 4, 2 and 2; Calendar.MONTH is zero-based,
		// hence the +1.
		File directory = new File(new File(home, START_POSITION).getCanonicalFile(), new StringBuffer(applicationName).append(File.separator).append(type)
				.append(File.separator).append(Sequence.ParseCode(String.valueOf(now.get(Calendar.YEAR)), 4, false)).append(
						File.separator).append(Sequence.ParseCode(String.valueOf(now.get(Calendar.MONTH) + 1), 2, false)).append(
						File.separator).append(Sequence.ParseCode(String.valueOf(now.get(Calendar.DATE)), 2, false)).toString());
		if (!directory.isDirectory()) {
			directory.mkdirs();
		}

		File[] logs = getLogs(directory);
		// The last file in FileComparator order is reused while its current size is below
		// BUFFER_SIZE; unlike the cached check, the new entry's length is not added here.
		if (logs != null && logs.length > 0
				&& logs[logs.length - 1].length() < Parameter.getIntItem("systematism", "conf", LOGGER_CONFIGURATION, "BUFFER_SIZE", 1048576)) {
			file = logs[logs.length - 1];
		} else {
			// New files are named hour-minute-second without padding, e.g. 9:05:07 gives
			// "9-5-7.txt".
			file = new File(directory, new StringBuffer(String.valueOf(now.get(Calendar.HOUR_OF_DAY))).append("-").append(now.get(Calendar.MINUTE)).append(
					"-").append(now.get(Calendar.SECOND)).append(suffix).toString());
		}
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		if (!file.exists()) {
			file.createNewFile();
		}
		// A file is stored here only for a key that has no cached file yet.
		if ((!files.containsKey(new StringBuffer(applicationName).append(":").append(type).toString())) && file.isFile()) {
			files.put(new StringBuffer(applicationName).append(":").append(type).toString(), file);
		}
		return file;
	}

	/** 获取指定日期，该程序的日志文件 清单 */
	public static File[] getLogs(final File home, final Calendar now, final String applicationName, final String type, final Calendar checkDay)
			throws Exception {
		// Same day path as checkOutFile, built from checkDay.
		String dayDirectory = new StringBuffer(applicationName).append(File.separator).append(type).append(File.separator).append(
				Sequence.ParseCode(String.valueOf(checkDay.get(Calendar.YEAR)), 4, false)).append(File.separator).append(
				Sequence.ParseCode(String.valueOf(checkDay.get(Calendar.MONTH) + 1), 2, false)).append(File.separator).append(
				Sequence.ParseCode(String.valueOf(checkDay.get(Calendar.DATE)), 2, false)).toString();
		return getLogs(new File(new File(home, START_POSITION).getCanonicalFile(), dayDirectory));
	}

	private static File[] getLogs(final File directory) {
		// Stays null when the directory is missing; otherwise only non-directories are listed,
		// sorted by FileComparator.
		File[] logs = null;

		if (directory.isDirectory()) {
			FileFilter fileFilter = new FileFilter() {
				public boolean accept(File file) {
					if (file != null && (!file.isDirectory())) {
						return true;
					}
					return false;
				}
			};
			logs = directory.listFiles(fileFilter);
			Arrays.sort(logs, new FileComparator(8));
		}
		return logs;
	}

	/** 定期清理，将上一天的文件移除键值 */
	public static void clean() {
		// Keys are copied to an array first because clean(now, key) may remove entries from the
		// map while they are visited.
		Object[] keys = files.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			clean(Calendar.getInstance(TimeZone.getDefault()), keys[i]);
		}
	}

	private static void clean(final Calendar now, final Object key) {
		if (key == null || files.get(key) == null) {
			return;
		}
		File log = files.get(key);
		Calendar last = Calendar.getInstance(TimeZone.getDefault());
		last.setTimeInMillis(log.lastModified());

		// Only the day-of-month field of the file's last modification is compared with now.
		if (now.get(Calendar.DATE) != last.get(Calendar.DATE)) {
			files.remove(key);
		}
	}
}
