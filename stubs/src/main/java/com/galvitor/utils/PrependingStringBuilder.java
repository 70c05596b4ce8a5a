// Stand-in for the maker's com.galvitor.utils.PrependingStringBuilder: writes a prefix once,
// before the first text written through it.
package com.galvitor.utils;

public class PrependingStringBuilder extends IndentingStringBuilder {
  private String prefix;

  public PrependingStringBuilder(IndentingStringBuilder parent, String prefix) {
    super(parent);
    this.prefix = prefix;
  }

  @Override
  protected void beforeWrite() {
    if (prefix != null) {
      String p = prefix;
      prefix = null;
      writeRaw(p);
    }
  }
}
