package com.t4l.visual.job;

import com.t4l.image.ImageFactory;
import com.t4l.job.BackgroundJobManager;
import com.t4l.job.MutableJob;
import com.t4l.job.RenderJob;
import com.t4l.visual.VisualCanvas;

import java.awt.Dimension;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A background job that renders the thumbnail of a page, so the page strip can show it without
 * waiting. There is at most one pending job per page and owner (a window); listeners are told
 * when it has run.
 */
public class RenderThumbnailJob extends MutableJob implements RenderJob {
	/** Pending jobs: owner to (page to job). */
	private static final Hashtable jobs = new Hashtable();

	final Object owner;
	final VisualCanvas canvas;
	Dimension size;
	final ImageFactory factory;
	final Vector listeners = new Vector();

	private RenderThumbnailJob(Object owner, VisualCanvas canvas, int priority, Dimension size,
			ImageFactory factory) {
		this.owner = owner;
		this.canvas = canvas;
		// Copied, so the caller changing its Dimension later does not change the job's size.
		this.size = size == null ? null : new Dimension(size);
		this.factory = factory;
		setPriority(priority);
	}

	/**
	 * Makes sure a job renders the page's thumbnail: a pending job for the page is reused (its
	 * priority set, the listener added, a larger size kept), else a new one is queued.
	 * 
	 * @param maxSize the size the thumbnail must fit; null for the default.
	 * @param listener told when the job has run; may be null.
	 * @param factory where the thumbnail image comes from; may be null.
	 */
	public static RenderThumbnailJob guaranteeJobFor(Object owner, VisualCanvas canvas,
			int priority, Dimension maxSize, ChangeListener listener, ImageFactory factory) {
		RenderThumbnailJob job;
		// The lookup and the insert share one lock, so two callers for the same owner and page
		// cannot queue two jobs.
		synchronized (jobs) {
			job = getJob(owner, canvas);
			if (job == null) {
				job = new RenderThumbnailJob(owner, canvas, priority, maxSize, factory);
				Hashtable t = (Hashtable) jobs.get(owner);
				if (t == null) {
					t = new Hashtable();
					jobs.put(owner, t);
				}
				t.put(canvas, job);
				if (listener != null)
					job.addChangeListener(listener);
				BackgroundJobManager.addJob(job);
				return job;
			}
			// A null request leaves the size alone; otherwise the whole new size replaces the old
			// one when no size was set or either side is wider or taller.
			if (maxSize != null
					&& (job.size == null || maxSize.width > job.size.width || maxSize.height > job.size.height))
				job.size = new Dimension(maxSize);
		}
		if (listener != null)
			job.addChangeListener(listener);
		job.setPriority(priority);
		return job;
	}

	/** @return the pending job for the page, or null. */
	public static RenderThumbnailJob getJob(Object owner, VisualCanvas canvas) {
		synchronized (jobs) {
			Hashtable t = (Hashtable) jobs.get(owner);
			return t == null ? null : (RenderThumbnailJob) t.get(canvas);
		}
	}

	/** @return the pending jobs of an owner. */
	public static RenderThumbnailJob[] getJobs(Object owner) {
		synchronized (jobs) {
			Hashtable t = (Hashtable) jobs.get(owner);
			if (t == null)
				return new RenderThumbnailJob[0];
			return (RenderThumbnailJob[]) t.values().toArray(new RenderThumbnailJob[t.size()]);
		}
	}

	public VisualCanvas getCanvas() {
		return canvas;
	}

	public void addChangeListener(ChangeListener l) {
		// A listener added twice is only told once.
		if (!listeners.contains(l))
			listeners.add(l);
	}

	/** Renders the thumbnail (if it is out of date) and tells the listeners. */
	public void run() {
		// The entry is removed before rendering, so a request made while this job runs queues a
		// new job instead of joining one that has already started.
		synchronized (jobs) {
			Hashtable t = (Hashtable) jobs.get(owner);
			// Only this job's own entry is removed, never a newer job queued for the same page.
			if (t != null && t.get(canvas) == this) {
				t.remove(canvas);
				if (t.isEmpty())
					jobs.remove(owner);
			}
		}
		// If the page was cached before, cache() is called again afterwards, even when rendering
		// throws.
		boolean wasCached = canvas.isCached();
		try {
			if (factory != null)
				factory.checkinImage(canvas.getThumbnail(null, size, false, factory));
			else
				canvas.getThumbnail(null, size, false).flush();
		} finally {
			if (wasCached)
				canvas.cache();
		}
		ChangeEvent e = new ChangeEvent(this);
		// A copy of the listeners, so a listener may add listeners while being told.
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
			((ChangeListener) l[i]).stateChanged(e);
	}
}
