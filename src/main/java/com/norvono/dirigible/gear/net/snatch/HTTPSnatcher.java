/*
 * Downloads one byte range of an HTTP resource for the owning HTTPSnatch, received as a NetSnatch
 * and cast. The run method returns at once if position is already past a positive end. Otherwise
 * it requests the range from position with a Range header and skips ahead itself when the reply is
 * not 206. Each chunk is passed to snatch.write at the current offset, and the part file is
 * rewritten with the new offset after every chunk. It stops at end of stream, on the owner's
 * isStop flag, or once position passes end.
 */
package com.norvono.dirigible.gear.net.snatch;

import com.norvono.dirigible.gear.exception.BaseException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class HTTPSnatcher extends NetSnatcher
{
    private static final String RANGE = "RANGE";

    private HTTPSnatch snatch;

    /**
     * NetSnatch finds this constructor by reflection with the types (NetSnatch, String, String,
     * Long, Long). Changing them, for example to primitive longs, would make part creation fail.
     */
    public HTTPSnatcher(NetSnatch snatch, String URI, String childName, Long start, Long end)
            throws Exception
    {
        super(URI, childName, start, end);

        this.snatch = (HTTPSnatch) snatch;
    }

    public void run()
    {
        FileWriter writer = null;
        HttpURLConnection connection = null;
        InputStream is = null;

        try
        {
            if (!child.exists())
            {
                child.createNewFile();
            }

            // Opened without append; each offset below is written anew in a file of its own.
            writer = new FileWriter(child, false);

            // A part whose stored offset already lies past its end has nothing left to fetch; the
            // finally block still closes the writer.
            if (end > 0)
            {
                if (position > end)
                {
                    return;
                }
            }

            connection = (HttpURLConnection) site.openConnection();

            if (end > 0)
            {
                // HTTP ranges include both ends, so position 200 with end 399 gives
                // "bytes=200-399", which is 200 bytes.
                connection.setRequestProperty(RANGE, new StringBuilder("bytes=").append(position)
                        .append("-").append(end).toString());
            }
            else
            {
                // For the last part, whose end is -1, position 800 gives "bytes=800-", which asks
                // for everything to the end of the resource.
                connection.setRequestProperty(RANGE, new StringBuilder("bytes=").append(position)
                        .append("-").toString());
            }

            is = connection.getInputStream();
            // A server that ignores the range sends the whole resource: the bytes before
            // position are passed over.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
            {
                // The stream is at byte 0 here, so skipping position bytes brings it to the first
                // byte this part owns.
                is.skipNBytes(position);
            }

            byte[] content = new byte[bufferSize];
            int readNumber = 0;
            while ((readNumber = is.read(content)) > 0)
            {
                if (snatch.isStop)
                {
                    break;
                }

                snatch.write(content, position, readNumber);

                position += readNumber;
                // The file holds the last offset alone, which a resume reads back.
                try (FileWriter progress = new FileWriter(child))
                {
                    progress.write(String.valueOf(position));
                }

                // Once position passes end, the inclusive range has been fully read.
                if (end > 0)
                {
                    if (position > end)
                    {
                        break;
                    }
                }
            }

        } catch (Exception e)
        {
            RecordError(e);
        } finally
        {
            try
            {
                if (writer != null)
                {
                    writer.close();
                }
                if (is != null)
                {
                    is.close();
                }
            } catch (IOException ioe)
            {
                BaseException te = new BaseException(ioe);
                te.setAppendMessage(String.valueOf(netAddress) + " : "
                        + String.valueOf(child.getAbsolutePath()));
                RecordError(te);
            }

            // Disconnect runs after the stream is closed, and still runs if closing it threw.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
