/*
 * Tests that StringSearch.search finds a query only within one token of the text split at the
 * given delimiters, and that case is ignored only when the extra argument is true.
 */
package com.t4l.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringSearchTest {
  @Test
  public void matchesWithinOneTokenOnly() {
    assertTrue(StringSearch.search("sun", "beach sunset,cloud", ","));
    // set,cl spans the comma between sunset and cloud, so it is not found.
    assertFalse(StringSearch.search("set,cl", "beach sunset,cloud", ","));
  }

  @Test
  public void caseIsIgnoredOnlyWhenAsked() {
    assertFalse(StringSearch.search("Beach", "beach sunset", " "));
    assertTrue(StringSearch.search("Beach", "beach sunset", " ", true));
  }
}
