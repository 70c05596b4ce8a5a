// Stand-in for the maker's com.galvitor.utils.Regexes.
package com.galvitor.utils;

public class Regexes {
  private static final String META = ".[]{}()*+?|$^\\";

  /**
   * The literal text every match of a ^-anchored regex starts with, following \Q...\E quotes and
   * escaped punctuation; "" when there is none (no anchor, or a top-level alternation).
   */
  public static String getRegexPrefix(String regex) {
    if (!regex.startsWith("^") || hasTopLevelAlternation(regex)) {
      return "";
    }
    StringBuilder prefix = new StringBuilder();
    int n = regex.length();
    int i = 1;
    while (i < n) {
      char c = regex.charAt(i);
      if (regex.startsWith("\\Q", i)) {
        int end = regex.indexOf("\\E", i + 2);
        end = end < 0 ? n : end;
        prefix.append(regex, i + 2, end);
        i = Math.min(end + 2, n);
      } else if (c == '\\' && i + 1 < n && !Character.isLetterOrDigit(regex.charAt(i + 1))) {
        prefix.append(regex.charAt(i + 1));
        i += 2;
      } else if (META.indexOf(c) < 0) {
        prefix.append(c);
        i++;
      } else {
        break;
      }
      if (i < n && "*?{".indexOf(regex.charAt(i)) >= 0) {
        // the last character may be absent or repeated
        prefix.setLength(Math.max(0, prefix.length() - 1));
        break;
      }
    }
    return prefix.toString();
  }

  private static boolean hasTopLevelAlternation(String regex) {
    int groups = 0;
    boolean inClass = false;
    for (int i = 0; i < regex.length(); i++) {
      char c = regex.charAt(i);
      if (regex.startsWith("\\Q", i)) {
        int end = regex.indexOf("\\E", i + 2);
        if (end < 0) {
          return false;
        }
        i = end + 1;
      } else if (c == '\\') {
        i++;
      } else if (inClass) {
        inClass = c != ']';
      } else if (c == '[') {
        inClass = true;
      } else if (c == '(') {
        groups++;
      } else if (c == ')') {
        groups--;
      } else if (c == '|' && groups == 0) {
        return true;
      }
    }
    return false;
  }
}
