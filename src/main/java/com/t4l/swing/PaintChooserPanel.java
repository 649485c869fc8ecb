/*
 * Lets the user pick a paint: a Color from a color chooser panel or, when supportsPaints is set, a
 * texture from a pattern panel in a second tab. Both sub-panels report through one shared listener
 * that copies their value into paint, and setPaint notifies this panel's listeners only when the
 * value changes. Saving follows SaveablePanel: originalPaint is the baseline that isDirty compares
 * against, and cachedPaint is what load restores.
 */
package com.t4l.swing;

import com.t4l.awt.IsTexturePaint;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.util.Vector;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
  * Provides the GUI for selecting a paint.
  */
public class PaintChooserPanel extends SaveablePanel
{
    private static final long serialVersionUID = 1L;

	// the panel for choosing a color
    SimpleColorChooserPanel colors;

    // the panel which contains the texturepaint choices
    SimpleTexturePaintChooserPanel patterns;

    // the tabbed pane holding the color and pattern panels
    JTabbedPane tabs;

	Paint paint;
	/**
	 * Both start as white, so isDirty has a baseline before any save.
	 */
	Paint originalPaint = Color.white;
	Paint cachedPaint = Color.white;
	boolean supportsPaints = false;

	private static Strings strings = new Strings("com/t4l/swing/SimpleColorChooser");

    /**
     * Read once per instance from the shared string bundle.
     */
    String DIALOG_TITLE = strings.get("dialogTitle");

	public String getDialogTitle()
	{
		return DIALOG_TITLE;
	}

	public PaintChooserPanel()
	{
		this(Color.white, false);
	}

	public PaintChooserPanel(Paint paint, boolean supportsPaints)
	{
		this.supportsPaints = supportsPaints;
		initialize();
		setPaint(paint);
		// cachedPaint is what load() restores; originalPaint stays white until save() or setSavedPaint() runs.
		cachedPaint = paint;
	}

	/**
	 * The source's type picks the getter, so a pattern change sets a texture and a color change
	 * sets a Color.
	 */
	ChangeListener changeListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			Object src = e.getSource();

			if ( (src instanceof SimpleTexturePaintChooserPanel))
			{
				setPaint( ((SimpleTexturePaintChooserPanel) src).getTexture());
			}
			else if ( (src instanceof SimpleColorChooserPanel))
			{
				setPaint( ((SimpleColorChooserPanel) src).getColor());
			}
		}
	};

	Vector changeListeners;

    private void initialize()
    {
		colors = new SimpleColorChooserPanel();
		colors.addChangeListener(changeListener);

		// patterns and tabs are only created here; without paint support they stay null.
		if (supportsPaints)
		{
			patterns = new SimpleTexturePaintChooserPanel();
			patterns.addChangeListener(changeListener);
			tabs = new JTabbedPane();
			tabs.setTabPlacement(JTabbedPane.TOP);
			tabs.add(colors, "Colors");
			tabs.add(patterns, "Patterns");
		}

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		setLayout(gbl);

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 3;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5,5,5,5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;

		// Without paint support the color panel is added directly, with no tab strip.
		if (supportsPaints)
			add(tabs, gbc);
		else
			add(colors, gbc);
    }

    public Paint getPaint()
    {
        return paint;
    }

    public void setPaint(Paint paint)
    {
		// Setting an equal paint fires nothing; picking the same color twice notifies listeners
		// once.
		if (paint.equals(this.paint))
			return;
        this.paint = paint;
		fireChangeListeners();
    }

	/**
	 * Tabs and patterns exist only when supportsPaints was true; without them a Color is shown in
	 * the color panel and any other paint is only kept as the saved paint.
	 */
	public void setSavedPaint(Paint p)
	{
		setPaint(p);
		cachedPaint = p;
		originalPaint = p;
		// A Color goes to the color panel; other paints only reach the pattern panel when it
		// exists, and IsTexturePaint images are read through that interface.
		if (p instanceof Color)
		{
			colors.setSavedColor((Color)p);
			if (supportsPaints)
				tabs.setSelectedComponent(colors);
		}
		else
		if (!supportsPaints)
			return;
		else
		if (p instanceof IsTexturePaint)
		{
			patterns.setPattern(((IsTexturePaint) p).getImage());
			tabs.setSelectedComponent(patterns);
		}
		else
		{
			// Any other non-Color paint must be a TexturePaint for this cast to hold.
			patterns.setPattern( ((TexturePaint) p).getImage());
			tabs.setSelectedComponent(patterns);
		}
	}

	public Paint getSavedPaint()
	{
		return originalPaint;
	}

	public void addChangeListener(ChangeListener c)
	{
		if (changeListeners == null)
			changeListeners = new Vector();

		changeListeners.add(c);
	}

	public void removeChangeListener(ChangeListener c)
	{
		if (changeListeners == null)
			return;

		changeListeners.remove(c);
	}

	protected void fireChangeListeners()
	{
		if (changeListeners == null)
			return;

		// A listener that throws has its stack trace printed, and the remaining listeners still
		// run.
		for (int i = 0; i < changeListeners.size(); i++)
		{
			try
			{
				((ChangeListener) changeListeners.get(i)).stateChanged(new ChangeEvent(this));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

  public void load() throws Exception {
    setPaint(cachedPaint);
  }

  public boolean save() throws Exception {
    // The current paint becomes the new baseline, so isDirty turns false; the setPaint call fires
    // nothing because the value is unchanged.
    originalPaint = getPaint();
    cachedPaint = originalPaint;
    setPaint(originalPaint);
    return true;
  }

  public boolean isDirty() {
    // With white saved, picking red makes this true, and picking white again makes it false.
    return !getPaint().equals(originalPaint);
  }
}
