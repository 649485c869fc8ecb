/*
 * Runs queued Job objects one at a time on a single background thread, highest priority first.
 * addJob files each job in a TreeMap under its priority, holding either a lone Job or a Vector of
 * jobs in arrival order, and starts the thread if it is not alive; the thread takes a job out
 * under queueLock and runs it outside the lock. Registered JIdler components are started while
 * work is queued and stopped when the queue drains, which also resets the counters behind
 * getFraction. setActive pauses or resumes the thread and notifies change listeners, and failed
 * jobs go to error handlers or ErrorManager.
 */
package com.t4l.job;

import com.t4l.action.ActionManager;
import com.t4l.error.ErrorHandler;
import com.t4l.error.ErrorManager;
import com.t4l.swing.JIdler;
import com.t4l.window.WindowManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Manages various threads used for background processing.
 *
 */
public class BackgroundJobManager {
    
    /**
     * Guards every read and change of queue, including the Vectors stored in it.
     */
    private static Object queueLock = new Object();
    
    /** Return true if the job queue is currently being processed */
    public static boolean isActive() {
        return active;
    }
    
    /** Return true if all jobs are finished */
    public static boolean isFinished() {
        // An absent queue counts as finished, and so do slots left as empty Vectors, which the
        // queue thread removes only on a later pass.
        synchronized( queueLock ) {
            if( queue == null ) {
                return true;
            }
            Iterator i = queue.keySet().iterator();
            while( i.hasNext() ) {
                Object key = i.next();
                Object obj = queue.get( key );
                if( obj instanceof java.util.Vector ) {
                    Vector v = (Vector)obj;
                    if( v.size() > 0 ) {
                        return false;
                    }
                } else if( obj instanceof Job ) {
                    return false;
                }
            }
        }
        return true;
    }
    
    
    /**
     * Starts true; the queue thread checks it on each pass and sleeps 50 ms at a time while it is
     * false.
     */
    private static boolean active = true;

    public static void setActive( boolean active ) {
        setActive( active, false );
    }
    
    private static int runningActiveCount = 0;
    /**
     * With useRunningCount the calls nest: starting active with a count of 0, (true,true) makes 1,
     * (false,true) makes 0 and nothing changes, and a second (false,true) makes -1, which turns
     * the manager inactive.
     */
    public static void setActive( boolean active, boolean useRunningCount ) {
        if( useRunningCount && active ) {
            runningActiveCount++;
        } else if( useRunningCount ) {
            runningActiveCount--;
        }
        if( useRunningCount ) {
            setActive( runningActiveCount >= 0 );
            return;
        }
        // Listeners fire only when the state really flips.
        if( BackgroundJobManager.active == active ) {
            return;
        }
        BackgroundJobManager.active = active;
        // Each flip starts the nesting count over from zero.
        runningActiveCount = 0;
        fireChangeListeners();
    }
    
    private static Vector listeners;

    /**
     * Add a new change listener.  A listener that is already registered
     * is not added twice.
     */
    public static void addChangeListener( ChangeListener l ) {
        if( listeners == null ) {
            listeners = new Vector();
        }
        if( listeners.contains( l ) ) {
            return;
        }
        listeners.add( l );
    }
    
    /**
     * Remove a listener from the list of change listeners.
     */
    public static void removeChangeListener( ChangeListener l ) {
        if( listeners == null ) {
            return;
        }
        listeners.remove( l );
    }
    
