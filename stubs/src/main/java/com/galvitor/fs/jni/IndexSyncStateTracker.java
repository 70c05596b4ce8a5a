// Stand-in for the file-system client's com.galvitor.fs.jni.IndexSyncStateTracker (the real client
// can't be had).
package com.galvitor.fs.jni;

public class IndexSyncStateTracker {
  private final boolean synced;
  private final long estimatedWaitMs;

  public IndexSyncStateTracker(boolean synced, long estimatedWaitMs) {
    this.synced = synced;
    this.estimatedWaitMs = estimatedWaitMs;
  }

  public boolean haveIndexesSynced() {
    return synced;
  }

  public long getEstimatedWaitMs() {
    return estimatedWaitMs;
  }
}
