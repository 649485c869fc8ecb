package com.t4l.action;

import com.t4l.action.resources.Messages;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileLogger;
import com.t4l.io.SessionManager;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.swing.MessageDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ActionManager
{
	// Undo limit
	
	public static long undoLimit = 50;
	/**
	 * Reads the stored undo limit only when roaming preferences exist; otherwise the default of 50
	 * stays in force.
	 */
	static 
	{
		// Set up default value for action limit.
		if(PreferenceManager.roaming != null)
			undoLimit = PreferenceManager.roaming.getLong(UndoLimitPreference.prefKey, 50);
	}
	/** A preference panel for setting the undo limit. */
	public static Preference createUndoLimitPanel()
	{
		return new UndoLimitPreference();
	}

	// Hacky action loggin thing...
	
	public static File actionLogFile = null;
	public static FileLogger logger = null;
	static
	{
		// Keeps the action log in step with the debugger mask: each mask change opens or drops the
		// logger.
		Debugger.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				try
				{
					if(Debugger.getMask(Debugger.ACTION_LOG_MASK))
					{
						actionLogFile = getActionLogFile();
						logger = new FileLogger(actionLogFile, true, 1);
					}
					else
					{
						actionLogFile = null;
						logger = null;
					}
				}
				catch(IOException e2)
				{
					e2.printStackTrace();
				}
			}
		});
		// Applies the current mask once at class load, since the listener only fires on later
		// changes.
		try
		{
			if(Debugger.getMask(Debugger.ACTION_LOG_MASK))
			{
				actionLogFile = getActionLogFile();
				logger = new FileLogger(actionLogFile, true, 1);
			}
			else
			{
				actionLogFile = null;
				logger = null;
			}
		}
		catch(IOException e2)
		{
			e2.printStackTrace();
		}
	}
	private static File getActionLogFile()
	{
		try
		{
			// Any failure locating the session file, including a null parent, yields a null log
			// file.
			File file = new File(SessionManager.getFile().getParentFile(), "Action Log.txt");
			return file;
		}
		catch(Throwable e)
		{
			return null;
		}
	}
	
	// While forcedDirty is set, isDirty() reports true regardless of the
	// action history. savePerformed() clears it again.
	
	private boolean forcedDirty = false;
	public void setForcedDirty(boolean newState)
	{
		forcedDirty = newState;
	}
	
	public void revertPerformed()
	{ undone.clear(); done.clear(); }

	private DocumentEditor document;

	Vector done = new Vector();
	Vector undone = new Vector();
	Vector actionListeners = new Vector();
	
	/** This is a queue, run oldest first, of java.lang.Object[] objects containing two
		elements. The first element is the Action to execute, and the
		second is the Integer constant for whether the action is a DO,
		UNDO, REDO or EXTRA action. */
	Stack pending = new Stack();

	private Thread queueHandler;
	
	// For our timed events..
	private static Timer timer;
	private static Hashtable timerTasks;
	
	public static void scheduleTimedRunnable(Runnable r, long wait)
	{ scheduleTimedRunnable(r, wait, true); }
	
	/**
	 * A repeating runnable that is already registered is not scheduled twice; one-shot runnables
	 * are never registered, so they cannot be stopped or deduplicated.
	 */
	public static void scheduleTimedRunnable(Runnable runnable, long wait, boolean repeating)
	{
		if(timer == null)
			timer = new Timer(false);
		
		if(timerTasks != null)
			if(timerTasks.get(runnable) != null)
				return;
		
		TimerTask task = null;
		if(runnable instanceof TimerTask)
			task = (TimerTask) runnable;
		else
			task = new TimerTask()
			{
				public void run()
				{ runnable.run(); }
			};
		
		if(repeating)
		{
			if(timerTasks == null)
				timerTasks = new Hashtable();
			
			timerTasks.put(runnable, task);
		}
		
		// Both forms start with no delay; wait is only the period between repeats and must be
		// positive for repeating tasks.
		if(repeating)
			timer.scheduleAtFixedRate(task, 0, wait);
		else
			timer.schedule(task, 0);
	}
	
	public static void cleanMemory()
	{
		TimerTask cleanMemory = new TimerTask()
		{
			public void run()
			{
				System.gc();
				System.runFinalization();
			}
		};
		
		// Runs once on the timer thread so the caller is not blocked by garbage collection.
		scheduleTimedRunnable(cleanMemory, 1, false);
	}
	
	public static void stopRunnable(Runnable runnable)
	{
		if(timerTasks == null)
			return;
		
		if(runnable == null)
			return;
		
		TimerTask task = (TimerTask) timerTasks.get(runnable);
		if(task == null)
			return;
		
		task.cancel();
		timerTasks.remove(runnable);
	}
	
	/**
	 * A cancelled Timer cannot take new tasks, so any later scheduleTimedRunnable call would fail
	 * on the same timer.
	 */
	public static void cancelTimedEvents()
	{
		if(timer != null)
			timer.cancel();
	}

	public ActionManager()
	{
		// Really a total hack...
		
		try
		{
			// Loaded by name so this package has no compile-time dependency on that listener; any
			// failure is printed and the manager still works.
			Class c = Class.forName("com.t4l.visual.action.ThumbnailActionListener");
			addActionListener((ActionListener) c.newInstance());
		}
		catch(Throwable e) { e.printStackTrace(); }	
	}
	public void setDocumentEditor(DocumentEditor doc)
	{ this.document = doc; }
	public DocumentEditor getDocumentEditor()
	{ return this.document; }

	public void addActionListener(ActionListener a)
	{
		if(actionListeners.contains(a))
			return;
		
		actionListeners.add(a);
	}
	public void removeActionListener(ActionListener a)
	{ actionListeners.remove(a); }
	private void fireActionListeners(Action a)
	{
		for(int i = 0; i < actionListeners.size(); i ++)
		{
			try
			{
				((ActionListener) actionListeners.elementAt(i)).actionPerformed(
					new ActionEvent(a, 0, (String) a.getValue("ShortDescription")));
			}
			catch(Exception e) { e.printStackTrace(); }
		}
	}

	public int getPendingActionCount()
	{
		int a = pending.size();
		return a;
	}
	public int getPerformedActionCount()
	{ return done.size(); }
	public int getUndoneActionCount()
	{ return undone.size(); }

	public boolean canUndo()
	{
		if(done.size() > 0)
			return true;
		return false;
	}
	public boolean canRedo()
	{
		if(undone.size() > 0)
			return true;
		return false;
	}

	public Action peek()
	{
		if(done.size() == 0)
			return null;
		return (Action) done.elementAt(done.size() - 1);
	}
	public Action pop()
	{
		if(done.size() == 0)
			return null;
		return (Action) done.remove(done.size() - 1);
	}
	public Action popUndo()
	{
		if(undone.size() == 0)
			return null;
		return (Action) undone.remove(undone.size() - 1);
	}
	/**
	 * Reports only whether the done history is non-empty, the same test as canUndo.
	 */
	public boolean isBusy()
	{
		if(done.size() > 0)
			return true;
		return false;
	}

	public boolean redo()
	{
		if(undone.size() > 0)
		{
			Action action = popUndo();
			
			// Transparent actions are redone together with the next
			// non-transparent one.
			for( ; action != null && action.isTransparent(); action = popUndo())
				pending.add(new Object[] { action, REDO });

			// If only transparent actions were found, they stay queued without a handlePending
			// call until something else triggers it.
			if(action != null)
			{
				pending.add(new Object[] { action, REDO });

				handlePending();
			}
			
			return true;
		}
		return false;
	}
	/**
	 * Queues redo of every undone action above a, plus a itself; throws if a is not in the undone
	 * history.
	 */
	public void redo(Action a)
	{
		while(undone.contains(a))
		{
			if(undone.size() > 0)
			{
				Action top = popUndo();
				pending.add(new Object[] { top, REDO });
				if(top == a)
				{
					handlePending();
					return;
				}
			}
			handlePending();
		}
		throw new RuntimeException(Messages.getString("ActionManager.RedoError")); //$NON-NLS-1$
	}
	public boolean undo()
	{
		if(done.size() > 0)
		{
			// Transparent actions on top of the stack are undone together
			// with the next non-transparent one.
			
			Action action = pop();
			for( ; action != null && action.isTransparent(); action = pop())
				pending.add(new Object[] { action, UNDO });
			if(action != null)
			{
				pending.add(new Object[] { action, UNDO });
				handlePending();
			}

			return true;
		}
		return false;
	}
	/**
	 * Queues undo of every done action above a, plus a itself; throws if a is not in the done
	 * history.
	 */
	public void undo(Action a)
	{
		while(done.contains(a))
		{
			if(done.size() > 0)
			{
				Action top = pop();
				pending.add(new Object[] { top, UNDO });
				if(top == a)
				{
					handlePending();
					return;
				}
			}
			handlePending();
		}
		throw new RuntimeException(Messages.getString("ActionManager.UndoError")); //$NON-NLS-1$
	}
	private Object handlingLock = new Object();
	private boolean isAlreadyHandlingPending;
	private Object threadLock = new Object();
	private boolean isThreadRunning = false;
	private Thread thread;
	protected void handlePending()
	{
		/*
		 * Purpose: to make sure pending values can be robustly handled.
		 */
		
		// If we're already running this method, there may be available
		// values to handle. No need to spawn another thread.
		
		synchronized(handlingLock)
		{
			// While waitForActionsToFinish is pumping on the AWT thread, re-entry is allowed so
			// queued AWT work keeps draining.
			if(!waitingInsideAWT)
			{
				if(isAlreadyHandlingPending)
					return;
				
				isAlreadyHandlingPending = true;
			}
		}
		
		// This code is run only from the AWT thread.
		
		if(javax.swing.SwingUtilities.isEventDispatchThread())
		{
			// Process the oldest pending actions directly for as long
			// as they want to run inside the AWT thread.
			
			boolean doTopmostActionsWantAWT = true;
			// Only the AWT thread runs AWT actions inline; it stops at the first action that must
			// run elsewhere, leaving it for the worker thread.
			synchronized(pending)
			{
				while(pending.size() > 0 && doTopmostActionsWantAWT && !isThreadRunning)
				{
					Object[] t = (Object[]) pending.firstElement();
					Action a = (Action) t[0];
					
					if(!a.shouldRunInsideAWT())
						doTopmostActionsWantAWT = false;
					else
					{
						pending.remove(0);
						processAction(t);
					}
				}
			}
		}
		
		boolean shouldThreadRun = false;
		if(pending.size() > 0)
			shouldThreadRun = true;
		
		if(shouldThreadRun)
		{
			// Otherwise, we can only start a thread if there isn't one running.
			synchronized(threadLock)
			{
				// At most one worker runs at a time; isThreadRunning is cleared by the worker once
				// the stack is empty.
				if(!isThreadRunning || thread == null)
				{
					startThread();
					isThreadRunning = true;
				}
			}
		}
		
		synchronized(handlingLock)
		{
			if(!waitingInsideAWT)
				isAlreadyHandlingPending = false;
		}
	}
	private Runnable handleActionsRunnable
	= new Runnable()
	{
		public void run()
		{
			/*
			 * Purpose: to make sure AWT isn't locked out from handling
			 *          events when a long string of actions is
			 *          performed.
			 */
			
			boolean run = true;
			while(run)
			{
				Object[] t = null;
				
				synchronized(pending)
				{
					int s = pending.size();
					if(s == 0)
					{
						run = false;
						synchronized(threadLock)
						{
							isThreadRunning = false;
						}
					}
					else
						t = (Object[]) pending.remove(0);
				}

				if(t != null)
				{
					// check action.shouldRunInsideAWT().
					Action a = (Action) t[0];
					
					// AWT actions are handed to the event thread and the worker waits for them,
					// keeping the order of pending actions.
					if(a.shouldRunInsideAWT())
					{
						ActionRunnable runnable = new ActionRunnable(t);
						boolean added = false;
						
						synchronized(waitingLock)
						{
							// If the AWT thread is blocked inside waitForActionsToFinish,
							// invokeLater would never run, so the runnable goes on the list it
							// drains.
							if(waitingInsideAWT)
							{
								waitingList.add(runnable);
								added = true;
							}
						}
						
						if(!added)
							javax.swing.SwingUtilities.invokeLater(runnable);
						
						// finished is set however processing ends, so the worker polls every 20 ms
						// until then.
						while(!runnable.isFinished())
						{
							try
							{ Thread.sleep(20); }
							catch(Exception e) { Thread.yield(); }
						}
						
						continue;
					}

					processAction(t);
				}
			}
		}
	};

	class ActionRunnable
	implements Runnable
	{
		java.lang.Object[] obj;
		boolean finished = false;
		String stackTrace;
		
		public ActionRunnable(java.lang.Object[] t)
		{
			this.obj = t;
			
			// Captures the caller's stack now, because the exception would otherwise show only the
			// event thread's stack.
			stackTrace = ErrorManager.getStackTrace();
		}
		public boolean isFinished()
		{ return finished; }
		public void run()
		{
			// If there are errors, trap them here to make recovery easier.
			try
			{
				processAction(obj);
			
				finished = true;
			}
			catch(java.lang.RuntimeException e)
			{
				System.err.println(
					"An exception occurred while processing a " +
					obj.getClass().getName() + ".\n" +
					"This exception occurred in the event dispatch thread, but " +
					"the following is the stack trace from when this action was invoked:\n"
					+ stackTrace);
				
				throw e;
			}
			finally
			{
				finished = true;
			}
		}
	}

	/** Immediately starts a thread to run handleActionsRunnable. */
	private void startThread()
	{
		thread = new Thread(handleActionsRunnable);
		thread.start();
	}

	/** Does, undoes, or redoes an action.
	 * @param entry <code>new Object[] { Action, Action type }</code>
	**/
	private void processAction(Object[] entry)
	{
		Object type = entry[1];
		Action action = (Action) entry[0];
		
		// EXTRA actions run but are not recorded in done, so they cannot be undone later.
		if(type == DO || type == REDO || type == EXTRA)
		{
			try
			{
				action.doAction();
				
				if(type == DO || type == REDO)
				{
					// Merge with the previous action if possible.
					
					Action a = peek();
					
					// When the new action absorbs the previous one, the previous entry is dropped
					// and replaced by this one.
					if(a != null)
						if(action.concatenate(a))
						{
							pop();
						}
				}

				if(type != EXTRA)
					done.add(entry[0]);
				// Trims the oldest entries so done never holds more than undoLimit actions.
				while(done.size() > undoLimit)
					done.remove(0);
			
				fireActionListeners(action);
			}
			catch(Exception e)
			{
				ErrorManager.println(e);
				
				// Roll back whatever part of the action was completed.
				
				try
				{
					// A failed action is undone before the error dialog so the document is left as
					// before.
					action.undoAction();
				}
				catch(Exception e2)
				{}
				
				String msg = e.getLocalizedMessage();
				if(msg == null || msg.length() <= 0)
					msg = Messages.getString("ActionManager.ActionError"); //$NON-NLS-1$
				
				MessageDialog.showErrorDialog(
					document.getRootFrame(),
					Messages.getString("ActionManager.ActionErrorLabel") + " " + msg); //$NON-NLS-1$
			}
		}
		else if(type == UNDO)
		{
			try
			{
				action.undoAction();
				
				undone.add(entry[0]);
	
				fireActionListeners(action);
			}
			catch(Exception e)
			{
				ErrorManager.println(e);
				
				// Restore whatever part of the undo was completed.
				
				try
				{
					action.doAction();
				}
				catch(Exception e2)
				{}
				
				MessageDialog.showErrorDialog(
					document.getRootFrame(),
					Messages.getString("ActionManager.UndoActionError")); //$NON-NLS-1$
			}
		}
		else
			throw new IllegalArgumentException(
				Messages.getString("ActionManager.UnrecognizedActionError") + type); //$NON-NLS-1$
		
		// Done with the action now, so the entry can be removed.
		
		pending.remove(entry);
	}
	
	/**
	 * Compared by identity (==), so only these instances mark an entry's type.
	 */
	private static final Integer DO = new Integer(1);
	private static final Integer UNDO = new Integer(2);
	private static final Integer REDO = new Integer(3);
	private static final Integer EXTRA = new Integer(4);

	private Vector actionState;
	/**
	 * Saves the performed actions; roughly the same thing as writing
	 * the document to file.
	 */
	public void savePerformed()
	{
		forcedDirty = false;	// no need to maintain this once we've saved our changes.

		// Snapshots each done action with its completion stamp; isDirty compares against this.
		actionState = new Vector();
		for(int a = 0; a < done.size(); a ++)
		{
			Action action = (Action) done.get(a);
			actionState.add(
				new Object[] {
					action, new Long(
						action.getLastCompleted())});
		}
	}
	/**
	 * Returns whether the document has changed since the most recent
	 * save operation. Ignores transparent actions.
	 */
	public boolean isDirty()
	{
		final boolean debugThis = false;
		
		if(forcedDirty)
		{
			if(debugThis)
				System.out.println(" isDirty() = true (1)");
			return true;
		}
		
		int actionStateSize = 0;
		if(actionState != null)
			actionStateSize = actionState.size();
		
		// Strip transparent actions from the top of the stack.
		
		int doneSize = done.size();
		// Trailing transparent actions in either history do not count as changes.
		for( ; doneSize > 0 && ((Action) done.get(doneSize - 1)).isTransparent(); doneSize --);

		for( ; actionStateSize > 0 && ((Action) ((Object[]) actionState.get(actionStateSize - 1))[0]).isTransparent(); actionStateSize --);

		// If the saved stack and the done stack differ in size, the
		// document is definitely dirty.

		if(actionStateSize != doneSize)
		{
			if(debugThis)
				System.out.println(" isDirty() = true (2)");
			return true;
		}
		
		if(actionState != null)
		{
			// Reached only when both trimmed sizes match; with doneSize at least actionStateSize,
			// each index is valid in done.
			for(int a = 0; a < actionStateSize; a ++)
			{
				Object[] obj = (Object[]) actionState.get(a);
				Action action = (Action) done.get(a);
				
				// Now, if either...
				// (1) the objects don't even match
				// (2) or they match but have changed since the last save
				if(obj[0] != action
					|| action.getLastCompleted() != ((Long) obj[1]).longValue())
					// ...and the action isn't transparent
					if(!action.isTransparent())
					{
						if(debugThis)
							System.out.println(" isDirty() = true (3)");
						return true;
					}
			}
		}
		
		if(debugThis)
			System.out.println(" isDirty() = true (4)");
		return false;
	}
	
	Object waitingLock = new Object();
	boolean waitingInsideAWT = false;
	Vector waitingList = new Vector();
	public void waitForActionsToFinish()
	{
		boolean activated = false;
		synchronized(waitingLock)
		{
			// Set only on the AWT thread, so AWT actions queued by the worker are run from this
			// loop rather than deadlocking.
			if(javax.swing.SwingUtilities.isEventDispatchThread())
			{
				waitingInsideAWT = true;
				activated = true;
			}
		}
			
		while(pending.size() > 0 || isThreadRunning)
		{
			while(activated && waitingList.size() > 0)
			{
				Runnable r = (Runnable) waitingList.remove(0);
				r.run();
			}
			
			if(activated)
				handlePending();

			try
			{ Thread.sleep(20); }
			catch(Exception e) { Thread.yield(); }
		}
		
		synchronized(waitingLock)
		{
			if(activated)	// Remember that the only way this is on is if it was turned on by this method...
				waitingInsideAWT = false;
		}
	}
	
	static String lastName = "";
	static Hashtable editorTable = new Hashtable();
	static int editorCtr = 1;
	static long startingTime = System.currentTimeMillis();
	public void perform(Action action)
	{
		if(logger != null)
		{
			DocumentEditor docEditor = getDocumentEditor();
			Integer i = (Integer) editorTable.get(docEditor);
			if(i == null)
			{
				i = new Integer(editorCtr ++);
				editorTable.put(docEditor, i);
			}
			
			// mmm, just the name...
			String name = action.getClass().getName();
			if(name.indexOf(".") != -1)
				name = name.substring(name.lastIndexOf(".") + 1);
			
			// check to see if it's not the same as last...
			if(!name.equals(lastName))
			{
				// log the action!
				lastName = name;
				// Used memory in hundredths of a percent; e.g. 25 MB free of 100 MB gives 7500,
				// printed as 75.0%.
				long fraction = (10000L - ((10000L * Runtime.getRuntime().freeMemory()) / Runtime.getRuntime().totalMemory()));
				long ms = (System.currentTimeMillis() - startingTime);
				long s = (ms / 1000);
				long min = (s / 60);
				// Splits elapsed time; e.g. 3725000 ms gives 1:2:5.
				s -= (min * 60);
				long hr = (min / 60);
				min -= (hr * 60);
				
				// Fields are not zero-padded.
				String time = hr + ":" + min + ":" + s;
				
				logger.println("doc: " + i + " action: " + name
					+ " at " + (fraction/100.0f) + "% of "
					+ Runtime.getRuntime().totalMemory()
					+ " at " + time);
				
				if(action instanceof CombinedAction)
				{
					Action[] actions = ((CombinedAction) action).getActions();
					for(int a = 0; a < actions.length; a ++)
						logger.println("\t" + (a + 1) + ".  " + actions[a].getClass().getName());
				}
			}
		}
		
		// If we are doing a concatenating action right now, remove the prior doing of the
		// same action on queue!
		
		synchronized(pending)
		{
			if(pending.size() > 0)
			{
				Action lastDoneAction = null;
				Object[] lastDoneEntry = null;
				// Finds the newest queued DO entry; concatenate receives null when none exists.
				for(int i = (pending.size() - 1); lastDoneAction == null && i >= 0; i --)
				{
					Object[] t = (Object[]) pending.get(i);
					if(t[1] == DO)
					{
						lastDoneAction = (Action) t[0];
						lastDoneEntry = t;
					}
				}
				if(action.concatenate(lastDoneAction))
				{
					action.setLastCompleted(0);
					// Removes the Object[] entry held in pending.
					pending.remove(lastDoneEntry);
				}
			}
		}
		
		if(!action.isTransparent())
		{
			pending.add(new Object[] { action, DO });

			// A new non-transparent action discards the redo history.
			if(undone.size() > 0)
				undone.clear();
		}
		else
			pending.add(new Object[] { action, EXTRA });
		
		handlePending();
	}
}
