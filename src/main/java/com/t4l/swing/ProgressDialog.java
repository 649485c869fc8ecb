package com.t4l.swing;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class ProgressDialog extends JDialog {
	ProgressMonitor monitor;
	long minimumDisplayTime;
	
	/**
	 * minimumDisplayTime is stored in the field of the same name.
	 */
	public ProgressDialog(ProgressMonitor monitor, JFrame owner, String name, long minimumDisplayTime) {
		super(owner, name);
		this.monitor = monitor;
		this.minimumDisplayTime = minimumDisplayTime;
	}
	
	long lastShownAt = -1;
	public void show() {
		lastShownAt = System.currentTimeMillis();
		monitor.setProgress(0);
		monitor.clearStatus();
		super.show();
	}
	
	public void hide() {
		// A hide within minimumDisplayTime of showing is deferred to a background thread that
		// sleeps that long.
		if (System.currentTimeMillis() - lastShownAt < minimumDisplayTime) {
			closeSoon(false);
			return;
		}
		super.hide();
	}

	public void dispose() {
		// A dispose within minimumDisplayTime of showing is deferred in the same way, so the
		// dialog is not left visible once it is disposed.
		if (System.currentTimeMillis() - lastShownAt < minimumDisplayTime) {
			closeSoon(true);
			return;
		}
		super.dispose();
	}
		
	private void closeSoon(final boolean dispose) {
		Thread t = new Thread("Closing Dialog") {
			public void run() {
				try {
					sleep(minimumDisplayTime);
				} catch (InterruptedException e) {
					// ignore
				}
				// Calls the inherited hide or dispose directly, on the event thread, so the
				// minimum-time check does not re-run.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (dispose)
							ProgressDialog.super.dispose();
						else
							ProgressDialog.super.hide();
					}
				});
			}
		};
		t.start();
	}
	
	private void setVisible(boolean visible, boolean forReal) {
		super.setVisible(visible);
	}
	
	public void setVisible(final boolean b) {
		if (b)
			lastShownAt = System.currentTimeMillis();
		else
			if (System.currentTimeMillis() - lastShownAt < minimumDisplayTime) {
				closeSoon(false);
				return;
			}
		
		// Progress and status reset only on a hidden-to-visible transition.
		if (b != isVisible() && b) {
			monitor.setProgress(0);
			monitor.clearStatus();
		}
		// a modal dialog is shown later so the caller isn't blocked
		if (isModal() && b) {
			// The Runnable is passed to invokeLater, so its run executes on the event thread; the
			// Thread is never started.
			Thread t = new Thread(new Runnable() {
				public void run() {
					ProgressDialog.this.setVisible(b, true);
				}
				});
				SwingUtilities.invokeLater(t);
		} else
			super.setVisible(b);
	}
	
}
