// Stand-in for the file-system client's com.galvitor.fs.tables.CFPermissions: access expressions for
// a column family and its fields (the real client can't be had).
package com.galvitor.fs.tables;

import java.util.ArrayList;
import java.util.List;

public class CFPermissions {
  private final String family;
  /** Entries {field or null for the family, permission, ace}. */
  private final List<String[]> entries = new ArrayList<>();

  public CFPermissions(String family) {
    this.family = family;
  }

  public void addColPermission(String field, String permission, String ace) {
    entries.add(new String[] {field, permission, ace});
  }

  public void addCFPermission(String permission, String ace) {
    entries.add(new String[] {null, permission, ace});
  }
}
