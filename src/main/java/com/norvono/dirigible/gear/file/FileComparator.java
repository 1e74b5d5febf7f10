package com.norvono.dirigible.gear.file;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by one key, ascending: 8 by last modified time, any other mode by name.
 */
public class FileComparator implements Comparator<File> {

	private int mode;

	public FileComparator(int mode) {
		this.mode = mode;
	}

	public int compare(File first, File second) {
		// Mode 8 compares lastModified, and a missing file reads as 0, so it sorts first. Names
		// compare with case.
		if (mode == 8) {
			return Long.compare(first.lastModified(), second.lastModified());
		}
		return first.getName().compareTo(second.getName());
	}
}
