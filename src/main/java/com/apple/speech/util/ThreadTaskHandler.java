package com.apple.speech.util;

/**
 * Subclasses decide on which thread a task runs; SwingTaskHandler uses the Swing event thread.
 */
public abstract class ThreadTaskHandler {
    
    protected ThreadTaskHandler()
    {
        
    }
    
    // to be overridden by GUI frameworks
    public abstract void invoke(Runnable r);
    
}
