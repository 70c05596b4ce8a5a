package com.galvitor.db.indexrowkeyfmt;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.ojai.types.ODate;

public class DateComponent extends IntegerComponent {
    static final long millisInOneDay = TimeUnit.DAYS.toMillis(1);
    // the number of days since epoch saved in int
    private int value_;

    DateComponent(boolean descendingOrd) {
        super((byte) 14, descendingOrd);
        value_ = 0;
    }

    DateComponent(ODate date, boolean descendingOrd) {
        super((byte) 14, descendingOrd);
        // Stored as whole days since the epoch.
        value_ = date.toDaysSinceEpoch();
    }

    public void setInt(int value) {
        value_ = value;
    }

    public int getInt() {
        return value_;
    }

    public ODate getDate() {
        // days since epoch converted to millis, shifted by the JVM's default time zone offset
        return new ODate(value_ * millisInOneDay - TimeZone.getDefault().getRawOffset());
    }
}
