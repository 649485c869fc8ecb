/*
 * Publishes exported pages and their media resources to a remote server over FTP, reusing one
 * FTPOutputStream whose target name is set before each file. write reads the previous publish's
 * file list, uploads each page, then flushResources uploads every registered resource; each name
 * uploaded is added to writtenFiles and removed from previousFiles. The new list is then uploaded
 * as the file map, and names still left in previousFiles, which this publish did not rewrite, are
 * deleted from the server before the connection quits. The constructor waits on a connection
 * dialog, and a null result makes write do nothing.
 */
package com.t4l.html;

import com.t4l.UserCancelledException;
import com.t4l.html.resources.Messages;
import com.t4l.io.FileManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.ftp.FTP;
import com.t4l.io.ftp.FTPFileDialog;
import com.t4l.io.ftp.FTPOutputStream;
import com.t4l.swing.ProgressMonitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;

public class FTPHTMLWriter extends AbstractHTMLWriter
{
   /**
    * Connection taken from the dialog; when it is null, isWriting reports false and write returns
    * at once.
    */
   FTP ftp;
   FTPOutputStream ftpOutput;
   JFrame frame;
   /**
    * writtenFiles collects every name uploaded in this run, while previousFiles starts as the last
    * run's map and shrinks as names are rewritten, leaving only stale ones to delete.
    */
   Vector writtenFiles;
   Vector previousFiles;
   /**
    * Site-relative path of the map that lists the files from the last publish; write both reads it
    * and overwrites it.
    */
   String filemap = "media/site_files.map";

   public FTPHTMLWriter( JFrame frame )
   {
      this.frame = frame;
      FTPFileDialog dialog = new FTPFileDialog( frame );
      dialog.setVisible(true);
      this.ftp = dialog.getResult();
      writtenFiles = new Vector();
      previousFiles = new Vector();
   }

   /**
    * Fills previousFiles with one name per line of the remote map, downloaded into a temporary
    * file first; any failure, such as a first publish with no map yet, leaves the list empty so
    * the cleanup pass deletes nothing.
    */
   private void readOldFiles()
   {
      try
      {
         File f = FileManager.createTempFile();
         ftp.get(f.getAbsolutePath(), filemap);
         BufferedReader in = new BufferedReader( new FileReader( f ) );
         String line;
         while( (line = in.readLine()) != null )
            previousFiles.add( line );
         in.close();
      }
      catch( Exception e )
      {
         // no previous file map; nothing to clean up
      }
   }

   public boolean isWriting()
   {
      if( ftp != null )
         return true;
      else
         return false;
   }

