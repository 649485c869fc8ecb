/*
 * Describes LanguageModel to bean tools. Properties and event sets come from reflection on
 * LanguageModel alone, and method descriptors are left to the default analysis. There are separate
 * small and large icons. The LanguageModel Class object is resolved by name on first use and
 * cached in a static field that every introspection method reads.
 */
package com.apple.speech.recognition;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import javax.swing.ImageIcon;

public class LanguageModelBeanInfo extends SimpleBeanInfo {
	/**
	 * The small image serves both 16x16 kinds and the large one both 32x32 kinds, loaded through
	 * the class loader's resources.
	 */
	private static final String kSmallIcon = "model16x16.gif";
	private static final String kBigIcon   = "model32x32.gif";

	public BeanInfo[] getAdditionalBeanInfo() {
		try {
			// Flag 3 is Introspector.IGNORE_ALL_BEANINFO, so LanguageModel is examined by
			// reflection and this BeanInfo is not entered again. Errors are printed and give null.
			BeanInfo[] res = { Introspector.getBeanInfo(class$com$apple$speech$recognition$LanguageModel != null ? class$com$apple$speech$recognition$LanguageModel : (class$com$apple$speech$recognition$LanguageModel = class$("com.apple.speech.recognition.LanguageModel")), 3) };
			return res;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	public int getDefaultEventIndex() {
		return 0;
	}

	public MethodDescriptor[] getMethodDescriptors() {
		// A null result lets the introspector find the methods by its own analysis.
		return null;
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			BeanInfo res = Introspector.getBeanInfo(class$com$apple$speech$recognition$LanguageModel != null ? class$com$apple$speech$recognition$LanguageModel : (class$com$apple$speech$recognition$LanguageModel = class$("com.apple.speech.recognition.LanguageModel")), 3);
			return res.getPropertyDescriptors();
		} catch (IntrospectionException e) {
			// An IntrospectionException becomes an Error instead of returning an empty descriptor
			// list.
			throw new Error(e.toString());
		}
	}

	public EventSetDescriptor[] getEventSetDescriptors() {
		try {
			BeanInfo res = Introspector.getBeanInfo(class$com$apple$speech$recognition$LanguageModel != null ? class$com$apple$speech$recognition$LanguageModel : (class$com$apple$speech$recognition$LanguageModel = class$("com.apple.speech.recognition.LanguageModel")), 3);
			return res.getEventSetDescriptors();
		} catch (IntrospectionException e) {
			throw new Error(e.toString());
		}
	}

	public Image getIcon(int iconKind) {
		switch (iconKind) {
			case 1: // icon_color_16x16
			case 3: // icon_mono_16x16 
				return new ImageIcon(getClass().getClassLoader().getResource(kSmallIcon)).getImage();
			case 2: // icon_color_32x32
			case 4: // icon_mono_32x32
				return new ImageIcon(getClass().getClassLoader().getResource(kBigIcon)).getImage();
			default : 
				return null;
		}
	}

	static Class class$com$apple$speech$recognition$LanguageModel;

	/**
	 * Loads the named class and turns ClassNotFoundException into NoClassDefFoundError; the result
	 * is stored by callers, so each lookup runs once.
	 */
	static Class class$(String class_) {
		try {
			return Class.forName(class_);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
