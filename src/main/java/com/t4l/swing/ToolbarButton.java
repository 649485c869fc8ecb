/*
 * Builds a JButton for toolbars whose icon, text, margins and painting delegate are chosen from OS
 * flags computed when the class loads, and which can carry a popup menu. Every constructor ends in
 * initialize, which stores the unscaled icon and text so that updateIcon and setText can rebuild
 * what is shown from them. Once a popup menu is attached, a click or an arrow key shows the menu
 * instead, and later addActionListener calls put their listeners on the menu's items. The inner
 * PopupListener keeps the button selected for as long as the menu is open.
 */
package com.t4l.swing;

import com.t4l.Tech4Learning;
import com.t4l.awt.ComponentIndicator;
import com.t4l.awt.CompositeIcon;
import com.t4l.plaf.AbstractButtonUI;
import com.t4l.plaf.mac.SquareButtonUI;
import com.t4l.plaf.windows.RoundedXPButtonUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A button that looks good in a toolbar.
 */
public class ToolbarButton extends JButton {
	/**
	 * Evaluated once when the class loads; these flags pick the button UI, the extra top margin
	 * and the border set built in the static block.
	 */
	public static boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
	public static boolean usingMacTiger = usingMac && System.getProperty("os.version").startsWith("10.4");
	public static boolean usingMac103 = usingMac && System.getProperty("os.version").startsWith("10.3");
	public static boolean usingWindows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;

	/**
	 * Large means the full icon size and small means two thirds of it (0.66); setIconScale then
	 * rebuilds the icon and the margins.
	 */
	public void setLargeIcon(boolean large) {
		if (large)
			setIconScale(1.0f);
		else
			setIconScale(0.66f);
	}

	/**
	 * The unscaled icon given at construction; updateIcon always starts from it, so repeated
	 * scaling or arrow decoration does not pile up.
	 */
	private Icon originalIcon;
	/**
	 * setText shows text only when this flag and showText are both true.
	 */
	private boolean buttonScale = true;
	private boolean showText = true;
	/**
	 * Last text passed to setText, with null turned into an empty string, kept so
	 * setTextVisible(true) can restore it after the text was hidden.
	 */
	private String originalText;
	public float selectedShadow = 0.5f;
	public float focusedShadow = 0.4f;
	public float indicatedShadow = 0.3f;

	private boolean borderAlwaysPainted = false;

	/**
	 * While this is non-null, addActionListener hands new listeners to the menu's items instead of
	 * the button.
	 */
	private JPopupMenu popupMenu;
	/**
	 * Tracks the mouse over the button; isSelected reads its pressed state.
	 */
	private ComponentIndicator rollover;

	public ToolbarButton(Action action) {
		this(action, 5, false, false);
	}

	public ToolbarButton(Action action, int inset, boolean borderAlwaysPainted,
			boolean toggle) {
		super(action);
		// Takes the name, small icon and short description from the action; the casts throw
		// ClassCastException if the action holds other types under those keys.
		initialize((String) action.getValue(javax.swing.Action.NAME),
				(Icon) action.getValue(javax.swing.Action.SMALL_ICON),
				(String) action
						.getValue(javax.swing.Action.SHORT_DESCRIPTION),
				inset, borderAlwaysPainted, toggle);
	}

	public ToolbarButton(String imageFile, String text, String tip) {
		this(imageFile, text, tip, 5, false, false);
	}

	public ToolbarButton(String imageFile, String text, String tip, int inset,
			boolean borderAlwaysPainted, boolean toggle) {
		// The image is first looked up as a resource relative to this class; only when that fails
		// is Tech4Learning.getIcon tried, and any error it throws is rethrown as a
		// NullPointerException naming the file.
		URL url = getClass().getResource(imageFile);
		ImageIcon icon;
		if (url == null) {
			try {
				icon = Tech4Learning.getIcon(imageFile);
			} catch (Throwable e) {
				throw new NullPointerException("No resource named \""
						+ imageFile + "\" was found.");
			}
		} else
			icon = new ImageIcon(url);
		initialize(text, icon, tip, inset, borderAlwaysPainted, toggle);
	}

	public ToolbarButton(Icon icon, String tip) {
		this((Icon) icon, null, tip);
	}

