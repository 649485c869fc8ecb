/*
 * Builds a group of themed pages by loading a zipped theme document once, finding named template
 * canvases in it, and placing pictures decoded from source files into each template's "image"
 * placeholder. loadTheme parses the theme lazily into mastergroup, and every lookup reuses that
 * cache until setTheme changes the URL. getCanvas hands out clones, so the cached templates stay
 * untouched. getGroup drives the flow: an optional title and contents page, then a page for each
 * source file that yields a picture, built by getPageCanvas, which picks a template and calls
 * replaceVisualMember to scale the picture into place. getPreviewCanvas reparses the theme on its
 * own and uses no instance state.
 */
package com.t4l.wb;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.html.HTMLUtils;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.swing.ProgressMonitor;
import com.t4l.tree.SelectableObject;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualPackageImageToolkit;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.wb.resources.Messages;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class reads a theme file and inserts images
 */
public class WebBlenderThemeReader
{
    /**
     * Display name set on the title canvas that getGroup inserts; it is read from the message
     * resources each time an instance is created.
     */
    String HOME_PAGE = Messages.getString("themeHomePage");

    String TABLE_OF_CONTENTS = Messages.getString("themeTableOfContents");

    /**
     * These names are matched case-insensitively: getCanvas compares them to the theme's canvas
     * names, and getMember compares them to member names or alt tags.
     */
    public static String TITLE_KEY = "title";

    public static String CONTENTS_KEY = "contents";

    public static String PAGE_KEY = "page";

    public static String PORTRAIT_KEY = "portrait";

    public static String TEXT_KEY = "text";

    public static String LANDSCAPE_KEY = "landscape";

    public static String IMAGE_KEY = "image";

    /**
     * Location of the zipped theme that loadTheme reads; changing it through setTheme drops the
     * cached mastergroup.
     */
    URL theme;

    /**
     * A single file or a directory; only a directory's listing is copied into sourceList.
     */
    File source;

    /**
     * Files that getGroup turns into pages, kept in the order set by sortSourcelist.
     */
    File[] sourceList;

    /**
     * The title page is on by default and the contents page is off; getGroup reads both flags on
     * each call.
     */
    boolean includeTitlePage = true;

    boolean includeTOC = false;

    /**
     * Parsed theme cache; null means not loaded yet, and while it is set loadTheme returns at
     * once.
     */
    VisualCanvasGroup mastergroup = null;

    public WebBlenderThemeReader()
    {

    }

    /**
     * Only a directory fills sourceList; a regular file stays in source alone, and getGroup later
     * builds it as the single page.
     */
    public WebBlenderThemeReader(URL theme, File source)
    {
        this.source = source;
        this.theme = theme;
        if (source != null)
        {
            if (source.isDirectory())
            {
                sourceList = source.listFiles();
            }
        }
        sortSourcelist();
    }

    public WebBlenderThemeReader(URL theme, File[] sourceList)
    {
        this.theme = theme;
        this.sourceList = sourceList;
        sortSourcelist();
    }

    /**
     * Copies the array into a Vector so Collections.sort can apply NaturalFileComparator, then
     * replaces the array with the sorted copy; a null array is left as it is.
     */
    private void sortSourcelist()
    {
        if (sourceList == null) return;

        NaturalFileComparator c = new NaturalFileComparator();
        Vector v = new Vector(sourceList.length);
        for (int i = 0; i < sourceList.length; i++)
        {
            v.add(sourceList[i]);
        }
        Collections.sort(v, c);
        sourceList = (File[]) v.toArray(new File[v.size()]);
    }

    public VisualCanvasGroup getGroup()
    {
        return getGroup(null);
    }

