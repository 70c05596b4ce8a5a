/*
 * Checks SqlHelper's string conversions. Binary data encoded with encodeBinaryAsString must decode
 * back to the same bytes through decodeStringAsValue. Ordinary text, including text that begins
 * with what looks like the binary marker, must decode to a plain STRING value. Dates must be
 * written as zero-padded SQL date literals.
 */
package com.galvitor.db.tests.utils;

import com.galvitor.db.util.SqlHelper;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.SimpleTest;

import java.nio.ByteBuffer;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Value;
import org.ojai.types.ODate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(SimpleTest.class)
public class TestSqlHelper extends BaseTest {
  private static final Logger _logger = LoggerFactory.getLogger(TestSqlHelper.class);

  @Test
  public void testEncodeDecodeBinary() {
    // The cases cover an empty array, a single zero byte, nine zero bytes and fifty bytes that are
    // filled with random data below.
    byte[][] testCases = new byte[][] {
        new byte[0],
        new byte[] {0},
        new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0},
        new byte[50]
    };

    // populating rand values to last item
    new Random().nextBytes(testCases[3]);
    // The random bytes use an unseeded Random and change on every run, so this debug log is the
    // only way to reproduce a failing input.
    _logger.debug("Random byte sequence '{}'", Bytes.toStringBinary(testCases[3]));

    for (byte[] testCase : testCases) {
      ByteBuffer originalBuffer = ByteBuffer.wrap(testCase);
      String encoded = SqlHelper.encodeBinaryAsString(originalBuffer);
      Value value = SqlHelper.decodeStringAsValue(encoded);
      // ByteBuffer.equals compares the remaining bytes, so the decoded binary must match the
      // original both in length and in content.
      Assert.assertEquals(originalBuffer, value.getBinary());
    }
  }

  @Test
  public void testDecodeString() {
    // The input starts with the marker text but has no valid encoded payload after it, so the
    // decoder returns it unchanged as a string instead of treating it as binary.
    String userString1 = "$ojai_binary$user_string";
    Value value = SqlHelper.decodeStringAsValue(userString1);
    Assert.assertEquals(Value.Type.STRING, value.getType());
    Assert.assertEquals("$ojai_binary$user_string", value.getString());

    String userString2 = "user_string";
    Value value2 = SqlHelper.decodeStringAsValue(userString2);
    Assert.assertEquals(Value.Type.STRING, value2.getType());
    Assert.assertEquals("user_string", value2.getString());
  }

  @Test
  public void testDateIsZeroPadded() {
    // A one-digit month and day must each be padded to two digits, so month 3 is written as "03".
    Assert.assertEquals("date '2024-03-07'", SqlHelper.toSqlString(new ODate(2024, 3, 7)));
  }
}
