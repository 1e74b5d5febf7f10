package com.norvono.dirigible.hold.xml;

import com.norvono.dirigible.gear.xml.XMLBase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A NATANT resource: parsed as a SETTLED one, and kept in memory with its Document until the
 * file changes.
 */
public class NatantXML {

	/**
	 * Keyed by identifier, so two files read under the same identifier replace each other's cached
	 * data.
	 */
	private static Map<String, Object[]> datas = new HashMap<String, Object[]>();

	private static Map<String, Long> modifyTimes = new HashMap<String, Long>();

	public static synchronized Object[] getData(String identifier, File file, String data, String[] child, int[] uniquePosition,
			int[] sortPosition) throws Exception {
		Long modifyTime = Long.valueOf(file.lastModified());
		// Parses again when nothing is cached yet or when the file's last-modified time differs
		// from the time stored with the cached data.
		if (!datas.containsKey(identifier) || !modifyTime.equals(modifyTimes.get(identifier))) {
			Object[] result = new SettledXML().getData(identifier, file, data, child, uniquePosition, sortPosition);
			// Slot 3 of the result holds the parsed Document, so callers get the tree along with
			// the data.
			result[3] = XMLBase.build(file);
			datas.put(identifier, result);
			modifyTimes.put(identifier, modifyTime);
		}
		return datas.get(identifier);
	}
}
