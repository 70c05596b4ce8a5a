// Stand-in for the maker's com.galvitor.baseutils.utils.AceHelper: the permission name for each
// data access type, for column and column-family ACEs.
package com.galvitor.baseutils.utils;

import com.galvitor.fs.proto.Dbserver.DBAccessType;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class AceHelper {
  public static final Map<DBAccessType, String> colPermissionMap = ImmutableMap.of(
      DBAccessType.ColumnReadData, "readperm",
      DBAccessType.ColumnWriteData, "writeperm",
      DBAccessType.ColumnTraverseData, "traverseperm");

  public static final Map<DBAccessType, String> cfPermissionMap = ImmutableMap.of(
      DBAccessType.FamilyReadData, "readperm",
      DBAccessType.FamilyWriteData, "writeperm",
      DBAccessType.FamilyTraverseData, "traverseperm");
}
