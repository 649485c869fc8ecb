/*
 * Adapts a class that only has methods matching TransitionRenderer's getNames,
 * getEstimatedPerformance, getOptions and BufferedImage-based paintTransition, calling them by
 * reflection on one instance made with its no-argument constructor. Paintable inputs are first
 * painted into ARGB images and then passed to the reflected paint method. Any failure inside a
 * reflected call is logged through ErrorManager and rethrown as a RuntimeException naming the
 * class. prepareTransition and finishedTransition do nothing.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

/**
 *	This wraps an existing class to make it a TransitionRenderer.
 *	The wrapped class's methods are called through reflection.
 */

public class ForcedTransitionRenderer implements TransitionRenderer {
	Class theClass;
	Object theObject;
	Method getNamesMethod;
	Method getOptionsMethod;
	Method getPerformanceMethod;

	Method paintTransitionMethod;

	/**
	 * getMethod finds only public methods; if any of the four is missing, NoSuchMethodException
	 * leaves the constructor.
	 */
	public ForcedTransitionRenderer(Class c) throws NoSuchMethodException {
		this.theClass = c;
		try {
			getNamesMethod = theClass.getMethod("getNames", new Class[] {boolean.class});
			getPerformanceMethod = theClass.getMethod("getEstimatedPerformance", new Class[] {String.class, String.class});
			getOptionsMethod = theClass.getMethod("getOptions", new Class[] {String.class});
			Class g2d = Class.forName("java.awt.Graphics2D");
			Class bufferedImageClass = Class.forName("java.awt.image.BufferedImage");
			Class stringClass = "".getClass();
			// The types must match exactly, including primitive float and boolean, or the lookup
			// fails.
			Class[] parameterTypes = new Class[] {g2d,bufferedImageClass,bufferedImageClass,stringClass,stringClass,float.class,boolean.class};
			paintTransitionMethod = theClass.getMethod("paintTransition", parameterTypes);


		} catch (ClassNotFoundException e) {
			// This should never happen
			e.printStackTrace();
		}



		try {
			// If creating the instance fails, the error is only printed and theObject stays null;
			// every later call then fails inside invoke and surfaces as a RuntimeException.
			theObject = theClass.newInstance();
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	public void prepareTransition(String name, String option, Dimension d) {
	}


	public void finishedTransition(String name, String option, Dimension d) {
	}


	public String[] getNames(boolean returnRasterBased) {
		try {
			// The flag is boxed for invoke; a wrong return type throws ClassCastException, which
			// the catch below also turns into a RuntimeException.
			String[] names = (String[])getNamesMethod.invoke(theObject, new Object[] {new Boolean(returnRasterBased)});
			return names;
		} catch (Exception e) {
			ErrorManager.println(e);
			throw new RuntimeException(
				"An error occurred while trying to read the plug-in: "+
				theClass.getName());
		}
	}

	public String[] getOptions(String name) {
		try {
			Object[] obj = new Object[] {name};
			String[] options = (String[])getOptionsMethod.invoke(theObject,obj);
			return options;
		} catch (Exception e) {
			ErrorManager.println(e);
			throw new RuntimeException(
				"An error occurred while trying to read the plug-in: "+
				theClass.getName());
		}
	}

	public java.awt.Rectangle paintTransition(java.awt.Graphics2D gr2, Paintable image1, Paintable image2, String name, String option, float interval, boolean drawWholeImage) {

		// We must convert to a BufferedImage
		BufferedImage bi1 = ImageUtilities.checkoutImage(image1.getWidth(), image1.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi1.createGraphics();
		image1.paint(g,true);
		g.dispose();

		BufferedImage bi2 = ImageUtilities.checkoutImage(image2.getWidth(), image2.getHeight(), BufferedImage.TYPE_INT_ARGB);
		g = bi2.createGraphics();
		image2.paint(g,true);
		g.dispose();

		return paintTransition(gr2, bi1, bi2, name, option, interval, drawWholeImage);
	}
	public java.awt.Rectangle paintTransition(java.awt.Graphics2D gr2, BufferedImage image1, BufferedImage image2, String name, String option, float interval, boolean drawWholeImage) {
		try {
			Object[] obj = new Object[] {gr2, image1, image2, name, option, new Float(interval), new Boolean(drawWholeImage)};
			// This only warns; invoke still runs and its failure is turned into a RuntimeException
			// below.
			if (theObject == null)
				System.err.println("The object for the transition in \""+theClass.getName()+"\" is null.");
			Object returnValue = paintTransitionMethod.invoke(theObject,obj);
			return (java.awt.Rectangle) returnValue;
		} catch (Exception e) {
			ErrorManager.println(e);
			throw new RuntimeException(
				"An error occurred while trying to use the plug-in: "+
				theClass.getName());
		}
	}
	public int getEstimatedPerformance(String name, String option) {
		try {
			// The reflected method must return an Integer for this cast to succeed.
			return ((Integer)getPerformanceMethod.invoke(theObject,name,option)).intValue();
		} catch (Exception e) {
			ErrorManager.println(e);
			throw new RuntimeException(
				"An error occurred while trying to read the plug-in: "+
				theClass.getName());
		}
	}
}
