/*
 * Converts presentation content into HTML pieces: text escaped into entity form, the opening
 * anchor tag for each kind of link, a text-to-speech script call, CSS cursor names and short
 * number strings. All members are static and share the line separator lf, the character table trt
 * and one DecimalFormat, all set up once when the class loads. formatLinking relies on Links to
 * classify a link and on ResourceManager to register linked files so they are written with the
 * output. For next, previous, first and last links it emits the AbstractHTMLWriter series-link
 * placeholder.
 */
package com.t4l.html;

import com.t4l.html.resources.Messages;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class HTMLUtils
{
    public static String KEY_ALTTAG = "html.alttag";

    /**
     * Platform line separator, written after each <br/> in encode and after the script element in
     * getTTSObject, so the generated source breaks lines the way the host system does.
     */
    static String lf = System.getProperty("line.separator");     
    /**
     * Maps each char value 0x00-0xFF to its HTML replacement: control characters to a space,
     * printable ASCII to itself, 0x7F-0x9F to '?', and 0xA0-0xFF to named entities, with some
     * entries overridden below. encode reads this table only in its default branch, after its own
     * cases for quotes, apostrophe, backslash, angle brackets, ampersand, newline and space.
     */
    private static String[] trt = new String[256];
    private static NumberFormat formatter;                                              

    // ISO-8859-1 standard
    static
    {
        for (int i=0x00; i<0x20; i++) trt[i] = " ";
        for (int i=0x20; i<0x7F; i++) trt[i] = String.valueOf((char)i).intern();
        for (int i=0x7F; i<0x100; i++) trt[i] = "?";
        
        // special control characters
        trt[0x09] =  " ";     // HT
        trt[0x0A] =  "\n<br>\n";    // LF
        // CR maps to nothing, so a CRLF pair passed through encode yields a single line break from
        // its LF case.
        trt[0x0D] =  "";    // CR
        trt[0x1A] =  "";    // EOF

        // special isoLat chars
        trt[0x26] = "&amp;";     // &
        trt[0x22] = "&quot;";    // "
        trt[0x3C] = "&lt;";      // <
        trt[0x3E] = "&gt;";      // >
        trt[0xA0] = "&nbsp;";
        trt[0xA1] = "&iexcl;";
        trt[0xA2] = "&cent;";
        trt[0xA3] = "&pound;";
        trt[0xA4] = "&curren;";
        trt[0xA5] = "&yen;";
        trt[0xA6] = "&brvbar;";
        trt[0xA7] = "&sect;";
        trt[0xA8] = "&uml;";
        trt[0xA9] = "&copy;";
        trt[0xAA] = "&ordf;";
        trt[0xAB] = "&laquo;";
        trt[0xAC] = "&not;";
        trt[0xAD] = "&shy;";
        trt[0xAE] = "&reg;";
        trt[0xAF] = "&macr;";
        trt[0xB0] = "&deg;";
        trt[0xB1] = "&plusmn;";
        trt[0xB2] = "&sup2;";
        trt[0xB3] = "&sup3;";
        trt[0xB4] = "&acute;";
        trt[0xB5] = "&micro;";
        trt[0xB6] = "&para;";
        trt[0xB7] = "&middot;";
        trt[0xB8] = "&cedil;";
        trt[0xB9] = "&sup1;";
        trt[0xBA] = "&ordm;";
        trt[0xBB] = "&raquo;";
        trt[0xBC] = "&frac14;";
        trt[0xBD] = "&frac12;";
        trt[0xBE] = "&frac34;";
        trt[0xBF] = "&iquest;";
        trt[0xC0] = "&Agrave;";
        trt[0xC1] = "&Aacute;";
        trt[0xC2] = "&Acirc;";
        trt[0xC3] = "&Atilde;";
        trt[0xC4] = "&Auml;";
        trt[0xC5] = "&Aring;";
        trt[0xC6] = "&AElig;";
        trt[0xC7] = "&Ccedil;";
        trt[0xC8] = "&Egrave;";
        trt[0xC9] = "&Eacute;";
        trt[0xCA] = "&Ecirc;";
        trt[0xCB] = "&Euml;";
        trt[0xCC] = "&Igrave;";
        trt[0xCD] = "&Iacute;";
        trt[0xCE] = "&Icirc;";
        trt[0xCF] = "&Iuml;";
        trt[0xD0] = "&ETH;";
        trt[0xD1] = "&Ntilde;";
        trt[0xD2] = "&Ograve;";
        trt[0xD3] = "&Oacute;";
        trt[0xD4] = "&Ocirc;";
        trt[0xD5] = "&Otilde;";
        trt[0xD6] = "&Ouml;";
        trt[0xD7] = "&times;";
        trt[0xD8] = "&Oslash;";
        trt[0xD9] = "&Ugrave;";
        trt[0xDA] = "&Uacute;";
        trt[0xDB] = "&Ucirc;";
        trt[0xDC] = "&Uuml;";
        trt[0xDD] = "&Yacute;";
        trt[0xDE] = "&THORN;";
        trt[0xDF] = "&szlig;";
        trt[0xE0] = "&agrave;";
        trt[0xE1] = "&aacute;";
        trt[0xE2] = "&acirc;";
        trt[0xE3] = "&atilde;";
        trt[0xE4] = "&auml;";
        trt[0xE5] = "&aring;";
        trt[0xE6] = "&aelig;";
        trt[0xE7] = "&ccedil;";
        trt[0xE8] = "&egrave;";
        trt[0xE9] = "&eacute;";
        trt[0xEA] = "&ecirc;";
        trt[0xEB] = "&euml;";
        trt[0xEC] = "&igrave;";
        trt[0xED] = "&iacute;";
        trt[0xEE] = "&icirc;";
        trt[0xEF] = "&iuml;";
        trt[0xF0] = "&eth;";
        trt[0xF1] = "&ntilde;";
        trt[0xF2] = "&ograve;";
        trt[0xF3] = "&oacute;";
        trt[0xF4] = "&ocirc;";
        trt[0xF5] = "&otilde;";
        trt[0xF6] = "&ouml;";
        trt[0xF7] = "&divide;";
        trt[0xF8] = "&oslash;";
        trt[0xF9] = "&ugrave;";
        trt[0xFA] = "&uacute;";
        trt[0xFB] = "&ucirc;";
        trt[0xFC] = "&uuml;";
        trt[0xFD] = "&yacute;";
        trt[0xFE] = "&thorn;";
        trt[0xFF] = "&yuml;";
        // Pattern "#.##" keeps at most two fraction digits and drops trailing zeros, and the
        // English symbols force '.' as the separator whatever the default locale, e.g. 3.14159
        // gives "3.14", 2.50 gives "2.5" and 2.0 gives "2".
        formatter = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ENGLISH));
    }

    /**
     * Escapes text for HTML by building a new String per character, so cost grows with the square
     * of the length. Null gives null and an empty string gives an empty string. Characters 0x100
     * and above become numeric references, e.g. U+20AC gives "&#8364;".
     */
    public static String encode(String s)
    {
        if (s == null) return null;
        char c;

        // Starts far from index 0 so the first character can never count as "right after a space".
        // Only the second and later spaces of a run become &nbsp;, e.g. "a   b" gives "a
        // &nbsp;&nbsp;b".
        int lastIndexOfSpace = -20;

        String html = new String();
        
        for (int i=0; i<s.length(); i++)
        {
            c = s.charAt(i);
            // Values below 0x100 are exactly the range trt covers, so trt[c] in the default branch
            // stays in bounds.
            if (c < 0x100)
            {
                switch (c)
                {
                    // special chars for Web
                    case '\'':
					    html = html + "&#039;";
                        break;
                    case '>':
                        html = html + "&gt;";
                        break;
                    case '<':
                        html = html + "&lt;";
                        break;
                    case '\"':
                        html = html + "&quot;";
                        break;
					case '\\':
                        html = html + "&#092;";
                        break;
                    case '&':
                        html = html + "&amp;";
                        break;
                    case '\n':
						// append line feed char to show line breaks in HTML source
						html = html + "<br/>" + lf;
                        break;
                    // a space directly after another space becomes &nbsp;
                    case ' ':
                        if (lastIndexOfSpace == (i-1)) html = html + "&nbsp;";
                        else html = html + " ";
                        lastIndexOfSpace = i;
                        break;
                    default:
                        // A tab becomes a plain space here but does not update lastIndexOfSpace,
                        // so a space right after a tab stays an ordinary space.
                        html = html + trt[c];
                }
            }
            else
            {
                // all other characters returned as &#;
                html = html + "&#";
                html = html + Integer.toString(c);
                html = html + ";";
            }
        }
        return html;
    }

    /**
     * Widens to float and delegates, so int and float inputs round the same way.
     */
    public static int adjustFontSize(int fontSizePoints)
    {
        return adjustFontSize((float)fontSizePoints);
    }

    // DANGER:  this method does not actually convert points to pixels
    // unless the devise resolution is 96 dpi.
    public static int adjustFontSize(float fontSizePoints) 
    {
        // Scales points by 0.75 and rounds up, e.g. 12 gives exactly 9 and 13 gives 9.75, returned
        // as 10.
        double dx = Math.ceil(fontSizePoints * .75);
        return (int)dx;
    }

    public static String formatLinking(Object link, ResourceManager rm)
    {
        return formatLinking(link, Links.getLinkType(link), rm);
    }

    /**
     * Returns only the opening <a ...> tag, or null when link is null, when the type is
     * javascript, when a file-type link is not a File, or when no branch matches (e.g. a Number
     * with type anotherpage). VisualCanvas is tested before linkType, so a canvas always links to
     * its page whatever type is passed.
     */
    public static String formatLinking(Object link, String linkType, ResourceManager rm)
    {
        String anchor = null;

        if (link != null)
        {
            if (link instanceof VisualCanvas)
            {
                VisualCanvasGroup g = ((VisualCanvas)link).getCanvasGroup();
                int p = g.getIndexOfCanvas((VisualCanvas)link);
                String page;
                // Page names match ZIPHTMLWriter.write: canvas index 0 is index.html and index p
                // is page(p+1).html, e.g. p = 2 links to page3.html.
                if (p == 0)
                {
                    page = "index.html";
                }
                else
                {
                    page = new StringBuffer("page").append(p+1).append(".html").toString();
                }
                anchor = new StringBuffer("<a href=\"").append(page).append("\">").toString();
            }
            else if (linkType.equals(Links.LINK_FORWARD))
            {
                anchor = "<a href=\"javascript:history.go(1)\">";
            }
            else if (linkType.equals(Links.LINK_BACK))
            {
                anchor = "<a href=\"javascript:history.go(-1)\">";
            }
            else if (Links.isSeriesLinkType(linkType))
            {
                // The next, previous, first or last page depends on the page being written, so the
                // writer puts its name in (AbstractHTMLWriter.writePage).
                anchor = new StringBuffer("<a href=\"").append(AbstractHTMLWriter.SERIES_LINK).append(linkType).append("\">").toString();
            }
            else if (linkType.equals(Links.LINK_URL))
            {
                String l = (String)link;
                l = Links.formatHyperlink(l);
                anchor = new StringBuffer("<a href=\"").append(l).append("\" target=\"_blank\">").toString();
            }
            else if (linkType.equals(Links.LINK_JAVASCRIPT))
            {

            }
            else if (linkType.equals(Links.LINK_FILE))
            {
                if (link instanceof File)
                {
                    final File f = (File)link;
                    // The file is read only when the resource manager's resources are written out,
                    // so a file missing at that time raises the IOException below then, not during
                    // this call.
                    ResourceWriter resourceWriter =
                        new ResourceWriter (){
                            public void outputResource(OutputStream out) throws IOException
                            {
                                if (f.exists() && f.canRead())
                                {
                                    MiscIO.writeFileToOutputStream(f, out);
                                }
                                else throw new IOException(new StringBuffer(String.valueOf(Messages.getString("HTMLUtils.LinkedFileMissingError"))).append(" \"").append(f).append("\"").toString());
                            }
                            public boolean isComparable() {return true;}
                        };

                    // Registers the file under a name based on f.getName() and uses the name
                    // actually returned as the href.
                    String sourceName = rm.addUniqueResource(f.getName(), resourceWriter);

                    try
                    {
                        // URL-encodes the name as UTF-8, then turns %2F back into '/' so path
                        // separators survive, e.g. "docs/my file.pdf" becomes "docs/my+file.pdf".
                        // If encode throws, the unencoded name is kept.
                        String t = URLEncoder.encode(sourceName, "UTF-8");
                        sourceName = t;
                        sourceName = MiscIO.replaceText(sourceName, "%2F", "/");
                    }
                    catch(Exception e){}

                    anchor = new StringBuffer("<a href=\"").append(sourceName).append("\" target=\"_blank\">").toString();
                }
            }
            else if (linkType.equals(Links.LINK_MAILTO))
            {
                String l = (String)link;
                if (!l.startsWith("mailto:"))
                {
                    l = new StringBuffer("mailto:").append(l).toString();
                }
                l = MiscIO.replaceText(l, " ", "%20");
                anchor = new StringBuffer("<a href=\"").append(l).append("\" target=\"_blank\">").toString();
            }
        }

        return anchor;
    }

    /**
     * Builds a script element that calls insertTTS with the spoken text and "true" or "false" for
     * looping; tts must not be null because it is trimmed first.
     */
    public static String getTTSObject(String src, String tts, boolean looping)
    {
        String loop = "false";
        if (looping) loop = "true";

        tts = tts.trim();
        // Backslashes are doubled before "</" becomes "<\/", so the backslash added there is not
        // doubled again. Escaping "</" keeps the text from closing the script element early.
        tts = MiscIO.replaceText(tts, "\\", "\\\\");
        tts = MiscIO.replaceText(tts, "</", "<\\/");
        // Double quotes become spaces, and CR and LF are removed, so the text stays inside a
        // one-line JavaScript string literal, e.g. say "hi"</b> becomes say  hi <\/b>.
        tts = MiscIO.replaceText(tts, "\"", " ");
        tts = MiscIO.replaceText(tts, "\n", "");
        tts = MiscIO.replaceText(tts, "\r", "");

        return new StringBuffer("<script language=\"JavaScript\" type=\"text/javascript\" >insertTTS(\"").append(tts).append("\",\"").append(loop).append("\");</script>").append(lf).toString();
    }

    /**
     * Maps the AWT cursor type to a CSS cursor keyword; c must not be null, and any type not
     * listed, such as a custom cursor, gives "auto".
     */
    public static String cursorToCSS(Cursor c)
    {
        int type = c.getType();

        switch (type)
        {
            case Cursor.DEFAULT_CURSOR:
                return "default";
            case Cursor.CROSSHAIR_CURSOR:
                return "crosshair";
            case Cursor.TEXT_CURSOR:
                return "text";
            case Cursor.WAIT_CURSOR:
                return "wait";                
            case Cursor.SW_RESIZE_CURSOR:
                return "sw-resize";
            case Cursor.SE_RESIZE_CURSOR:
                return "se-resize";                
            case Cursor.NW_RESIZE_CURSOR:
                return "nw-resize";
            case Cursor.NE_RESIZE_CURSOR:
                return "ne-resize";
            case Cursor.N_RESIZE_CURSOR:
                return "n-resize";
            case Cursor.S_RESIZE_CURSOR:
                return "s-resize";
            case Cursor.W_RESIZE_CURSOR:
                return "w-resize";
            case Cursor.E_RESIZE_CURSOR:
                return "e-resize";                                                
            case Cursor.HAND_CURSOR:
                return "hand";
            case Cursor.MOVE_CURSOR:
                return "move";
            default:
                return "auto";
        }
    }
    
    /**
     * Uses the shared pattern from the static block, so the output does not depend on the default
     * locale.
     */
    public static String formatDouble(double d)
    {
        return formatter.format(d);
    }

}
