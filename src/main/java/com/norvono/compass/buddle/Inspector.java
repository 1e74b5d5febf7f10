/*
 * Each timer run matches cached schedule rows against the current date and time and queues every
 * match for Processor.receive, then unpacks any ".buddle" zip archives found in the application
 * home. run calls execute and then update, and a static flag makes a run skip both while it is
 * cleared. Schedule rows are kept in static records across runs and are reloaded when the stored
 * hour shows the clock has passed from 23 to 0. Unpacked files go under the web home or the
 * application home; when any jar or zip entry was written, update lists the entry names in
 * lib/.list and then calls Pitcher.rebuildCrossover.
 */
package com.norvono.compass.buddle;

import com.norvono.dirigible.gear.IOBase;
import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.hold.db.DBSource;
import com.norvono.dirigible.instrument.DataBase;
import com.norvono.dirigible.instrument.loader.Pitcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TimerTask;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * Is a inspector.
 * 
 * 
 */
public class Inspector extends TimerTask {

	/**
	 * Shared by every run: run clears it before doing work and sets it back to true in its finally
	 * block, even after an exception.
	 */
	private static boolean isFinish = true;

	/**
	 * Schedule rows as Object[] indexed by column position; it stays null until the first
	 * successful load and is reused on later runs.
	 */
	private static List<Object[]> records;

	/**
	 * Hour of day (0-23) of the previous run, starting at 0; execute compares it with 23 to detect
	 * midnight.
	 */
	private static int lastCheckClock;

	/**
	 * Overriding function.
	 * 
	 * @return void, no return.
	 */
	public void run() {
		Calendar now = Calendar.getInstance(TimeZone.getDefault());
		now.setTimeInMillis(System.currentTimeMillis());
		try {
			if (isFinish) {
				isFinish = false;
				//
				execute();
				//
				update();
			}
		} finally {
			isFinish = true;
			// For example, a run at 23:59 stores 23, so a run at 00:00 sees hour 0 and reloads the
			// schedule rows.
			lastCheckClock = now.get(Calendar.HOUR_OF_DAY);
			try {
				finalize();
			} catch (Throwable e) {
				// Anything thrown by finalize is only logged, so the run still ends normally.
				DailyLogger.log(DailyLogger.TYPE_ERROR_LEVEL, new StringBuilder("Inspector run's finalize []: ").append(e.getMessage()).toString());
			}
		}
	}

