package com.t4l.io.ftp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * A plain FTP client (RFC 959) over one control connection: login, binary and ASCII transfers in
 * passive or active mode, listings and folder commands. The server is whatever host and port it
 * is given.
 */
public class FTP
{
   /** transfer types for {@link #setType} */
   public static final int ASCII = 0;
   public static final int BINARY = 1;
   /** connect modes for {@link #setConnectMode}: the server connects back, or the client connects */
   public static final int ACTIVE = 0;
   public static final int PASV = 1;

   JFrame frame;
   String host;
   String user = "anonymous";
   String password = "";
   int port = 21;
   int timeout = 30000;
   int connectMode = PASV;

   Socket control;
   BufferedReader in;
   Writer out;
   /** the last reply code and full reply */
   int replyCode;
   String reply = "";
   Vector listeners = new Vector();

   /** a transfer opened by {@link #openStore} and not yet finished */
   Socket dataSocket;

   /**
    * @param frame the window this connection works for
    */
   public FTP( JFrame frame )
   {
      this.frame = frame;
   }

   public void setRemoteHost( String host )
   {
      this.host = host;
   }

   public void setLogin( String user, String password )
   {
      this.user = user;
      this.password = password;
   }

   public void setPort( int port )
   {
      this.port = port;
   }

   /** @param timeout in milliseconds; 0 waits for ever */
   public void setTimeout( int timeout )
   {
      this.timeout = timeout;
   }

   /** @param mode {@link #ACTIVE} or {@link #PASV} */
   public void setConnectMode( int mode )
   {
      connectMode = mode;
   }

   public void addFTPListener( FTPListener l )
   {
      // A listener added twice is kept once, so it is not told twice.
      if( !listeners.contains( l ) )
         listeners.add( l );
   }

   /**
    * Opens the connection and logs in.
    * @throws IOException if the host cannot be reached or the login is refused; the connection
    * is then closed.
    */
   public synchronized void connect() throws IOException
   {
      // Any earlier connection is dropped first.
      close();
      try
      {
         Socket s = new Socket();
         s.connect( new InetSocketAddress( host, port ), timeout );
         s.setSoTimeout( timeout );
         control = s;
         in = new BufferedReader( new InputStreamReader( s.getInputStream(), "ISO-8859-1" ) );
         out = new OutputStreamWriter( s.getOutputStream(), "ISO-8859-1" );
         readReply();
         if( replyCode != 220 )
            throw new IOException( reply );
         int code = command( "USER " + user );
         // 331 asks for a password. 230 means logged in, and 202 means no login was needed.
         if( code == 331 )
            code = command( "PASS " + password );
         if( code != 230 && code != 202 )
            throw new IOException( reply );
      }
      catch( IOException e )
      {
         close();
         throw e;
      }
   }

   public boolean isConnected()
   {
      // The field is copied once because abort may clear it from another thread.
      Socket s = control;
      return s != null && s.isConnected() && !s.isClosed();
   }

   /** Sends QUIT and closes the connection. */
   public synchronized void quit() throws IOException
   {
      if( !isConnected() )
         return;
      try
      {
         command( "QUIT" );
      }
      finally
      {
         close();
      }
   }

   /**
    * Breaks the connection at once, from any thread: whatever it is doing fails.
    */
   public void abort()
   {
      // Not synchronized, so it can run while another thread holds the lock in a transfer. Closing
      // the sockets makes that thread's blocked reads fail.
      Socket d = dataSocket;
      if( d != null )
      {
         try { d.close(); } catch( IOException e ) {}
      }
      close();
   }

   void close()
   {
      Socket s = control;
      control = null;
      if( s != null )
      {
         try { s.close(); } catch( IOException e ) {}
      }
   }

   /** Sends TYPE I (binary) or TYPE A (ASCII). */
   public synchronized void setType( int type ) throws IOException
   {
      check( command( type == BINARY ? "TYPE I" : "TYPE A" ), 200 );
   }

   /** @return the current remote folder */
   public synchronized String pwd() throws IOException
   {
      check( command( "PWD" ), 257 );
      int a = reply.indexOf( '"' );
      int b = reply.lastIndexOf( '"' );
      if( a < 0 || b <= a )
         throw new IOException( reply );
      // a quote inside the name is doubled (RFC 959)
      return reply.substring( a + 1, b ).replace( "\"\"", "\"" );
   }

   /**
    * Changes the remote folder. A null path changes nothing.
    * @return whether the server accepted it
    */
   public synchronized boolean chdir( String path )
   {
      // A null path counts as success without sending anything.
      if( path == null )
         return true;
      return is2xx( quietCommand( "CWD " + path ) );
   }