    /**
     * The monitor stays indeterminate while the theme loads; a load failure is only printed, and
     * if mastergroup stayed null the first getCanvas call then throws IllegalArgumentException.
     */
    public VisualCanvasGroup getGroup(ProgressMonitor monitor)
    {
        if (monitor != null)
        {
            monitor.setIndeterminate(true);
        }

        // loads the theme
        try
        {
            loadTheme();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // create the canvas group
        VisualCanvasGroup group = new VisualCanvasGroup(true);
        // Every page renders a 76 by 57 thumbnail, which is passed to checkinImage, and is cached
        // before it is added to the group.
        Dimension thumbnailSize = new Dimension(76, 57);

        VisualCanvas c = null;
        if (includeTitlePage)
        {
            c = getCanvas(TITLE_KEY);
            if (c != null)
            {
                c.setName(HOME_PAGE);
                if (thumbnailSize != null)
                {
                    ImageUtilities.checkinImage(c.getThumbnail(null,
                            thumbnailSize, false));
                }
                c.cache();
                group.insert(c);
            }
        }
        if (includeTOC)
        {
            c = getCanvas(CONTENTS_KEY);
            if (c != null)
            {
                c.setName(TABLE_OF_CONTENTS);
                if (thumbnailSize != null)
                {
                    ImageUtilities.checkinImage(c.getThumbnail(null,
                            thumbnailSize, false));
                }
                c.cache();
                group.insert(c);
            }
        }

    
        // add each of the canvas
        if ((source == null) && (sourceList == null))
        {
            if (group.getCanvasCount() <= 0)
            {
                c = getPageCanvas((VisualMember) null, (String) null, "");
                if (c != null)
                {
                    if (thumbnailSize != null)
                    {
                        ImageUtilities.checkinImage(c.getThumbnail(null,
                                thumbnailSize, false));
                    }
                    c.cache();
                    group.insert(c);
                }
            }
        }
        else
        {
            if (monitor != null)
            {
                // The progress maximum is the list length, or 1 when a single file is the source.
                int size = 1;
                if (sourceList != null) size = sourceList.length;
                monitor.setIndeterminate(false);
                monitor.setMaximum(size);
                monitor.setProgress(0);
            }

            // A regular source file takes the else branch; otherwise the sorted list is walked.
            if ((source == null) || (!source.isFile()))
            {
                // Pages are collected here and added together after the loop, once every file has
                // been processed.
                Vector list = new Vector();
                for (int i = 0; i < sourceList.length; i++)
                {
                    if (monitor != null)
                    {
                        monitor.setNote(Messages.getString("themeLoadingFileMessage") + " " + sourceList[i].getName());
                        // Progress is set to the index before the file is handled, so with 5 files
                        // it ends at 4.
                        monitor.setProgress(i);
                        // Cancelling throws out of getGroup, so the caller gets no group at all,
                        // not even the title page already built.
                        if (monitor.isCancelled()) throw new UserCancelledException();
                    }
                    // Unreadable, hidden or undecodable files and directories give null and are
                    // skipped.
                    c = getPageCanvas(sourceList[i], null);
                    if (c != null)
                    {
                        if (thumbnailSize != null)
                        {
                            ImageUtilities.checkinImage(c.getThumbnail(null,
                                    thumbnailSize, false));
                        }
                        c.cache();
                        list.add(c);
                    }
                }
                group.addAll(list);
            }
            else
            {
                if (monitor != null) monitor.setProgress(1);

                c = getPageCanvas(source, null);
                if (c != null)
                {
                    if (thumbnailSize != null)
                    {
                        ImageUtilities.checkinImage(c.getThumbnail(null,
                                thumbnailSize, false));
                    }
                    c.cache();
                    group.insert(c);
                }
            }
        }

        return group;
    }

    /**
     * Rejects unreadable, hidden and directory files, decodes the file through createVisualMember,
     * then builds the page from the resulting members.
     */
    public VisualCanvas getPageCanvas(File newfile, String pagetoUse)
    {
        if (!newfile.canRead()) return null;
        if (newfile.isHidden()) return null;
        if (newfile.isDirectory()) return null;

        VisualMember[] t = null;
        // Snapshot taken before decoding, so the check below can tell whether this file's load
        // changed the toolkit's last document root.
        Object previousRoot = vpit.getLastDocumentRoot();
        try
        {
            // Any decoding exception is ignored; a null or empty result simply means no page.
            t = createVisualMember(newfile);
        }
        catch (Exception e)
        {
        }
        if ((t == null) || (t.length == 0)) return null;

        VisualCanvas newCanvas = getPageCanvas(t, pagetoUse, newfile.getName());
        if (newCanvas == null) return null;

        // The audio check reads the toolkit's last document root. That root is whatever the most
        // recent createVisualMember call loaded through vpit. The check only applies when that
        // root is a component carrying an audio entry, and only when this file's load changed it.
        Object root = vpit.getLastDocumentRoot();
        if (root == previousRoot) root = null;
        if (root instanceof VisualComponent)
        {
            Object audioObject = ((VisualComponent) root)
                    .getValue(AudioUtilities.KEY_AUDIO);
            if (audioObject != null)
            {
                AudioEntry entry = (AudioEntry) audioObject;
                newCanvas.setValue(AudioUtilities.KEY_AUDIO, entry, true);
            }
        }
        return newCanvas;
    }

    /**
     * Wraps the single member in a one-element array; a null member gives an array holding null,
     * which the array overload answers with the "text" template.
     */
    public VisualCanvas getPageCanvas(VisualMember t, String pagetoUse, String defaultName)
    {
        return getPageCanvas(new VisualMember[] { t }, pagetoUse, defaultName);
    }

    /**
     * Template choice when pagetoUse is null: a null first member, a text box or a scroll pane
     * gets the "text" canvas returned without any picture placed. Otherwise width at least height
     * picks "landscape", else "portrait": 800x600 and 500x500 are landscape, 600x800 is portrait.
     */
    public VisualCanvas getPageCanvas(VisualMember[] t, String pagetoUse,
            String defaultName)
    {
        // loads the theme
        try
        {
            loadTheme();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        VisualCanvas canvas = null;
        if (pagetoUse == null)
        {
            if (t[0] == null)
            {
                return getCanvas(TEXT_KEY);
            }
            if ((t[0] instanceof VisualTextBox)
                    || (t[0] instanceof VisualScrollPane))
            {
                System.err
                        .println("Trying to load a text object into a theme.");
                return getCanvas(TEXT_KEY);
            }

            if (t[0].getWidth() >= t[0].getHeight())
            {
                canvas = getCanvas(LANDSCAPE_KEY);
            }
            else
            {
                canvas = getCanvas(PORTRAIT_KEY);
            }
            // A theme without the matching orientation falls back to the general "page" template.
            if (canvas == null)
            {
                pagetoUse = PAGE_KEY;
            }
        }
        // Reached when pagetoUse was given explicitly or the orientation canvas was missing.
        if (canvas == null) canvas = getCanvas(pagetoUse);

        // The canvas can be null when the named template is absent from the theme.
        VisualMember member = (canvas == null) ? null : getMember(canvas, IMAGE_KEY);
        // When the chosen canvas has no "image" placeholder, the method retries with "page". If
        // "page" also has no placeholder or is missing, null is returned.
        if (member == null)
        {
            if (PAGE_KEY.equalsIgnoreCase(pagetoUse)) return null;
            System.out
                    .println("Unable to find a member named " + IMAGE_KEY + ", using default theme page");
            return getPageCanvas(t, PAGE_KEY, defaultName);
        }

        // Each pass sets the same canvas name, defaultName with its suffix removed by MiscIO, and
        // stores the full defaultName as each member's alt tag.
        for (int i = 0; i < t.length; i++)
        {
            VisualMember m = t[i];
            String fname = MiscIO.getFileNameWithoutSuffix(defaultName);
            canvas.setName(fname);
            m.setValue(HTMLUtils.KEY_ALTTAG, defaultName);
        }

        // Swaps the placeholder for the members, so the returned clone holds the picture where the
        // "image" member was.
        replaceVisualMember(canvas, t, member);
        return canvas;
    }

    /**
     * Replaces an old visual member with one or several new ones, each scaled
     * to fit and centered within the old member's bounds.
     * @param canvas The canvas to manage.
     * @param src The source visual members being placed.
     * @param dst The old visual member being replaced.
     */
    public static void replaceVisualMember(VisualCanvas canvas,
            VisualMember[] src, VisualMember dst)
    {
        // Each source member is scaled uniformly to fit the placeholder and centered in it.
        // Example: placeholder 400x300 centered at (300,200), picture 800x400: sx=0.5, sy=0.75,
        // scale 0.5, giving 400x200 at (100,100).
        Rectangle2D bounds = dst.getBounds();

        // The index is captured before any insertion; members go in at index, index+1 and so on,
        // ahead of the placeholder, which is then removed by reference so the shifted positions do
        // not matter.
        int index = canvas.getIndex(dst);
        for (int i = 0; i < src.length; i++)
        {
            VisualMember m = src[i];

            Rectangle2D r = m.getBounds();

            double cx = bounds.getCenterX();
            double cy = bounds.getCenterY();
            double sx = bounds.getWidth() / r.getWidth();
            double sy = bounds.getHeight() / r.getHeight();
            // The smaller ratio keeps the whole picture inside the bounds; several members all
            // land in the same rectangle, stacked in array order.
            double scale = Math.min(sx, sy);
            double sw = r.getWidth() * scale;
            double sh = r.getHeight() * scale;
            Rectangle2D nrect = new Rectangle2D.Double(cx - (sw / 2.0), cy
                    - (sh / 2.0), sw, sh);

            // The transform built from the member's current bounds and the target rectangle is
            // applied to the member itself before insertion.
            AffineTransform at = AffineTransformUtils.createTransform(r, nrect);
            m.transform(at);
            canvas.insert(m, index + i, false);
        }
        canvas.remove(dst);
    }

    /**
     * Parses the theme at most once per URL. A "chapter" document becomes the whole group, a
     * "canvas" document a one-canvas group, and any other supported member type is wrapped in a
     * transparent canvas of its own size; anything else throws.
     */
    public void loadTheme() throws Exception
    {
        if (mastergroup != null) return;

        XMLTag tag = null;
        Hashtable resources = null;
        XMLZipReader reader = new XMLZipReader(theme, -1, null, new String[] {
                "large_preview.png", "preview.png" }, null);
        reader.read();
        tag = reader.getMainTag();
        resources = reader.resourceMap;

        XMLTag xml = tag.getTag("xml");
        XMLTag document = xml.getTag("document");
        XMLTag type = document.getTag("type");

        // loads the canvases found in the theme
        mastergroup = null;
        if (type.getValue().equalsIgnoreCase("chapter"))
        {
            mastergroup = new VisualCanvasGroup(document, resources, null,
                    false, null);
        }
        else if (type.getValue().equalsIgnoreCase("canvas"))
        {
            mastergroup = new VisualCanvasGroup(false);
            mastergroup.add(new VisualCanvas(document, resources, false, null));
        }
        else if (VisualMember.supportsXMLType(type.getValue()))
        {
            VisualMember m = VisualMember
                    .createVisualMember(document, resources, null);
            // Alpha 0 gives a transparent background sized exactly to the member's width and
            // height.
            VisualCanvas c = new VisualCanvas(new Color(255, 255, 255, 0), m
                    .getWidth(), m.getHeight());
            c.add(m);

            mastergroup = new VisualCanvasGroup(false);
            mastergroup.add(c);
        }
        else
        {
            throw new RuntimeException(Messages.getString("themeErrorUnsupportedObjectTypeMessage")
                    + type.getValue() + "\"");
        }

        // Each template canvas gets the same 76 by 57 thumbnail treatment as the pages before the
        // whole group is cached.
        Dimension thumbnailSize = new Dimension(76, 57);

        VisualCanvas[] vc = mastergroup.getCanvases();
        for (int i = 0; i < vc.length; i++)
        {
            ImageUtilities.checkinImage(vc[i].getThumbnail(null, thumbnailSize,
                    false));
        }
        if (mastergroup != null) mastergroup.cache();
    }

    /**
     * Retrieves the specified canvas.
     *
     * @param name The name of the canvas.
     * @return The canvas or <code>null</code>.
     */
    private VisualCanvas getCanvas(String name)
    {
        // loads the theme
        try
        {
            loadTheme();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reached when the theme could not be parsed into mastergroup; loadTheme's exception was
        // only printed.
        if (mastergroup == null) throw new IllegalArgumentException(
                Messages.getString("themeErrorCanvasRetrieval"));

        int canvasCount = mastergroup.getCanvasCount();
        for (int i = 0; i < canvasCount; i++)
        {
            VisualCanvas canvas = mastergroup.getCanvas(i);
            // The first canvas whose name matches case-insensitively wins; a clone is returned so
            // callers can replace placeholders without altering the template, and the template
            // itself is cached again.
            if (canvas.getName().equalsIgnoreCase(name))
            {
                VisualCanvas r = (VisualCanvas) canvas.clone();
                canvas.cache();
                return r;
            }
        }

        // A theme with no "text" canvas falls back to "page"; any other missing name gives null.
        if (name.equalsIgnoreCase(TEXT_KEY)) return getCanvas(PAGE_KEY);

        return null;
    }

    /**
     * Retrieves a visual member from a visual component.
     *
     * @param comp The component containing the member.
     * @param name The member name.
     * @return The member or <code>null</code>.
     */
    public static VisualMember getMember(VisualComponent comp, String name)
    {
        // Depth-first search: a member matches on its name, or else on its alt tag, before its
        // children are searched in order; the first match is returned.
        if (comp instanceof VisualMember)
        {
            if (comp.getName().equalsIgnoreCase(name))
            {
                return (VisualMember) comp;
            }
            else
                if (comp.getValue(HTMLUtils.KEY_ALTTAG) != null
                        && ((String) comp.getValue(HTMLUtils.KEY_ALTTAG))
                                .equalsIgnoreCase(name)) { return (VisualMember) comp; }
        }

        for (int i = 0; i < comp.getRealChildCount(); i++)
        {
            VisualMember m = getMember((VisualComponent) comp.getChildAt(i),
                    name);
            if (m != null) return m;
        }
        return null;
    }

    /**
     * Retrieves the value of the source.
     *
     * @return The value of the source.
     */
    public File getSource()
    {
        return source;
    }

    /**
     * Sets the value of the source.
     *
     * @param source The value of the source.
     */
    public void setSource(File source)
    {
        this.source = source;
        // A non-directory leaves any earlier sourceList in place; getGroup still takes the
        // single-file branch when source is a regular file.
        if (source.isDirectory()) sourceList = source.listFiles();
        sortSourcelist();
    }

    /**
     * Retrieves the value of the theme.
     *
     * @return The value of the theme.
     */
    public URL getTheme()
    {
        return theme;
    }

    /**
     * Sets the value of the theme.
     *
     * @param theme The value of the theme.
     */
    public void setTheme(URL theme)
    {
        // Reference comparison, so passing a different URL object with the same address still
        // clears the cache.
        if (this.theme != theme)
        {
            this.theme = theme;
            mastergroup = null;
        }
    }

    /**
     * Shared by every instance and by the static methods; getPageCanvas compares its last document
     * root before and after a load.
     */
    static VisualPackageImageToolkit vpit = new VisualPackageImageToolkit();

    /**
     * Creates a visual member from the specified binary file.
     *
     * @param file The file reference.
     * @return The array of visual members.
     */
    public static VisualMember[] createVisualMember(File file)
    {
        // Tries decoders in order: a supported animation, then the graphic file filter through the
        // toolkit, then the toolkit with the file's type from MiscIO, then the generic member
        // loader with errors ignored. It returns null when all of them fail.
        VisualMember[] t = null;
        if (VisualAnimation.isSupportedAnimation(file)) { return new VisualMember[] { new VisualAnimation(
                null, file, null) }; }
        if (Tech4Learning.GRAPHIC_FILEFILTER.accept(file.getParentFile(), file
                .getName()))
        {
            BufferedImage bi = (BufferedImage) vpit.createImage(file, ""); 
            if (bi != null) t = new VisualMember[] { new VisualImage(bi) };
        }

        // The second attempt runs when the filter rejected the file or the first decode returned
        // null.
        if (t == null)
        {

            BufferedImage bi = ImageUtilities.createBufferedImage(vpit.createImage(file, MiscIO.getFileType(
                            file, true)));
            if (bi != null) t = new VisualMember[] { new VisualImage(bi) };
        }

        if (t == null)
        {
            try
            {
                t = VisualMember.createVisualMember(file, null);
            }
            catch (Exception e1)
            {
            }
        }

        return t;
    }

    /**
     * Provides a preview of how the canvas will look.
     *
     * @param theme The theme being used.
     * @param newfile A reference to a file.  This may be <code>null</code>, in which case
     * the resulting canvas will be formatted as the title page.
     * @return The resulting canvas.
     */
    public static VisualCanvas getPreviewCanvas(URL theme, File newfile)
    {
        // Builds one preview directly from the theme file on each call, leaving the instance cache
        // alone; a null file targets the title canvas, otherwise orientation picks landscape or
        // portrait as getPageCanvas does.
        String targetkey = PAGE_KEY;
        VisualMember[] t = null;
        if (newfile == null)
        {
            targetkey = TITLE_KEY;
        }
        else
        {
            // Directories are not rejected here; one that decodes to nothing returns null at the
            // length check.
            if (!newfile.canRead()) return null;
            if (newfile.isHidden()) return null;

            try
            {
                t = createVisualMember(newfile);
            }
            catch (Exception e)
            {
            }
            if ((t == null) || (t.length == 0)) return null;

            if (t[0].getWidth() >= t[0].getHeight())
            {
                targetkey = LANDSCAPE_KEY;
            }
            else
            {
                targetkey = PORTRAIT_KEY;
            }
        }

        VisualCanvas canvas = null;
        try
        {
            Hashtable canvasTable = new Hashtable();
            XMLTag tag = null;
            Hashtable resources = null;
            XMLZipReader reader = new XMLZipReader(theme, -1, null,
                    new String[] { "large_preview.png", "preview.png" }, null);
            reader.read();
            tag = reader.getMainTag();
            resources = reader.resourceMap;

            XMLTag xml = tag.getTag("xml");
            XMLTag document = xml.getTag("document");

            // Scans the document's direct "child" tags of type "canvas", loading each one's keys
            // to read its name, and builds the first canvas whose name matches.
            for (int i = 0; i < document.getTagCount(); i++)
            {
                XMLTag ctag = document.getTag(i);
                if (ctag.getName().toLowerCase().equals("child"))
                {
                    String type = ctag.getTag("type").getValue();
                    if (type.equals("canvas"))
                    {
                        // Cleared for each child so a name left from an earlier canvas cannot
                        // produce a false match.
                        canvasTable.clear();
                        SelectableObject.loadKeys(ctag, resources, canvasTable);
                        if (canvasTable.get("name") != null)
                        {
                            String name = (String) canvasTable.get("name");
                            if (name.equalsIgnoreCase(targetkey))
                            {
                                canvas = new VisualCanvas(ctag, resources,
                                        false, null);
                                break;
                            }
                        }
                    }
                }
            }

            // Second pass for the general "page" canvas when the target name is absent; a missing
            // title canvas also ends up here.
            if (canvas == null)
            {
                for (int i = 0; i < document.getTagCount(); i++)
                {
                    XMLTag ctag = document.getTag(i);
                    if (ctag.getName().toLowerCase().equals("child"))
                    {
                        String type = ctag.getTag("type").getValue();
                        if (type.equals("canvas"))
                        {
                            canvasTable.clear();
                            SelectableObject.loadKeys(ctag, resources,
                                    canvasTable);
                            if (canvasTable.get("name") != null)
                            {
                                String name = (String) canvasTable.get("name");
                                if (name.equalsIgnoreCase(PAGE_KEY))
                                {
                                    canvas = new VisualCanvas(ctag, resources,
                                            false, null);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        if (canvas != null)
        {
            if (t != null) // not the title page
            {
                VisualMember member = getMember(canvas, IMAGE_KEY);
                // Unlike getPageCanvas, there is no retry with "page" when the placeholder is
                // missing; null is returned.
                if (member == null) return null;
                replaceVisualMember(canvas, t, member);
            }
            return canvas;
        }
        else
        {
            // t is null on the title-page path, which also ends in the theme error.
            if (t == null || t.length > 0)
            {
                System.err.println("Missing canvas named \"" + targetkey + "\"");
                throw new RuntimeException(Messages.getString("themeErrorInvalidTheme")
                        + targetkey + "\".)");
            }
            return null;
        }
    }

    /**
     * Retrieves the value of the includeTitlePage.
     *
     * @return The value of the includeTitlePage.
     */
    public boolean isIncludeTitlePage()
    {
        return includeTitlePage;
    }

    /**
     * Sets the value of the includeTitlePage.
     *
     * @param includeTitlePage The value of the includeTitlePage.
     */
    public void setIncludeTitlePage(boolean includeTitlePage)
    {
        this.includeTitlePage = includeTitlePage;
    }
    
    /**
     * Retrieves the value of the includeTOC.
     *
     * @return The value of the includeTOC.
     */
    public boolean isIncludeTOC()
    {
        return includeTOC;
    }

    /**
     * Sets the value of the includeTOC.
     *
     * @param includeTOC The value of the includeTOC.
     */
    public void setIncludeTOC(boolean includeTOC)
    {
        // The contents page is added only when the theme also has a canvas named "contents".
        this.includeTOC = includeTOC;
    }

}
