package com.galvitor.db.ojai;

import com.galvitor.db.ControlInfo;

import java.nio.ByteBuffer;
import java.util.Map;

import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.base.DocumentReaderBase;

/**
 * A DocumentReader over serialized rows, with access to the row's id and family buffers.
 */
@API.Internal
public abstract class DBDocumentReaderBase extends DocumentReaderBase {

  public abstract ControlInfo getControlInfo();

  public abstract Value getId();

  public abstract Map<Integer, ByteBuffer> getDataMap();

  public abstract ByteBuffer getIdData();
}
