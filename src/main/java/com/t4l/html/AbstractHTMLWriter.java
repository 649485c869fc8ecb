package com.t4l.html;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.html.resources.Messages;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ProgressMonitor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Vector;

/**
 * The common part of the site writers (folder, ZIP, FTP): the resource table, the style sheet,
 * the frame of every page and the list of errors that did not stop the publishing.
 */
public abstract class AbstractHTMLWriter
{
   /** Stands in the resource table for a name that has no writer. */
   static final Object placeHolder = new Object();

   /**
    * The platform's line separator ends every line written.
    */
   static String lf = System.getProperty( "line.separator" );

   /**
    * Stands in an href for the page a next, previous, first or last link leads to (e.g.
    * "#series:next"), until {@link #writePage} knows the page.
    */
   static final String SERIES_LINK = "#series:";

   /** The name of the style sheet in the resource table. */
   static final String STYLE_SHEET = "styles.css";

   protected HTMLResourceManager rm = new HTMLResourceManager();
   protected StyleSheetManager style = new StyleSheetManager();
   protected ProgressMonitor progressMonitor;
   protected Vector nonFatalErrors = new Vector();

   /** @return whether this writer has a target and will write */
   public abstract boolean isWriting();

   /** Writes one page per exporter, then the media they use. */
   public abstract void write( HTMLExporter[] exportedObjects, ProgressMonitor progressMonitor )
      throws Exception;

   /** Writes every resource of the table to the target. */
   public abstract void flushResources() throws Exception;

   /** Records an error that did not stop the publishing. */
   public void addNonFatalError( String s )
   {
      nonFatalErrors.add( s );
   }

   /** Tells the user of the errors recorded by {@link #addNonFatalError}, if any. */
   public void reportNonFatalErrors()
   {
      if( nonFatalErrors.size() == 0 )
         return;
      StringBuffer sb = new StringBuffer( Messages.getString( "HTMLWriter.NonFatalErrors" ) );
      for( int a = 0; a < nonFatalErrors.size(); a++ )
         sb.append( "\n" ).append( nonFatalErrors.get( a ) );
      System.err.println( sb );
      // Without a display the errors go only to the error stream.
      if( !GraphicsEnvironment.isHeadless() )
         MessageDialog.showErrorDialog( null, sb.toString() );
   }

