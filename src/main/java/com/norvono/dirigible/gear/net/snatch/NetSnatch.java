/*
 * Coordinates a download that is split into byte ranges, each run on its own NetSnatcher thread.
 * The constructor fixes the target, work and content file paths, opens the content file, then
 * checks the URL's protocol. A subclass's run calls InitializeSnatcher, which reads the work file
 * and either plans new ranges or rebuilds threads from logged ones. Every thread writes through
 * the synchronized write into one RandomAccessFile at absolute offsets, so parts may finish in any
 * order. When all threads are done the content file is closed; Finalize then produces the target
 * and Clean removes the part, work and content files.
 */
package com.norvono.dirigible.gear.net.snatch;

import com.norvono.dirigible.gear.IOBase;
import com.norvono.dirigible.gear.datatype.converter.StringFilter;
import com.norvono.dirigible.gear.exception.BaseException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Base for a multi-threaded download. Ranges are logged in the .snatch work file so a run can
 * resume, parts are written into the content file beside it, and Finalize copies
 * that to the target.
 */
public abstract class NetSnatch extends Thread
{
    /**
     * The work file is fileName plus this suffix, the content file adds ".content", and each part
     * file adds "." and its index, as in "a.zip.snatch", "a.zip.snatch.content" and
     * "a.zip.snatch.0".
     */
    public static final String SUFFIX = ".snatch";

    public String fileName;
    public String savePath;
    public long totalSize;
    /**
     * Only StartSnatch reads this count, and it divides totalSize by it, so it must be at least 1
     * and set before run. A resume takes its ranges from the work file instead.
     */
    public int threadNumber = 5;
    public File target;
    public File worker;
    public File content;
    /**
     * Set by Stop; each snatcher checks it after every chunk read, and HTTPSnatch checks it before
     * finalizing.
     */
    public boolean isStop;

    /**
     * Holds range records of the form "start,end,childName", sorted as strings. Clean reads part
     * names from it, so until InitializeWork fills it, Clean deletes only the work and content
     * files.
     */
    public Object[] pointArray;
    public List<NetSnatcher> snatcherList;

    public String snatcherName;
    public String netAddress;
    public URL site;
    /**
     * Opened once in Initialize and shared by all snatcher threads; StartSnatch or ContinueSnatch
     * closes it when their threads are done.
     */
    public RandomAccessFile contentFile;
    public Map<String, java.lang.Exception> errorList;

    /**
     * Initialize runs before the URL is parsed, so an existing target is rejected first. The
     * protocol must match the given string exactly, so an "https" URL passed with "http" throws
     * with both protocol names appended.
     */
    public NetSnatch(String URI, String path, String name, String protocol) throws Exception
    {
        netAddress = URI;
        savePath = StringFilter.clean(path, StringFilter.FILECLEAN, false);
        fileName = name;
        isStop = false;
        errorList = new HashMap<String, java.lang.Exception>();

        Initialize();

        try
        {
            site = new URL(netAddress);

            if (!site.getProtocol().equals(protocol))
            {
                BaseException te = new BaseException();
                te.setAppendMessage(protocol + " : " + site.getProtocol());
                throw te;
            }
        } catch (MalformedURLException mue)
        {
            BaseException te = new BaseException(mue);
            te.setAppendMessage(netAddress);
            throw te;
        }
    }

    private void Initialize() throws Exception
    {
        // The target lies under savePath, while the work, content and part files live in the
        // directory IOBase.getTempFile() returns.
        target = new File(savePath + File.separator + fileName);
        worker = new File(IOBase.getTempFile(), fileName + SUFFIX);
        content = new File(IOBase.getTempFile(), fileName + SUFFIX + ".content");

        // pointArray is still null at this point, so this Clean removes only the work and content
        // files before the download is refused.
        if (target.exists())
        {
            Clean();

            BaseException te = new BaseException();
            te.setAppendMessage(fileName);
            throw te;
        }
        else
        {
            if (worker != null)
            {
                try
                {
                    // The "rw" mode creates the content file if it is missing; the work file
                    // holds the range log apart from the downloaded bytes.
                    contentFile = new RandomAccessFile(content, "rw");
                    // createNewFile leaves an existing work file as it is, so ranges logged by an
                    // earlier run survive for InitializeWork to resume.
                    worker.createNewFile();
                } catch (FileNotFoundException fnfe)
                {
                    BaseException te = new BaseException(fnfe);
                    te.setAppendMessage(content.getAbsolutePath());
                    throw te;

                }
                catch (IOException ioe)
                {
                    BaseException te = new BaseException(ioe);
                    te.setAppendMessage(worker.getAbsolutePath());
                    throw te;
                }
            }
        }
    }

