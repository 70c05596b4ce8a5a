// Stand-in for the maker's com.galvitor.utils.IndentingStringBuilder: a string builder with an
// indent level. A builder made on a parent writes through to it (see the subclasses).
package com.galvitor.utils;

public class IndentingStringBuilder {
  private static final String INDENT = "  ";
  private final IndentingStringBuilder parent;
  private final StringBuilder sb;
  private int indent;
  private int length;

  public IndentingStringBuilder() {
    this(null);
  }

  protected IndentingStringBuilder(IndentingStringBuilder parent) {
    this.parent = parent;
    this.sb = parent == null ? new StringBuilder() : null;
  }

  /** Called before any text is written through this builder. */
  protected void beforeWrite() {
  }

  /** Writes without calling beforeWrite. */
  protected void writeRaw(String s) {
    length += s.length();
    if (parent != null) {
      parent.append(s);
    } else {
      sb.append(s);
    }
  }

  public IndentingStringBuilder append(String s) {
    beforeWrite();
    writeRaw(s);
    return this;
  }

  public IndentingStringBuilder append(char c) {
    return append(String.valueOf(c));
  }

  public IndentingStringBuilder pushIndent() {
    if (parent != null) {
      parent.pushIndent();
    } else {
      indent++;
    }
    return this;
  }

  public IndentingStringBuilder popIndent() {
    if (parent != null) {
      parent.popIndent();
    } else {
      indent--;
    }
    return this;
  }

  private int depth() {
    return parent != null ? parent.depth() : indent;
  }

  public IndentingStringBuilder nextLine() {
    return append("\n" + INDENT.repeat(depth()));
  }

  /** Number of characters written through this builder. */
  public int length() {
    return length;
  }

  @Override
  public String toString() {
    return parent != null ? parent.toString() : sb.toString();
  }
}
