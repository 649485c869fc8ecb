package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.debug.BuildInfo;
import com.t4l.error.ErrorManager;
import com.t4l.job.BackgroundJobManager;
import com.t4l.job.Job;
import com.t4l.job.SleepJob;
import com.t4l.prefs.FilePreferenceHandler;
import com.t4l.swing.MessageDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Vector;

/**
 * Manages the session log file and redirects the standard output and error
 * streams into it.
 * 
 */
final public class SessionManager
{
    private static File file;

    public static File getFile()
    {
        return file;
    }

    static protected FileLogger logger;

    /**
     * An estimate of the time in milliseconds that a session lasts.
     * Log entries from sessions older than this are removed by
     * <code>filterLog()</code>. Defaults to 1 week or 604,800,000 milliseconds.
     */
    public static long THRESHOLD_TIME = 1000 * 60 * 60 * 24 * 7;
    
    public static final boolean usingMac = System.getProperty(
            "os.name").toLowerCase().indexOf( "mac" ) != -1;
    
    private static float javaVersion = 1.3f;
    
    public static boolean usingJava14OrHigher;
    /**
     * Keeps the digits and the first dot only, so "1.4.2_05" becomes "1.4205" and "1.3.1" becomes
     * "1.31"; a parse failure keeps 1.3.
     */
    static
    {
        String s = System.getProperty( "java.version" );
        StringBuffer sb = new StringBuffer();
        boolean hitDecimal = false;
        for( int i = 0; i < s.length(); ++i )
        {
            char c = s.charAt( i );
            if( Character.isDigit( c ) )
            {
                sb.append( c );
            }
            else if( c == '.' && ! hitDecimal )
            {
                sb.append( c );
                hitDecimal = ! hitDecimal;
            }
        }
        try
        {
            javaVersion = Float.parseFloat( sb.toString() );
        }
        catch( Exception ex )
        {
        }
        // Compares against 1.39 so that any 1.4.x value, such as 1.4 or 1.4205, counts as 1.4 or
        // higher.
        usingJava14OrHigher = javaVersion > 1.39f;
    }