	public ToolbarButton(Icon icon, String text, String tip) {
		this(icon, text, tip, 5, false, false);
	}

	public ToolbarButton(Icon icon, String text, String tip, int inset,
			boolean borderAlwaysPainted, boolean toggle) {
		initialize(text, icon, tip, inset, borderAlwaysPainted, toggle);
	}

	/**
	 * Inset requested at construction; setIconScale puts it back on all four sides at full scale.
	 */
	private int originalInsets;

	private void initialize(String text, Icon icon, String tip, int inset,
			boolean borderAlwaysPainted, boolean toggle) {
		setIcon(icon);
		originalInsets = inset;
		// Must be set before setLargeIcon, because that call ends in updateIcon, which builds the
		// shown icon from this field.
		originalIcon = icon;
		// Field initializers run only after the superclass constructor, which may already have
		// called the overridden setText while both flags were still false; setting them here lets
		// the next setText show the text.
		showText = true;
		buttonScale = true;
		setText(text);
		// rollover must exist from here on; until then isSelected treats the button as not
		// pressed.
		rollover = new ComponentIndicator(this, true, true, new char[0]);
		setLargeIcon(true);
		setOpaque(false);
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
		setToolTipText(tip);
		int fix = 0;
		if (usingMac) {
			fix += 2;
		}
		// Applied after setLargeIcon, which had set plain insets, so the Mac top offset survives:
		// for inset 5 on a Mac the margin is top 7, left 5, bottom 5, right 5.
		setMargin(new Insets(inset + fix, inset, inset, inset));

		setBorderAlwaysPainted(borderAlwaysPainted);
		originalIcon = icon;

		if (usingMac) {
			setUI(new SquareButtonUI(false, false));
		} else {
			setUI(new RoundedXPButtonUI());
		}
		
		AbstractButtonUI.installDarkenedIcons(this);
		setOpaque(false);

		if (toggle) {
			// With a toggle model each click flips the selected state and keeps it.
			setModel(new JToggleButton.ToggleButtonModel());
		}

		// Reparenting can move the button between horizontal and vertical toolbars, so the popup
		// arrow is recomputed on every hierarchy change.
		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent evt) {
				updateIcon();
			}
		});
	}

	public boolean isBorderAlwaysPainted() {
		return borderAlwaysPainted;
	}

	public void setBorderAlwaysPainted(boolean painted) {
		borderAlwaysPainted = painted;
		setBorderPainted(painted);
	}

	/**
	 * If a popup menu is defined, it steals the action listeners.
	 */
	public void addActionListener(ActionListener a) {
		// Only items in the menu at this moment receive the listener; items added later do not,
		// and listeners added before setPopupMenu stay on the button.
		if (popupMenu != null) {
			for (int i = 0; i < popupMenu.getComponentCount(); i++) {
				if (popupMenu.getComponent(i) instanceof JMenuItem)
					((JMenuItem) popupMenu.getComponent(i)).addActionListener(a);
			}
		} else {
			super.addActionListener(a);
		}
	}

	public void setPopupMenu(JPopupMenu pop) {
		popupMenu = pop;
		updateIcon();
		repaint();
		// Registered through super so that the redirect in this class's addActionListener does not
		// pass this listener on to the menu items.
		super.addActionListener(new PopupListener(pop));
	}

	public JPopupMenu getPopupMenu() {
		return popupMenu;
	}

	public boolean isHorizontal() {
		// Counts as horizontal unless the parent is a vertical JToolBar, including when the button
		// has no parent yet.
		boolean horizontal = true;
		Container c = getParent();
		if (c instanceof JToolBar) {
			if (((JToolBar) c).getOrientation() == SwingConstants.VERTICAL)
				horizontal = false;
		}
		return horizontal;
	}

	/**
	 * Overridden so that the arrow keys can open and navigate the popup menu.
	 */
	protected void processKeyEvent(KeyEvent e) {
		// The trigger keys run across the toolbar: Up and Down for a horizontal bar, Left and
		// Right for a vertical one.
		boolean popupTrigger = (e.getKeyCode() == KeyEvent.VK_LEFT || e
				.getKeyCode() == KeyEvent.VK_RIGHT);
		boolean isHorizontal = isHorizontal();
		if (isHorizontal)
			popupTrigger = (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN);

		if (popupTrigger && popupMenu != null) {
			if (popupMenu.isShowing()) {
				// Only on a Mac whose mrj.version starts with 3. is the selection moved here;
				// otherwise, while the menu is open, the event falls through to super.
				if (usingMac && System.getProperty("mrj.version", "").startsWith("3.")) {
					// need some fake keyboard navigation for the mac with its
					// crappy laf
					if (e.getID() == KeyEvent.KEY_PRESSED) {
						for (int i = 0; i < popupMenu.getComponentCount(); i++) {
							Component comp = popupMenu.getComponent(i);
							if (comp instanceof JMenuItem) {
								JMenuItem mp = (JMenuItem) comp;
								if (mp.isSelected()) {
									// Up moves to the previous item and any other trigger key to
									// the next, wrapping at both ends: with three items and the
									// first selected, Up gives i = -1, which wraps to 2.
									if (e.getKeyCode() == KeyEvent.VK_UP) {
										i--;
										if (i <= -1)
											i = popupMenu.getComponentCount() - 1;
										mp = (JMenuItem) popupMenu
												.getComponent(i);
										popupMenu.setSelected(mp);
										return;
									} else {
										i++;
										if (i >= popupMenu.getComponentCount())
											i = 0;
										mp = (JMenuItem) popupMenu
												.getComponent(i);
										popupMenu.setSelected(mp);
										return;
									}
								}
							}
						}
					}
					// The key event is swallowed here even when no item was selected.
					return;
				}
			} else {
				// Only the press opens the menu; release and typed events for the same key still
				// hit the return below, so they never reach super.
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					if (isHorizontal)
						popupMenu.show(this, 0, getHeight());
					else
						popupMenu.show(this, getWidth(), 0);
				}
				return;
			}
		}
		super.processKeyEvent(e);
	}

	/**
	 * ActionListener to handle the popup menu.
	 */
	class PopupListener implements ActionListener {
		JPopupMenu popup;

		PopupListener(JPopupMenu jp) {
			popup = jp;

			popup.addPopupMenuListener(new PopupMenuListener() {
				public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
					// While the menu is open the button stays selected with rollover off, so it
					// keeps its pressed look instead of reacting to the mouse.
					setSelected(true);
					setRolloverEnabled(false);
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
					// Hiding and cancelling both turn rollover back on, clear the selection and
					// re-enable the button.
					setRolloverEnabled(true);
					setSelected(false);
					setEnabled(true);
				}

				public void popupMenuCanceled(PopupMenuEvent event) {
					setRolloverEnabled(true);
					setSelected(false);
					setEnabled(true);
				}
			});
		}

		public void actionPerformed(ActionEvent e) {
			// A click while the menu is open hides it and clicks each selected item, or only hides
			// it when no item is selected.
			if (popup.isShowing()) {
				boolean consumed = false;
				for (int i = 0; i < popup.getComponentCount(); i++) {
					Component comp = popup.getComponent(i);
					if (comp instanceof JMenuItem) {
						JMenuItem mp = (JMenuItem) comp;
						if (mp.isSelected()) {
							popup.setVisible(false);
							mp.doClick();
							consumed = true;
						}
					}
				}
				if (!consumed) {
					popup.setVisible(false);
				}
			} else {
				// The menu opens below the button in a horizontal layout and to its right in a
				// vertical one, the same placement processKeyEvent uses.
				setSelected(true);
				if (isHorizontal())
					popupMenu.show((JButton) e.getSource(), 0,
							((JButton) e.getSource()).getHeight());
				else
					popupMenu.show((JButton) e.getSource(),
							((JButton) e.getSource()).getWidth(), 0);
			}
		}
	}

	/**
	 * Adds the popup arrow to the icon, if needed.
	 */
	private void updateIcon() {
		// Rebuilt from originalIcon on each call: the arrow is composed first and scaling wraps
		// the result, so the arrow scales along with the icon.
		Icon icon = this.originalIcon;
		if (popupMenu != null) {
			String tip = getToolTipText();
			// For an ImageIcon its description, not the tooltip, becomes the composite icon's
			// text.
			if (icon instanceof ImageIcon) {
				tip = ((ImageIcon) icon).getDescription();
			}
			if (isHorizontal())
				icon = new CompositeIcon(icon, normalPopup, tip);
			else
				icon = new CompositeIcon(icon, sidewaysPopup, tip);
		}
		if (iconScale != 1.0f) {
			ScaledIcon scIcon = new ScaledIcon(icon, iconScale);
			icon = scIcon;
		}
		setIcon(icon);
	}

	/** The normal popup (down pointing) arrow. */
	private static ImageIcon normalPopup;
	/** The sideways popup arrow. */
	private static ImageIcon sidewaysPopup;

	/** The border used when a component has focus. */
	private static Border focusedBorder;
	/**
	 * The border used when a component is selected and has focus. It is null
	 * on Windows.
	 */
	private static Border selectedFocusedBorder;
	/** The border used when the mouse hovers over a component. */
	private static Border indicatedBorder;

	private float iconScale = 1.0f;

	public static final int defaultInset = 5;

	static {
		// Arrow images are loaded relative to this class's package.
		normalPopup = new ImageIcon(ToolbarButton.class
				.getResource("resources/popupArrow.png"));
		sidewaysPopup = new ImageIcon(ToolbarButton.class
				.getResource("resources/sidewaysPopupArrow.png"));
		focusedBorder = new LineBorder(new Color(149, 194, 224), 2);
		selectedFocusedBorder = new LineBorder(new Color(61, 97, 132), 2);
		indicatedBorder = new LineBorder(new Color(167, 179, 192), 1);
		// Windows gets rounded stencil borders and no separate selected-and-focused border.
		if (usingWindows) {
			focusedBorder = new RoundedStencilBorder(new Color(122, 152, 175));
			indicatedBorder = new RoundedStencilBorder(new Color(122, 152, 175,
					200));
			selectedFocusedBorder = null;
		}
	}

	public void setIconScale(float scale) {
		iconScale = scale;
		// At full scale the construction inset returns on every side, without the Mac top offset
		// that initialize adds; any other scale uses a one-pixel margin.
		if (scale == 1) {
			setMargin(new Insets(originalInsets, originalInsets, originalInsets,
					originalInsets));
		} else {
			int inc = (int) (defaultInset * scale);
			setMargin(new Insets(1, 1, 1, 1));
		}
		updateIcon();

		if (popupMenu != null) {
			Object obj = null;
			for (int i = 0; i < popupMenu.getComponentCount(); i++) {
				obj = (Object) popupMenu.getComponent(i);
				if (obj instanceof JMenuItem) {
					JMenuItem item = (JMenuItem) obj;
					Icon icon = item.getIcon();
					if (icon != null) {
						ScaledIcon scaledIcon = null;
						// Each menu icon is wrapped in a ScaledIcon only once and afterwards just
						// rescaled, so repeated calls do not nest wrappers.
						if (!(icon instanceof ScaledIcon)) {
							scaledIcon = new ScaledIcon(icon);
							item.setIcon(scaledIcon);
						} else
							scaledIcon = (ScaledIcon) icon;
						scaledIcon.setScale(scale);
					}

				}
			}
		}
	}

	public void setTextVisible(boolean v) {
		showText = v;
		// Hiding goes through super.setText, so originalText is kept for a later restore.
		if (!showText)
			super.setText(null);
		else
			setText(originalText);
	}

	public void setText(String s) {
		if (s == null)
			s = "";
		originalText = s;
		if (showText && buttonScale)
			super.setText(s);
		else
			super.setText(null);
	}

	public boolean isTextVisible() {
		return showText;
	}

	public boolean isSelected() {
		boolean select = super.isSelected();
		if (select)
			return true;
		// A mouse press over the button also counts as selected, so the pressed look shows even
		// without a model selection.
		if (rollover == null)
			return false;
		return rollover.isMousePressed();
	}

	public void setSelected(boolean selected) {
		// Compared against super.isSelected rather than the override, so a held mouse press cannot
		// hide a real change of state.
		if (selected == super.isSelected())
			return;
		super.setSelected(selected);
	}
}
