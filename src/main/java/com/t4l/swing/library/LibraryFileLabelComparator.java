/*
 * Orders labels and other objects by natural string order, ignoring case, comparing a JLabel by
 * its text and anything else by toString().
 */
package com.t4l.swing.library;

import com.t4l.io.NaturalStringComparator;

import javax.swing.JLabel;

public class LibraryFileLabelComparator extends NaturalStringComparator
{
  public LibraryFileLabelComparator()
  {
    setCaseSensitive(false);
  }

  public int compare(Object obj1, Object obj2)
  {
    if (obj1 instanceof JLabel)
      obj1 = ((JLabel)obj1).getText();
    if (obj2 instanceof JLabel)
      obj2 = ((JLabel)obj2).getText();
    return super.compare(obj1.toString(), obj2.toString());
  }
}
