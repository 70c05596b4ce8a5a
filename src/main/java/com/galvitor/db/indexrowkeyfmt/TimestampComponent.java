/*
 * An index row-key component for a point in time, kept as milliseconds since the epoch in a long
 * and turned back into an OTimestamp on read.
 */
package com.galvitor.db.indexrowkeyfmt;

import org.ojai.types.OTimestamp;

public class TimestampComponent extends IntegerComponent {
    // the milliseconds since epoch saved in long
    private long value_;

    TimestampComponent(OTimestamp timestamp, boolean descendingOrd) {
        // A fixed type byte and the sort direction go to the integer component; the value itself
        // lives in this class's long.
        super((byte) 13, descendingOrd);
        value_ = timestamp.getMillis();
    }

    public void setLong(long value) {
        value_ = value;
    }

    public long getLong() {
        return value_;
    }

    public OTimestamp getTimestamp() {
        return new OTimestamp(value_);
    }
}
