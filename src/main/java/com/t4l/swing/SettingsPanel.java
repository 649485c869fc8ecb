package com.t4l.swing;

/**
 * A saveable panel of export settings (its subclasses keep them under a name).
 */
public abstract class SettingsPanel extends SaveablePanel {
}