	private void execute() {
		Calendar now = Calendar.getInstance(TimeZone.getDefault());
		now.setTimeInMillis(System.currentTimeMillis());
		// Collects the connections that getConnection opens, so closeConnections in the finally
		// block can close them whether or not the search fails.
		Map<String, Connection> connections = new HashMap<String, Connection>();
		Object[] result = null;
		// Reload the schedule records at midnight or when none are loaded yet.
		if ((lastCheckClock == 23 && now.get(Calendar.HOUR_OF_DAY) == 0) || Inspector.records == null) {
			try {
				result = DBSource.getInstance()
						.search(Parameter.getStringItem("systematism", "conf", "parameter.properties", "MANAGER"),
								null, null, Parameter.getStringItem("systematism", "conf", "parameter.properties", "COMPASS_IDENTIFIER"),
								DBSource.getInstance().getConnection(connections, Parameter.getStringItem("systematism", "conf", "parameter.properties", "COMPASS_IDENTIFIER"), "CATALOG", null), "CATALOG", "CATALOG",
								new String(), "IS_ACTIVE='true' AND IS_RUNNING='true'", 0, 0, true);
				// When the search throws, records keeps its old value; if it is still null, the
				// next run tries the load again.
				Inspector.records = (ArrayList<Object[]>) result[0];
			} catch (Exception e) {
				DailyLogger.logException(e);
			} finally {
				DBSource.getInstance().closeConnections(connections);
			}
		}
		//
		if (Inspector.records != null) {
			try {
				// Columns 22 to 26 hold comma-separated year, month, day, hour and minute lists;
				// for the first four, an empty field matches any value.
				for (Object[] record : Inspector.records) {
					try {
						String year = String.valueOf(record[22]);
						// Entries are trimmed and blank ones dropped, so "3, 5," becomes [3, 5].
						String[] yearSet = year.split(",");
						List<String> years = new ArrayList<String>();
						for (int j = 0; j < yearSet.length; j++) {
							if (yearSet[j].trim().length() > 0) {
								years.add(yearSet[j].trim());
							}
						}
						if (year.length() > 0 && !years.contains(String.valueOf(now.get(Calendar.YEAR)))) {
							continue;
						}

						String month = String.valueOf(record[23]);
						String[] monthSet = month.split(",");
						List<String> months = new ArrayList<String>();
						for (int j = 0; j < monthSet.length; j++) {
							if (monthSet[j].trim().length() > 0) {
								months.add(monthSet[j].trim());
							}
						}
						// Calendar.MONTH counts from 0, so adding 1 compares against months 1 to
						// 12.
						if (month.length() > 0 && !months.contains(String.valueOf(now.get(Calendar.MONTH) + 1))) {
							continue;
						}

						String day = String.valueOf(record[24]);
						String[] daySet = day.split(",");
						List<String> days = new ArrayList<String>();
						for (int j = 0; j < daySet.length; j++) {
							if (daySet[j].trim().length() > 0) {
								days.add(daySet[j].trim());
							}
						}
						// Days match either the day of month or "w:" plus the weekday (Monday = 1, Sunday = 7).
						if (day.length() > 0 && !days.contains(String.valueOf(now.get(Calendar.DAY_OF_MONTH))) && !days.contains("w:" + String.valueOf(now.get(Calendar.DAY_OF_WEEK) == 1 ? 7 : now.get(Calendar.DAY_OF_WEEK) - 1))) {
							continue;
						}

						String hour = String.valueOf(record[25]);
						String[] hourSet = hour.split(",");
						List<String> hours = new ArrayList<String>();
						for (int j = 0; j < hourSet.length; j++) {
							if (hourSet[j].trim().length() > 0) {
								hours.add(hourSet[j].trim());
							}
						}
						if (hour.length() > 0 && !hours.contains(String.valueOf(now.get(Calendar.HOUR_OF_DAY)))) {
							continue;
						}

						String minute = String.valueOf(record[26]);
						String[] minuteSet = minute.split(",");
						List<String> minutes = new ArrayList<String>();
						for (int j = 0; j < minuteSet.length; j++) {
							if (minuteSet[j].trim().length() > 0) {
								minutes.add(minuteSet[j].trim());
							}
						}
						// && binds tighter than ||, so a row fires when the whole field equals the
						// minute, when the list holds it, or when the field is "NA". At minute 30
						// the field "0,30" fires through the list. An empty minute field never
						// fires.
						if (minute.length() > 0 && minute.equals(String.valueOf(now.get(Calendar.MINUTE))) || minutes.size() > 0 && minutes.contains(String.valueOf(now.get(Calendar.MINUTE))) || "NA".equals(minute)) {
							Map<String, Object> parameters = new HashMap<String, Object>();
							// Processor reads THREAD_PROCESS_CLASS to choose the class it runs,
							// and uses CODE in its log lines.
							parameters.put("CODE", String.valueOf(record[0]));
							parameters.put("THREAD_PROCESS_CLASS", String.valueOf(record[20]));
							Processor.receive(parameters);
						}
					} catch (Exception e) {
						// A failing row is logged and the loop moves on to the next row.
						DailyLogger.logException(e);
					}
				}
			} catch (Exception e) {
				DailyLogger.logException(e);
			}
		}
	}

	private void update() {
		try {
			File path = new File(Environment.getApplicationHome());
			File libPath = new File(new File(Environment.getApplicationHome()).getCanonicalFile(), "lib");
			StringBuffer libChanges = new StringBuffer();
			List<String> styleChanges = new ArrayList<String>();
			//
			Object[] status = checkBuddleLocal(path, libPath);
			if (status[0] != null) {
				libChanges.append(String.valueOf(status[0]));
			}
			if (status[1] != null) {
				for (int i = 0; i < ((ArrayList) status[1]).size(); i++) {
					styleChanges.add((String) ((ArrayList) status[1]).get(i));
				}
			}
			//
			if (libChanges.length() > 0) {
				// The .list file is written before rebuildCrossover is called.
				setLibChanges(libPath, libChanges);
			}
			//
			if (libChanges.length() > 0) {
				Pitcher.rebuildCrossover();
			}
		} catch (Exception e) {
			DailyLogger.logException(e);
		}
	}

