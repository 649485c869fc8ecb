/*
 * Classifies link targets into the type keywords at the end of the class and turns hyperlink text
 * into usable URLs. getLinkType picks a type from the object's class and text, and
 * isNavigationLinkType with its two helpers recognises the navigation keywords;
 * HTMLUtils.formatLinking uses both to choose an anchor. formatPlaybackLink rewrites relative
 * links against the presentation's save path for in-application preview before applying
 * formatHyperlink, and getUserReadableName supplies a link's label.
 */
package com.t4l.html;

import com.t4l.html.resources.Messages;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.SelectableObject;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Cursor;
import java.io.File;

public class Links
{
    public Links()
    {

    }

    public static String formatHyperlink(String link)
    {
        boolean hasProtocol = (link.indexOf("://") != -1);
        if (hasProtocol)
        {
            return link;
        }
        
        boolean isRelative = (link.startsWith("./") || link.startsWith("../"));
        if (isRelative) return link;
        
        File f = new File(link);
        if (f.exists())
        {
            return new StringBuffer("file:///").append(link).toString();
        }
        return new StringBuffer("http://").append(link).toString();
    }

    // For previewing in T4L, we need to show relative links. They won't work in the T4L methodology, so remap them to make them
    // relative to the current presentation.
    public static String formatPlaybackLink(String l, VisualCanvasPanel vcp)
    {
        boolean isRelative = (l.startsWith("./") || l.startsWith("../"));
        if (isRelative)
        {
            // show a warning that this doesn't really work
            String msg = Messages.getString("Links.RelativeHyperlinkMessage");
            MessageDialog.showWarningDialog(vcp.getApplicationFrame(), msg, "relative_link_preview");
            
            // then re-map to the current directory
            Object sp = ((SelectableObject)vcp.getCanvas().getRoot()).getValue("save_path");
            // Rewriting happens only when the root stores save_path as a String; otherwise the
            // relative link reaches formatHyperlink unchanged, and formatHyperlink returns it
            // unchanged.
            if (sp != null && sp instanceof String)
            {
                String path = (String)sp;
                String sep = System.getProperty("file.separator");
                
                int i = path.lastIndexOf(sep);
                // Keeps the path up to and including its last separator, e.g.
                // "/work/pres/show.t4l" gives "/work/pres/" when the separator is "/".
                if (i != -1) path = path.substring(0, i+1);
                if (l.startsWith("./"))
                {       
                    l = new StringBuffer(path).append(l.substring(2, l.length())).toString();
                }
                else if (l.startsWith("../"))
                {        
                    // Each leading "../" drops one folder, e.g. "/work/pres" with "../x.html"
                    // gives "/work" and then "/work/x.html". When no separator is left, the prefix
                    // is still dropped.
                    if (path.endsWith(sep)) path = path.substring(0, path.length()-1);
                    
                    while (l.startsWith("../"))
                    {
                        int s = path.lastIndexOf(sep);
                        if (s != -1) path = path.substring(0, s);             
                        l = l.substring(3, l.length());
                    }
                    l = new StringBuffer(path).append(sep).append(l).toString();                
                }
            }            
        }
        // otherwise, just move on and do the usual formatting
        return formatHyperlink(l);
    }
    
    public static String getUserReadableName(String linkType, Object link)
    {
        if ( (linkType == null || linkType.equals("")) && (link == null || link.equals("")) )
            return Messages.getString("Links.None");
        if ( (linkType != null && linkType.equals(LINK_NEXT)) || (link != null && link.equals(LINK_NEXT)) )
            return Messages.getString("Links.NextPage");
        if ( (linkType != null && linkType.equals(LINK_FIRST)) || (link != null && link.equals(LINK_FIRST)) )
            return Messages.getString("Links.FirstPage");
        if ( (linkType != null && linkType.equals(LINK_PREVIOUS)) || (link != null && link.equals(LINK_PREVIOUS)) )
            return Messages.getString("Links.PreviousPage");
        if ( (linkType != null && linkType.equals(LINK_LAST)) || (link != null && link.equals(LINK_LAST)) )
            return Messages.getString("Links.LastPage");
        if ( (linkType != null && linkType.equals(LINK_FORWARD)) || (link != null && link.equals(LINK_FORWARD)) )
            return Messages.getString("Links.Forward");
        if ( (linkType != null && linkType.equals(LINK_BACK)) || (link != null && link.equals(LINK_BACK)) )
            return Messages.getString("Links.Back");
        if ( link instanceof File )
            return ((File)link).getName();
        if ( link instanceof VisualComponent )
            return ((VisualComponent)link).getName();
        String s = link.toString();
        if (s.startsWith("mailto:"))
        {
            return s.substring("mailto:".length());
        }        
        return s;
    }

    public static Cursor getLinksCursor()
    {
        return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    }


    /**
     * Null or empty text gives null, a File gives file, a Number or VisualComponent gives
     * anotherpage, and a navigation keyword is returned as its own type. Other text gives mailto
     * if it contains '@' and url otherwise, e.g. "next" gives "next" and "example.org" gives
     * "url".
     */
    public static String getLinkType(Object obj)
    {
        if (obj == null || obj.toString().equals("")) return null;

        if (obj instanceof File)
        {
            return LINK_FILE;
        }
        else
        if (obj instanceof Number || obj instanceof VisualComponent)
        {
            return LINK_ANOTHERPAGE;
        }
        else
        {
            String s = obj.toString();
            if (isNavigationLinkType(s)) return s;
            if (s.indexOf((int)'@') != -1)
            {
                return LINK_MAILTO;
            }
            return LINK_URL;
        }
    }


    /**
     * Null gives false, because both helpers check for null.
     */
    public static boolean isNavigationLinkType(String s)
    {
        if (!isSeriesLinkType(s) && !isHistoryLinkType(s))
        {
            return false;
        }
        // first, next, last, previous, forward, back
        return true;
    }

    /**
     * Series types are the ones HTMLUtils.formatLinking resolves per page through
     * AbstractHTMLWriter.SERIES_LINK. History types become browser history.go calls.
     */
    public static boolean isSeriesLinkType(String s)
    {
        if (s == null) return false;
        if (!s.equals(LINK_NEXT) &&
            !s.equals(LINK_PREVIOUS) &&
            !s.equals(LINK_FIRST) &&
            !s.equals(LINK_LAST))
        {
            return false;
        }
        // first, next, last, previous
        return true;
    }

    public static boolean isHistoryLinkType(String s)
    {
        if (s == null) return false;
        if (!s.equals(LINK_FORWARD) &&
            !s.equals(LINK_BACK)
            )
        {
            return false;
        }
        // forward, back
        return true;
    }


    /**
     * These keywords are compared with equals throughout, and the navigation ones may also arrive
     * as the link object itself.
     */
    public static String LINK_NEXT = "next";
    public static String LINK_PREVIOUS = "previous";
    public static String LINK_FIRST = "first";
    public static String LINK_LAST = "last";
    public static String LINK_FORWARD = "forward";
    public static String LINK_BACK = "back";
    public static String LINK_ANOTHERPAGE = "anotherpage";
    public static String LINK_URL = "url";
    public static String LINK_JAVASCRIPT = "javascript";
    public static String LINK_FILE = "file";
    public static String LINK_MAILTO = "mailto";

}
