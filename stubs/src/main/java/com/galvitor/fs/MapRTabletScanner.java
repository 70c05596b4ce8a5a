// Stand-in for the file-system client's com.galvitor.fs.MapRTabletScanner: a table's tablets in key
// order (the real client can't be had).
package com.galvitor.fs;

import com.galvitor.fs.proto.Dbserver;

import java.util.ArrayList;
import java.util.List;

public class MapRTabletScanner {
  private static final int SET_SIZE = 64;
  private final List<Dbserver.TabletDesc> tablets;
  private int next;

  MapRTabletScanner(List<Dbserver.TabletDesc> tablets) {
    this.tablets = tablets;
  }

  /** The next tablet, or null. */
  public Dbserver.TabletDesc next() {
    return next < tablets.size() ? tablets.get(next++) : null;
  }

  /** The next tablets, at most SET_SIZE of them, or null when none is left. */
  public List<Dbserver.TabletDesc> nextSet() {
    if (next >= tablets.size()) {
      return null;
    }
    List<Dbserver.TabletDesc> set =
        new ArrayList<>(tablets.subList(next, Math.min(next + SET_SIZE, tablets.size())));
    next += set.size();
    return set;
  }
}