	private Object[] checkBuddleLocal(File path, File libPath) {
		Object[] status = new Object[3];
		StringBuffer libChanges = new StringBuffer();
		List<String> styleChanges = new ArrayList<String>();
		try {
			List<File> handledFiles = new ArrayList<File>();
			if (path != null) {
				if (path.exists()) {
					// Only files directly inside path are checked, not files in subfolders.
					File[] buddleFiles = path.listFiles();
					for (int i = 0; i < buddleFiles.length; i++) {
						File buddleFile = buddleFiles[i];
						if (!buddleFile.isDirectory() && buddleFile.getName().endsWith(".buddle")) {
							// decompression
							Object[] changes = decompress(buddleFile, path, libPath);
							if (((StringBuffer) changes[0]).length() > 0) {
								libChanges.append((StringBuffer) changes[0]);
							}
							for (int j = 0; j < ((ArrayList) changes[1]).size(); j++) {
								if (!styleChanges.contains(((ArrayList) changes[1]).get(j))) {
									styleChanges.add((String) ((ArrayList) changes[1]).get(j));
								}
							}
							handledFiles.add(buddleFile);
						}
					}
				}
			}
			for (int i = 0; i < handledFiles.size(); i++) {
				// Archives are deleted only after all of them have been unpacked; if one throws,
				// control jumps to the catch block and none is deleted, so they are tried again on
				// the next run.
				handledFiles.get(i).delete();
			}
		} catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
		}
		status[0] = libChanges.toString();
		status[1] = styleChanges;
		// Nothing in update reads this third slot.
		status[2] = String.valueOf(libPath);
		return status;
	}

	private Object[] decompress(File buddleFile, File path, File libPath) throws Exception {
		Object[] changes = new Object[2];
		StringBuffer libChanges = new StringBuffer();
		List<String> styleChanges = new ArrayList<String>();
		ZipFile zipFile = new ZipFile(buddleFile);
		Enumeration entries = zipFile.getEntries();
		ZipEntry zipEntry = null;
		try {
			while (entries.hasMoreElements()) {
				zipEntry = (ZipEntry) entries.nextElement();
				// Folders are skipped because each file's missing parent folders are created
				// before it is written.
				if (zipEntry.isDirectory() || zipEntry.getName().endsWith("MANIFEST.MF")) {
					continue;
				}
				File file = null;
				// Choose the target location by the entry name.
				if (zipEntry.getName().endsWith("jar") || zipEntry.getName().endsWith("zip")) {
					file = resolveEntry(new File(Environment.getWebHome()).getCanonicalFile(), zipEntry.getName());
					if (file == null) {
						continue;
					}
					libChanges.append(zipEntry.getName());
					libChanges.append("\r\n");
				} else if (zipEntry.getName().indexOf("css") >= 0 || zipEntry.getName().indexOf("js") >= 0) {
					file = resolveEntry(new File(Environment.getWebHome()).getCanonicalFile(), zipEntry.getName());
					if (file == null) {
						continue;
					}
					if (file.getParentFile().getParentFile() != null && file.getParentFile().getParentFile().exists() && !styleChanges.contains(file.getParentFile().getParentFile().getName())) {
						// The key is the names of the grandparent and parent folders, so a
						// resolved ".../blue/css/a.css" adds "blue" + separator + "css".
						styleChanges.add(new StringBuilder(String.valueOf(file.getParentFile().getParentFile().getName())).append(File.separator).append(file.getParentFile().getName()).toString());
					}
				} else if (zipEntry.getName().indexOf("image") >= 0 || zipEntry.getName().indexOf("flash") >= 0 || zipEntry.getName().indexOf("html") >= 0) {
					file = resolveEntry(new File(Environment.getWebHome()).getCanonicalFile(), zipEntry.getName());
				} else if (zipEntry.getName().indexOf("classes") >= 0) {
					file = resolveEntry(new File(new File(Environment.getWebHome()).getCanonicalFile(), "WEB-INF"), zipEntry.getName());
				} else {
					file = resolveEntry(path, zipEntry.getName());
				}
				if (file == null) {
					continue;
				}
				// If file is exists, then delete.
				if (file.exists()) {
					// An existing file is deleted and then rewritten in full from the archive.
					file.delete();
				}
				// If file's parent path is not exists, then mkdir.
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				InputStream is = zipFile.getInputStream(zipEntry);
				OutputStream os = new FileOutputStream(file);
				try {
					IOBase.write(os, is, 1048576);
				} finally {
					if (is != null)
						is.close();
					if (os != null)
						os.close();
				}
			}
		} finally {
			// The archive is closed even when an entry fails; the exception then reaches
			// checkBuddleLocal.
			if (zipFile != null)
				zipFile.close();
		}
		changes[0] = libChanges;
		changes[1] = styleChanges;
		return changes;
	}

	/**
	 * Returns null when the canonical target lies outside base; for example, with base /w, the
	 * name "../x" resolves to /x and is skipped with a warning.
	 */
	private File resolveEntry(File base, String name) throws IOException {
		File file = new File(base, name);
		String basePath = new File(base, "").getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The separator is appended so that a sibling such as /w2 does not pass the prefix test
		// for /w.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.startsWith(prefix)) {
			DailyLogger.log(DailyLogger.TYPE_WARN_LEVEL, new StringBuilder("Inspector decompress skips entry outside target folder: ").append(name).toString());
			return null;
		}
		return file;
	}

	private void setLibChanges(File swapLibPath, StringBuffer libChanges) throws Exception {
		// Delete file.
		File installFile = new File(swapLibPath, ".list");
		if (installFile.exists()) {
			installFile.delete();
		}
		// The file holds the changed entry names, each followed by CRLF, encoded with the
		// platform's default charset.
		IOBase.write(new FileOutputStream(installFile), 1048576, libChanges.toString().getBytes());
	}

}