    /**
     * Fire all the current change listeners.
     */
    private static void fireChangeListeners() {
        if( listeners == null ) {
            return;
        }
        for( int a = 0; a < listeners.size(); a++ ) {
            ChangeListener l = (ChangeListener)listeners.get( a );
            try {
                // Each listener gets a fresh event whose source is this class; an exception from
                // one is printed and the rest still run.
                l.stateChanged( new ChangeEvent( BackgroundJobManager.class ) );
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }
    
    /** Block until no queued jobs of a specific type remain.
     */
    public static void finishJobs( Class c ) {
        if( queue == null ) {
            return;
        }
        // Polls every 25 ms and sleeps at least once even when nothing matches; since one thread
        // runs all jobs, calling this from inside a job while matching jobs are queued never
        // returns.
        boolean jobsExist = true;
        while( jobsExist ) {
            jobsExist = doJobsExist( c );
            try {
                Thread.sleep( 25 );
            } catch( Exception e ) {
                Thread.yield();
            }
        }
    }
    
    private static boolean doJobsExist( Class c ) {
        if( queue == null ) {
            return false;
        }
        synchronized( queueLock ) {
            // Look for matching jobs in the waiting queue
            Collection collection = queue.values();
            Iterator i = collection.iterator();
            while( i.hasNext() ) {
                Object obj = i.next();
                // A job is removed from its slot before it runs, so a job that is running
                // now is not counted here.
                if( obj instanceof java.util.Vector ) {
                    Vector v = (Vector)obj;
                    for( int a = 0; a < v.size(); a++ ) {
                        Object t = v.get( a );
                        if( c.isInstance( t ) ) {
                            return true;
                        }
                    }
                } else {
                    if( c.isInstance( obj ) ) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
    
    /**
     * Add a job to the queue in its current priority.
     */
    public static void addJob( Job job ) {
        synchronized( queueLock ) {
            if( queue == null ) {
                queue = new TreeMap();
            }
            guaranteeQueueRunning();
            // Jobs are grouped by priority value, and the TreeMap keeps the keys sorted.
            Object key = new Integer( job.getPriority() );
            Object obj = queue.get( key );
            if( obj == null ) {
                queue.put( key, job );
            } else if( obj instanceof Vector ) {
                Vector vector = (Vector)obj;
                vector.add( job );
            } else if( obj instanceof Job ) {
                // The job already in the slot goes first, so jobs of equal priority run in arrival
                // order.
                Vector vector = new Vector();
                vector.add( obj );
                vector.add( job );
                queue.remove( key );
                queue.put( key, vector );
            }
            // Counts toward the progress total until the queue next drains.
            jobTotal++;
        }
    }
    
    /**
     * Called when the priority of an existing job changes.
     */
    protected static void priorityChanged( Job job, int oldPriority, int newPriority ) {
        // MutableJob calls this after storing the new priority, so addJob files the job under it;
        // the job moves only if it is still waiting under the old key, and moving it counts again
        // in jobTotal.
        if( oldPriority == newPriority ) {
            return;
        }
        if( queue == null ) {
            queue = new TreeMap();
        }
        Integer k = new Integer( oldPriority );
        synchronized( queueLock ) {
            Object obj = queue.get( k );
            if( obj instanceof Job ) {
                if( obj == job ) {
                    queue.remove( k );
                    // queueLock is already held here, and Java monitors are reentrant, so addJob
                    // can take it again.
                    addJob( job );
                }
            } else if( obj instanceof Vector ) {
                if( ((Vector)obj).remove( job ) ) {
                    addJob( job );
                }
            }
        }
    }
    
    private static Runnable executeQueue = new Runnable() {
        public void run() {
            boolean sleep = false;
            for(;;) {
                // The thread ends once the window system is closing, and addJob starts a new one
                // if jobs arrive later.
                if( WindowManager.systemClosing ) {
                    return;
                }
                if( BackgroundJobManager.isActive() ) {
                    Object key = null;
                    Object obj = null;
                    sleep = false;
                    synchronized( queueLock ) {
                        if( queue.size() == 0 ) {
                            // iCtr is 1 while idlers run, so they are stopped once, when the queue
                            // first turns empty.
                            if( iCtr == 1 ) {
                                BackgroundJobManager.deactivateIdlers();
                            }
                            sleep = true;
                        } else {
                            if( iCtr == 0 ) {
                                BackgroundJobManager.activateIdlers();
                            }
                            // The largest key is the highest priority, so priority 80 runs before
                            // 50.
                            key = queue.lastKey();
                            obj = queue.get( key );
                        }
                    }
                    if( sleep ) {
                        try { Thread.sleep( 50 ); } catch( Exception e ) { Thread.yield(); }
                    }
                    // A single job is removed before it runs, and only if the slot still holds
                    // that same job; the slot may have become a Vector meanwhile, in which case
                    // just this job is taken out of it.
                    if( obj instanceof Job) {
                        Job j = (Job)obj;
                        boolean removed = false;
                        synchronized( queueLock ) {
                            Object x = queue.get( key );
                            if( x == obj ) {
                                queue.remove( key );
                                removed = true;
                            } else if( x instanceof java.util.Vector ) {
                                removed = ((Vector)x).remove( j );
                            }
                        }
                        if( removed ) {
                            executeJob( j );
                        }
                    } else if( obj instanceof Vector ) {
                        Vector v = (Vector)obj;
                        // An emptied Vector is dropped only if the slot still maps to that same
                        // Vector.
                        if( v.size() == 0 ) {
                            synchronized( queueLock ) {
                                if( v.size() == 0 ) {
                                    if( queue.get( key ) == obj ) {
                                        queue.remove( key );
                                    }
                                }
                            }
                            continue;
                        }
                        synchronized( queueLock ) {
                            // Checked again under the lock because priorityChanged may have taken
                            // the last job out meanwhile.
                            if( v.size() == 0 ) {
                                continue;
                            }
                            obj = v.remove( 0 );
                        }
                        Job j = (Job)obj;
                        executeJob( j );
                        synchronized( queueLock ) {
                            if( v.size() == 0 ) {
                                if( queue.get( key ) == obj ) {
                                    queue.remove( key );
                                }
                            }
                        }
                    }
                } else {
                    try { Thread.sleep( 50 ); } catch( Exception e ) { Thread.yield(); }
                    continue;
                }
            }
        }
    };
    
    /**
     * Weak references let idlers that are no longer shown be collected; cleared entries are
     * skipped.
     */
    private static Vector idlerReferences;
    
    /**
     * Works as a 0/1 flag for whether idlers are currently started.
     */
    private static int iCtr = 0;
    /**
     * Activate all known idlers if they weren't already started.
     */
    private static void activateIdlers() {
        if( iCtr == 1 ) {
            return;
        }
        // Set before the null check, so idlers created later start right away even if none existed
        // yet.
        iCtr++;
        if( idlerReferences == null ) {
            return;
        }
        for( int a = 0; a < idlerReferences.size(); a++ ) {
            Reference r = (Reference)idlerReferences.get( a );
            JIdler idler = (JIdler)r.get();
            if( idler != null ) {
                idler.start();
            }
        }
    }
    
    /**
     * jobTotal counts jobs added and jobCtr jobs begun since the queue last drained.
     */
    static int jobTotal = 0;
    static int jobCtr = 0;
    /**
     * Deactivate all the known idlers in the system.
     */
    private static void deactivateIdlers() {
        // The counters reset even when the idlers were never started, so each batch of work
        // reports progress from zero.
        jobCtr = 0;
        jobTotal = 0;
        if( iCtr == 0 ) {
            return;
        }
        iCtr--;
        if( idlerReferences == null ) {
            return;
        }
        for( int a = 0; a < idlerReferences.size(); a++ ) {
            Reference r = (Reference)idlerReferences.get( a );
            JIdler idler = (JIdler)r.get();
            if( idler != null ) {
                idler.stop();
            }
        }
    }
    
    /**
     * Create a new idler registered with the system.  This idler is
     * started whenever there are jobs in the queue.
     */
    public static JIdler createIdler() {
        JIdler i = new JIdler();
        // Matches the current state: a new idler starts at once if jobs are already queued.
        if( iCtr > 0 ) {
            i.start();
        }
        if( idlerReferences == null ) {
            idlerReferences = new Vector();
        }
        idlerReferences.add( new WeakReference( i ) );
        return i;
    }
    
    public static JLabel createPercentLabel() {
        ProgressLabel l = new ProgressLabel();
        return l;
    }
    
    static class ProgressLabel extends JLabel {
        Runnable runnable = new Runnable() {
            public void run() {
                float f = getFraction();
                // A zero fraction shows a single space, and setText is skipped when it already
                // does.
                if( f == 0 && getText().equals( " " ) ) {
                    return;
                }
                if( f == 0 ) {
                    setText( " " );
                    return;
                }
                // Truncates, so a fraction of 0.666 shows "66%".
                int i = (int)( f * 100f );
                setText( String.valueOf( i ) + "%" );
            }
        };
        
        public ProgressLabel() {
            super( " " );
            // The runnable is passed to ActionManager with 250; the label only refreshes through
            // it.
            ActionManager.scheduleTimedRunnable( runnable, 250 );
        }
    }
    
    public static float getFraction() {
        // A single job shows no percentage; with 3 of 8 jobs begun this returns 0.375.
        if( jobTotal <= 1 ) {
            return 0f;
        }
        return (float)jobCtr / (float)jobTotal;
    }
    
    public static JPanel createLabeledIdler() {
        JPanel p = new JPanel( new GridBagLayout() );
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        // The percentage label sits in column 0 and the idler beside it in column 1, each with
        // 3-pixel insets.
        c.insets = new Insets( 3, 3, 3, 3 );
        p.add( createPercentLabel(), c );
        c.gridx++;
        p.add( createIdler(), c );
        return p;
    }
    
    private static TreeMap queue;
    
    private static Thread queueThread;
    
    private static void guaranteeQueueRunning() {
        // Only one queue thread exists at a time; a new one is made only when none exists or the
        // last has ended.
        if( queueThread == null || !queueThread.isAlive() ) {
            queueThread = new Thread( executeQueue );
            queueThread.start();
        }
    }
    
    private static void executeJob( Job job ) {
        try {
            // Counted before run, so a job that throws still advances the progress.
            jobCtr++;
            job.run();
        } catch( Throwable t ) {
            if( errors == null ) {
                errors = new Hashtable();
            }
            // The failing job stays mapped to its Throwable while handlers run, so they can look
            // it up with getJobForError.
            errors.put( t, job );
            boolean handled = false;
            if( errorHandlers != null ) {
                // The most recently added handler is asked first, and the first to return true
                // stops the rest from being asked.
                for( int a = errorHandlers.size() -1; a >= 0; a-- ) {
                    if( !handled ) {
                        ErrorHandler h = (ErrorHandler)errorHandlers.get( a );
                        handled = h.handleThrowable( t );
                    }
                }
            }
            if( !handled ) {
                ErrorManager.println( t );
            }
            // After handling, getJobForError no longer finds this Throwable.
            errors.remove( t );
        }
    }
    
    private static Vector errorHandlers;
    
    public static void addErrorHandler( ErrorHandler e ) {
        if( errorHandlers == null ) {
            errorHandlers = new Vector();
        }
        errorHandlers.add( e );
    }
    
    public static void removeErrorhandler( ErrorHandler e ) {
        if( errorHandlers == null ) {
            return;
        }
        errorHandlers.remove( e );
    }
    
    private static Hashtable errors;
    /**
     * Returns null when no error is being handled or t is not the one currently being handled.
     */
    public static Job getJobForError( Throwable t ) {
        if( errors == null ) {
            return null;
        }
        return (Job)errors.get( t );
    }
}
