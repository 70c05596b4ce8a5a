/*
 * Deprecated ScanRange that adds an estimated size and an estimated row count.
 */
package com.galvitor.db;

import com.galvitor.db.scan.ScanRange;

import org.ojai.annotation.API;

@API.Public
@Deprecated
public interface TabletInfo extends ScanRange {
  long getEstimatedSize();
  long getEstimatedNumRows();
}
