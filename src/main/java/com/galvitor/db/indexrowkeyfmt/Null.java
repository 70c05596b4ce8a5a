/*
 * Stateless type; the package-private constructor limits creation to this package.
 */
package com.galvitor.db.indexrowkeyfmt;

public class Null {

  Null() {
  }
}
