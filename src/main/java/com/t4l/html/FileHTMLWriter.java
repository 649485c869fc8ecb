/*
 * Publishes exported pages and their media resources as files under a local root folder, which a
 * folder dialog picks when none is passed. write reads the map left by the previous publish,
 * writes each page, then flushResources writes every registered resource; each name written joins
 * writtenFiles and leaves previousFiles. The fresh list is saved as the map, and files named only
 * in the old map are deleted, so pages or media dropped since the last publish do not linger.
 * Cancelling the dialog or the progress monitor ends the run with UserCancelledException.
 */
package com.t4l.html;

import com.t4l.UserCancelledException;
import com.t4l.html.resources.Messages;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.ProgressMonitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;

public class FileHTMLWriter extends AbstractHTMLWriter
{
   File rootPath;
   JFrame frame;
   Vector writtenFiles;
   Vector previousFiles;
   /**
    * Root-relative path of the list of files written by the last publish.
    */
   String filemap = "media/site_files.map";

   public static String DIALOG_TITLE = Messages.getString( "HTMLWriter.DialogTitle" );
   public static String DEFAULT_NAME = Messages.getString( "HTMLWriter.DefaultPublishName" );

   public FileHTMLWriter( JFrame frame )
   {
      this( frame, null );
   }

   public FileHTMLWriter( JFrame frame, File rootPath )
   {
      this.frame = frame;
      if( rootPath == null )
      {
         File destination = MiscIO.saveFolderDialog( null, frame, DIALOG_TITLE, DEFAULT_NAME );
         // A null result means the folder dialog was cancelled, so construction aborts.
         if( destination == null )
            throw new UserCancelledException();
         this.rootPath = destination;
      }
      else
         this.rootPath = rootPath;
      // File.delete succeeds only on a plain file or an empty folder; a folder that has content
      // stays in place.
      this.rootPath.delete(); // return value ignored == fine
      writtenFiles = new Vector();
      previousFiles = new Vector();
   }

   public boolean isWriting()
   {
      if( rootPath != null )
         return true;
      else
         return false;
   }

   /**
    * Loads one name per line from the map under rootPath into previousFiles; a missing or
    * unreadable map leaves the list empty, so the cleanup pass deletes nothing.
    */
   private void readOldFiles()
   {
      try
      {
         File f = new File(rootPath, filemap );
         BufferedReader in = new BufferedReader( new FileReader( f ) );
         String line;
         while( (line = in.readLine()) != null )
            previousFiles.add( line );
         in.close();
      }
      catch( IOException e )
      {
         // no previous file map; nothing to clean up
      }
   }

   public void write( HTMLExporter[] exportedObjects, ProgressMonitor progressMonitor )
      throws Exception
   {
      // Put the ProgressMonitor I use in a location where everyone can get to it.
      this.progressMonitor = progressMonitor;
      // Make sure the directory exists.
      boolean success = rootPath.mkdirs();
      if( !success )
         System.err.println( new StringBuffer("Failed creating directory: ").append(rootPath).toString() );

      if( progressMonitor != null )
      {
         progressMonitor.setMaximum(exportedObjects.length);
         progressMonitor.setIndeterminate( false );
         progressMonitor.setNote( Messages.getString( "HTMLWriter.Step1" ) );
      }

      // Must come before the map is rewritten near the end of write.
      readOldFiles();

      BufferedWriter writer;
      for( int pageIndex = 0; pageIndex < exportedObjects.length; pageIndex ++ )
      {
         if( progressMonitor != null )
         {
            if( progressMonitor.isDone() )
               throw new UserCancelledException();

            progressMonitor.setProgress( pageIndex );
         }

         // Create a new file in the given directory.
         String filename;
         // Index 0 gives index.html, index 1 page2.html, index 2 page3.html.
         if( pageIndex == 0 )
            filename = "index.html";
         else
            filename = new StringBuffer("page").append(pageIndex+1).append(".html").toString();
         File currentHTMLPage = new File(rootPath, filename);
         // Deleting and recreating the page means it starts empty, so the stream opened in append
         // mode below still writes from offset zero.
         currentHTMLPage.delete();
         try
         {
            currentHTMLPage.createNewFile();
         }
         catch( IOException e )
         {
            System.err.println( new StringBuffer("The following error occurred when I tried to create the file \"").append(currentHTMLPage.getAbsolutePath()).append("\":").toString() );
            throw e;
         }
         FileOutputStream fileOut = new FileOutputStream( currentHTMLPage, true );
         try
         {
         StringWriter htmlString = new StringWriter(); // the page body is rendered into this buffer first
         BufferedWriter html = new BufferedWriter( htmlString );
         exportedObjects[pageIndex].exportHTML( html, "", rm, style, null );

         writer = new BufferedWriter( new OutputStreamWriter( fileOut ) );
         // The body is first rendered into a string buffer, then handed to writePage along with
         // the exporter and rm, with writer as the route to the file.
         writePage( writer, html, htmlString, exportedObjects[pageIndex], rm );
         writer.close();
         }
         finally
         {
            // Runs even when rendering throws, so the file handle is released before the exception
            // leaves write.
            fileOut.close();
         }

         String rname = currentHTMLPage.getName();
         writtenFiles.add( rname );
         // A page rewritten now is dropped from previousFiles so the cleanup pass keeps it.
         if( previousFiles.contains(rname) )
            previousFiles.remove(rname);
      }

      // write the HTML media resources into files
      flushResources();

      if( progressMonitor != null )
      {
         progressMonitor.setMaximum(exportedObjects.length);
         progressMonitor.setNote( Messages.getString( "HTMLWriter.Step3" ) );
         progressMonitor.setIndeterminate( true );
      }

      // *** Record which files were just written. ***
      File tsf = new File( rootPath, filemap );
      // The stream below truncates the map, so it ends up holding only this run's names.
      tsf.createNewFile();
      FileOutputStream fos = new FileOutputStream( tsf );
      BufferedWriter out = new BufferedWriter( new OutputStreamWriter( fos ) );
      for( int i=0; i<writtenFiles.size(); i++ )
      {
         out.write( (String)writtenFiles.get(i) );
         out.newLine();
      }
      out.close();
      fos.close();
      // *** Clean up from the previous publish. ***
      for( int i=0; i<previousFiles.size(); i++ )
      {
         // Map entries are relative to rootPath; File.delete returns false rather than throwing
         // when a file is already gone.
         File f = new File( rootPath, (String)previousFiles.get(i) );
         f.delete(); // return value ignored == fine
      }
   }

