package com.t4l.io.ftp;

/**
 * Follows the talk of an {@link FTP} connection: the commands sent, the server's replies and the
 * bytes moved by transfers.
 */
public interface FTPListener
{
   /** A command was sent (a password is shown masked). */
   public void logCommand( String command );

   /** The server replied with this line. */
   public void logReply( String reply );

   /** count bytes of the current transfer have been moved so far. */
   public void bytesTransferred( long count );

   /** count bytes of the current transfer of total bytes have been moved so far. */
   public void bytesTransferred( long count, long total );
}
