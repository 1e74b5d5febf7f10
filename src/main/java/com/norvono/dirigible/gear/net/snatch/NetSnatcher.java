package com.norvono.dirigible.gear.net.snatch;

import com.norvono.dirigible.gear.IOBase;
import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.file.properties.Parameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * the basic thread of snatching file from a URL.
 * 
 */
public class NetSnatcher extends Thread
{

	protected String netAddress;

	protected URL site;

	protected long start;

	protected long position;

	protected long end;

	protected File child;

	protected Map<String, Exception> errorList = new HashMap<String, Exception>();

	protected int bufferSize;

	/**
	 * construct entity by configuring
	 * 
	 * @param URI
	 * @param childName
	 * @param start
	 * @param end
	 * @throws Exception
	 */
	public NetSnatcher(String URI, String childName, Long start, Long end) throws Exception
	{
		// The given start is both the lower bound and the default resume point, so a fresh
		// download begins at start.
		this.start = start;
		this.position = this.start;
		this.end = end;
		this.netAddress = URI;
		try
		{
			this.site = new URL(this.netAddress);
		} catch (MalformedURLException mue)
		{
			BaseException te = new BaseException(mue);
			te.setAppendMessage(this.netAddress);
			throw te;
		}
		// The child file lives under the temp directory and holds the last saved offset on its
		// first line, letting a restarted snatcher resume.
		child = new File(IOBase.getTempFile(), childName);
		// An empty or missing child file keeps position at start; only a non-empty one is read.
		if (child.exists() && child.length() > 0)
		{
			BufferedReader reader = null;
			try
			{
				reader = new BufferedReader(new FileReader(child));
				// A first line that is not a whole number fails with NumberFormatException, and an
				// empty first line gives null, which parseLong also rejects.
				this.position = Long.parseLong(reader.readLine());
			} catch (FileNotFoundException fnfe)
			{
				// If the file vanished between the exists check and opening it, an empty file is
				// created instead and position stays at start.
				try
				{
					child.createNewFile();
				} catch (IOException ioe)
				{
					BaseException te = new BaseException(ioe);
					te.setAppendMessage(child.getAbsolutePath());
					throw te;
				}
			} catch (IOException ioe)
			{
				BaseException te = new BaseException(ioe);
				te.setAppendMessage(child.getAbsolutePath());
				throw te;
			} catch (NumberFormatException nfe)
			{
				BaseException te = new BaseException(nfe);
				te.setAppendMessage(child.getAbsolutePath());
				throw te;
			} finally
			{
				try
				{
					if (reader != null)
						reader.close();
				} catch (IOException ioe)
				{
					BaseException te = new BaseException(ioe);
					te.setAppendMessage(child.getAbsolutePath());
					throw te;
				}
			}
		}
		// Falls back to IOBase.BUFFER_SIZE when BUFFER_SIZE is not configured.
		this.bufferSize = Parameter.getIntItem("systematism", "conf", "parameter.properties", "BUFFER_SIZE", IOBase.BUFFER_SIZE);
	}

	/**
	 * record error
	 * 
	 * @param e
	 */
	public void RecordError(Exception e)
	{
		// Only an exact BaseException is kept as is; subclasses and other exceptions are wrapped,
		// and null is wrapped too.
		BaseException te = null;
		if (e != null)
			if (e.getClass().getName().equals(BaseException.class.getName()))
				te = (BaseException) e;
			else
				te = new BaseException(e);
		else
			te = new BaseException(e);
		// Keys are millisecond timestamps, so two errors recorded in the same millisecond
		// overwrite each other.
		this.errorList.put(String.valueOf(System.currentTimeMillis()), te);
	}

	/**
	 * get start offset
	 * 
	 * @return
	 */
	public long getStart()
	{
		return this.start;
	}

	/**
	 * get the finished offset
	 * 
	 * @return
	 */
	public long getPosition()
	{
		return this.position;
	}

	/**
	 * get the end offset
	 * 
	 * @return
	 */
	public long getEnd()
	{
		return this.end;
	}
}