    /**
     * Only an exception whose class is exactly BaseException is stored as given; any other class,
     * a subclass included, and null are wrapped in a new BaseException. Two errors recorded in the
     * same millisecond share a key, and the later one replaces the earlier.
     */
    public void RecordError(java.lang.Exception e)
    {
        BaseException te = null;

        if (e != null)
        {
            if (e.getClass().getName().equals(BaseException.class.getName()))
            {
                te = (BaseException) e;
            }
            else
            {
                te = new BaseException(e);
            }
        }
        else
        {
            te = new BaseException(e);
        }

        errorList.put(String.valueOf(System.currentTimeMillis()), te);
    }

    public void setThreadNumber(int number)
    {
        threadNumber = number;
    }

    public void Stop()
    {
        isStop = true;
    }

    /**
     * Synchronized because seek and write share one file pointer. Without the lock, one thread
     * could seek between another thread's seek and write, and its bytes would land at the wrong
     * offset.
     */
    public synchronized void write(byte[] content, long position, int length) throws Exception
    {
        try
        {
            contentFile.seek(position);
            contentFile.write(content, 0, length);
        } catch (IOException ioe)
        {
            BaseException te = new BaseException(ioe);
            te.setAppendMessage(worker.getAbsolutePath());
            throw te;
        }
    }

    /**
     * Any logged range means a resume; an empty work file, such as the one Initialize just
     * created, starts a new split.
     */
    public void InitializeSnatcher() throws Exception
    {
        InitializeWork();

        if (pointArray.length > 0)
        {
            ContinueSnatch();
        }
        else
        {
            StartSnatch();
        }
    }

    public void StartSnatch() throws Exception
    {

        try
        {
            long start = 0;
            long end = 0;
            // Example: totalSize 1003 with 5 threads gives threadSize 200 and the ranges 0-199,
            // 200-399, 400-599 and 600-799. The last range starts at 800 with end -1, so it also
            // covers the three leftover bytes.
            long threadSize = totalSize / threadNumber;

            List<String> list = new ArrayList<String>();
            String record = String.valueOf(threadNumber);

            // The first line is the planned count, which InitializeWork compares with the number
            // of range lines. Each range line is appended only after its thread has started.
            RecordWork(record + "\n");

            for (int index = 0; index < threadNumber; index++)
            {
                if (index == threadNumber - 1)
                {
                    end = -1;
                }
                else
                {
                    end = start + threadSize - 1;
                }

                // A negative end, which the last index always gets, passes at once. Otherwise the
                // range must span at least two bytes and end before totalSize.
                if (end < 0 || (start < end && end < totalSize))
                {
                    String childName = worker.getName() + "." + index;

                    BuildDownloadThread(childName, start, end);

                    record = start + "," + end + "," + childName;
                    list.add(record);
                    RecordWork(record + "\n");
                }

                start += threadSize;
            }

            pointArray = list.toArray();
            Arrays.sort(pointArray);

            // Wait until every snatcher thread has finished
            if (snatcherList != null)
            {
                // The list is rescanned until no thread reports alive; an empty list ends the wait
                // at once.
                checkLoop: while (snatcherList.size() > 0)
                {
                    boolean isAlive = false;

                    for (int index = 0; index < snatcherList.size(); index++)
                    {
                        if (snatcherList.get(index).isAlive())
                        {
                            isAlive = true;
                            break;
                        }
                    }

                    if (isAlive)
                    {
                        continue;
                    }
                    else
                    {
                        break checkLoop;
                    }
                }
            }
        } catch (BaseException te)
        {
            // Only a BaseException triggers Clean before it is rethrown; other exceptions
            // propagate and leave the files as they are.
            Clean();
            throw te;
        } finally
        {
            try
            {
                if (contentFile != null)
                {
                    // Closing contentFile here, before Finalize copies the work file, flushes the
                    // writes.
                    contentFile.close();
                }
            } catch (IOException ioe)
            {
                BaseException te = new BaseException(ioe);
                te.setAppendMessage(worker.getAbsolutePath());
                throw te;
            }
        }
    }

