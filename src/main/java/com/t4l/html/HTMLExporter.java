package com.t4l.html;

import com.t4l.io.ResourceManager;

import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.IOException;

/**
 * An object that can write itself as HTML: a page of the site (the writers call it once per page)
 * or a member of a page.
 * <p>
 * A page writes only its body content; {@link AbstractHTMLWriter#writePage} wraps that in the
 * document head (title, style sheet, scripts) and the page's container block, so members may be
 * placed with absolute positions in percent of the page.
 */
public interface HTMLExporter
{
   /**
    * @param writer where the HTML goes
    * @param offset indentation put before each line
    * @param rm registers the media files the HTML refers to (their names start with "media/")
    * @param style the site's shared style sheet
    * @param d the size the page is exported at, or null to let a page use its own size
    */
   public void exportHTML( BufferedWriter writer, String offset, ResourceManager rm,
      StyleSheetManager style, Dimension d ) throws IOException;
}
