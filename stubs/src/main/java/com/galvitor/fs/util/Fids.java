// Stand-in for the file-system client's com.galvitor.fs.util.Fids (the real client can't be had).
package com.galvitor.fs.util;

import com.galvitor.fs.FidInfo;
import com.galvitor.fs.proto.Common;

public class Fids {
  /** "cid.cinum.uniq" */
  public static String fidToString(Common.FidMsg fid) {
    return fid.getCid() + "." + fid.getCinum() + "." + fid.getUniq();
  }

  public static String fidToString(FidInfo fid) {
    return fid.getFidStr();
  }
}
