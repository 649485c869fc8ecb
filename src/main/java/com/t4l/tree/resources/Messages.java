package com.t4l.tree.resources;

import com.t4l.util.Strings;

/**
 * Generates a Strings bundle using a resource file.  See
 * documentation for Strings for more information.
 */
public class Messages
{
     private static final String BUNDLE_NAME = "com.t4l.tree.resources.messages";
     private static Strings strings=new Strings( Messages.BUNDLE_NAME );

     private Messages( ) {}

     public static String getString(String key)
     {
          String r=strings.get( key );
          // A missing key comes back wrapped in exclamation marks, e.g. "!save!", rather than
          // null, so a missing text shows up on screen.
          if(r==null) return new StringBuffer( String.valueOf('!') ).append( key ).append( '!' ).toString();
          return r;
     }
}
