/*
 * Checks that KeyValueSizeDescriptor writes a key size and a value size as one header byte plus
 * extra bytes, and reads them back. Each test asks getKeySizeOfSize and getValueSizeOfSize how
 * many extra bytes each size needs for a given number of value bits. It passes those counts and
 * the same bit count to encodeKeyValueSize. It then expects the buffer to hold exactly 1 +
 * keySizeOfSize + valueSizeOfSize bytes, and expects decodeKeyValueSize to consume all of them and
 * return the key size at index 0 and the value size at index 1.
 */
package com.galvitor.db.tests.rowcol;

import com.galvitor.db.rowcol.ByteWriter;
import com.galvitor.db.rowcol.KeyValueSizeDescriptor;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.SimpleTest;

import java.nio.ByteBuffer;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(SimpleTest.class)
public class KeyValueSizeDescriptorTest extends BaseTest {

    @Test
    public void testSizeDescriptor() {
        ByteWriter w = new ByteWriter();
        int keySize = 7;
        int valueSize = 8;
        // With 4 value bits, a key size of 7 and a value size of 8 are expected to need no extra
        // bytes.
        int numBitsForValue = 4;
        int keySizeOfSize = KeyValueSizeDescriptor.getKeySizeOfSize(numBitsForValue, keySize);
        int valueSizeOfSize = KeyValueSizeDescriptor.getValueSizeOfSize(numBitsForValue, valueSize);

        // The literal 4 equals numBitsForValue, and decode below is given the same count.
        KeyValueSizeDescriptor.encodeKeyValueSize(4, keySizeOfSize, valueSizeOfSize, keySize, valueSize, w);

        ByteBuffer bbuf = w.getByteBuffer();
        // One byte means the header alone carries both sizes.
        Assert.assertEquals(1, bbuf.limit());

        int[] output = KeyValueSizeDescriptor.decodeKeyValueSize(4, bbuf);
        // Position 1 shows that decode read the header byte and nothing past it.
        Assert.assertEquals(1, bbuf.position());
        Assert.assertEquals(keySize, output[0]);
        Assert.assertEquals(valueSize, output[1]);
    }

    @Test
    public void testNonDefaultValueBits() {
        ByteWriter w = new ByteWriter();
        int keySize = 27;
        int valueSize = 2;
        // With 3 value bits, a key size of 27 and a value size of 2 are both expected to need no
        // extra bytes, so the whole encoding is one byte.
        int numBitsForValue = 3;
        int keySizeOfSize = KeyValueSizeDescriptor.getKeySizeOfSize(numBitsForValue, keySize);
        int valueSizeOfSize = KeyValueSizeDescriptor.getValueSizeOfSize(numBitsForValue, valueSize);

        Assert.assertEquals(0, keySizeOfSize);
        Assert.assertEquals(0, valueSizeOfSize);
        KeyValueSizeDescriptor.encodeKeyValueSize(numBitsForValue, keySizeOfSize, valueSizeOfSize, keySize, valueSize, w);

        ByteBuffer bbuf = w.getByteBuffer();
        Assert.assertEquals(1 + keySizeOfSize + valueSizeOfSize, bbuf.limit());

        int[] output = KeyValueSizeDescriptor.decodeKeyValueSize(numBitsForValue, bbuf);
        Assert.assertEquals(1 + keySizeOfSize + valueSizeOfSize, bbuf.position());
        Assert.assertEquals(keySize, output[0]);
        Assert.assertEquals(valueSize, output[1]);
    }

    @Test
    public void testZeroKeyValueSize() {
        ByteWriter w = new ByteWriter();
        // Zero sizes are the empty edge case; they still cost the one header byte and nothing
        // more.
        int keySize = 0;
        int valueSize = 0;
        int numBitsForValue = 3;
        int keySizeOfSize = KeyValueSizeDescriptor.getKeySizeOfSize(numBitsForValue, keySize);
        int valueSizeOfSize = KeyValueSizeDescriptor.getValueSizeOfSize(numBitsForValue, valueSize);

        Assert.assertEquals(0, keySizeOfSize);
        Assert.assertEquals(0, valueSizeOfSize);

        KeyValueSizeDescriptor.encodeKeyValueSize(numBitsForValue, keySizeOfSize, valueSizeOfSize, keySize, valueSize, w);

        ByteBuffer bbuf = w.getByteBuffer();
        Assert.assertEquals(1 + keySizeOfSize + valueSizeOfSize, bbuf.limit());

        // Rewind moves the position back to 0, so the position check after decoding counts only
        // the bytes decode consumed.
        bbuf.rewind();
        int[] output = KeyValueSizeDescriptor.decodeKeyValueSize(numBitsForValue, bbuf);
        Assert.assertEquals(1 + keySizeOfSize + valueSizeOfSize, bbuf.position());
        Assert.assertEquals(keySize, output[0]);
        Assert.assertEquals(valueSize, output[1]);
    }

