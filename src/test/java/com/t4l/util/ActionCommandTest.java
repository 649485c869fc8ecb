/*
 * Checks by reflection that every public AbstractAction field of WebBlenderActions has an action
 * command and that no two fields share one. It then checks that a menu item made from an action
 * sends that action's own command to the listener given at construction.
 */
package com.t4l.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.t4l.wb.WebBlenderActions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;

import org.junit.Test;

public class ActionCommandTest {
	@Test
	public void eachMenuItemSendsTheCommandOfItsOwnAction() throws Exception {
		final Vector heard = new Vector();
		WebBlenderActions actions = new WebBlenderActions(false, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				heard.add(e.getActionCommand());
			}
		});
		HashSet commands = new HashSet();
		Field[] fields = WebBlenderActions.class.getFields();
		for (int a = 0; a < fields.length; a++) {
			// Fields of other types are skipped; getFields returns only public fields.
			if (!AbstractAction.class.isAssignableFrom(fields[a].getType()))
				continue;
			Action action = (Action) fields[a].get(actions);
			Object command = action.getValue(Action.ACTION_COMMAND_KEY);
			assertNotNull(fields[a].getName(), command);
			// HashSet.add returns false for a duplicate, so a repeated command fails with the
			// field's name.
			assertTrue("the command of " + fields[a].getName() + " is unique", commands.add(command));
		}
		// the zoom and select tools send different commands
		assertTrue(!actions.magnifyTool.getValue(Action.ACTION_COMMAND_KEY)
			.equals(actions.arrowTool.getValue(Action.ACTION_COMMAND_KEY)));

		JMenuItem item = actions.makeMenuItem(actions.saveProject, false);
		// doClick(0) fires at once, with no pressed-look delay.
		item.doClick(0);
		assertEquals(1, heard.size());
		assertEquals(actions.saveProject.getValue(Action.ACTION_COMMAND_KEY), heard.get(0));
	}
}
