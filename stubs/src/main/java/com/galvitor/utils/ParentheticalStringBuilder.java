// Stand-in for the maker's com.galvitor.utils.ParentheticalStringBuilder: wraps whatever is
// written through it in parentheses; writes nothing if nothing is written.
package com.galvitor.utils;

public class ParentheticalStringBuilder extends IndentingStringBuilder implements AutoCloseable {
  private boolean open;

  public ParentheticalStringBuilder(IndentingStringBuilder parent) {
    super(parent);
  }

  @Override
  protected void beforeWrite() {
    if (!open) {
      open = true;
      writeRaw("(");
    }
  }

  @Override
  public void close() {
    if (open) {
      writeRaw(")");
    }
  }
}
