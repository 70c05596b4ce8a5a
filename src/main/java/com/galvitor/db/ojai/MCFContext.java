/*
 * Bundles a serialization context with a private snapshot of the last event seen.
 */
package com.galvitor.db.ojai;

import com.galvitor.db.rowcol.SerializationContext;

public class MCFContext {
  public SerializationContext context;
  public EventTypeWithTime lastEvent;

  public MCFContext(SerializationContext context, EventTypeWithTime lastEvent) {
    this.context = context;
    if (lastEvent == null) {
      this.lastEvent = null;
    } else {
      // setTypeAndCudTime copies each time and uniq into new objects, so later changes to the
      // caller's event do not reach this snapshot.
      this.lastEvent = new EventTypeWithTime();
      this.lastEvent.setTypeAndCudTime(lastEvent.getType(), lastEvent.getCudTime(), lastEvent.getCudTimeState());
    }
  }
}
