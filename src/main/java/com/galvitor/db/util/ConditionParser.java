/*
 * Parses a JSON condition string with an OJAI DocumentReader into a ConditionImpl, then builds it.
 * It is recursive descent. parseCondition reads the first event, parseNode takes one condition,
 * and parseOperator dispatches on the operator name. parseChildren loops over the nested
 * conditions between the group's open and close. parseFieldOperator handles operators on a field,
 * and getValue and parseArray turn literals into KeyValues. The field et is the shared cursor:
 * each method expects it at a given event on entry and leaves it at a given event on exit, and
 * checkContext enforces this.
 */
package com.galvitor.db.util;

import static org.ojai.DocumentReader.EventType.BOOLEAN;
import static org.ojai.DocumentReader.EventType.END_ARRAY;
import static org.ojai.DocumentReader.EventType.END_MAP;
import static org.ojai.DocumentReader.EventType.START_ARRAY;
import static org.ojai.DocumentReader.EventType.START_MAP;
import static org.ojai.DocumentReader.EventType.STRING;

import com.google.common.collect.ImmutableMap;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder;
import com.galvitor.db.rowcol.KeyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ojai.DocumentReader;
import org.ojai.Value;
import org.ojai.exceptions.DecodingException;
import org.ojai.json.Json;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryCondition.Op;

/**
 * Turns a JSON condition, in the form ConditionImpl.asJsonString() writes, into a built
 * QueryCondition: {"$and":[c, ...]}, {"$or":[...]}, {"$elementAnd":{"a[]":[...]}},
 * {"$eq":{"f":v}} (and $ne, $lt, $le, $gt, $ge), {"$in":{"f":[...]}}, {"$notin":...},
 * {"$between":{"f":[lo, hi]}}, {"$matches":{"f":"re"}}, {"$notmatches":...}, {"$exists":"f"},
 * {"$notexists":"f"}, {"$typeof":{"f":"INT"}}, {"$nottypeof":...}, {"$sizeof":{"f":{"$gt":n}}},
 * true and false. Values may carry the extended JSON tags. Parser state lives in fields, so one
 * instance must not parse on two threads at once.
 */
public class ConditionParser {

  /**
   * Shared by the plain comparisons and by the inner comparison of $sizeof.
   */
  private static final Map<String, Op> compareOps = ImmutableMap.<String, Op>builder()
      .put("$eq", Op.EQUAL).put("$ne", Op.NOT_EQUAL)
      .put("$lt", Op.LESS).put("$le", Op.LESS_OR_EQUAL)
      .put("$gt", Op.GREATER).put("$ge", Op.GREATER_OR_EQUAL).build();

  private ConditionImpl cond;
  private DocumentReader reader = null;
  private DocumentReader.EventType et = null;
  /**
   * Created on the first nested map value and kept for later calls.
   */
  private SubDocumentParser cUtils = null;

  /**
   * An empty object {} gives the empty condition.
   */
  public QueryCondition parseCondition(String jsonCondition) {
    // A fresh condition and reader are made on each call, so an instance can parse one string
    // after another.
    cond = MapRDBImpl.newCondition();
    reader = Json.newDocumentReader(jsonCondition);
    et = reader.next();
    // The top-level map is opened here rather than in parseNode so that {} is allowed at the top
    // level. Inside a group, an empty map reaches parseOperator at END_MAP and throws.
    if (et == START_MAP) {
      et = reader.next();
      if (et != END_MAP) {
        parseOperator();
      }
    } else {
      parseNode();
    }
    return cond.build();
  }

  /**
   * One condition: a map holding one operator, or a boolean literal.
   */
  private void parseNode() {
    if (et == BOOLEAN) {
      // true or false becomes a condition that always or never matches.
      cond.always(reader.getBoolean());
      return;
    }
    checkContext(START_MAP);
    et = reader.next();
    parseOperator();
  }

