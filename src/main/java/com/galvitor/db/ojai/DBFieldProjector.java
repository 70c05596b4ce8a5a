package com.galvitor.db.ojai;

import org.ojai.DocumentReader.EventType;
import org.ojai.FieldPath;
import org.ojai.annotation.API;
import org.ojai.util.BaseFieldProjector;
import org.ojai.util.impl.MutableFieldSegment;
import org.ojai.util.impl.ProjectionTree;

/**
 * A field projector driven by the row-col decoder, which passes each field segment and event.
 */
@API.Internal
public class DBFieldProjector extends BaseFieldProjector {
  private int skipped;

  public DBFieldProjector(FieldPath... includedPaths) {
    super(includedPaths);
  }

  public DBFieldProjector(ProjectionTree rootSegment) {
    super(rootSegment);
  }

  @Override
  public DBFieldProjector cloneWithSharedProjectionTree() {
    return new DBFieldProjector(rootSegment);
  }

  /**
   * Starts the projection again at the document root.
   */
  @Override
  public DBFieldProjector reset() {
    currentSegment = rootSegment;
    skipped = 0;
    return this;
  }

  /**
   * Steps to the field the decoder has just read, given by its name or array index. A container's
   * start descends into the projection tree and its end climbs back; inside a projected leaf every
   * child is included. The decoder also reads the children of a container left out, which are
   * left out with it.
   */
  @Override
  public void moveTo(MutableFieldSegment field, EventType event) {
    boolean start = event == EventType.START_MAP || event == EventType.START_ARRAY;
    boolean end = event == EventType.END_MAP || event == EventType.END_ARRAY;
    if (skipped > 0) {
      skipped += start ? 1 : end ? -1 : 0;
      includeField = false;
      return;
    }
    ProjectionTree child = null;
    if (currentSegment != null) {
      if (end) {
        includeField = true;
      } else {
        child = currentSegment.findChild(field);
        includeField = currentSegment.isSingleValueArray() || (child != null
            && (start || child.isLeafSegment() || child.isSingleValueArray()));
      }
    }
    if (!shouldEmitEvent()) {
      skipped = start ? 1 : 0;
      return;
    }
    if (start) {
      if (currentSegment == null) {
        level++;
      } else {
        currentSegment = child;
        if (child != null) {
          lastSegment = child;
          includeAllChildren = child.isLeafSegment();
          if (includeAllChildren) {
            level = 1;
            currentSegment = null;
          }
        }
      }
    } else if (end) {
      if (currentSegment != null) {
        currentSegment = currentSegment.getParent();
      } else if (--level == 0) {
        currentSegment = lastSegment.getParent();
        includeAllChildren = false;
      }
    }
  }

  @Override
  public boolean shouldEmitEvent() {
    return super.shouldEmitEvent();
  }
}
