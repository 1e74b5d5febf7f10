/*
 * Downloads one part of a file over a socket obtained from the owning FTPSnatch. The constructor
 * receives that owner as a NetSnatch and casts it. The run method creates the part file if needed
 * and skips the stream forward to position. For each chunk read, it hands the bytes to
 * snatch.write at that offset, advances position and rewrites the part file with the new offset.
 * Reading stops at end of stream, on the owner's isStop flag, or once position passes a positive
 * end; any failure goes to RecordError.
 */
package com.norvono.dirigible.gear.net.snatch;

import com.norvono.dirigible.gear.exception.BaseException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class FTPSnatcher extends NetSnatcher
{
    private FTPSnatch snatch;

    /**
     * Keep the parameter types exactly (NetSnatch, String, String, Long, Long), because NetSnatch
     * looks this constructor up by reflection with that signature.
     */
    public FTPSnatcher(NetSnatch snatch, String URI, String childName, Long start, Long end)
            throws Exception
    {
        super(URI, childName, start, end);

        this.snatch = (FTPSnatch) snatch;
    }

    public void run()
    {
        FileWriter writer = null;
        Socket socket = null;
        InputStream is = null;

        try
        {
            if (!child.exists())
            {
                child.createNewFile();
            }

            // Opened without append; each offset below is written anew in a file of its own.
            writer = new FileWriter(child, false);
            socket = snatch.getFTPConnection();
            is = socket.getInputStream();

            // No range is requested on the socket, so the bytes before position are passed over on
            // the stream itself.
            is.skip(position);

            byte[] content = new byte[bufferSize];
            int readNumber = 0;
            while ((readNumber = is.read(content)) > 0)
            {
                if (snatch.isStop)
                {
                    break;
                }

                // The chunk is written before position moves, so it lands in the shared content
                // file at the offset it was read from.
                snatch.write(content, position, readNumber);

                position += readNumber;
                // The file holds the last offset alone, which a resume reads back.
                try (FileWriter progress = new FileWriter(child))
                {
                    progress.write(String.valueOf(position));
                }

                // An end of zero or less, such as the last part's -1, means reading runs to the
                // end of the stream.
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
                if (socket != null)
                {
                    snatch.closeFTPConnection(socket);
                }
            } catch (IOException ioe)
            {
                BaseException te = new BaseException(ioe);
                te.setAppendMessage(String.valueOf(netAddress) + " : "
                        + String.valueOf(child.getAbsolutePath()));
                RecordError(te);
            }
        }
    }
}
