/*
 * Runs each task later on the Swing event dispatch thread without waiting.
 */
package com.apple.speech.util;

import javax.swing.SwingUtilities;

public class SwingTaskHandler extends ThreadTaskHandler {
    public void invoke(Runnable r)
    {
        SwingUtilities.invokeLater(r);
    }  
}
