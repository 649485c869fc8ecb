/*
 * Paints a flat tabbed pane. installDefaults sets the tab spacing, and each tab gets an
 * antialiased rounded fill and a faint outline. The focus ring is dropped, and the content border
 * is one line under the tab area, with a gap beneath the selected tab; the pane's bounds and width
 * come from the pane given to the constructor.
 */
package com.t4l.plaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * A flat tabbed pane look for the options and library tabs: rounded tabs on top, the selected
 * one filled with the panel colour and the others with a grey gradient, and no content border.
 */
public class OtionsTabbedPaneUI extends BasicTabbedPaneUI {
	final JTabbedPane tabs;

	public OtionsTabbedPaneUI(JTabbedPane tabs) {
		this.tabs = tabs;
	}

	protected void installDefaults() {
		super.installDefaults();
		tabInsets = new Insets(3, 10, 3, 10);
		selectedTabPadInsets = new Insets(0, 0, 0, 0);
		contentBorderInsets = new Insets(2, 0, 0, 0);
		tabAreaInsets = new Insets(4, 4, 0, 4);
	}

	protected void paintTabBackground(Graphics g0, int tabPlacement, int tabIndex, int x, int y,
			int w, int h, boolean isSelected) {
		// A copy is used so that the antialiasing hint stays off the caller's graphics, and it is
		// disposed of at the end.
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color panel = UIManager.getColor("Panel.background");
		if (panel == null)
			panel = Color.lightGray;
		if (isSelected)
			g.setColor(panel);
		else
			g.setPaint(new GradientPaint(0, y, panel.brighter(), 0, y + h, panel.darker()));
		g.fill(new RoundRectangle2D.Float(x, y, w, h + 6, 10, 10));
		g.dispose();
	}

	protected void paintTabBorder(Graphics g0, int tabPlacement, int tabIndex, int x, int y,
			int w, int h, boolean isSelected) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The clip ends at y + h, but the outline reaches 6 pixels lower, so only the top corners
		// show rounded and no bottom edge is drawn.
		g.clipRect(x - 1, y - 1, w + 2, h + 1);
		g.setColor(new Color(0, 0, 0, isSelected ? 110 : 60));
		g.draw(new RoundRectangle2D.Float(x, y, w - 1, h + 6, 10, 10));
		g.dispose();
	}

	protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects,
			int tabIndex, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
	}

	protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
		// With no selection (index -1) the line spans the whole width.
		Rectangle r = selectedIndex >= 0 ? getTabBounds(tabs, selectedIndex) : null;
		int y = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
		g.setColor(new Color(0, 0, 0, 110));
		if (r == null) {
			g.drawLine(0, y, tabs.getWidth(), y);
		} else {
			g.drawLine(0, y, r.x, y);
			g.drawLine(r.x + r.width, y, tabs.getWidth(), y);
		}
	}
}
