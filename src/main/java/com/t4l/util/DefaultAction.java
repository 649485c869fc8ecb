package com.t4l.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * An action made by an <code>ActionList</code>: performing it hands the event to the
 * list's action listener.
 * <p>
 * When the action is given its resource key (the value of
 * <code>ActionList.RESOURCE_NAME</code>), that key becomes its action command
 * (<code>Action.ACTION_COMMAND_KEY</code>), so the menu items and buttons made from it
 * send events whose command names the action. Commands are unique: when a key has already
 * been given to another action, the new action's command is the key followed by "#" and a
 * number ("arrowTool#2").
 */
public class DefaultAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	/** How many actions have been given each resource key. */
	private static final Hashtable keyCounts = new Hashtable();

	private ActionListener actionListener;

	public DefaultAction(String name, Icon icon) {
		super(name, icon);
	}

	/** Sets the listener that receives the events of this action. */
	public void setActionListener(ActionListener l) {
		actionListener = l;
	}

	public void putValue(String key, Object newValue) {
		super.putValue(key, newValue);
		// Only the first resource key given sets the command: a command already present is kept,
		// so giving a key again uses up no number.
		if (ActionList.RESOURCE_NAME.equals(key) && newValue != null
			&& getValue(Action.ACTION_COMMAND_KEY) == null) {
			super.putValue(Action.ACTION_COMMAND_KEY, makeCommand(newValue.toString()));
		}
	}

	/**
	 * Hands out the next command for a key; counts are shared by all actions and never go down.
	 */
	private static String makeCommand(String resourceKey) {
		// Locked so two actions given the same key at once get different numbers.
		synchronized (keyCounts) {
			Integer n = (Integer) keyCounts.get(resourceKey);
			int count = n == null ? 1 : n.intValue() + 1;
			keyCounts.put(resourceKey, new Integer(count));
			// The first "arrowTool" gets "arrowTool", the second "arrowTool#2", the third
			// "arrowTool#3".
			return count == 1 ? resourceKey : resourceKey + "#" + count;
		}
	}

	/**
	 * Hands the event to the listener. An event that carries no command is given this
	 * action's command.
	 */
	public void actionPerformed(ActionEvent e) {
		// With no listener the event is dropped.
		if (actionListener == null)
			return;
		Object command = getValue(Action.ACTION_COMMAND_KEY);
		if (e.getActionCommand() == null && command != null) {
			// A new event carries the command, with the same source, id, time and modifiers.
			e = new ActionEvent(e.getSource(), e.getID(), command.toString(), e.getWhen(), e.getModifiers());
		}
		actionListener.actionPerformed(e);
	}
}
