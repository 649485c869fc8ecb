package com.obberex;

import com.t4l.error.ErrorManager;
import com.t4l.swing.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 *  <p>ArchiveReader is a tool for managing temp data
 *  which accompanies a .zip or .jar file.
 *  
 *  <p>Many features afforded by this tool arise out of
 *  the Caromm project, so that tool will commonly
 *  be referenced in the docs below.
 *  
 *  <h5>Thread safety</h5>
 *  ArchiveReader is not thread safe, but it is <i>thread compartamentalized</i>,
 *  meaning that any methods you call will have to treat <b>only</b>
 *  the resources for a given thread.
 *  
 *  <h5>Model</h5>
 *  All the operations of this class occur on an implicit
 *  <i>model</i>.  Accordingly, if you add a progress monitor, this
 *  monitor will affect all resources you add, thereafter,
 *  from the time you set the monitor, until the time you
 *  clear the model.
 *  
 */
public class ArchiveReader {
    
    /**
     * The ArchiveReader can send logging to <code>System.out</code>
     * if you like.
     */
    public static boolean debugging = false;
    
    /**
     * Maps each Thread to its own Hashtable. Entries, including the Thread reference, stay until
     * that thread calls clear().
     */
    private static Hashtable tables = new Hashtable();
    /**
     * Private sentinel objects cannot equal any String key stored by putFile, so the monitor, the
     * properties and the files share one table without clashing.
     */
    private static Object monitorKey = new Object();
    private static Object propertyKey = new Object();
    
    /**
     * Smake sure to call <code>clear()</code> after
     * you've set your properties.
     */
    public static void setProperty(String propertyName, String propertyValue) {
        if(debugging) System.out.println(
                "Setting \"" + propertyName + "\" to \"" + propertyValue +
                "\" for thread: "+Thread.currentThread());
        // The Properties object is created on the first setProperty for this thread.
        Hashtable table = getMyHashtable();
        Properties properties = (Properties)table.get(propertyKey);
        if(properties == null) {
            properties = new Properties();
            table.put(propertyKey, properties);
        }
        properties.setProperty(propertyName, propertyValue);
    }
    
    /**
     * Returns the value of a property you stored with <code>setProperty</code>.
     * @throws RuntimeException if the given property has not been stored, or no properties
     *          have been stored since the last call to <code>clear()</code>.
     *          The current thread must be the same thread where the properties were set.
     */
    public static String getProperty(String propertyName) {
        if(debugging) System.out.println(
                "Getting \""+propertyName+"\" for thread: "+Thread.currentThread());
        Hashtable table = getMyHashtable();
        Properties properties = (Properties)table.get(propertyKey);
        if(properties == null) throw new RuntimeException("Illegal attempt " +
                "to retrieve property \""+propertyName+"\" when no properties have " +
                "been stored yet.");
        // Properties.get ignores defaults, so only values set through setProperty are found;
        // anything else throws.
        String value = (String)properties.get(propertyName);
        if(value == null) throw new RuntimeException("Illegal attempt to retrieve " +
                "property \""+propertyName+"\" when it has not been stored yet.");
        return value;
    }
    
    /**
     * Associates a ProgressMonitor with the current thread. You can set
     * the monitor to null at the end of your work by calling
     * <code>ArchiveReader.clear()</code>.
     */
    public static void putProgressMonitor(ProgressMonitor monitor) {
        if(debugging) System.out.println("Assigned ProgressMonitor for thread: "+Thread.currentThread());
        Hashtable table = getMyHashtable();
        // Hashtable rejects a null value with NullPointerException, so a monitor is removed
        // through clear(), not by passing null.
        table.put(monitorKey, monitor);
    }
    
    /**
     * Returns the ProgressMonitor associated with the current
     * thread.  Note that this may be a different
     * ProgressMonitor than the one set in another thread.
     */
    public static ProgressMonitor getProgressMonitor() {
        if(debugging) System.out.println("Retrieving ProgressMonitor for thread: "+Thread.currentThread());
        Hashtable table = getMyHashtable();
        return (ProgressMonitor)table.get(monitorKey);
    }
    