   /** Goes up one remote folder. */
   public synchronized boolean cdup()
   {
      return is2xx( quietCommand( "CDUP" ) );
   }

   /**
    * Makes the folder name in parent (null: the current folder).
    */
   public synchronized void mkdir( String parent, String name ) throws IOException
   {
      check( command( "MKD " + join( parent, name ) ), 257 );
   }

   /**
    * Removes a remote folder, and with recursive everything in it first.
    * @return whether the folder is gone
    */
   public synchronized boolean rmdir( String path, boolean recursive )
   {
      if( recursive )
      {
         // Full lines are needed to tell folders from files. Failed deletions are not reported;
         // only the final RMD decides the result.
         String[] lines = dir( path, true, false );
         if( lines != null )
         {
            for( int a = 0; a < lines.length; a++ )
            {
               String child = join( path, getListedName( lines[a] ) );
               if( isListedDirectory( lines[a] ) )
                  rmdir( child, true );
               else
                  quietCommand( "DELE " + child );
            }
         }
      }
      return is2xx( quietCommand( "RMD " + path ) );
   }

   /** Renames (or moves) a remote file or folder. */
   public synchronized boolean rename( String from, String to )
   {
      // 350 means the server waits for RNTO.
      if( quietCommand( "RNFR " + from ) != 350 )
         return false;
      return is2xx( quietCommand( "RNTO " + to ) );
   }

   /** Deletes a remote file. */
   public synchronized void delete( String name ) throws IOException
   {
      check( command( "DELE " + name ), 250 );
   }

   /**
    * @return whether dir (null: the current folder) holds a file or folder called name
    */
   public synchronized boolean exists( String dir, String name )
   {
      String[] names = dir( dir, false, false );
      if( names == null )
         return false;
      for( int a = 0; a < names.length; a++ )
      {
         // The match is exact and case-sensitive.
         if( names[a].equals( name ) )
            return true;
      }
      return false;
   }

   /**
    * Tells whether new files may be made in dir (null: the current folder), by making and
    * removing a folder there.
    */
   public synchronized boolean canWrite( String dir )
   {
      if( !isConnected() )
         return false;
      // The current time in base 36 gives a name unlikely to exist already.
      String probe = join( dir, ".t4l" + Long.toString( System.currentTimeMillis(), 36 ) );
      if( !is2xx( quietCommand( "MKD " + probe ) ) )
         return false;
      // The RMD result is ignored; the MKD success alone answers the question.
      quietCommand( "RMD " + probe );
      return true;
   }

   /**
    * Lists a remote folder (null: the current one), leaving out "." and "..".
    * @param full whether to give the whole listing lines rather than only the names
    * @param directoriesOnly whether to give only the folders
    * @return the entries, or null if the folder cannot be listed
    */
   public synchronized String[] dir( String path, boolean full, boolean directoriesOnly )
   {
      try
      {
         Socket data = openDataConnection( path == null ? "LIST" : "LIST " + path );
         Vector v = new Vector();
         try
         {
            BufferedReader r = new BufferedReader( new InputStreamReader( data.getInputStream(), "ISO-8859-1" ) );
            String line;
            while( ( line = r.readLine() ) != null )
            {
               // Unix listings begin with a "total n" line, which is not an entry.
               if( line.length() == 0 || line.startsWith( "total " ) )
                  continue;
               String name = getListedName( line );
               if( name.equals( "." ) || name.equals( ".." ) )
                  continue;
               if( directoriesOnly && !isListedDirectory( line ) )
                  continue;
               v.add( full ? line : name );
            }
         }
         finally
         {
            // The data socket must be closed before the closing reply is read, because the server
            // sends 226 only once the transfer ends.
            data.close();
            dataSocket = null;
         }
         check( readReply(), 226 );
         return (String[])v.toArray( new String[v.size()] );
      }
      catch( IOException e )
      {
         // Any failure gives null, including a listing that does not end with 226.
         return null;
      }
   }

