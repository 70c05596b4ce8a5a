/*
 * Holds a mutable time and an int uniq value as a pair, with copying setters and static helpers
 * for equality and ordering.
 */
package com.galvitor.db.rowcol;

public class TimeAndUniq {
	private long time;
	private int uniq;
	
	public TimeAndUniq(TimeAndUniq tau) {
		time = tau.time;
		uniq = tau.uniq;
	}
	
	public TimeAndUniq(long time, int uniq) {
		this.time = time;
		this.uniq = uniq;
	}
	
	public TimeAndUniq() {
		this.uniq = 0;
		this.time = 0L;
	}
	
	/**
	 * A null argument resets both fields to zero, matching the no-argument constructor.
	 */
	public void setTime(TimeAndUniq time) {
		if (time == null) {
			this.time = 0L;
			this.uniq = 0;
		} else {
			this.time = time.time;
			this.uniq = time.uniq;
		}
	}
	
	public long time() {
		return this.time;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	public void setUniq(int uniq) {
		this.uniq = uniq;
	}
	
	public int uniq() {
		return this.uniq;
	}
	
	/**
	 * Both fields are read directly, so passing null throws NullPointerException.
	 */
	public static boolean equals(TimeAndUniq t1, TimeAndUniq t2) {
		if (t1.time == t2.time && t1.uniq == t2.uniq) {
			return true;
		}
		return false;
	}
	
	/**
	 * Orders by time first, then by uniq; for example, (5, 2) against (5, 7) returns -1.
	 */
	public static int cmp(TimeAndUniq t1, TimeAndUniq t2) {
		if (t1.time > t2.time) return 1;
		if (t1.time < t2.time) return -1;
		if (t1.uniq > t2.uniq) return 1;
		if (t1.uniq < t2.uniq) return -1;
		return 0;
	}
}
