// Stand-in for the maker's com.galvitor.utils.CommaSeparated: writes open, the items separated by
// ", ", and close into a StringBuilder.
package com.galvitor.utils;

public class CommaSeparated {
  private final StringBuilder sb;
  private final String close;
  private boolean first = true;

  public CommaSeparated(StringBuilder sb, String open, String close) {
    this.sb = sb.append(open);
    this.close = close;
  }

  public CommaSeparated append(String item) {
    if (!first) {
      sb.append(", ");
    }
    first = false;
    sb.append(item);
    return this;
  }

  public StringBuilder build() {
    return sb.append(close);
  }
}
