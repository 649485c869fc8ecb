/*
 * Supplies JavaBeans metadata for Synthesizer by asking the Introspector to analyze that class
 * through reflection alone and passing on its property and event descriptors. The Synthesizer
 * Class object is looked up by name on first use and cached in a static field shared by all three
 * lookups. Icons are loaded from classpath resources chosen by size.
 */
package com.apple.speech.synthesis;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import javax.swing.ImageIcon;

/**
 * BeanInfo for the Synthesizer class
 */
public class SynthesizerBeanInfo extends SimpleBeanInfo {
	private static final String kSmallIcon = "mouth16x16.gif";
	private static final String kBigIcon = "mouth32x32.gif";

	// cached class object for the introspected class
	static Class synthesizerClass;
	
	public BeanInfo[] getAdditionalBeanInfo() {
		try {
			BeanInfo [] res = new BeanInfo [1];
			// IGNORE_ALL_BEANINFO makes the Introspector skip every BeanInfo class, including this
			// one, so the analysis of Synthesizer is by reflection only.
			res[0] = Introspector.getBeanInfo(synthesizerClass == null ? (synthesizerClass = classForName("com.apple.speech.synthesis.Synthesizer")) : synthesizerClass, Introspector.IGNORE_ALL_BEANINFO);
			return res;
		}
		catch (Throwable t) {
			// Any failure is printed and null is returned, so no additional BeanInfo is offered.
			t.printStackTrace();
			return null;
		}
	}

	public int getDefaultEventIndex() {
		return 0;
	}

	public MethodDescriptor [] getMethodDescriptors() {
		// Returning null lets the Introspector find the methods by reflection.
		return null;
	}

	public PropertyDescriptor [] getPropertyDescriptors() {
		try {
			BeanInfo info = Introspector.getBeanInfo(synthesizerClass == null ? (synthesizerClass = classForName("com.apple.speech.synthesis.Synthesizer")) : synthesizerClass, Introspector.IGNORE_ALL_BEANINFO);
			return info.getPropertyDescriptors();
		} catch (IntrospectionException e) {
			// The checked IntrospectionException is rethrown as an unchecked Error.
			throw new Error(e.toString());
		}
	}

	public EventSetDescriptor [] getEventSetDescriptors() {
		try {
			BeanInfo info = Introspector.getBeanInfo(synthesizerClass == null ? (synthesizerClass = classForName("com.apple.speech.synthesis.Synthesizer")) : synthesizerClass, Introspector.IGNORE_ALL_BEANINFO);
			return info.getEventSetDescriptors();
		} catch (IntrospectionException e) {
			throw new Error(e.toString());
		}
	}

	public Image getIcon(int iconKind) {
		// Color and mono share one image per size, and any other icon kind gets null.
		switch(iconKind) {
			case BeanInfo.ICON_COLOR_16x16:
			case BeanInfo.ICON_MONO_16x16:
				return new ImageIcon(getClass().getClassLoader().getResource(kSmallIcon)).getImage();
			case BeanInfo.ICON_COLOR_32x32:
			case BeanInfo.ICON_MONO_32x32:
				return new ImageIcon(getClass().getClassLoader().getResource(kBigIcon)).getImage();
		}
		return null;
	}

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch(ClassNotFoundException e) {
			// A missing class becomes an unchecked NoClassDefFoundError carrying the same message.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
