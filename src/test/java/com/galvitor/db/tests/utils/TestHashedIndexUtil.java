/*
 * Checks, partition by partition, that HashedIndexUtil's partition ids match the start rows
 * IndexRowKeyEncoder gives for a hashed index over a one-byte key.
 */
package com.galvitor.db.tests.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.galvitor.db.impl.ConditionNode.RowkeyRange;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyEncoder;
import com.galvitor.db.util.HashedIndexUtil;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.SimpleTest;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(SimpleTest.class)
public class TestHashedIndexUtil extends BaseTest {

  @Test
  public void testPartitionIdsMatchHashedRowKeys() {
    // Each partition id must be the 2-byte prefix that hashed index row keys of that partition
    // carry after the leading 0x0F.
    int count = 300;
    List<byte[]> ids = HashedIndexUtil.GetHashedIndexPartitionIds(count);
    // The single byte 0x0F is used as both the start and the stop row of one range.
    byte[] key = new byte[] {15};
    List<RowkeyRange> ranges =
        IndexRowKeyEncoder.getHashedRowKeyRanges(ImmutableList.of(new RowkeyRange(key, key)), count);
    // The size is checked first, so the loop below can't read past the end of ids.
    assertEquals(count, ids.size());
    for (int i = 0; i < count; i++) {
      // Bytes 1 and 2 of the start row are compared, since copyOfRange excludes its end index;
      // ranges must hold at least count entries, or get(i) throws.
      assertArrayEquals(Arrays.copyOfRange(ranges.get(i).getStartRow(), 1, 3), ids.get(i));
    }
  }
}
