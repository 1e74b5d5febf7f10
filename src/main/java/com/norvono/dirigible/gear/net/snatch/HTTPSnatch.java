/*
 * Drives an HTTP download of one URL. The constructor opens a connection only to read the content
 * length into totalSize, then disconnects. When run sees a positive length, it builds the snatcher
 * list and lets NetSnatch start or resume the ranges on HTTPSnatcher threads. Unless stopped, it
 * then finalizes into the target and cleans the work files. With an unknown or zero length, it
 * fetches the body once on the calling thread straight into the target file. Errors in run go to
 * RecordError instead of being thrown.
 */
package com.norvono.dirigible.gear.net.snatch;

import com.norvono.dirigible.gear.IOBase;
import com.norvono.dirigible.gear.exception.BaseException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.channels.Channels;
import java.util.ArrayList;

public class HTTPSnatch extends NetSnatch
{
    public static final String PROTOCOL = "http";

    /**
     * NetSnatch passes this class name to Class.forName when it builds each part thread.
     */
    private static final String SNATCHERNAME = HTTPSnatcher.class.getName();
    private HttpURLConnection connection;

    public HTTPSnatch(String URI, String path, String name) throws Exception
    {
        super(URI, path, name, PROTOCOL);

        snatcherName = SNATCHERNAME;

        try
        {
            connection = (HttpURLConnection) site.openConnection();
            // HttpURLConnection returns -1 when the server sends no length, and that sends run
            // down the single-stream branch.
            totalSize = connection.getContentLengthLong();
        } catch (IOException ioe)
        {
            BaseException te = new BaseException(ioe);
            te.setAppendMessage(netAddress);
            throw te;
        } finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    public void run()
    {
        try
        {
            if (totalSize > 0)
            {
                // The list must exist before InitializeSnatcher, because each part thread is added
                // to it as it is built.
                snatcherList = new ArrayList<NetSnatcher>();
                InitializeSnatcher();

                // After Stop, Finalize and Clean are skipped, so the work, content and part files
                // stay in place for InitializeWork to find on a later run.
                if (!isStop)
                {
                    Finalize();
                    Clean();
                }

            }
            else
            {
                InputStream is = null;
                FileOutputStream fos = null;

                try
                {
                    connection = (HttpURLConnection) site.openConnection();

                    is = connection.getInputStream();
                    fos = new FileOutputStream(target);

                    // The response stream is wrapped as a channel and handed, with the target
                    // file's channel, to IOBase.write.
                    IOBase.write(Channels.newChannel(is), fos.getChannel());
                } finally
                {

                    try
                    {
                        if (fos != null)
                        {
                            fos.close();
                        }
                        if (is != null)
                        {
                            is.close();
                        }
                    } catch (IOException ioe)
                    {
                        BaseException te = new BaseException(ioe);
                        te.setAppendMessage(netAddress);
                        throw te;
                    }

                    if (connection != null)
                    {
                        connection.disconnect();
                    }
                }
            }
        } catch (Exception e)
        {
            RecordError(e);
        }
    }
}
