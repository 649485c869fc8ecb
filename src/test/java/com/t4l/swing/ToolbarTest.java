/*
 * Tests that Toolbar.setEnabled(action, flag) reaches every control built from that action,
 * including items inside a button's popup menu. It also tests that hiding and then showing the
 * labels restores a button's text.
 */
package com.t4l.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.Test;

public class ToolbarTest {
	/**
	 * Minimal action with only a name, so that buttons and menu items can be matched to their
	 * action.
	 */
	static class Named extends AbstractAction {
		Named(String name) {
			super(name);
		}

		public void actionPerformed(ActionEvent e) {
		}
	}

	/** The frame enables actions by name; that must reach the buttons and popup items. */
	@Test
	public void toolbarEnablesEveryButtonAndPopupItemOfAnAction() {
		Named save = new Named("save"), publish = new Named("publish"), toFolder = new Named("toFolder");
		Toolbar bar = new Toolbar();
		ToolbarButton saveButton = new ToolbarButton(save);
		ToolbarButton publishButton = new ToolbarButton(publish);
		JPopupMenu menu = new FixedPopupMenu("publish");
		JMenuItem item = new JMenuItem(toFolder);
		menu.add(item);
		publishButton.setPopupMenu(menu);
		bar.add(saveButton);
		bar.add(publishButton);

		// Disabling an action that lives only in the popup must disable its item but leave enabled
		// the button that holds the popup.
		bar.setEnabled(toFolder, false);
		assertFalse(item.isEnabled());
		assertTrue(publishButton.isEnabled());
		bar.setEnabled(save, false);
		assertFalse(saveButton.isEnabled());
		bar.setEnabled(save, true);
		assertTrue(saveButton.isEnabled());
	}

	/** The frame hides the toolbar's labels on a setting and shows them again. */
	@Test
	public void hiddenLabelsComeBack() {
		Toolbar bar = new Toolbar();
		ToolbarButton save = new ToolbarButton(new Named("save"));
		bar.add(save);
		// Hiding and then showing the labels must bring back the text taken from the action's
		// name.
		bar.setTextVisible(false);
		bar.setTextVisible(true);
		assertEquals("save", save.getText());
	}

}