  /**
   * Starts at the operator's value and ends at the END_MAP of the map holding the operator.
   */
  private void parseOperator() {
    if (et == END_MAP) {
      throw new DecodingException("Empty condition");
    }
    // Only the first field of the map is read. The END_MAP check at the end means a map with two
    // operators fails: after {"$eq":...} the next event is the second operand, not END_MAP.
    String op = reader.getFieldName();
    switch (op) {
      case "$and":
        cond.and();
        parseChildren();
        break;
      case "$or":
        cond.or();
        parseChildren();
        break;
      case "$elementAnd":
        checkContext(START_MAP);
        et = reader.next();
        // The path must end with [], as in "a[]".
        if (et == END_MAP || !reader.getFieldName().endsWith("[]")) {
          throw new DecodingException("$elementAnd takes one array path ending with []");
        }
        cond.elementAnd(reader.getFieldName());
        parseChildren();
        // After the children, et is at END_ARRAY. The inner map must close next, which allows one
        // path only.
        et = reader.next();
        checkContext(END_MAP);
        break;
      case "$exists":
        checkContext(STRING);
        cond.exists(reader.getString());
        break;
      case "$notexists":
        checkContext(STRING);
        cond.notExists(reader.getString());
        break;
      default:
        // The other operators take a map of one field to its operand.
        checkContext(START_MAP);
        et = reader.next();
        if (et == END_MAP) {
          throw new DecodingException("No field given for " + op);
        }
        parseFieldOperator(op, reader.getFieldName());
        // The inner map must close right after the operand, so each operator takes exactly one
        // field.
        et = reader.next();
        checkContext(END_MAP);
    }
    // Closes the map holding the operator.
    et = reader.next();
    checkContext(END_MAP);
  }

  /**
   * The children of an and, or or elementAnd group, which is open on entry and closed here.
   */
  private void parseChildren() {
    checkContext(START_ARRAY);
    // Each child is parsed with et on its first event, either a BOOLEAN or a START_MAP.
    while ((et = reader.next()) != END_ARRAY) {
      parseNode();
    }
    // Pairs with the and(), or() or elementAnd() that the caller opened.
    cond.close();
  }

  private void parseFieldOperator(String op, String field) {
    switch (op) {
      case "$matches":
        checkContext(STRING);
        cond.matches(field, reader.getString());
        break;
      case "$notmatches":
        checkContext(STRING);
        cond.notMatches(field, reader.getString());
        break;
      case "$typeof":
        checkContext(STRING);
        // Matched against the enum constant names, such as "INT". Other names throw from valueOf.
        cond.typeOf(field, Value.Type.valueOf(reader.getString()));
        break;
      case "$nottypeof":
        checkContext(STRING);
        cond.notTypeOf(field, Value.Type.valueOf(reader.getString()));
        break;
      case "$sizeof":
        checkContext(START_MAP);
        et = reader.next();
        // For example, {"$sizeof":{"a":{"$gt":3}}} gives sizeOf("a", GREATER, 3). A fractional
        // operand is truncated by longValue, so 3.7 becomes 3.
        Op sizeOp = et == END_MAP ? null : compareOps.get(reader.getFieldName());
        if (sizeOp == null) {
          throw new DecodingException("$sizeof takes one comparison of the size");
        }
        cond.sizeOf(field, sizeOp, ((Number) getValue().getObject()).longValue());
        // The size map holds a single comparison and must close here.
        et = reader.next();
        checkContext(END_MAP);
        break;
      case "$in":
        checkContext(START_ARRAY);
        cond.in(field, parseArray());
        break;
      case "$notin":
        checkContext(START_ARRAY);
        cond.notIn(field, parseArray());
        break;
      case "$between":
        // Over an array path the two bounds could be met by different elements.
        checkContext(START_ARRAY);
        // parseArray leaves et at END_ARRAY, where parseOperator's next read expects it.
        List<Object> range = parseArray();
        if (field.contains("[]") || range.size() != 2) {
          throw new DecodingException("$between takes a non-array field and [low, high]");
        }
        // Both bounds are inclusive: {"$between":{"x":[1,5]}} becomes x >= 1 and x <= 5. The casts
        // hold because parseArray fills the list with getValue results.
        cond.and();
        addComparison(field, Op.GREATER_OR_EQUAL, (KeyValue) range.get(0));
        addComparison(field, Op.LESS_OR_EQUAL, (KeyValue) range.get(1));
        cond.close();
        break;
      default:
        Op cmpOp = compareOps.get(op);
        if (cmpOp == null) {
          throw new DecodingException("Unknown condition operator : " + op);
        }
        // The operand is the value at the current event, which may be a nested map or array.
        addComparison(field, cmpOp, getValue());
    }
  }

