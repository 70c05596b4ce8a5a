/*
 * Round-trips BigDecimal values through BigDecimalSizeDescriptor: each test serializes into a
 * ByteWriter, takes the written bytes as a ByteBuffer and deserializes them, expecting the
 * original number back.
 */
package com.galvitor.db.tests.rowcol;

import com.galvitor.db.rowcol.BigDecimalSizeDescriptor;
import com.galvitor.db.rowcol.ByteWriter;
import com.galvitor.db.tests.condition.TestCondition;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.SimpleTest;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(SimpleTest.class)
public class BigDecimalSizeDescriptorTest extends BaseTest {

    private final static Logger  _logger  = LoggerFactory.getLogger(TestCondition.class);

    @Test
    public void testBigDecimal() {
        // Nine fractional digits give a scale of 9, which the round trip has to keep.
        BigDecimal d = new BigDecimal("12345.123456789");
        ByteWriter w = new ByteWriter();
        BigDecimalSizeDescriptor.serialize(d, w);

        ByteBuffer bbuf = w.getByteBuffer();
        BigDecimal newDecimal = BigDecimalSizeDescriptor.deSerialize(bbuf);

        // BigDecimal.equals compares scale as well as value, so a result such as 12345.1234567890
        // would fail here even though it is numerically equal.
        Assert.assertEquals(d, newDecimal);
    }

    @Test
    public void testVeryBigDecimal() {
        // The unscaled value has 51 digits, more than a long can hold, so this covers numbers
        // wider than 64 bits.
        BigDecimal d = new BigDecimal("1234512345121231231973248.32947598712123124123456789");
        ByteWriter w = new ByteWriter();
        BigDecimalSizeDescriptor.serialize(d, w);

        ByteBuffer bbuf = w.getByteBuffer();
        BigDecimal newDecimal = BigDecimalSizeDescriptor.deSerialize(bbuf);

        Assert.assertEquals(d, newDecimal);
    }
}