    /**
     * Creates and registers the table on first use, so even a getter leaves an entry for this
     * thread until clear().
     */
    private static Hashtable getMyHashtable() {
        Thread thread = Thread.currentThread();
        Hashtable table = (Hashtable)tables.get(thread);
        if(table == null) {
            table = new Hashtable();
            tables.put(thread, table);
        }
        return table;
    }
    
    /**
     * The ArchiveReader tool makes use of a java.util.Hashtable which should always
     * be clear of key/value pairs unless the current thread is in the process of
     * reading from an archive, or writing to an archive.  Accordingly, you probably
     * don't have to call this method.  But if you are having memory or performance issues,
     * and you know that you are not in the middle of archive-reading or writing, the
     * case might be that your thread has accumulated a lot of resources.  (Every
     * time you <code>put()</code> information to <code>ArchiveReader</code>,
     * information will be stored to your current thread's Hashtable.)
     * <P>Anyway, at the end of your archive read/write, you should call<br>
     * <code>ArchiveReader.clear();</code><br>
     * to ensure that no information within recorded in ArchiveReader's objects.
     */
    public static void clear() {
        Thread thread = Thread.currentThread();
        if(debugging) System.out.println("Cleared the file table.");
        // Drops the properties, monitor and files of the current thread only; other threads keep
        // theirs.
        tables.remove(thread);
    }

    /**
     * Tries names in order until putNextEntry accepts one. For "photo" and "png" the order is
     * "photo.png", "photo 2.png", "photo 3.png" and so on. A ZipException counts as a clash and
     * moves on to the next number; any other I/O error is rethrown as a RuntimeException.
     */
    public static String addResource(String suggestedKeyName, String suffix, ZipOutputStream out) {
        boolean uniqueKey = false;
        long uniqueNumber = 2;
        // Accepts the suffix with or without its dot: "png" and ".png" both become ".png".
        if(!suffix.startsWith(".")) suffix = "."+suffix;
        String zipKey = suggestedKeyName+suffix;
        while(!uniqueKey) {
            try {
                out.putNextEntry(new ZipEntry(zipKey));
                uniqueKey = true;
            } catch (ZipException e) {
                if(debugging) {
                    System.out.println("When trying to use the key \""+zipKey+"\", the following error occurred:");
                    ErrorManager.println(e);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            if(!uniqueKey)
                zipKey = suggestedKeyName+" "+(uniqueNumber++)+suffix;
        }
        if(debugging) System.out.println("Identified \""+zipKey+"\" as a unique key name " +
                "for suggested key \""+suggestedKeyName+"\".");
        return zipKey;
    }
    
    /**
     * Returns the file associated with a key, for access when saving the <code>StateSlide</code>
     * (including this file) to a .caromm file.
     * <p>When the project was read from a .caromm file, the source for the
     * file was embedded in a .caromm file as a temporary file.  By
     * using the <code>key</code> as specified in that archive, we can
     * retrieve the temporary file, e.g. for saving the image out to a file.
     */
    public static File getFile(String key) {
        // Reads tables directly instead of calling getMyHashtable, so a lookup never creates a
        // table for a thread that has read no archive.
        Hashtable table = (Hashtable)tables.get(Thread.currentThread());
        if(table == null) throw new RuntimeException("Illegal attempt to retrieve " +
                "an archived file \""+key+"\" when no archive has been read.  " +
                "Or else an archive was read under a different thread.");
        File file = (File)table.get(key);
        if(debugging && file != null) System.out.println("Mapped key \""+key+"\" to file: \""+
                file.getAbsolutePath()+"\"");
        if(file == null) throw new IllegalArgumentException("No file \""+key+"\" was " +
                "extracted from this archive.");
        return file;
    }
    
    /**
     * Maps the given file to the given key.
     */
    public static void putFile(String key, File file) {
        Hashtable table = getMyHashtable();
        if(debugging) System.out.println("Mapped file \""+file.getAbsolutePath()+"to key \""+key+"\"");
        // A later put with the same key replaces the earlier file.
        table.put(key, file);
    }
}