   /**
    * Downloads the remote file into the local file.
    */
   public synchronized void get( String localPath, String remoteName ) throws IOException
   {
      Socket data = openDataConnection( "RETR " + remoteName );
      long total = -1;
      // The size is read from a reply like "150 ... (1234 bytes)". Without it, total stays -1 and
      // listeners get the count alone.
      int a = reply.lastIndexOf( '(' );
      if( a >= 0 )
      {
         StringTokenizer st = new StringTokenizer( reply.substring( a + 1 ), " )" );
         try { total = Long.parseLong( st.nextToken() ); } catch( Exception e ) {}
      }
      OutputStream fileOut;
      try
      {
         fileOut = new FileOutputStream( new File( localPath ) );
      }
      catch( IOException e )
      {
         // The data connection is dropped and the server's closing reply is consumed, so the next
         // command reads its own reply.
         data.close();
         dataSocket = null;
         try { readReply(); } catch( IOException e2 ) {}
         throw e;
      }
      try
      {
         InputStream din = data.getInputStream();
         byte[] b = new byte[8192];
         long count = 0;
         int k;
         while( ( k = din.read( b ) ) != -1 )
         {
            fileOut.write( b, 0, k );
            count += k;
            fireBytes( count, total );
         }
      }
      finally
      {
         fileOut.close();
         data.close();
         dataSocket = null;
      }
      check( readReply(), 226 );
   }

   /**
    * Starts uploading to the remote file name: the bytes written to the returned stream go to
    * the server until {@link #finishTransfer} is called.
    */
   synchronized OutputStream openStore( String name ) throws IOException
   {
      // The data socket stays in dataSocket. The 226 reply is read only by finishTransfer, which
      // must come before any other command.
      return openDataConnection( "STOR " + name ).getOutputStream();
   }

   /** Closes the transfer opened by {@link #openStore} and checks that the server took it. */
   synchronized void finishTransfer() throws IOException
   {
      Socket d = dataSocket;
      dataSocket = null;
      if( d != null )
         d.close();
      check( readReply(), 226 );
   }

   /** Tells the listeners how many bytes a transfer has moved. */
   void fireBytes( long count, long total )
   {
      for( int a = 0; a < listeners.size(); a++ )
      {
         FTPListener l = (FTPListener)listeners.get( a );
         if( total >= 0 )
            l.bytesTransferred( count, total );
         else
            l.bytesTransferred( count );
      }
   }

   /**
    * Opens a data connection in the connect mode set, then sends cmd and waits for the server to
    * start the transfer.
    */
   Socket openDataConnection( String cmd ) throws IOException
   {
      if( !isConnected() )
         throw new IOException( "Not connected." );
      Socket data;
      if( connectMode == PASV )
      {
         check( command( "PASV" ), 227 );
         int a = reply.indexOf( '(' );
         int b = reply.indexOf( ')', a + 1 );
         if( a < 0 || b < 0 )
            throw new IOException( reply );
         StringTokenizer st = new StringTokenizer( reply.substring( a + 1, b ), "," );
         int[] n = new int[6];
         for( int i = 0; i < 6; i++ )
            n[i] = Integer.parseInt( st.nextToken().trim() );
         // the data connection goes to the host of the control connection
         data = new Socket();
         // Only the port is taken from the reply, and the host is that of the control connection.
         // For "(h1,h2,h3,h4,19,137)" the port is 19 * 256 + 137 = 5001.
         data.connect( new InetSocketAddress( control.getInetAddress(), n[4] * 256 + n[5] ), timeout );
         data.setSoTimeout( timeout );
         // This is set before the command is sent, so abort can close the socket while the command
         // waits.
         dataSocket = data;
         int code = command( cmd );
         if( code != 125 && code != 150 )
         {
            data.close();
            dataSocket = null;
            throw new IOException( reply );
         }
      }
      else
      {
         InetAddress local = control.getLocalAddress();
         // Port 0 takes any free port, and the backlog of one takes the single data connection.
         // Binding to the control connection's local address uses the interface the server already
         // reaches.
         ServerSocket server = new ServerSocket( 0, 1, local );
         try
         {
            server.setSoTimeout( timeout );
            byte[] ip = local.getAddress();
            int p = server.getLocalPort();
            String portCommand;
            // IPv4 uses PORT with the port split into bytes, so 5001 becomes "19,137". Other
            // addresses use EPRT with family 2 and the port in decimal.
            if( ip.length == 4 )
               portCommand = "PORT " + ( ip[0] & 255 ) + "," + ( ip[1] & 255 ) + "," + ( ip[2] & 255 ) + ","
                  + ( ip[3] & 255 ) + "," + ( p / 256 ) + "," + ( p % 256 );
            else
               portCommand = "EPRT |2|" + local.getHostAddress() + "|" + p + "|";
            check( command( portCommand ), 200 );
            int code = command( cmd );
            if( code != 125 && code != 150 )
               throw new IOException( reply );
            // This accepts only after the server has the command, because the server connects back
            // on receiving it. The timeout bounds the wait.
            data = server.accept();
            data.setSoTimeout( timeout );
            dataSocket = data;
         }
         finally
         {
            // This closes only the listening socket; the accepted data socket stays open for the
            // caller.
            server.close();
         }
      }
      return data;
   }

