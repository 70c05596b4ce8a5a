/*
 * An index row-key component for a time of day, kept as milliseconds since midnight in an int and
 * turned back into an OTime on read.
 */
package com.galvitor.db.indexrowkeyfmt;

import org.ojai.types.OTime;

public class TimeComponent extends IntegerComponent {
    // the milliseconds of the day saved in int
    private int value_;

    TimeComponent(OTime time, boolean descendingOrd) {
        // Passes a fixed type byte and the sort direction to the integer component.
        super((byte) 12, descendingOrd);
        value_ = time.toTimeInMillis();
    }

    public void setInt(int value) {
        value_ = value;
    }

    public int getInt() {
        return value_;
    }

    public OTime getTime() {
        return OTime.fromMillisOfDay(value_);
    }
}