    /**
     * Returns only a file that suitableFile proved writable; if none is found, it shows an error
     * and exits the VM, so the final return is never reached.
     */
    protected static File getLogLocation(String filename)
    {
        if (!filename.endsWith(".txt"))
        {
            filename = new StringBuffer(filename).append(".txt").toString();
        }

        // on a Mac, first try the Logs folder in the user's home folder.  if that
        // fails, or if we're not running on a Mac, look for a log in the same
        // directory as the first class path entry, then in the preferences
        // directory, and finally use a temporary file.  if a temp file is used
        // the data won't persist between sessions.  if we can't create a temp
        // file then bail.

        if (usingMac)
        {
            try
            {
                String path = new StringBuffer(String.valueOf(System.getProperty("user.home"))).append(
                        File.separator).append("Library").append(File.separator).append(
                        "Logs").toString();
                File logsFolder = new File(path);
                logsFolder.mkdirs();
                path = new StringBuffer(path).append(File.separator).append(filename)
                        .toString();
                File f = new File(path);
                if (suitableFile(f))
                {
                    return f;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        String path = System.getProperty("java.class.path");
        // Uses the first class path entry and cuts it back to its directory, e.g.
        // "/app/lib/x.jar:/y" gives "/app/lib/"; an entry with no separator gives "".
        if (path.indexOf(File.pathSeparator) != -1)
        {
            path = path.substring(0, path.indexOf(File.pathSeparator));
        }
        if (!path.endsWith(File.separator))
        {
            path = path.substring(0, path.lastIndexOf(File.separator) + 1);
        }

        File f = new File(new StringBuffer(path).append(filename).toString());

        if (suitableFile(f))
        {
            return f;
        }

        f = new File(FilePreferenceHandler.getRoamingPrefFolder(), filename);
        if (suitableFile(f))
        {
            return f;
        }

        try
        {
            // this is the last possible place we can put the file
            f = File.createTempFile("session log", ".txt");
            // A temp log is deleted on exit, so its contents do not persist between sessions.
            f.deleteOnExit();

            if (suitableFile(f))
            {
                return f;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        MessageDialog.showErrorDialog(null,
                "An error occurred while creating a temporary file.  This program needs"
                        + " to be able to read and write temporary files.");
        System.exit(1);

        return null;
    }

    public static boolean initialize(String fileName, float version,
            boolean emptyLogFile)
    {
        // find a writable location for the log file
        File acceptableFile = getLogLocation(fileName);
        if (acceptableFile == null)
        {
            return false;
        }
        // The stdout prints below must come after this call so they are routed into the log file.
        initialize(acceptableFile, emptyLogFile);

        // this needs to occur after the initialization so that the output ends up in
        // the log file
        if ((BuildInfo.buildDate != null)
                && (BuildInfo.buildNumber != null))
        {
            System.out.println(new StringBuffer("Application Version: ").append(version)
                    .append(" Build Date: ").append(BuildInfo.buildDate)
                    .append(" Build Number: ").append(
                            BuildInfo.buildNumber).toString());
        }
        else
        {
            System.out.println(new StringBuffer("Application Version: ")
                    .append(version).toString());
        }
        System.out.println(new StringBuffer("Java Version: ").append(
                System.getProperty("java.version")).append(" OS Name: \"").append(
                System.getProperty("os.name")).append(" ").append(
                System.getProperty("os.version")).append("\"").toString());
        System.out.println(new StringBuffer("Hardware: ")
                .append(OSTricks.hwInfo()).toString());

        // Returns false on success too; a false result does not signal failure.
        return false;
    }
    /**
     * Delete the sessions in the log that started more than
     * <code>THRESHOLD_TIME</code> milliseconds ago.
     */
    public static void filterLog()
    {
        // note that this method is run shortly after launch as a background job
        File f = getFile();
        // Sessions whose start stamp is at or before now minus THRESHOLD_TIME are dropped.
        long time = System.currentTimeMillis() - THRESHOLD_TIME;
        
        filterLog(f, time);
    }
    private static void filterLog(File f, long time)
    {
        if (f == null || (!f.exists()))
        {
            // can't filter this
            return;
        }
        
        InputStream in;
        FileOutputStream out;
        synchronized (logger)
        {
            // Logging frequency is raised to the maximum while the file is moved and rewritten,
            // and is set back to 1 in finally.
            logger.setLoggingFrequency( Integer.MAX_VALUE );
            in = null;
            out = null;
        }
        File moved = null;

        try
        {
            // move the file to a backup file
            moved = MiscIO.getUniqueFile(f);
            // The log is renamed aside and a fresh empty file is recreated under the original
            // name, so output written meanwhile goes to the new file.
            boolean renamed = f.renameTo(moved);
            if (!renamed)
            {
                // hmm.  better abort
                throw new RuntimeException("Failed to filter the log, because"
                        + " the original file could not be renamed.");

            }
            f.createNewFile();

            out = new FileOutputStream(f);
            in = new FileInputStream(moved);

            // limit the amount of data we need to read
            long byteSize = 524288; // 512K
            if (moved.length() > byteSize && usingJava14OrHigher)
            {
                // Only the last 512K is read; the skip may land mid-line, but output starts only
                // at a later session header.
                in.skip(moved.length() - byteSize);
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(in));

            String s = br.readLine();
            boolean relayingOutput = false;
            while (s != null)
            {
                // Once a recent enough header is seen, every following line is copied, including
                // older-looking headers, since stamps increase through the file.
                if (!relayingOutput)
                {
                    // see if we've determined this time can start to output text
                    if (s.startsWith("Session Log for:") && s.endsWith(")")
                            && s.indexOf("(") != -1)
                    {
                        // Parses the millisecond stamp between the last "(" and the closing ")",
                        // which matches the header that initialize writes.
                        String timeText = s.substring( s.lastIndexOf( "(" ) + 1, s
                                .length() - 1 );

                        try
                        {
                            long stamp = Long.parseLong( timeText );
                            if (stamp > time)
                            {
                                s = new StringBuffer(
                                        "***********************************\n")
                                        .append(s).toString();
                                relayingOutput = true;
                            }
                        }
                        catch (Exception e)
                        {
                            // okay, so we weren't looking at a session time, because we
                            // couldn't parse the number
                        }
                    }
                }
                s = new StringBuffer(s).append("\r\n").toString();
                if (relayingOutput)
                {
                    out.write(s.getBytes());
                }
                s = br.readLine();
            }

            in.close();
            out.close();

            // only delete the moved file if we get here
            moved.delete();
        }
        catch (Throwable t)
        {
            // On any failure the log is emptied rather than left partly filtered.
            ErrorManager.println(t);

            // if something goes wrong, just get rid of the file
            try
            {
                f.delete();
                f.createNewFile();
            }
            catch (IOException ex)
            {
                // too bad
                    }
                }
                finally
                {
                    try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (Exception ex)
            {
                    }

                    try
            {
                if (out != null)
                {
                    out.close();
                }
            }
            catch (Exception ex)
            {
                    }

                    try
            {
                if (moved != null)
                {
                    moved.delete();
                }
            }
            catch (Exception ex)
            {
                    }
            synchronized (logger)
            {
                logger.setLoggingFrequency( 1 );
                    }
                }
    }

    private static boolean suitableFile(File f)
    {
        // this method is a fairly strict interpretation of "suitable" as it attempts
        // to write data to the file to determine if it was really possible
        try
        {
            // Appends "\n\r" and checks the length grew, so a file that is only apparently
            // writable is rejected; this leaves two bytes in the file each time it is probed.
            f.createNewFile();

            if (!f.canWrite())
            {
                return false;
            }

            if (!f.canRead())
            {
                return false;
            }

            long oldFileSize = f.length();
            FileOutputStream out = new FileOutputStream(f.getAbsolutePath(), true);

            out.write("\n\r".getBytes());
            out.close();

            if (oldFileSize != f.length())
            {
                // the write actually reached the file
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private static Vector printedData;

    /**
     * Suppresses repeats case-insensitively, e.g. "Error" after "error" is not printed; the set
     * grows for the life of the process.
     */
    public static boolean printOnce(String s)
    {
        if (printedData == null)
        {
            printedData = new Vector();
        }

        String s2 = s.toLowerCase();

        if (printedData.contains(s2))
        {
            return false;
        }

        printedData.add(s2);

        System.out.println(s);

        return true;
    }

    private static void initialize(File logFile, boolean emptyLogFile)
    {
        if (logFile == null)
        {
            throw new NullPointerException("The log file was null.");
        }

        if (logFile != null)
        {
            file = logFile;

            try
            {
                // The logger is created before the header is written, so the header lines go
                // straight to the file.
                logger = new FileLogger(file, false, 1);

                    file.createNewFile();
                Date d = new Date();
                logger.println(new StringBuffer("\n*****************************************\n")
                			 .append("Session Log for: ").append(
                            d.toString()).append(" (").append(d.getTime())
                        .append(")").toString() );
                logger.println(new StringBuffer("Log Location: ").append(
                        file.getAbsolutePath()).toString() );
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (!file.canWrite())
            {
                throw new RuntimeException(new StringBuffer("The log file \"")
                        .append(file.getAbsolutePath()).append(
                                "\" cannot be written to.  There will be no log for"
                                        + " this session.").toString());
            }
        }

        boolean changed = false;
        // Streams already wrapped are not wrapped again, so a second initialize does not stack
        // filters.
        if( ! ( System.out instanceof LogFilter ) )
        {
            System.setOut(new LogFilter(System.out));
            changed = true;
        }

        if( ! ( System.err instanceof LogFilter ) )
        {
        System.setErr( new LogFilter( System.err ) );
            changed = true;
        }

        if( changed )
        {
            // let the ErrorManager pick up the new streams
        ErrorManager.initialize();
        }

        if (emptyLogFile)
        {
            // wait a little before performing this task in order to make sure
            // that the print statements have been sent to the main LogFilter
            BackgroundJobManager.addJob(new SleepJob(3000L));
            BackgroundJobManager.addJob(new Job()
            {
                public void run()
                {
                    filterLog();
                }

                public int getPriority()
                {
                    return 0;
                }
            });
        }
    }

}
