/*
 * Collects files passed to openDocument and, once open calls pause for 300 ms, hands them all at
 * once to a File[] constructor of the given class. openDocument queues each new file and schedules
 * the timed runnable; the runnable builds the instance, clears the queue, and unschedules itself
 * when nothing is pending.
 */
package com.t4l.wb;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.Mac141DocumentHandler;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.registrar.Registrar;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

/**
 * DocumentOpener class that uses an class's
 * constructor that takes a list of files and
 * opens them.
 */
public class WBClassDocumentOpener 
	implements DocumentOpener {

	Class theClass;
	Registrar registrar;
	Constructor fileConstructor;
	/**
	 * Guarded by synchronizing on itself: openDocument adds to it and the runnable drains it.
	 */
	Vector pendingFiles = new Vector();
	long lastOpenCalledAt;
	Runnable runnable =
		new Runnable(){
			public void run() {
				synchronized(pendingFiles){
					if(pendingFiles.size() == 0){
						//hey, we're done?
						ActionManager.stopRunnable(this);
						return;
					}
				}
	
				long time = System.currentTimeMillis();
				// Waits until 300 ms pass with no new open call, so a burst is batched into one
				// instance: opens at 0, 50 and 120 ms go out together once 420 ms is reached.
				// While the registrar is locked down, files stay queued and are retried on later
				// runs.
				if((time - lastOpenCalledAt) >= 
					300L){
					//ok, ready to spawn an instance
					if(registrar == null || !registrar.isLockedDown()){
						File[] array = null;
						//ok, time to do something
						synchronized(pendingFiles){
							array = 
								new File[pendingFiles.size()];
							for(int i = 0; i < array.length; i++){
								array[i] = (File)pendingFiles.get(i);
							}
							//we have them all; remove them
							pendingFiles.clear();
						}
						try{
							fileConstructor.newInstance(new Object[]{array});
						}catch(InvocationTargetException ite){
							ite.printStackTrace();
						}
						catch(InstantiationException ite){
							ite.printStackTrace();
						}
						catch(IllegalAccessException ite){
							ite.printStackTrace();
						}
						synchronized(pendingFiles){
							if(pendingFiles.size() == 0){
								//hey, we're done?
								ActionManager.stopRunnable(this);
								return;
							}
						}
					}
				}
			}
		};
		
	public WBClassDocumentOpener(
		Registrar registrar,
		Class documentClass)
			throws NoSuchMethodException {
		Mac141DocumentHandler.ALLOW_LAUNCH_WITH_NULL = true;
		this.theClass = documentClass;
		this.registrar = registrar;
		File[] array = new File[0];
		// Requires a public constructor taking File[]; otherwise this throws
		// NoSuchMethodException.
		this.fileConstructor = documentClass.getConstructor(array.getClass());	
	}
	
	public void openDocument(File file) {
		if(file != null){
			String n = file.getName();
			String[] ignore = DocumentOpener.ignorableNames;
			for(int i = 0; i < ignore.length; i++){
				if(ignore[i].equalsIgnoreCase(n)){
					return;
				}
			}
		}else{
			// A null file means the launch file list; nothing is queued if it is missing or
			// unreadable.
			file = new File(ApplicationFrame.OSX_LAUNCH_FILELIST);
			if(!file.exists() || !file.canRead()){
				return;
			}
		}
		
		if(file == null) return;
		synchronized(pendingFiles){
			if(!pendingFiles.contains(file)){
				pendingFiles.add(file);
			}else{
				// Duplicates are not queued again, but they still restart the 300 ms wait below.
				System.err.println("WBClassDocumentOpener Allready Pending: " +
					file.getAbsolutePath());
			}
			lastOpenCalledAt = System.currentTimeMillis();
		}
		
		//we want this guy executed at 
		//periodic times.
		ActionManager.scheduleTimedRunnable(runnable, 100);
	}
	
}
