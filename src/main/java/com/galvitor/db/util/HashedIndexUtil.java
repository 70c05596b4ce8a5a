package com.galvitor.db.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class HashedIndexUtil
{
    // Prepare a list of byte arrays for predefined partitioning of table.
    static public List<byte []> GetHashedIndexPartitionIds(int count)
    {
        int partIdEncLength = 2;

        List<byte []> partitionIdBufs = new ArrayList<byte[]>();

        ByteBuffer pIdBuf = ByteBufs.allocate(32);
        // A count of zero or less returns an empty list.
        for (int i = 0; i < count; ++i)
        {
            // Reset the position so putInt always writes at index 0; otherwise each pass advances
            // it and the buffer eventually overflows.
            pIdBuf.clear();

            pIdBuf.putInt(i);

            // A new array per id keeps the list entries from sharing storage.
            byte[] buf = new byte[partIdEncLength];
            // Copy the first partIdEncLength bytes of the buffer in reverse order.
            for (int j = partIdEncLength - 1; j >= 0; --j )
                buf[j] = pIdBuf.get(partIdEncLength - j -1);

            partitionIdBufs.add(buf);
        }
        return partitionIdBufs;
    }
}