  /**
   * Maps and arrays are compared as a whole, so they take only $eq and $ne.
   */
  private void addComparison(String field, Op op, KeyValue value) {
    // Dispatches on the operand's type to the matching typed is overload. NULL has no case, so
    // {"$eq":{"f":null}} ends in the default and throws.
    switch (value.getType()) {
      case BOOLEAN:
        cond.is(field, op, value.getBoolean());
        break;
      case STRING:
        cond.is(field, op, value.getString());
        break;
      case BYTE:
        cond.is(field, op, value.getByte());
        break;
      case SHORT:
        cond.is(field, op, value.getShort());
        break;
      case INT:
        cond.is(field, op, value.getInt());
        break;
      case LONG:
        cond.is(field, op, value.getLong());
        break;
      case FLOAT:
        cond.is(field, op, value.getFloat());
        break;
      case DOUBLE:
        cond.is(field, op, value.getDouble());
        break;
      case DECIMAL:
        cond.is(field, op, value.getDecimal());
        break;
      case DATE:
        cond.is(field, op, value.getDate());
        break;
      case TIME:
        cond.is(field, op, value.getTime());
        break;
      case TIMESTAMP:
        cond.is(field, op, value.getTimestamp());
        break;
      case INTERVAL:
        cond.is(field, op, value.getInterval());
        break;
      case BINARY:
        cond.is(field, op, value.getBinary());
        break;
      case MAP:
      case ARRAY:
        if (op != Op.EQUAL && op != Op.NOT_EQUAL) {
          throw new DecodingException("A map or an array can only be compared with $eq or $ne");
        }
        if (value.getType() == Value.Type.MAP) {
          if (op == Op.EQUAL) {
            cond.equals(field, value.getMap());
          } else {
            cond.notEquals(field, value.getMap());
          }
        } else if (op == Op.EQUAL) {
          cond.equals(field, value.getList());
        } else {
          cond.notEquals(field, value.getList());
        }
        break;
      default:
        throw new DecodingException("Invalid value type " + value.getType() + " in condition on " + field);
    }
  }

  /**
   * Converts the value at the current event into a KeyValue. Nested maps and arrays consume events
   * up to their closing event.
   */
  private KeyValue getValue() {
    // Reads the value at et. For scalars, et is left where it was.
    switch (et) {
      case NULL:
        return KeyValueBuilder.initFromNull();
      case BOOLEAN:
        return KeyValueBuilder.initFrom(reader.getBoolean());
      case STRING:
        return KeyValueBuilder.initFrom(reader.getString());
      case BYTE:
        return KeyValueBuilder.initFrom(reader.getByte());
      case SHORT:
        return KeyValueBuilder.initFrom(reader.getShort());
      case INT:
        return KeyValueBuilder.initFrom(reader.getInt());
      case LONG:
        return KeyValueBuilder.initFrom(reader.getLong());
      case DOUBLE:
        return KeyValueBuilder.initFrom(reader.getDouble());
      case FLOAT:
        return KeyValueBuilder.initFrom(reader.getFloat());
      case DECIMAL:
        return KeyValueBuilder.initFrom(reader.getDecimal());
      case DATE:
        return KeyValueBuilder.initFrom(reader.getDate());
      case TIME:
        return KeyValueBuilder.initFrom(reader.getTime());
      case TIMESTAMP:
        return KeyValueBuilder.initFrom(reader.getTimestamp());
      case BINARY:
        return KeyValueBuilder.initFrom(reader.getBinary());
      case INTERVAL:
        return KeyValueBuilder.initFrom(reader.getInterval());
      case START_MAP:
        if (cUtils == null) {
          cUtils = new SubDocumentParser();
        }
        // Nested maps are handed to the reused SubDocumentParser.
        return (KeyValue) cUtils.parseSubDocument(reader);
      case START_ARRAY:
        // Arrays nest through parseArray, which calls back into getValue for each element.
        return KeyValueBuilder.initFrom(parseArray());
      default:
        throw new DecodingException("Invalid value in condition : " + et);
    }
  }

  /**
   * Collects the elements as KeyValues until END_ARRAY, leaving et at END_ARRAY.
   */
  private List<Object> parseArray() {
    List<Object> l = new ArrayList<>();
    // The null check stops the loop if the input ends before the array closes.
    while (((et = reader.next()) != null) && et != END_ARRAY) {
      l.add(getValue());
    }
    return l;
  }

  private void checkContext(DocumentReader.EventType t) {
    if (et != t) {
      throw new DecodingException("Error in context, expected " + t + " , actual " + et);
    }
  }
}
