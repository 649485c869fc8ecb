/*
 * Sorts plain strings and labels together with the file-name comparator. Checks that runs of
 * digits compare by numeric value, that case is ignored, and that text after a number still
 * decides the order.
 */
package com.t4l.swing.library;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import javax.swing.JLabel;

import org.junit.Test;

/** The library panel's order of file names: natural, ignoring case. */
public class LibraryFileLabelComparatorTest {
  LibraryFileLabelComparator c = new LibraryFileLabelComparator();

  @Test
  public void sortsNumbersByValueAndIgnoresCase() {
    // A label sorts among plain strings by its text; the empty name comes first and photo2
    // precedes photo10 because 2 is less than 10 as a number.
    Object[] names = { "photo10.jpg", new JLabel("Photo2.jpg"), "photo1.jpg", "", "album" };
    Arrays.sort(names, c);
    assertEquals("", names[0]);
    assertEquals("album", names[1]);
    assertEquals("photo1.jpg", names[2]);
    assertEquals("Photo2.jpg", ((JLabel) names[3]).getText());
    assertEquals("photo10.jpg", names[4]);
  }

  @Test
  public void longNumbersThatDifferInTheLastDigitStayApart() {
    // A TreeSet drops an element that compares as 0 against one already held, so keeping both
    // names shows the long numbers compare unequal.
    TreeSet names = new TreeSet(c);
    names.add("scan 20240104.jpg");
    names.add("scan 20240103.jpg");
    assertEquals(Arrays.asList("scan 20240103.jpg", "scan 20240104.jpg"), new ArrayList(names));
  }

  @Test
  public void decimalNumbersKeepTheTextAfterThem() {
    // 1.5 is greater than 1.25 as a decimal, even though it has fewer digits after the point.
    assertTrue(c.compare("a1.5", "a1.25") > 0);
    assertTrue(c.compare("a1.5b", "a1.5c") < 0);
    assertTrue(c.compare("v1.x", "v1.y") < 0);
  }
}
