package com.t4l.html;

import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The style sheet shared by all the pages of a published site. Exporters add the CSS declarations
 * they need and get back a class name; identical declarations share one class. The writer saves
 * the sheet as media/styles.css and links every page to it.
 */
public class StyleSheetManager
{
   static String lf = System.getProperty( "line.separator" );

   /** selectors in the order they were added */
   Vector selectors = new Vector();
   /** selector -> declarations */
   Hashtable rules = new Hashtable();
   /** declarations -> class name */
   Hashtable classes = new Hashtable();

   public StyleSheetManager()
   {
      // Added first, so the body rule is always written first.
      addRule( "body", "margin:0px; padding:0px;" );
   }

   /**
    * Sets the declarations of a selector, e.g. addRule("a", "color:blue;"). A later call for the
    * same selector replaces them.
    */
   synchronized void addRule( String selector, String declarations )
   {
      // A replaced selector keeps its first place in the order.
      if( !rules.containsKey( selector ) )
         selectors.add( selector );
      rules.put( selector, declarations );
   }

   /**
    * Returns the name of a class holding these declarations, e.g. "style1", to use as
    * class="style1". The same declarations always give the same class.
    */
   public synchronized String addStyle( String declarations )
   {
      // Keys are exact strings, so "margin:0px;" and "margin: 0px;" get two classes.
      String name = (String)classes.get( declarations );
      if( name != null )
         return name;
      // No class is ever removed, so size()+1 gives style1, style2 and so on without repeats.
      name = new StringBuffer( "style" ).append( classes.size() + 1 ).toString();
      classes.put( declarations, name );
      addRule( "." + name, declarations );
      return name;
   }

   /** Writes the whole sheet as CSS. */
   synchronized void write( Writer w ) throws IOException
   {
      for( int a = 0; a < selectors.size(); a++ )
      {
         String s = (String)selectors.get( a );
         w.write( s + " { " + rules.get( s ) + " }" + lf );
      }
      // The sheet is flushed, not closed, so the caller's stream stays open.
      w.flush();
   }
}
