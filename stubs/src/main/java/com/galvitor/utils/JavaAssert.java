// Stand-in for the maker's com.galvitor.utils.JavaAssert.
package com.galvitor.utils;

public class JavaAssert {
  /** True when the JVM runs with assertions enabled (-ea). */
  public static boolean isEnabled() {
    boolean enabled = false;
    assert enabled = true;
    return enabled;
  }
}
