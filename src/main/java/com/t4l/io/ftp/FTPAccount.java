package com.t4l.io.ftp;

import com.t4l.prefs.PreferenceManager;

import java.util.Hashtable;

/**
 * A favourite FTP site, kept in the shared preferences under "ftpaccount.&lt;name&gt;.": its name,
 * host, user, password (stored encrypted, and only when it is to be remembered), port, timeout in
 * milliseconds, initial folder and connect mode. Making an account with a new name stores it;
 * every change is stored at once. Accounts are equal and sort by name.
 */
public class FTPAccount implements Comparable, Cloneable
{
   /**
    * Each account's keys are PREFIX + name + "." + one of FIELDS. delete() removes only the keys
    * listed in FIELDS, so FIELDS must list every key save() writes.
    */
   static final String PREFIX = "ftpaccount.";
   static final String[] FIELDS = { "name", "host", "user", "pass", "remember", "port", "timeout", "dir", "mode" };

   /** passwords that are not to be remembered, by account name, for this session only */
   static Hashtable sessionPasswords = new Hashtable();

   String name;
   String host = "";
   String user = "";
   String password = "";
   boolean rememberPass = true;
   int port = 21;
   int timeout = 30000;
   String defaultDir = "";
   int connectMode = FTP.PASV;
   /** whether the preferences under this name belong to this object (false for a clone) */
   boolean stored;

   /**
    * The account of that name: its stored settings, or a new account with default settings
    * (port 21, 30 s timeout, passive mode), which is stored.
    */
   public FTPAccount( String name )
   {
      this.name = name;
      PreferenceManager p = PreferenceManager.shared;
      // The "name" key marks a stored account. Without it the defaults above are kept, and the
      // save() below stores them.
      if( p.getString( key( "name" ), null ) != null )
      {
         host = p.getString( key( "host" ), host );
         user = p.getString( key( "user" ), user );
         rememberPass = p.getBoolean( key( "remember" ), rememberPass );
         // A password that is not remembered is never read from the preferences. It lasts only as
         // long as sessionPasswords, which is for the running session.
         if( rememberPass )
            password = p.getEncryptedString( key( "pass" ), password );
         else if( sessionPasswords.get( name ) != null )
            password = (String)sessionPasswords.get( name );
         port = p.getInt( key( "port" ), port );
         timeout = p.getInt( key( "timeout" ), timeout );
         defaultDir = p.getString( key( "dir" ), defaultDir );
         connectMode = p.getInt( key( "mode" ), connectMode );
      }
      // This must be set before save(), or a new account would never be written.
      stored = true;
      save();
   }

   /**
    * For example, name "home" and field "host" give "ftpaccount.home.host".
    */
   String key( String field )
   {
      return PREFIX + name + "." + field;
   }

   /** Writes every setting of this account to the preferences, if they belong to it. */
   void save()
   {
      // A clone has the same name as its original, so writing it would overwrite the original's
      // settings.
      if( !stored )
         return;
      PreferenceManager p = PreferenceManager.shared;
      p.setString( key( "name" ), name );
      p.setString( key( "host" ), host );
      p.setString( key( "user" ), user );
      p.setBoolean( key( "remember" ), rememberPass );
      // Turning remember off deletes the stored password and keeps it in sessionPasswords instead.
      // Turning it back on moves it back into the preferences.
      if( rememberPass )
      {
         p.setEncryptedString( key( "pass" ), password );
         sessionPasswords.remove( name );
      }
      else
      {
         p.remove( key( "pass" ) );
         sessionPasswords.put( name, password );
      }
      p.setInt( key( "port" ), port );
      p.setInt( key( "timeout" ), timeout );
      p.setString( key( "dir" ), defaultDir );
      p.setInt( key( "mode" ), connectMode );
   }

   /**
    * Removes the stored account of that name. It is no longer the site last used either, so the
    * FTP dialog does not make it again by looking it up.
    */
   public static void delete( String name )
   {
      for( int a = 0; a < FIELDS.length; a++ )
         PreferenceManager.shared.remove( PREFIX + name + "." + FIELDS[a] );
      sessionPasswords.remove( name );
      if( name.equals( PreferenceManager.shared.getString( "ftp.site.last", null ) ) )
         PreferenceManager.shared.remove( "ftp.site.last" );
   }

   public String getName()
   {
      return name;
   }

   /** Renames the account: its settings move to the new name (a clone is stored anew). */
   public void setName( String newName )
   {
      if( newName == null || newName.equals( name ) )
         return;
      // This is read before delete(), which clears "ftp.site.last".
      boolean wasLast = stored && name.equals( PreferenceManager.shared.getString( "ftp.site.last", null ) );
      // A clone owns no stored settings, so renaming it must not delete its original's.
      if( stored )
         delete( name );
      name = newName;
      stored = true;
      save();
      if( wasLast )
         PreferenceManager.shared.setString( "ftp.site.last", newName );
   }

   public String getHost()
   {
      return host;
   }

   public void setHost( String host )
   {
      this.host = host;
      save();
   }

   public String getUser()
   {
      return user;
   }

   public void setUser( String user )
   {
      this.user = user;
      save();
   }

   public String getPassword()
   {
      return password;
   }

   /** Stores the password if the account remembers it, else keeps it for this session only. */
   public void setPassword( String password )
   {
      this.password = password;
      save();
   }

   public boolean getRememberPass()
   {
      return rememberPass;
   }

   public void setRememberPass( boolean b )
   {
      rememberPass = b;
      save();
   }

   public int getPort()
   {
      return port;
   }

   public void setPort( int port )
   {
      this.port = port;
      save();
   }

   /** @return the timeout in milliseconds */
   public int getTimeout()
   {
      return timeout;
   }

   public void setTimeout( int timeout )
   {
      this.timeout = timeout;
      save();
   }

   /** @return the folder to open after login; "" for the login folder */
   public String getDefaultDir()
   {
      return defaultDir;
   }

   public void setDefaultDir( String dir )
   {
      // A null folder is kept as "", meaning the login folder.
      defaultDir = dir == null ? "" : dir;
      save();
   }

   /** @return {@link FTP#ACTIVE} or {@link FTP#PASV} */
   public int getConnectMode()
   {
      return connectMode;
   }

   public void setConnectMode( int mode )
   {
      connectMode = mode;
      save();
   }

   /** A copy of the settings, stored under its own name once it is renamed. */
   public Object clone()
   {
      try
      {
         FTPAccount a = (FTPAccount)super.clone();
         a.stored = false;
         return a;
      }
      catch( CloneNotSupportedException e )
      {
         throw new RuntimeException( e );
      }
   }

   public boolean equals( Object obj )
   {
      // Equality is case-sensitive, but compareTo ignores case, so "Home" and "home" are unequal
      // yet sort as the same.
      return obj instanceof FTPAccount && ( (FTPAccount)obj ).name.equals( name );
   }

   public int hashCode()
   {
      return name.hashCode();
   }

   public int compareTo( Object obj )
   {
      return name.compareToIgnoreCase( ( (FTPAccount)obj ).name );
   }

   public String toString()
   {
      return name;
   }
}
