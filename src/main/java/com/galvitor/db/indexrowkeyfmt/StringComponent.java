package com.galvitor.db.indexrowkeyfmt;

import java.io.UnsupportedEncodingException;

/**
 * A string encoded as its bytes with the byte-array encoding, under the string markers 8 / -9.
 */
public class StringComponent extends ByteArrayComponent {

  StringComponent(byte[] value, boolean descendingOrder) {
    super(value, value.length, descendingOrder, IndexRowKeyComponent.STRING);
  }

  @Override
  public String getString() throws UnsupportedEncodingException {
    return new String(value_, "UTF-8");
  }
}