   /**
    * Writes a whole HTML page to writer: the head (title, style sheet, scripts), then the body
    * held in htmlString (written through html), inside the page's container.
    */
   public void writePage( BufferedWriter writer, BufferedWriter html, StringWriter htmlString,
      HTMLExporter page, ResourceManager rm ) throws IOException
   {
      // Flushing html first makes htmlString hold everything written through html before it is
      // read below.
      html.flush();
      // Only a monitor that is not set yet is replaced.
      if( this.rm.progressMonitor == null )
         this.rm.progressMonitor = progressMonitor;

      // the style sheet is written with the other media, once every page has added to it
      this.rm.addResource( STYLE_SHEET, new ResourceWriter()
      {
         public void outputResource( OutputStream out ) throws IOException
         {
            // The platform charset, matching the meta tag in the head. The writer is not closed,
            // and style.write flushes it, so the target stream stays open.
            OutputStreamWriter w = new OutputStreamWriter( out );
            style.write( w );
         }
         public boolean isComparable() { return false; }
      } );

      String title = "";
      String container = "position:relative; width:100%; height:100%;";
      String body = htmlString.toString();
      // Only a VisualCanvas gets a title, its own container and resolved series links. Other pages
      // keep an empty title and the full-size container.
      if( page instanceof VisualCanvas )
      {
         VisualCanvas canvas = (VisualCanvas)page;
         if( canvas.getName() != null )
            title = canvas.getName();
         container = getContainerStyle( canvas );
         body = resolveSeriesLinks( body, canvas );
      }

      writer.write( "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">" + lf );
      writer.write( "<html>" + lf );
      writer.write( "<head>" + lf );
      // the writers write pages in the platform's charset
      writer.write( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset="
         + java.nio.charset.Charset.defaultCharset().name().toLowerCase() + "\">" + lf );
      writer.write( "<title>" + HTMLUtils.encode( title ) + "</title>" + lf );
      writer.write( "<link rel=\"stylesheet\" type=\"text/css\" href=\"media/" + STYLE_SHEET + "\">" + lf );
      writer.write( "<script language=\"JavaScript\" type=\"text/javascript\">" + lf );
      writer.write( "<!--" + lf );
      // the mouse states of images (VisualImage) swap the src of the img with that id
      writer.write( "function swapImage(type, id, src) {" + lf );
      writer.write( "\tvar img = document.getElementById(id);" + lf );
      writer.write( "\tif (img) img.src = src;" + lf );
      writer.write( "}" + lf );
      // text to speech (HTMLUtils.getTTSObject) through the browser's speech synthesis
      writer.write( "function insertTTS(text, loop) {" + lf );
      writer.write( "\tif (!window.speechSynthesis) return;" + lf );
      writer.write( "\tvar u = new SpeechSynthesisUtterance(text);" + lf );
      writer.write( "\tif (loop == \"true\") u.onend = function() { window.speechSynthesis.speak(u); };" + lf );
      writer.write( "\twindow.speechSynthesis.speak(u);" + lf );
      writer.write( "}" + lf );
      writer.write( "//-->" + lf );
      writer.write( "</script>" + lf );
      writer.write( "</head>" + lf );
      writer.write( "<body>" + lf );
      // Pages with the same container declarations share one class.
      writer.write( "<div class=\"" + style.addStyle( container ) + "\">" + lf );
      writer.write( body );
      // The sound is added to this writer's table, not to the rm passed in.
      writer.write( getSoundHTML( page, this.rm ) );
      writer.write( "</div>" + lf );
      writer.write( "</body>" + lf );
      writer.write( "</html>" + lf );
      writer.flush();
   }

   /**
    * The HTML that plays the sound of a page when it opens: its sound file (put with the media)
    * or its spoken text; "" if it has none.
    */
   static String getSoundHTML( HTMLExporter page, HTMLResourceManager rm )
   {
      if( !( page instanceof VisualComponent ) )
         return "";
      Object audio = ( (VisualComponent)page ).getValue( AudioUtilities.KEY_AUDIO );
      if( audio instanceof TTSEntry )
      {
         TTSEntry tts = (TTSEntry)audio;
         String text = tts.getTTS();
         // Blank spoken text gives no HTML at all.
         if( text == null || text.trim().length() == 0 )
            return "";
         return HTMLUtils.getTTSObject( "", text, tts.isLooping() );
      }
      if( !( audio instanceof AudioEntry ) )
         return "";
      final AudioEntry entry = (AudioEntry)audio;
      final File f = entry.getFile();
      if( f == null )
         return "";
      String name = rm.addUniqueResource( f.getName(), new ResourceWriter()
      {
         public void outputResource( OutputStream out ) throws IOException
         {
            // The file is read only when the resources are written. A file gone by then fails at
            // that point.
            if( !f.canRead() )
               throw new IOException( Messages.getString( "HTMLUtils.LinkedFileMissingError" ) + " \"" + f + "\"" );
            MiscIO.writeFileToOutputStream( f, out );
         }
         public boolean isComparable() { return true; }
      } );
      // The src is the name the table returned, not f's own name.
      return "<audio src=\"" + name + "\" autoplay" + ( entry.isLooping() ? " loop" : "" ) + "></audio>" + lf;
   }

   /**
    * @return the file name of the page at index of the site: index.html, page2.html, ...
    */
   static String getPageName( int index )
   {
      // Index 0 gives index.html, 1 gives page2.html and 2 gives page3.html. There is never a
      // page1.html.
      return index == 0 ? "index.html" : "page" + ( index + 1 ) + ".html";
   }

   /**
    * Puts the pages that the next, previous, first and last links of page lead to in place of
    * their stand-ins. Next from the last page leads to the first, previous from the first to the
    * last, as in playback.
    */
   static String resolveSeriesLinks( String body, VisualCanvas page )
   {
      if( body.indexOf( SERIES_LINK ) < 0 )
         return body;
      VisualCanvasGroup group = page.getCanvasGroup();
      if( group == null )
         return body;
      int count = group.getCanvasCount();
      int index = group.getIndexOfCanvas( page );
      // Adding count keeps previous from going negative. With 3 pages at index 0, previous is
      // (0+3-1)%3=2, page3.html. At index 2, next is 3%3=0, index.html.
      body = replace( body, SERIES_LINK + Links.LINK_NEXT, getPageName( ( index + 1 ) % count ) );
      body = replace( body, SERIES_LINK + Links.LINK_PREVIOUS, getPageName( ( index + count - 1 ) % count ) );
      body = replace( body, SERIES_LINK + Links.LINK_FIRST, getPageName( 0 ) );
      body = replace( body, SERIES_LINK + Links.LINK_LAST, getPageName( count - 1 ) );
      return body;
   }

   /**
    * Replaces every occurrence, left to right. Inserted text is not searched again.
    */
   static String replace( String s, String what, String with )
   {
      StringBuffer sb = new StringBuffer();
      int start = 0, i;
      while( ( i = s.indexOf( what, start ) ) >= 0 )
      {
         sb.append( s, start, i ).append( with );
         start = i + what.length();
      }
      return sb.append( s.substring( start ) ).toString();
   }

   /** The CSS of the block holding a page: its box, and its colour if it is filled. */
   static String getContainerStyle( VisualCanvas canvas )
   {
      String background = "";
      if( canvas.isFillActive() && canvas.getFill() instanceof Color )
      {
         // The mask drops alpha, and zeros are added in front. For example, 0x0000ff becomes "ff"
         // and then "0000ff".
         String hex = Integer.toHexString( ( (Color)canvas.getFill() ).getRGB() & 0xffffff );
         while( hex.length() < 6 )
            hex = "0" + hex;
         background = " background-color:#" + hex + ";";
      }
      return getContainerBox( canvas ) + background;
   }

   /**
    * The box of a page, after the site's "html.canvas.scale" setting: the page's own size
    * ("scale.none"), the window's width ("scale.to.width") or the whole window (otherwise).
    */
   static String getContainerBox( VisualCanvas canvas )
   {
      Rectangle2D r = canvas.getBounds();
      Object scale = null;
      VisualCanvasGroup group = canvas.getCanvasGroup();
      if( group != null )
         scale = group.getValue( "html.canvas.scale" );
      if( "scale.none".equals( scale ) )
         return "position:relative; width:" + HTMLUtils.formatDouble( r.getWidth() ) + "px; height:"
            + HTMLUtils.formatDouble( r.getHeight() ) + "px; overflow:hidden;";
      // The width check keeps the height from dividing by zero. An 800x600 page gets a height of
      // 75vw.
      if( "scale.to.width".equals( scale ) && r.getWidth() > 0 )
         return "position:relative; width:100vw; height:"
            + HTMLUtils.formatDouble( 100 * r.getHeight() / r.getWidth() ) + "vw; overflow:hidden;";
      return "position:absolute; left:0px; top:0px; width:100%; height:100%; overflow:hidden;";
   }
}