   /** Sends a command and reads the reply. */
   int command( String cmd ) throws IOException
   {
      if( !isConnected() )
         throw new IOException( "Not connected." );
      // The password never reaches the listeners' log.
      String shown = cmd.startsWith( "PASS " ) ? "PASS ****" : cmd;
      for( int a = 0; a < listeners.size(); a++ )
         ( (FTPListener)listeners.get( a ) ).logCommand( shown );
      out.write( cmd + "\r\n" );
      out.flush();
      return readReply();
   }

   /** Like {@link #command}, but a broken connection gives the code -1. */
   int quietCommand( String cmd )
   {
      try
      {
         return command( cmd );
      }
      catch( IOException e )
      {
         return -1;
      }
   }

   /**
    * Reads one reply, all its lines if it has several ("123-" ... "123 ").
    * @return the reply code
    */
   int readReply() throws IOException
   {
      String line = in.readLine();
      if( line == null )
      {
         // The control connection is closed, so isConnected is then false.
         close();
         throw new IOException( "The server closed the connection." );
      }
      fireReply( line );
      StringBuffer sb = new StringBuffer( line );
      // A reply "123-..." continues until a line starting with "123 ". Lines in between may begin
      // with other text.
      if( line.length() > 3 && line.charAt( 3 ) == '-' )
      {
         String end = line.substring( 0, 3 ) + " ";
         while( true )
         {
            line = in.readLine();
            if( line == null )
            {
               close();
               throw new IOException( "The server closed the connection." );
            }
            fireReply( line );
            sb.append( '\n' ).append( line );
            if( line.startsWith( end ) )
               break;
         }
      }
      reply = sb.toString();
      try
      {
         // A reply must start with three digits, or it is an IOException.
         replyCode = Integer.parseInt( reply.substring( 0, 3 ) );
      }
      catch( RuntimeException e )
      {
         throw new IOException( "Bad reply: " + reply );
      }
      return replyCode;
   }

   void fireReply( String line )
   {
      for( int a = 0; a < listeners.size(); a++ )
         ( (FTPListener)listeners.get( a ) ).logReply( line );
   }

   /** Throws the reply as an IOException unless the code is the expected one. */
   void check( int code, int expected ) throws IOException
   {
      if( code == expected )
         return;
      // servers end transfers and file commands with either of these
      if( ( expected == 226 || expected == 250 ) && ( code == 226 || code == 250 || code == 200 ) )
         return;
      throw new IOException( reply );
   }

   static boolean is2xx( int code )
   {
      return code >= 200 && code < 300;
   }

   static String join( String parent, String name )
   {
      // A null or empty parent gives the name alone, relative to the current folder.
      if( parent == null || parent.length() == 0 )
         return name;
      if( parent.endsWith( "/" ) )
         return parent + name;
      return parent + "/" + name;
   }

   /** The name in a LIST line, in Unix form (the 9th field on) or DOS form (the 4th field on). */
   static String getListedName( String line )
   {
      // Delimiters are returned as tokens, so pos counts every character. Runs of blanks and
      // blanks inside the name are kept.
      StringTokenizer st = new StringTokenizer( line, " \t", true );
      // DOS lines start with a date digit and have 3 fields before the name. Unix lines start with
      // the type letter and have 8.
      int fields = Character.isDigit( line.charAt( 0 ) ) ? 3 : 8;
      int seen = 0;
      int pos = 0;
      // skip the fields before the name, and the blanks after them
      while( st.hasMoreTokens() && seen < fields )
      {
         String t = st.nextToken();
         pos += t.length();
         if( t.trim().length() > 0 )
            seen++;
      }
      while( pos < line.length() && ( line.charAt( pos ) == ' ' || line.charAt( pos ) == '\t' ) )
         pos++;
      // A line of an unknown shape gives its whole trimmed text as the name.
      if( seen < fields || pos >= line.length() )
         return line.trim();
      String name = line.substring( pos );
      // a symbolic link is listed as "name -> target"
      int arrow = name.indexOf( " -> " );
      // Only link lines ("l...") are cut at the arrow, so " -> " in other names is kept.
      if( line.charAt( 0 ) == 'l' && arrow > 0 )
         name = name.substring( 0, arrow );
      return name;
   }

   static boolean isListedDirectory( String line )
   {
      // The Unix type letter "d" or the DOS "<DIR>" mark a folder.
      return line.startsWith( "d" ) || line.indexOf( "<DIR>" ) >= 0;
   }

   public String toString()
   {
      return "FTP[ftp://" + user + "@" + host + ":" + port + ( connectMode == PASV ? ", passive" : ", active" )
         + ( isConnected() ? ", connected]" : "]" );
   }
}
