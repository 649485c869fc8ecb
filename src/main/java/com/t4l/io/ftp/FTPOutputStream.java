package com.t4l.io.ftp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Uploads what is written to it as a remote file of an {@link FTP} connection. Each file is
 * named with {@link #setFilename}; the upload starts with the first byte written and ends with
 * {@link #close}, after which the stream can be named again for the next file. A file of no bytes
 * is not sent.
 */
public class FTPOutputStream extends OutputStream
{
   FTP ftp;
   String filename;
   OutputStream data;
   long count;

   public FTPOutputStream( FTP ftp )
   {
      this.ftp = ftp;
   }

   /**
    * Names the remote file the next bytes go to, relative to the current remote folder (e.g.
    * "media/image.png"). An upload still open is finished first.
    */
   public void setFilename( String filename ) throws IOException
   {
      // The previous file's transfer is finished before the stream is given a new name.
      close();
      this.filename = filename;
   }

   private OutputStream getData() throws IOException
   {
      // The upload opens lazily on the first byte, so a file with no bytes never reaches
      // openStore.
      if( data == null )
      {
         if( filename == null )
            throw new IOException( "No remote file name was set." );
         data = ftp.openStore( filename );
         count = 0;
      }
      return data;
   }

   public void write( int b ) throws IOException
   {
      getData().write( b );
      count++;
      // The total size is unknown while writing, so -1 is passed.
      ftp.fireBytes( count, -1 );
   }

   public void write( byte[] b, int off, int len ) throws IOException
   {
      // An empty write returns before getData(), so it cannot start an upload.
      if( len == 0 )
         return;
      getData().write( b, off, len );
      count += len;
      ftp.fireBytes( count, -1 );
   }

   public void flush() throws IOException
   {
      if( data != null )
         data.flush();
   }

   /** Ends the current upload and checks that the server has the whole file. */
   public void close() throws IOException
   {
      if( data == null )
         return;
      OutputStream d = data;
      // data is cleared before closing, so a second close() does nothing. finishTransfer still
      // runs if flush or close throws.
      data = null;
      try
      {
         d.flush();
         d.close();
      }
      finally
      {
         ftp.finishTransfer();
      }
   }
}
