/*
 * Contract for items in the library panel: a name, a wrapped object, a parent, children listed or
 * searched into a sorted list model, and a display label and comparator.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.swing.SortedListModel;

import java.util.Comparator;

public interface LibraryObject
{
  public String getName();

  public boolean isContainer();

  public LibraryObject[] listChildren(SortedListModel childList);

  /**
   * A negative count makes labels and list rows show no count.
   */
  public int getChildCount();

  public LibraryObject[] searchChildren(String toSearch,
                                        SortedListModel childList,
                                        boolean searchText,
                                        Cancellable c);

  public Object getObject();

  public LibraryObject getParent();

  public LibraryFileLabel getLibraryFileLabel();

  public Comparator getPreferredComparator();
}
