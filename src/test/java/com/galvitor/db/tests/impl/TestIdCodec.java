/*
 * Unit tests check that IdCodec encodes a string or binary id as one leading type-code byte
 * followed by the payload, and decodes it back unchanged. Each test marks the buffer, reads the
 * first byte, then resets so the decoder sees the full encoding including that byte.
 */
package com.galvitor.db.tests.impl;

import static org.junit.Assert.assertEquals;

import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.util.ByteBufs;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.ojai.Value;

public class TestIdCodec {
  @Test
  public void testStringEncodeDecode() {
    String SIMPLE_ENGLISH_TEXT = "simple_english_text";
    String SIMPLE_HINDI_TEXT = "सरलःहिंदीःवाक्य";

    ByteBuffer encoded = IdCodec.encode(SIMPLE_ENGLISH_TEXT);
    // ASCII text takes one UTF-8 byte per char plus the type byte: 19 characters give 20 bytes.
    assertEquals(SIMPLE_ENGLISH_TEXT.length() + 1, encoded.remaining());

    encoded.mark();
    assertEquals(Value.Type.STRING.getCode(), encoded.get());

    encoded.reset().mark();
    String decoded = IdCodec.decodeString(encoded);
    assertEquals(SIMPLE_ENGLISH_TEXT, decoded);

    // Try with multi lingual data. Each of these characters is expected
    // to take 3 bytes once encoded.
    encoded = IdCodec.encode(SIMPLE_HINDI_TEXT);
    // String.length counts UTF-16 units, one per character here, so n characters give 3n+1 bytes.
    assertEquals(1 + SIMPLE_HINDI_TEXT.length() * 3, encoded.remaining());

    encoded.mark();
    assertEquals(Value.Type.STRING.getCode(), encoded.get());

    encoded.reset().mark();
    decoded = IdCodec.decodeString(encoded);
    assertEquals(SIMPLE_HINDI_TEXT, decoded);
  }

  @Test
  public void testBinaryEncodeDecode() {
    ByteBuffer ORIGINAL_BUFFER = ByteBufs.wrap(new byte[] { 'a', 'b',
        'y', 't', 'e', 'b', 'u', 'f', 'f', 'e', 'r' });
    int remaining = ORIGINAL_BUFFER.remaining();

    ByteBuffer encoded = IdCodec.encode(ORIGINAL_BUFFER);
    // encode must not advance the source buffer's position.
    assertEquals(remaining, ORIGINAL_BUFFER.remaining());
    assertEquals(remaining+1, encoded.remaining());

    encoded.mark();
    assertEquals(Value.Type.BINARY.getCode(), encoded.get());

    encoded.reset().mark();
    ByteBuffer decoded = IdCodec.decodeBinary(encoded);
    // ByteBuffer.equals compares only remaining bytes, so decoded must hold exactly the eleven
    // payload bytes without the type byte.
    assertEquals(ORIGINAL_BUFFER, decoded);
  }
}
