// Stand-in for the file-system client's com.galvitor.fs.tables.TableProperties: a table's attributes
// and access entries (the real client can't be had).
package com.galvitor.fs.tables;

import com.galvitor.fs.proto.Dbserver;

public class TableProperties {
  private final Dbserver.TableAttr attr;
  private final Dbserver.TableAces aces;

  /** The last two arguments are not used by the stand-in (callers pass null and false). */
  public TableProperties(Dbserver.TableAttr attr, Dbserver.TableAces aces, Object unused, boolean unusedFlag) {
    this.attr = attr;
    this.aces = aces;
  }

  public Dbserver.TableAttr getAttr() {
    return attr;
  }

  public Dbserver.TableAces getAces() {
    return aces;
  }
}
