/*
 * Unpacks a zip archive into a directory, or writes files and directory trees into one, using the
 * Apache Ant zip classes. The archive location is fixed at construction. Extraction walks every
 * entry, refuses any entry whose canonical path falls outside the target directory, and copies
 * entry data through NIO channels. Compression first moves any existing archive to the temp
 * directory. It then writes entries in comparator order and recurses into subdirectories with the
 * parent's entry name as prefix. The static write methods each add one entry.
 */
package com.norvono.dirigible.gear.file;

import com.norvono.dirigible.gear.IOBase;
import com.norvono.dirigible.gear.datatype.converter.StringFilter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class ZipBase
{
	private File file;

	public ZipBase(String filePath) throws Exception
	{
		// The path is passed through StringFilter.clean with FILECLEAN before use, as every path
		// string this class accepts is.
		file = new File(StringFilter.clean(filePath, StringFilter.FILECLEAN, false));
	}//ZipBase

	public ZipBase(File file) throws Exception
	{
		this.file = file;
	}//ZipBase

	public void decompress(String path) throws Exception
	{
		// Defaults isCover to true, which leaves files already present in the target untouched.
		decompress(path, true);
	}//decompress

	public void decompress(String path, boolean isCover) throws Exception
	{
		File target = null;
		ZipFile zipFile = null;
		try
		{
			target = new File(StringFilter.clean(path, StringFilter.FILECLEAN, false));
			// With isCover false an existing target is deleted first, and File.delete removes a
			// directory only when it is empty.
			if (target.exists() && (!isCover))
			{
				target.delete();
			}//if

			if (!target.exists())
			{
				target.mkdirs();
			}//if

			zipFile = new ZipFile(file);
			Enumeration<?> entries = zipFile.getEntries();
			while (entries.hasMoreElements())
			{
				decompress(zipFile, target, (ZipEntry)entries.nextElement(), isCover);
			}//while
		}//try

		finally
		{
			if (zipFile != null)
			{
				zipFile.close();
			}//if
		}//finally
	}//decompress

	private void decompress(ZipFile zipFile, File target, ZipEntry ze, boolean isCover) throws Exception
	{
		File targetFile = new File(target, ze.getName());
		String targetPath = target.getCanonicalPath();
		String entryPath = targetFile.getCanonicalPath();
		// Appending the separator stops a sibling such as /out2 from passing the prefix test for
		// target /out.
		String targetPrefix = targetPath.endsWith(File.separator) ? targetPath
				: new StringBuilder(targetPath).append(File.separator).toString();
		// Example: target /out with entry ../etc/x resolves to /etc/x, which matches neither /out
		// nor /out/, so an IOException is thrown before anything is written.
		if ((!entryPath.equals(targetPath)) && (!entryPath.startsWith(targetPrefix)))
		{
			throw new IOException("Entry is outside of the target directory: " + ze.getName());
		}//if

		if (ze.isDirectory())
		{
			if (!targetFile.exists())
			{
				targetFile.mkdirs();
			}//if
		}//if

		else
		{
			// Parent directories are created here because a file entry may arrive without a
			// separate entry for its directory.
			if (!targetFile.getParentFile().exists())
			{
				targetFile.getParentFile().mkdirs();
			}//if

			// Writes the entry when isCover is false, replacing any existing file, or when the
			// file is absent. With isCover true an existing file is left as it is.
			if ((!isCover) || (!targetFile.exists()))
			{
				if (!isCover)
				{
					if (targetFile.exists())
					{
						targetFile.delete();
					}//if
				}//if

				FileOutputStream fos = null;
				try
				{
					ReadableByteChannel sourceChannel = Channels.newChannel(
							zipFile.getInputStream(ze));
					fos = new FileOutputStream(targetFile);
					IOBase.write(sourceChannel, fos.getChannel());
				}//try

				finally
				{
					if (fos != null)
					{
						fos.close();
					}//if
				}//finally
			}//if
		}//else
	}//decompress

	public void compress(String path) throws Exception
	{
		File pathFile = new File(StringFilter.clean(path, StringFilter.FILECLEAN, false));
		// Does nothing unless the path names an existing directory, whose children are then
		// archived under the directory's own name.
		if (pathFile.exists() && pathFile.isDirectory())
		{
			compress(path, pathFile.listFiles());
		}//if
	}//compress

	public void compress(File[] files) throws Exception
	{
		// With an empty path, entry names start at the separator with no directory prefix.
		compress(new String(), files);
	}//compress

	public void compress(String path, File[] files) throws Exception
	{
		boolean isWriten = false;
		ZipOutputStream zos = null;

		try
		{
			// Moves the current archive to a file of the same name in the temp directory, so the
			// output stream below starts on a file that has just been removed.
			convertFile(file, new File(IOBase.getTempFile(), file.getName()));
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file,
					true)));
			// The entry name encoding is read from the environment variable named file.encoding.
			zos.setEncoding(System.getenv("file.encoding"));
			FileComparator fileComparator = new FileComparator(1);
			// A non-blank path must name an existing directory, otherwise no entry is written.
			if ((path != null) && (path.trim().length() > 0))
			{
				File pathFile = new File(StringFilter.clean(path, StringFilter.FILECLEAN, false));
				if (pathFile.exists() && pathFile.isDirectory())
				{
					isWriten = compressTo(zos, pathFile.getName(), files, fileComparator);
				}//if
			}//if

			else
			{
				isWriten = compressTo(zos, new String(), files, fileComparator);
			}//else
		}//try

		finally
		{
			// The stream is closed whether or not an entry was written, so the file is released.
			if (zos != null)
			{
				zos.close();
			}//if

			// The temp copy is removed only after the output stream has been closed.
			File tempFile = new File(IOBase.getTempFile(), file.getName());
			if (tempFile.exists())
			{
				tempFile.delete();
			}//if
		}//finally
	}//compress

	private boolean compressTo(ZipOutputStream zos, String entryHeader,
			File[] files, FileComparator fileComparator) throws Exception
	{
		boolean isWriten = false;
		ZipFile backupFile = null;
		File tempFile = new File(IOBase.getTempFile(), file.getName());
		if (tempFile.exists())
		{
			backupFile = new ZipFile(tempFile);
		}//if

		entryHeader = StringFilter.clean(entryHeader, StringFilter.FILECLEAN, false);
		// Sorts the caller's array in place with the supplied comparator, so entry order follows
		// it.
		Arrays.sort(files, fileComparator);
		for (int i = 0; i < files.length; i++)
		{
			// Example: header docs and file a.txt give docs/a.txt where the separator is a slash,
			// and an empty header gives /a.txt.
			String entryName = new StringBuilder(entryHeader).append(File.separator)
					.append(files[i].getName()).toString();
			if (files[i].isDirectory())
			{
				// The trailing slash marks a directory entry, which is written with no data before
				// its children are added under its name.
				write(zos, new StringBuilder(entryName).append("/").toString(), (FileChannel)null);
				isWriten = true;
				compressTo(zos, entryName, files[i].listFiles(), fileComparator);
			}//if

			else if (files[i].isFile())
			{
				FileInputStream fis = null;
				try
				{
					fis = new FileInputStream(files[i]);
					write(zos, entryName, fis.getChannel());
					isWriten = true;
				}//try

				finally
				{
					if (fis != null)
					{
						fis.close();
					}//if
				}//finally
			}//else if
		}//for

		if (backupFile != null)
		{
			backupFile.close();
		}//if

		return isWriten;
	}//compressTo

	private void convertFile(File sourceFile, File targetFile) throws Exception
	{
		// Clears any stale copy first, and an empty or absent source leaves no copy behind.
		if (targetFile.exists())
		{
			targetFile.delete();
		}//if

		if ((sourceFile.exists()) && (sourceFile.length() > 0))
		{
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try
			{
				fis = new FileInputStream(sourceFile);
				fos = new FileOutputStream(targetFile);
				IOBase.write(fis.getChannel(), fos.getChannel());
			}//try

			finally
			{
				if (fis != null)
				{
					fis.close();
				}//if

				if (fos != null)
				{
					fos.close();
				}//if
			}//finally
		}//if

		// The source is deleted even when it was empty and therefore not copied.
		if (sourceFile.exists())
		{
			sourceFile.delete();
		}//if
	}//convertFile

	public static void write(ZipOutputStream zos, String entryName, FileChannel fileChannel) throws Exception
	{
		try
		{
			ZipEntry ze = new ZipEntry(entryName);
			zos.putNextEntry(ze);
			// A name ending in a slash yields a directory entry, which gets no data, and a null
			// channel also produces an empty entry.
			if ((!ze.isDirectory()) && (fileChannel != null))
			{
				WritableByteChannel targetChannel = Channels.newChannel(zos);
				IOBase.write(fileChannel, targetChannel);
			}//if
		}//try

		finally
		{
			// Flushing and closing the entry in finally leaves the stream ready for the next entry
			// even if the copy throws.
			zos.flush();
			zos.closeEntry();
		}//finally
	}//write

	/**
	 * Works like the FileChannel variant but accepts any readable channel, such as a zip entry's
	 * input stream.
	 */
	public static void write(ZipOutputStream zos, String entryName, ReadableByteChannel source) throws Exception
	{
		try
		{
			ZipEntry ze = new ZipEntry(entryName);
			zos.putNextEntry(ze);
			if ((!ze.isDirectory()) && (source != null))
			{
				WritableByteChannel target = Channels.newChannel(zos);
				IOBase.write(source, target);
			}//if
		}//try

		finally
		{
			zos.flush();
			zos.closeEntry();
		}//finally
	}//write
}//ZipBase