   public void write( HTMLExporter[] exportedObjects, ProgressMonitor progressMonitor )
      throws Exception
   {
      if( ftp == null )
         return;

      System.out.println( ftp.toString() );

      this.progressMonitor = progressMonitor;
      if( progressMonitor != null )
      {
        progressMonitor.setMaximum(exportedObjects.length);
        progressMonitor.setIndeterminate( false );
        progressMonitor.setNote( Messages.getString( "HTMLWriter.Step1" ) );
      }

      // Must run before any upload, because the map it reads is overwritten near the end of this
      // method.
      readOldFiles();

      BufferedWriter writer;
      ftpOutput = new FTPOutputStream( ftp );
      // Binary mode sends page and resource bytes to the server unchanged.
      ftp.setType( FTP.BINARY );

      for( int pageIndex = 0; pageIndex < exportedObjects.length; pageIndex ++ )
      {
         if( progressMonitor != null )
         {
            if( progressMonitor.isDone() )
               throw new UserCancelledException();

            progressMonitor.setProgress( pageIndex );
         }

         String filename;
         // Page 0 becomes index.html and later pages are numbered from 2: index 1 gives
         // page2.html, index 2 gives page3.html.
         if( pageIndex == 0 )
            filename = "index.html";
         else
            filename = new StringBuffer("page").append(pageIndex+1).append(".html").toString();
         ftpOutput.setFilename(filename);

         StringWriter htmlString = new StringWriter(); // the page body is rendered into this buffer first
         BufferedWriter html = new BufferedWriter( htmlString );
         exportedObjects[pageIndex].exportHTML( html, "", rm, style, null );

         // Closing this writer also closes ftpOutput; the same stream object is reused for the
         // next file once setFilename gives it a new name.
         writer = new BufferedWriter( new OutputStreamWriter( ftpOutput ) );
         writePage( writer, html, htmlString, exportedObjects[pageIndex], rm );
         writer.close();

         writtenFiles.add(filename);
         // Taking a rewritten name out of previousFiles keeps the cleanup pass from deleting the
         // file just uploaded.
         if( previousFiles.contains(filename) )
            previousFiles.remove(filename);
      }

      flushResources();

      if( progressMonitor != null )
      {
          progressMonitor.setMaximum(exportedObjects.length);
          progressMonitor.setNote( Messages.getString( "HTMLWriter.Step3" ) );
          progressMonitor.setIndeterminate( true );
      }
      // *** Record which files were just written. ***
      ftpOutput.setFilename( filemap );
      ftp.setType( FTP.BINARY );
      BufferedWriter out = new BufferedWriter( new OutputStreamWriter( ftpOutput ) );
      for( int i=0; i<writtenFiles.size(); i++ )
      {
         out.write( (String)writtenFiles.get(i) );
         out.newLine();
      }
      out.close();
      // *** Clean up from the previous publish. ***
      for( int i=0; i<previousFiles.size(); i++ )
      {
         String previousName = (String)previousFiles.get( i );
         // Blank lines read from the map are skipped, so no empty name is passed to delete.
         if( previousName.length() > 0 )
         {
            try
            {
               ftp.delete((String)previousFiles.get(i));
            }
            // a failed delete of a stale file is not fatal
            catch( Exception e ) {}
         }
      }
      ftp.quit();
   }

   /**
    * Uploads each resource in rm under its table key, skipping placeholder entries that reserve a
    * name but have no writer; the progress counter advances only for real uploads. A writer that
    * throws is reported through addNonFatalError and the loop continues, while cancelling through
    * the monitor aborts with UserCancelledException.
    */
   public void flushResources() throws Exception
   {
      try
      {
         ftp.mkdir( null, "media" );
      }
      catch( Exception e ) {} // the directory may already exist

      // get the map of resources
      Hashtable resourceTable = rm.getResourceTable();
      Object key, value;
      int c = 0;
      if( progressMonitor != null )
      {
         progressMonitor.setIndeterminate( false );
         progressMonitor.setMaximum( resourceTable.size() );
         progressMonitor.setProgress( 0 );
         progressMonitor.setNote( Messages.getString( "HTMLWriter.Step2" ) );
      }

      // ask every resource to write itself under its name in the media directory.
      ftp.setType( FTP.BINARY );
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
               String msg = Messages.getString( "HTMLWriter.Step2a" );
               msg = new StringBuffer(String.valueOf(msg)).append(" - ").append(key.toString()).toString();
               progressMonitor.setNote( msg );
            }

            // Upload the resource.
            try
            {
               ResourceWriter writer = ( (ResourceWriter)value );
               ftpOutput.setFilename( key.toString() );
               writer.outputResource( ftpOutput );
               ftpOutput.close();

               // The key serves as both the remote path and the name recorded in the map, so it
               // matches entries read back on the next publish.
               String rname = key.toString();
               writtenFiles.add( rname );
               if( previousFiles.contains(rname) )
                  previousFiles.remove(rname);
            }
            catch( Exception ex )
            {
               // A resource that cannot be written is reported, not fatal.
               addNonFatalError( new StringBuffer(String.valueOf(Messages.getString( "HTMLWriter.MissingResourceMessage" ))).append(": ").append(ex.getMessage()).toString() );
            }
         }
      }
   }
}
