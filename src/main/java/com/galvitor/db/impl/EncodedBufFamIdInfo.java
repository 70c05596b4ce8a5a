/*
 * Pairs an array of encoded buffers with an array of family ids, keeping the caller's arrays as
 * given without copying them or checking that their lengths match.
 */
package com.galvitor.db.impl;

import java.nio.ByteBuffer;

import org.ojai.annotation.API;

@API.Internal
public class EncodedBufFamIdInfo {
  ByteBuffer encBuffers[];
  int familyIds[];

  public EncodedBufFamIdInfo(ByteBuffer[] encBufs, int[] famIds) {
    encBuffers = encBufs;
    familyIds = famIds;
  }

  public ByteBuffer[] getEncBuffers() {
    return encBuffers;
  }

  public int[] getFamilyIds() {
    return familyIds;
  }
}
