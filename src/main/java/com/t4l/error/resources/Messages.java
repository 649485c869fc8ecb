package com.t4l.error.resources;

import com.t4l.util.Strings;

public class Messages {
  private static final String BUNDLE_NAME =
    "com.t4l.error.resources.messages"; //$NON-NLS-1$

  private static Strings strings = new Strings(BUNDLE_NAME);

  private Messages() {
  }

  /**
   * Returns the string marked with the given key
   * in the bundle.
   *
   * @param key the key
   * @return the string marked with the key
   */
  public static String getString(String key) {
    String value = strings.get(key);
    // A missing key shows up as !key! rather than null, so the gap is visible on screen and
    // nothing fails.
    if (value == null)
      return '!' + key + '!';
    else
      return value;
  }

}