    /**
     * Rebuilds one thread per logged range. Each record is split on commas, so
     * "200,399,a.zip.snatch.1" gives start 200, end 399 and the part name. A bad number, a missing
     * column, or a missing or empty part file cleans all the files and throws.
     */
    public void ContinueSnatch() throws Exception
    {
        try
        {
            long start = 0;
            long end = 0;

            for (int index = 0; index < pointArray.length; index++)
            {
                StringTokenizer tokens = new StringTokenizer(String.valueOf(pointArray[index]), ",");
                int column = 0;
                String childName = new String();

                try
                {
                    while (tokens.hasMoreElements())
                    {
                        switch (column)
                        {
                            case 0:
                                start = Long.parseLong(String.valueOf(tokens.nextElement()));
                                break;
                            case 1:
                                end = Long.parseLong(String.valueOf(tokens.nextElement()));
                                break;
                            case 2:
                                childName = String.valueOf(tokens.nextElement());
                                break;
                            default:
                                break;
                        }

                        column++;
                    }
                } catch (NumberFormatException nfe)
                {
                    Clean();
                    BaseException te = new BaseException(nfe);
                    te.setAppendMessage(worker.getAbsolutePath() + ":start:end");
                    throw te;
                }

                // The part file must exist in the temp directory and hold at least one byte, as it
                // does after its snatcher has written an offset.
                if (column > 2
                        && childName.length() > 0
                        && new File(IOBase.getTempFile(), childName).exists()
                        && new File(IOBase.getTempFile(), childName).length() > 0)
                {
                    BuildDownloadThread(childName, start, end);
                }
                else
                {
                    Clean();

                    BaseException te = new BaseException();
                    te.setAppendMessage(worker.getAbsolutePath());
                    throw te;
                }
            }

            // The shared file is closed only when every snatcher has written its part.
            for (NetSnatcher snatcher : snatcherList)
            {
                snatcher.join();
            }
        } finally
        {
            try
            {
                if (contentFile != null)
                {
                    contentFile.close();
                }
            } catch (IOException ioe)
            {
                BaseException te = new BaseException(ioe);
                te.setAppendMessage(worker.getAbsolutePath());
                throw te;
            }
        }
    }

    /**
     * Instantiates the class named by snatcherName through its public (NetSnatch, String, String,
     * Long, Long) constructor, boxing start and end. Each reflection failure is rethrown as a
     * BaseException naming the class. An exception thrown inside the constructor arrives wrapped
     * in InvocationTargetException.
     */
    private void BuildDownloadThread(String childName, long start, long end) throws Exception
    {
        try
        {
            Class<?> snatcher = Class.forName(snatcherName);
            Constructor<?> constructor = snatcher.getConstructor(NetSnatch.class, String.class,
                    String.class, Long.class, Long.class);

            NetSnatcher instance = (NetSnatcher) constructor.newInstance(this,
                    netAddress, childName, start, end);
            instance.setDaemon(true);

            // The thread is added before it starts, so the waiting code in StartSnatch and
            // ContinueSnatch covers every thread it launched.
            snatcherList.add(instance);
            instance.start();
        } catch (ClassNotFoundException cnfe)
        {
            BaseException te = new BaseException(cnfe);
            te.setAppendMessage(snatcherName);
            throw te;
        } catch (NoSuchMethodException nsme)
        {
            BaseException te = new BaseException(nsme);
            te.setAppendMessage(snatcherName);
            throw te;
        } catch (InstantiationException ie)
        {
            BaseException te = new BaseException(ie);
            te.setAppendMessage(snatcherName);
            throw te;
        } catch (IllegalAccessException iae)
        {
            BaseException te = new BaseException(iae);
            te.setAppendMessage(snatcherName);
            throw te;
        } catch (InvocationTargetException ite)
        {
            BaseException te = new BaseException(ite);
            te.setAppendMessage(snatcherName);
            throw te;
        }
    }

    /**
     * Hands the content file's and the target's channels to IOBase.write. If that throws a
     * BaseException, the target is deleted before the exception is rethrown. A content file that
     * cannot be opened, or a target that cannot be created, becomes a BaseException naming both
     * paths.
     */
    public void Finalize() throws Exception
    {
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try
        {
            fis = new FileInputStream(content);
            fos = new FileOutputStream(target);

            try
            {
                IOBase.write(fis.getChannel(), fos.getChannel());
            } catch (BaseException te)
            {
                target.delete();

                throw te;
            }
        } catch (FileNotFoundException fnfe)
        {
            BaseException te = new BaseException(fnfe);

            te.setAppendMessage(worker.getAbsolutePath() + " : " + target.getAbsolutePath());
            throw te;
        } finally
        {
            try
            {
                if (fis != null)
                {
                    fis.close();
                }
                if (fos != null)
                {
                    fos.close();
                }
            } catch (IOException ioe)
            {
                BaseException te = new BaseException(ioe);
                te.setAppendMessage(worker.getAbsolutePath() + " : " + target.getAbsolutePath());
                throw te;
            }
        }
    }

