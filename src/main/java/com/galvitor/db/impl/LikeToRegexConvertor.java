package com.galvitor.db.impl;

import java.util.regex.Pattern;

/**
 * Turns a SQL LIKE pattern into an anchored regex: % becomes .*, _ becomes . and runs of literal
 * characters are quoted, e.g. "San%" gives ^\QSan\E.*$. The escape character, if any, makes the
 * next character literal.
 */
public class LikeToRegexConvertor {
  private final String likeExpr;
  private final Character escapeChar;
  private String regex;

  public LikeToRegexConvertor(String likeExpr, Character escapeChar) {
    this.likeExpr = likeExpr;
    this.escapeChar = escapeChar;
  }

  public LikeToRegexConvertor parse() {
    StringBuilder sb = new StringBuilder("^");
    StringBuilder literal = new StringBuilder();
    for (int i = 0; i < likeExpr.length(); i++) {
      char c = likeExpr.charAt(i);
      if (escapeChar != null && c == escapeChar && i + 1 < likeExpr.length()) {
        literal.append(likeExpr.charAt(++i));
      } else if (c == '%' || c == '_') {
        appendLiteral(sb, literal);
        sb.append(c == '%' ? ".*" : ".");
      } else {
        literal.append(c);
      }
    }
    appendLiteral(sb, literal);
    regex = sb.append('$').toString();
    return this;
  }

  private static void appendLiteral(StringBuilder sb, StringBuilder literal) {
    if (literal.length() > 0) {
      sb.append(Pattern.quote(literal.toString()));
      literal.setLength(0);
    }
  }

  public String getRegexString() {
    return regex;
  }
}
