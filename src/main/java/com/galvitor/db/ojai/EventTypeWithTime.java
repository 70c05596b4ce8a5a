/*
 * Pairs an OJAI reader event type with three create/update/delete timestamps, each a TimeAndUniq,
 * and a TimeStampState for each. The constructor fills all three slots, and the setters copy
 * values into those existing objects. So a holder keeps its own TimeAndUniq instances for its
 * whole life, while callers can still reach them through the array getters.
 */
package com.galvitor.db.ojai;

import com.galvitor.db.rowcol.TimeAndUniq;
import com.galvitor.db.rowcol.TimeDescriptor.TimeStampState;

import org.ojai.DocumentReader.EventType;
import org.ojai.annotation.API;

@API.Internal
public class EventTypeWithTime {
  private EventType eventType_;
  // Indexed as create (0), update (1), delete (2)
  private TimeAndUniq[] cudTimes_;
  /**
   * Parallel to cudTimes_: entry i records whether timestamp i has been set.
   */
  private TimeStampState[] cudTimeStates_;

  /**
   * With no type given, the type starts as EventType.NULL and every timestamp starts unset.
   */
  public EventTypeWithTime() {
    this(EventType.NULL);
  }

  public EventTypeWithTime(EventType eventType) {
    eventType_ = eventType;
    cudTimes_ = new TimeAndUniq[3];
    cudTimeStates_ = new TimeStampState[3];

    for(int i = 0; i < 3; i++) {
      // Each slot gets its own object so the setters below can write into it without allocating.
      cudTimes_[i] = new TimeAndUniq();
      cudTimeStates_[i] = TimeStampState.NOT_SET;
    }
  }

  public EventType getType() {
    return eventType_;
  }

  public void setType(EventType eventType) {
    eventType_ = eventType;
  }

  /**
   * Returns the internal array itself, so changes the caller makes alter this holder.
   */
  public TimeAndUniq[] getCudTime() {
    return cudTimes_;
  }

  public TimeStampState[] getCudTimeState() {
    return cudTimeStates_;
  }

  /**
   * Zeroes time and uniq in place and marks all three slots NOT_SET, keeping the same TimeAndUniq
   * objects.
   */
  public void clearCudTimeAndStates() {
    for(int i = 0; i < 3; i++) {
      cudTimes_[i].setTime(0);
      cudTimes_[i].setUniq(0);
      cudTimeStates_[i] = TimeStampState.NOT_SET;
    }
  }

  public void setTypeAndCudTime(EventType eventType, TimeAndUniq[] cudTimes, TimeStampState[] cudTimeStates) {
    eventType_ = eventType;
    setCudTimesAndStates(cudTimes, cudTimeStates);
  }

  /**
   * A null cudTimes clears the holder. Otherwise both arrays must have at least three entries,
   * with cudTimeStates non-null, or an exception is thrown. Values are copied out of the
   * arguments, so the holder never keeps the caller's objects.
   */
  public void setCudTimesAndStates(TimeAndUniq[] cudTimes, TimeStampState[] cudTimeStates) {
    if (cudTimes == null) {
      clearCudTimeAndStates();
    } else {
      for(int i = 0; i < 3; i++) {
        cudTimes_[i].setTime(cudTimes[i].time());
        cudTimes_[i].setUniq(cudTimes[i].uniq());
        cudTimeStates_[i]= cudTimeStates[i];
      }
    }
  }

  public TimeStampState getCreateTimeState() {
    // Slot 0 is create, 1 is update and 2 is delete; null is returned if the array is not three
    // long.
    if (cudTimeStates_ != null && cudTimeStates_.length == 3) {
      return cudTimeStates_[0];
    }
    return null;
  }

  public TimeStampState getUpdateTimeState() {
    if (cudTimeStates_ != null && cudTimeStates_.length == 3) {
      return cudTimeStates_[1];
    }
    return null;
  }

  public TimeStampState getDeleteTimeState() {
    if (cudTimeStates_ != null && cudTimeStates_.length == 3) {
      return cudTimeStates_[2];
    }
    return null;
  }

  public TimeAndUniq getCreateTime() {
    if (cudTimes_ != null && cudTimes_.length == 3) {
      return cudTimes_[0];
    }
    return null;
  }

  public TimeAndUniq getUpdateTime() {
    if (cudTimes_ != null && cudTimes_.length == 3) {
      return cudTimes_[1];
    }
    return null;
  }

  public TimeAndUniq getDeleteTime() {
    if (cudTimes_ != null && cudTimes_.length == 3) {
      return cudTimes_[2];
    }
    return null;
  }
}
