// Stand-in for the file-system client's com.galvitor.fs.FidInfo: a file id, equal by value (the
// real client can't be had).
package com.galvitor.fs;

import com.galvitor.fs.proto.Common;
import com.galvitor.fs.util.Fids;

public class FidInfo {
  private final Common.FidMsg fid;

  public FidInfo(Common.FidMsg fid) {
    this.fid = fid;
  }

  public String getFidStr() {
    return Fids.fidToString(fid);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FidInfo && fid.equals(((FidInfo) o).fid);
  }

  @Override
  public int hashCode() {
    return fid.hashCode();
  }
}
