package com.t4l.swing;

/**
 * Marks something that can show an editor's secondary panels: the options tab of the main
 * window, or the small dialog a text link editor opens. Editors are handed one so they know where
 * their panels go; how a panel is shown is up to each displayer (their callers use them through
 * their own classes, so this type declares no methods of its own).
 */
public interface DisplaysPanels {
}