   /**
    * Writes each resource in rm to rootPath joined with its key, skipping placeholder entries that
    * have no writer. A writer that throws is reported through addNonFatalError and the loop moves
    * on; cancelling through the monitor aborts with UserCancelledException.
    */
   public void flushResources() throws IOException
   {
      // create the media directory
      boolean success = (new File( rootPath, "media" )).mkdirs();
      if( !success )
         System.err.println( new StringBuffer("Failed creating media directory: ").append(rootPath).toString() );

      // get the map of resources
      Hashtable resourceTable = rm.getResourceTable();
      Object key, value;
      int c = 0;
      if( progressMonitor != null )
      {
         progressMonitor.setMaximum( resourceTable.size() );
         progressMonitor.setProgress( 0 );
         progressMonitor.setIndeterminate( false );
         progressMonitor.setNote( Messages.getString( "HTMLWriter.Step2" ) );
      }

      // ask every resource to write itself under its name in the media directory.
      Enumeration e = resourceTable.keys();
      while( e.hasMoreElements() )
      {
         key = e.nextElement();
         value = resourceTable.get( key );
         // create the actual resource
         if( value != placeHolder ) // no writer, not written
         {
            // Update the progress bar.
            if( progressMonitor != null )
            {
               if( progressMonitor.isDone() )
                  throw new UserCancelledException();
               else
                  progressMonitor.setProgress( c++ );
            }

            // Get the File location of the resource.
            File resourceFile = null;
            FileOutputStream out = null;
            try
            {
               ResourceWriter writer = ( (ResourceWriter)value );
               // With a key such as media/logo.png the file lands in the media folder created at
               // the top of this method.
               resourceFile = new File( rootPath, key.toString() );
               resourceFile.createNewFile();
               out = new FileOutputStream( resourceFile );
               writer.outputResource( out );

               // For a key media/logo.png this rebuilds the same media/logo.png, matching the form
               // of the entries read from the map.
               String rname = new StringBuffer("media/").append(resourceFile.getName()).toString();
               writtenFiles.add( rname );
               if( previousFiles.contains(rname) )
                  previousFiles.remove(rname);
            }
            catch( Exception ex )
            {
               // A resource that cannot be written is reported, not fatal.
               addNonFatalError( new StringBuffer(String.valueOf(Messages.getString( "HTMLWriter.MissingResourceMessage" ))).append(": ").append(ex.getMessage()).toString() );
            }
            finally
            {
               // The stream is closed before the size check that follows, so a file left at zero
               // length, because the writer wrote nothing or failed first, is measured after all
               // output and then removed.
               if( out != null )
                  out.close();
            }
            // delete zero-byte files
            if( resourceFile != null && resourceFile.length() == 0 )
               resourceFile.delete();
         }
      }
   }
}
