/*
 * Calls owner.pasteObjects on its own thread with the array given at construction.
 */
package com.t4l.wb;

final class PasteObjectsThread extends Thread
{
	final WebBlenderFrame owner;
	private final Object[] objects;
	PasteObjectsThread(final WebBlenderFrame frame, final Object[] os)
	{
		owner = frame;
		this.objects = os;
	}

	public void run()
	{
		owner.pasteObjects(objects);
	}
}
