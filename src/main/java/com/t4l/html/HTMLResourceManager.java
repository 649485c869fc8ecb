package com.t4l.html;

import com.t4l.html.resources.Messages;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.ProgressMonitor;
import com.t4l.xml.CRCFakeOutputStream;

import java.util.Hashtable;

/**
    Default implementation of {@link ResourceManager}
    used by {@link com.t4l.html.AbstractHTMLWriter}
    implementations.
  */
class HTMLResourceManager implements ResourceManager
{
   /** shows progress notes while comparing resources */
   ProgressMonitor progressMonitor;
   /** whether identical resources are coalesced under one name */
   boolean compareResources = true;

   public HTMLResourceManager()
   {
   }

   public HTMLResourceManager( ProgressMonitor progressMonitor )
   {
      this.progressMonitor = progressMonitor;
   }

   /**
    * @param progressMonitor the progress monitor GUI element
    * @param compareResources whether to compare resources for possible
    * coalescing.
    */
   public HTMLResourceManager( ProgressMonitor progressMonitor, boolean compareResources )
   {
      this.progressMonitor = progressMonitor;
      this.compareResources = compareResources;
   }

   /**
      Get the table of names->writer objects.
    * <br>
      Used by {@link com.t4l.html.AbstractHTMLWriter}
      to determine how to write the actual media files.
    * 
    * @return the table of names->writer objects
    */
   public Hashtable getResourceTable()
   {
      return resourceTable;
   }

   /**
    * The table of <name, {@link ResourceWriter}> pairs.
    */
   Hashtable resourceTable = new Hashtable();
   /** size -> (checksum -> name) tables used to find identical resources */
   Hashtable sizeTable = new Hashtable();
   Hashtable bytesTable = new Hashtable();
   Hashtable byteDumpTable = new Hashtable();
   String mediadirectory = "media/";

   private static long idCtr = 0;
   private long myID = idCtr++;
   public long getID()
   {
      return( myID );
   }

   /**
      Add a resource under a unique name. If an identical
      resource was already added, the name of that resource
      is returned instead.
    * 
    * @param resourceName the name we would like be provided.
    * @param writer the object that writes the actual resource.
    * @param priority ignored.
    * @return the name by which the resource can be found.
    */
   public String addUniqueResource( String resourceName, ResourceWriter writer, int priority )
   {
      return( addUniqueResource( resourceName, writer ) );
   }

   public String addUniqueResource( String resourceName, ResourceWriter writer )
   {
      // Make yet another sanity pass over the name I was provided.
      resourceName = stripResourceName( resourceName );

      // Make sure this name starts in the "media" directory.
      if( ! resourceName.startsWith( mediadirectory ) )
         resourceName = new StringBuffer(String.valueOf(mediadirectory)).append(resourceName).toString();

      String name = resourceName;
      
      String baseName = name;
      
      if( resourceTable.containsKey( baseName ) )
      {
          // insert a continuing number before a short file suffix
          int i = name.lastIndexOf( "." );
		  String root;
		  String suffix;
		  if( i == -1 || i <= name.length()-5 )
		  {
			  root = name;
			  suffix = "";
		  }
		  else
		  {
			  root = name.substring( 0, i );
			  suffix = name.substring( i );
		  }
		  int ctr = 2;
		  String newName = new StringBuffer(String.valueOf(root)).append(Integer.toString(ctr)).append(suffix).toString();
		  while( resourceTable.containsKey( newName ) )
		  {
			  ctr++;
			  newName = new StringBuffer(String.valueOf(root)).append(Integer.toString(ctr)).append(suffix).toString();
		  }
		  name = newName;
      }

      // Compare this resource with ones already stored
      String comparedName;
      // Comparing happens after the rename, so a match returns the earlier name and the new name
      // is never stored.
      if( ( comparedName = resourceCompare( name, writer ) ) != null )
         return comparedName;

      // If we've made it this far, we haven't coalesced this resource,
      // and can add it to the table.
      if( writer != null )
         resourceTable.put( name, writer );
      else
         resourceTable.put( name, AbstractHTMLWriter.placeHolder );

      return name;
   }

   /**
      Keep only letters, digits and dots
      from a resource name.
      Lower case it, too.
    * 
    * @param name the provided resource name.
    * @return the lower-case file name
    */
   public String stripResourceName( String name )
   {
      StringBuffer sb = new StringBuffer();
      for( int a=0; a<name.length(); a++ )
      {
         char c = name.charAt( a );
         if( Character.isLetterOrDigit( c ) || (c == '.') )
            sb.append( c );
      }
      return( sb.toString().toLowerCase() );
   }

   /**
      Add a resource to the hashtable. The first
      occurrence is &quot;the&quot; one.
    * 
    * @param resourceName the name of the resource to be loaded into
    * the resource table.
    * @param writer the object that writes the actual resource.
    * @return the name under which the resource is stored.
    */
   public String addResource( String resourceName, ResourceWriter writer )
   {
      // Make yet another sanity pass over the name
      // I was provided.
      resourceName = stripResourceName( resourceName );

      // Make sure this name starts in the "media" directory.
      if( ! resourceName.startsWith( mediadirectory ) )
         resourceName = new StringBuffer( String.valueOf( mediadirectory ) ).append( resourceName ).toString();

      String name = resourceName;
      if( ! resourceTable.containsKey( name ) )
      {
         if( writer != null )
            resourceTable.put( name, writer );
         else
            resourceTable.put( name, AbstractHTMLWriter.placeHolder );
      }
      return name;
   }

   /**
      Internal routine used by {@link #addUniqueResource(String,ResourceWriter)}
      to compare a resource with the ones added before, by the
      size and checksum of its output.
    * 
    * @param name the internally used name to reference
    * this resource.
    * @param writer the ResourceWriter of the resource.
    * @return the name of the resource to which the
    * provided resource was compared, or null if
    * the provided resource is not the same as any of
    * the resources previously catalogued.
    */
   public String resourceCompare( String name, ResourceWriter writer )
   {
      // Returns the stored name of an earlier resource whose output has the same byte count and
      // checksum. Otherwise it records this resource and returns null.
      if( !compareResources )
         return null;
      
      if( writer != null && writer.isComparable() )
      {
         if( writer instanceof EncodedResourceWriter )
            ((EncodedResourceWriter)writer).setCachingActive( true );
         
         try
         {
            if( progressMonitor != null )
               progressMonitor.setNote( new StringBuffer(String.valueOf(Messages.getString( "HTMLWriter.ComparingResources" ))).append(": ").append(name).toString() );
            
            // The whole output is written once only to measure its size and checksum.
            CRCFakeOutputStream out = new CRCFakeOutputStream();
            writer.outputResource( out );
            out.close();
            
            int size = out.size();
            Object key = new Integer( size );
            Hashtable innerTable = (Hashtable)sizeTable.get( key );
            // The first resource of a given size just starts that size's table, since there is
            // nothing to compare it with.
            if( innerTable == null )
            {
               innerTable = new Hashtable();
               innerTable.put( new Long( out.getChecksum() ), name );
               sizeTable.put( key, innerTable );
            }
            else
            {
               key = new Long( out.getChecksum() );
               String v = (String)innerTable.get( key );
               if( v != null )
                  return( v );
               
               innerTable.put( key, name );
            }
         }
         catch( Exception e ) {} // a failed compare counts as no match
      }
      return null;
   }
}
