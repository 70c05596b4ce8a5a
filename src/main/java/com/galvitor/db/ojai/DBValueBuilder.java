/*
 * Adapts OJAI's ValueBuilder factory to this store's value type by routing each overload to the
 * matching KeyValueBuilder.initFrom in the rowcol layer. The class holds no state, so the one
 * shared instance can serve every caller.
 */
package com.galvitor.db.ojai;

import com.galvitor.db.rowcol.DBValueBuilderImpl;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.store.ValueBuilder;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

@API.Internal
public class DBValueBuilder implements ValueBuilder {
  /**
   * Shared singleton; the private constructor below leaves this field as the only way to get a
   * builder.
   */
  public static final DBValueBuilder INSTANCE = new DBValueBuilder();

  private DBValueBuilder() {}

  @Override
  public Value newNullValue() {
    // The null case has its own factory method instead of an initFrom overload, so no type is
    // needed to pick the overload.
    return DBValueBuilderImpl.KeyValueBuilder.initFromNull();
  }

  @Override
  public Value newValue(boolean value) {
    return DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
  }

  @Override
  public Value newValue(String value) {
    return DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
  }

  @Override
  public Value newValue(byte value) {
    return DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
  }

  @Override
  public Value newValue(short value) {
    return DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
  }

  @Override
  public Value newValue(int value) {
    return DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
  }

  @Override
  public Value newValue(long value) {
    return DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
  }

  @Override
  public Value newValue(float value) {
    return DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
  }

  @Override
  public Value newValue(double value) {
    return DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
  }

  @Override
  public Value newValue(OTime value) {
    return DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
  }

  @Override
  public Value newValue(ODate value) {
    return DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
  }

  @Override
  public Value newValue(BigDecimal value) {
    return DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
  }

  @Override
  public Value newValue(OTimestamp value) {
    return DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
  }

  @Override
  public Value newValue(OInterval value) {
    return DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
  }

  @Override
  public Value newValue(ByteBuffer value) {
    return DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
  }

  @Override
  public Value newValue(byte[] value) {
    // There is no byte[] overload on the builder, so the array is wrapped. ByteBuffer.wrap shares
    // the caller's array instead of copying it, so later writes to that array show through the
    // buffer handed to initFrom.
    return DBValueBuilderImpl.KeyValueBuilder.initFrom(ByteBuffer.wrap(value));
  }

  @Override
  public Value newValue(List<? extends Object> list) {
    // Lists and maps are passed through as given; how nested elements are converted is left to
    // initFrom.
    return DBValueBuilderImpl.KeyValueBuilder.initFrom(list);
  }

  @Override
  public Value newValue(Map<String, ? extends Object> map) {
    return DBValueBuilderImpl.KeyValueBuilder.initFrom(map);
  }
}