    /**
     * The switch keeps the last of the first three tokens, so for a full record the part name, the
     * third field, is what gets deleted from the temp directory.
     */
    public void Clean() throws Exception
    {
        try
        {
            if (pointArray != null && pointArray.length > 0)
            {
                for (int index = 0; index < pointArray.length; index++)
                {
                    String childName;
                    StringTokenizer tokens = new StringTokenizer(String.valueOf(pointArray[index]), ",");
                    int column = 0;

                    childName = new String();
                    try
                    {
                        while (tokens.hasMoreElements())
                        {
                            switch (column)
                            {
                                case 0:
                                case 1:
                                case 2:
                                    childName = String.valueOf(tokens.nextElement());
                                    break;
                                default:
                                    break;
                            }

                            column++;
                        }
                    } catch (NumberFormatException nfe)
                    {
                        BaseException te = new BaseException(nfe);
                        te.setAppendMessage(worker.getAbsolutePath());
                        throw te;
                    }

                    new File(IOBase.getTempFile(), childName).delete();
                }
            }
        } finally
        {
            // The work and content files are deleted even when removing a part file fails.
            worker.delete();
            content.delete();
        }
    }

    /**
     * Opens the work file in append mode on each call, so lines build up in order: the count
     * first, then one line per started range.
     */
    public void RecordWork(String record) throws Exception
    {
        BufferedWriter writer = null;

        try
        {
            writer = new BufferedWriter(new FileWriter(worker, true));
            writer.write(record);
            writer.close();
        } catch (IOException ioe)
        {
            BaseException te = new BaseException(ioe);
            te.setAppendMessage(worker.getAbsolutePath());
            throw te;
        } finally
        {
            try
            {
                if (writer != null)
                {
                    writer.close();
                }
            } catch (IOException ioe)
            {
                BaseException te = new BaseException(ioe);
                te.setAppendMessage(worker.getAbsolutePath());
                throw te;
            }
        }
    }

    /**
     * Loads every range line of the work file into pointArray, sorted the same way StartSnatch
     * sorts its list. A missing work file throws without cleaning.
     */
    private void InitializeWork() throws Exception
    {
        BufferedReader reader = null;

        try
        {
            int recordNumber = 0;

            reader = new BufferedReader(new FileReader(worker));
            String record = new String();
            List<String> list = new ArrayList<String>();

            // StartSnatch writes the count on the first line and a range on each line after it.
            record = reader.readLine();

            if (record != null)
            {
                // A count that is not a number, such as an empty first line, lands in the
                // NumberFormatException handler. pointArray is still unset then, so that Clean
                // removes only the work and content files, not the part files.
                recordNumber = Integer.parseInt(record);
            }

            while ((record = reader.readLine()) != null)
            {
                list.add(record);
            }

            pointArray = list.toArray();
            Arrays.sort(pointArray);

            // Ranges whose number doesn't match the count mean the work file is incomplete, so it
            // is cleaned and rejected; an empty work file starts a new download.
            if (pointArray.length > 0 && recordNumber != pointArray.length)
            {
                Clean();

                BaseException te = new BaseException();
                te.setAppendMessage(worker.getAbsolutePath());
                throw te;
            }
        } catch (FileNotFoundException fnfe)
        {
            BaseException te = new BaseException(fnfe);
            te.setAppendMessage(worker.getAbsolutePath());
            throw te;
        } catch (NumberFormatException nfe)
        {
            Clean();

            BaseException te = new BaseException(nfe);
            te.setAppendMessage(worker.getAbsolutePath());
            throw te;
        } catch (IOException ioe)
        {
            Clean();

            BaseException te = new BaseException(ioe);
            te.setAppendMessage(worker.getAbsolutePath());
            throw te;
        } finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            } catch (IOException ioe)
            {
                BaseException te = new BaseException(ioe);
                te.setAppendMessage(worker.getAbsolutePath());
                throw te;
            }
        }
    }
}
