package com.t4l.swing;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class ProgressDialog extends JDialog {
	ProgressMonitor monitor;
	long minimumDisplayTime;
	
	/**
	 * minimumDisplayTime is not stored here, so the field keeps its default of 0.
	 */
	public ProgressDialog(ProgressMonitor monitor, JFrame owner, String name, long minimumDisplayTime) {
		super(owner, name);
		this.monitor = monitor;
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
			closeSoon();
			return;
		}
		super.hide();
	}
		
	private void closeSoon() {
		Thread t = new Thread("Closing Dialog") {
			public void run() {
				try {
					sleep(minimumDisplayTime);
				} catch (InterruptedException e) {
					// ignore
				}
				// Calls the inherited hide directly so the minimum-time check does not re-run.
				ProgressDialog.super.hide();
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
				closeSoon();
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
