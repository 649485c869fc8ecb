/*
 * A Job base class with a changeable priority, default 50; a change tells BackgroundJobManager to
 * move the job if still queued.
 */
package com.t4l.job;

public abstract class MutableJob implements Job {
    
    int priority = 50;
    
    /** Return the priority of the job.
     */
    public int getPriority() {
        return priority;
    }
    
    public void setPriority( int i ) {
        if( i == priority ) {
            return;
        }
        int oldPriority = priority;
        priority = i;
        BackgroundJobManager.priorityChanged( this, oldPriority, priority );
    }
    
}
