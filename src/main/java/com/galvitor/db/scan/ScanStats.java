/*
 * Read-only estimates of a scan's size, row count, partitions and tablets.
 */
package com.galvitor.db.scan;

public interface ScanStats {
	public long getEstimatedSize();

	public long getEstimatedNumRows();

	public int getPartitionCount();

	public int getTabletCount();
}
