// Stand-in for the file-system client's com.galvitor.fs.jni.MapRRowConstraint: what a read returns
// (the real client can't be had).
package com.galvitor.fs.jni;

public class MapRRowConstraint {
  public int maxVersions;
  public long minStamp;
  public long maxStamp;
  public boolean readAllCfs;
  public boolean readAllComponents;
  public boolean getDeletes;
  /** Only the row key is wanted. */
  public boolean idOnlyProjection;
  public int numFamilies;
  public int numColumns;
  public int numComponentsOrdinalProjected;
  /** Families returned (null: all); a family with 0 columns is returned whole. */
  public int[] families;
  public int[] columnsPerFamily;
  public int[] componentsOrdinalProjected;
  /** Family-relative column paths (UTF-8), family after family. */
  public byte[][] columns;
}