    @Test
    public void testZeroValueSizeOfSize() {
        ByteWriter w = new ByteWriter();
        int keySize = 220;
        int valueSize = 0;
        // With zero value bits, the test sets valueSizeOfSize to 0 itself instead of calling
        // getValueSizeOfSize, and it checks only the decoded key. A key size of 220 is expected to
        // need no extra byte.
        int numBitsForValue = 0;
        int keySizeOfSize = KeyValueSizeDescriptor.getKeySizeOfSize(numBitsForValue, keySize);
        int valueSizeOfSize = 0;

        Assert.assertEquals(0, keySizeOfSize);
        Assert.assertEquals(0, valueSizeOfSize);

        KeyValueSizeDescriptor.encodeKeyValueSize(numBitsForValue, keySizeOfSize, valueSizeOfSize, keySize, valueSize, w);

        ByteBuffer bbuf = w.getByteBuffer();
        Assert.assertEquals(1 + keySizeOfSize + valueSizeOfSize, bbuf.limit());

        int[] output = KeyValueSizeDescriptor.decodeKeyValueSize(numBitsForValue, bbuf);
        Assert.assertEquals(1 + keySizeOfSize + valueSizeOfSize, bbuf.position());
        Assert.assertEquals(keySize, output[0]);
    }

    @Test
    public void testSizeDescriptorWithLargeKeySize() {
        ByteWriter w = new ByteWriter();
        int keySize = 12;
        int valueSize = 8;
        // Unlike a key size of 7, a key size of 12 with 4 value bits is expected to need one extra
        // byte. The value size of 8 still needs none, so the encoding is 1 + 1 + 0 = 2 bytes.
        int numBitsForValue = 4;
        int keySizeOfSize = KeyValueSizeDescriptor.getKeySizeOfSize(numBitsForValue, keySize);
        int valueSizeOfSize = KeyValueSizeDescriptor.getValueSizeOfSize(numBitsForValue, valueSize);

        Assert.assertEquals(1, keySizeOfSize);
        Assert.assertEquals(0, valueSizeOfSize);
        KeyValueSizeDescriptor.encodeKeyValueSize(numBitsForValue, keySizeOfSize, valueSizeOfSize, keySize, valueSize, w);

        ByteBuffer bbuf = w.getByteBuffer();
        Assert.assertEquals(1 + keySizeOfSize + valueSizeOfSize, bbuf.limit());

        int[] output = KeyValueSizeDescriptor.decodeKeyValueSize(numBitsForValue, bbuf);
        Assert.assertEquals(1 + keySizeOfSize + valueSizeOfSize, bbuf.position());
        Assert.assertEquals(keySize, output[0]);
        Assert.assertEquals(valueSize, output[1]);
    }

    @Test
    public void testSizeDescriptorWithLargeKeyValueSize() {
        ByteWriter w = new ByteWriter();
        int keySize = 22;
        int valueSize = 25;
        // A key size of 22 and a value size of 25 are each expected to need one extra byte, so the
        // encoding is 1 + 1 + 1 = 3 bytes.
        int numBitsForValue = 4;
        int keySizeOfSize = KeyValueSizeDescriptor.getKeySizeOfSize(numBitsForValue, keySize);
        int valueSizeOfSize = KeyValueSizeDescriptor.getValueSizeOfSize(numBitsForValue, valueSize);

        Assert.assertEquals(1, keySizeOfSize);
        Assert.assertEquals(1, valueSizeOfSize);
        KeyValueSizeDescriptor.encodeKeyValueSize(numBitsForValue, keySizeOfSize, valueSizeOfSize, keySize, valueSize, w);

        ByteBuffer bbuf = w.getByteBuffer();
        Assert.assertEquals(1 + keySizeOfSize + valueSizeOfSize, bbuf.limit());

        // Rewinding first makes the position assertion below independent of where getByteBuffer
        // leaves the buffer.
        bbuf.rewind();
        int[] output = KeyValueSizeDescriptor.decodeKeyValueSize(numBitsForValue, bbuf);
        Assert.assertEquals(1 + keySizeOfSize + valueSizeOfSize, bbuf.position());
        Assert.assertEquals(keySize, output[0]);
        Assert.assertEquals(valueSize, output[1]);
    }

    @Test
    public void testSizeDescriptorWithVeryLargeKeyValueSize() {
        ByteWriter w = new ByteWriter();
        int keySize = 256;
        int valueSize = 1000000;
        // The expected extra-byte counts are 2 for a key size of 256 and 4 for a value size of
        // 1000000, so the encoding is 1 + 2 + 4 = 7 bytes.
        int numBitsForValue = 4;
        int keySizeOfSize = KeyValueSizeDescriptor.getKeySizeOfSize(numBitsForValue, keySize);
        int valueSizeOfSize = KeyValueSizeDescriptor.getValueSizeOfSize(numBitsForValue, valueSize);

        Assert.assertEquals(2, keySizeOfSize);
        Assert.assertEquals(4, valueSizeOfSize);

        KeyValueSizeDescriptor.encodeKeyValueSize(numBitsForValue, keySizeOfSize, valueSizeOfSize, keySize, valueSize, w);

        ByteBuffer bbuf = w.getByteBuffer();
        Assert.assertEquals(1 + keySizeOfSize + valueSizeOfSize, bbuf.limit());

        bbuf.rewind();
        // Both sizes are read back from their extra bytes, so this checks the multi-byte path for
        // both sizes at once.
        int[] output = KeyValueSizeDescriptor.decodeKeyValueSize(numBitsForValue, bbuf);
        Assert.assertEquals(1 + keySizeOfSize + valueSizeOfSize, bbuf.position());
        Assert.assertEquals(keySize, output[0]);
        Assert.assertEquals(valueSize, output[1]);
    }

}
