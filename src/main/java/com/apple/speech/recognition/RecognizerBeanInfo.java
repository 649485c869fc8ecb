/*
 * Describes the Recognizer bean to builder tools by running the standard introspector over the
 * Recognizer class itself and passing on its descriptors, plus two icons from class loader
 * resources. The Recognizer class is loaded once on first use and kept in a shared static field
 * that each lookup method fills lazily.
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

/**
 * Bean Info class for IDEs. Provides assistance to the IDE so that the
 * Recognizer object can be used with graphical interface building tools.
 */
public class RecognizerBeanInfo extends SimpleBeanInfo {

   private static final String kSmallIcon = "ear16x16.gif";
   private static final String kBigIcon = "ear32x32.gif";

   /**
    * Filled on first use by whichever lookup runs first, and then reused.
    */
   static Class recognizerClass;
   
   public RecognizerBeanInfo() {
      super();
   }
   public BeanInfo[] getAdditionalBeanInfo() {
      try {
         // IGNORE_ALL_BEANINFO makes the introspector read Recognizer's own members instead of
         // looking up this BeanInfo again. Any failure is printed and the method returns null.
         BeanInfo[] res = { Introspector.getBeanInfo((recognizerClass == null) ? (recognizerClass = classForName("com.apple.speech.recognition.Recognizer")) : recognizerClass, Introspector.IGNORE_ALL_BEANINFO)};
         return res;
       } catch (Throwable t) { t.printStackTrace(); return null; }
   }
   public int getDefaultEventIndex() {
      return 0;
   }
   public MethodDescriptor[] getMethodDescriptors() {
      // Returning null tells the introspector to find the methods itself by reflection.
      return null;
   }
   public PropertyDescriptor[] getPropertyDescriptors() {
      try {
         return Introspector.getBeanInfo((recognizerClass == null) ? (recognizerClass = classForName("com.apple.speech.recognition.Recognizer")) : recognizerClass, Introspector.IGNORE_ALL_BEANINFO).getPropertyDescriptors();
      } catch (IntrospectionException e) {
         // The checked introspection failure is rethrown as an unchecked Error, so callers need no
         // handler.
         throw new Error(e.toString());
      }
   }
   public EventSetDescriptor[] getEventSetDescriptors() {
      try {
         return Introspector.getBeanInfo((recognizerClass == null) ? (recognizerClass = classForName("com.apple.speech.recognition.Recognizer")) : recognizerClass, Introspector.IGNORE_ALL_BEANINFO).getEventSetDescriptors();
      } catch (IntrospectionException e) {
         throw new Error(e.toString());
      }
   }

   public Image getIcon(int iconKind) {
      switch (iconKind) {
         case BeanInfo.ICON_COLOR_16x16:
         case BeanInfo.ICON_MONO_16x16:
            // The icon name is resolved from the root of the class loader's resources, not from
            // this package's folder.
            return new ImageIcon(getClass().getClassLoader().getResource(kSmallIcon)).getImage();
         case BeanInfo.ICON_COLOR_32x32:
         case BeanInfo.ICON_MONO_32x32:
            return new ImageIcon(getClass().getClassLoader().getResource(kBigIcon)).getImage();
         // Any other icon kind gets no icon.
         default:
            return null;
      }
   }
   static Class classForName(String className) {
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError (e.getMessage());
      }
   }
}
