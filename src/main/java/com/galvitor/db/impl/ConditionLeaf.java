/*
 * Represents one comparison of a single document field against a value, and turns it into each
 * form the rest of the query code consumes: server filter messages, row-key scan ranges, JSON,
 * SQL, expression text, visitor calls and array-element transformers. The comparison runs in one
 * of four modes: plain value, regex pattern, type-of or size-of. A leaf is built either from a
 * path, operator and value, or by parsing a serialized filter message back into those parts, and
 * checkArgs validates both ways. prepare() resolves complexPath and complexPathStr against the
 * enclosing field path stack. It must run before isOnId, isOnRowKey, getDescriptor,
 * getRowkeyRanges or projections, unless the constructor copied the paths from another leaf.
 * getDescriptor can set indexTable and nonindexed, and the comparator builders read that state
 * afterwards.
 */
package com.galvitor.db.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;
import com.galvitor.db.impl.index.IndexFieldDescImpl;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyEncoder;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.rowcol.SerializationAction;
import com.galvitor.db.rowcol.SerializedFamilyInfo;
import com.galvitor.db.util.SqlHelper;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.proto.Dbfilters;
import com.galvitor.fs.proto.Dbfilters.BinaryComparatorProto;
import com.galvitor.fs.proto.Dbfilters.ComparatorModeProto;
import com.galvitor.fs.proto.Dbfilters.ComparatorProto;
import com.galvitor.fs.proto.Dbfilters.CompareOpProto;
import com.galvitor.fs.proto.Dbfilters.ConditionFilterProto;
import com.galvitor.fs.proto.Dbfilters.ConditionLeafFieldsProto;
import com.galvitor.fs.proto.Dbfilters.FilterComparatorProto;
import com.galvitor.fs.proto.Dbfilters.FilterMsg;
import com.galvitor.fs.proto.Dbfilters.IndexRowKeyFilterProto;
import com.galvitor.fs.proto.Dbfilters.NullComparatorProto;
import com.galvitor.fs.proto.Dbfilters.RegexStringComparatorProto;
import com.galvitor.fs.proto.Dbfilters.RowFilterProto;
import com.galvitor.fs.proto.Dbfilters.SizeComparatorProto;
import com.galvitor.fs.proto.Dbfilters.TypeComparatorProto;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;
import com.galvitor.utils.IndentingStringBuilder;
import com.galvitor.utils.JsonUtils;
import com.galvitor.utils.Regexes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.json.JsonOptions;
import org.ojai.store.QueryCondition;
import org.ojai.util.Values;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A leaf node in the condition tree. It is a leaf since condition on a given field can not be
 * broken into further subconditions.
 */
@API.Internal
public class ConditionLeaf extends ConditionNode {

  /**
   * Used only for trace-level messages in calculateRowKeyRange and prepare.
   */
  private static final Logger _logger = LoggerFactory.getLogger(ConditionLeaf.class);

  /**
   * Path as written in the condition, which may be relative to an enclosing element path;
   * complexPath holds the resolved form.
   */
  private final FieldPath field;

  /**
   * Cached string form of field; equals, JSON and SQL rendering, and the bracket parsing in
   * createAefTransformer all read this string.
   */
  private final String fieldStr;

  /** full field path, resolved in prepare() against the enclosing field path stack */
  private String complexPathStr;
  /**
   * Stays null until prepare() runs or the constructor copies it from an old leaf; isOnId and
   * isOnRowKey dereference it.
   */
  private FieldPath complexPath;

  /**
   * In CMP_PATTERN and CMP_TYPE modes only EQUAL is treated specially; every other op renders as
   * the negated form (NOT_MATCHES, $nottypeof, <>).
   */
  private final CompareOpProto op;

  /**
   * Decides how value is read: a compared value for CMP_VALUE, a regex string for CMP_PATTERN, an
   * int type code for CMP_TYPE, and an int size for CMP_SIZE.
   */
  private final ComparatorModeProto cmpMode;

  /**
   * Not final because buildValueComparator and calculateRowKeyRange replace a MAP or ARRAY value
   * with a copy rebuilt by recursiveMapSort. A null value in CMP_VALUE mode means an existence
   * test: EQUAL null renders as $notexists.
   */
  private KeyValue value;

  /**
   * Set by getDescriptor only when an index wrapper is passed; getComparator and
   * buildValueComparator use index-key encoding only while it is set and nonindexed is false.
   */
  private MapRDBIndexImpl indexTable = null;
  /**
   * Set to true by toIndexFilter when the field is not an index row-key component, so later
   * comparators fall back to document-field encoding.
   */
  private boolean nonindexed = false;

  /**
   * Created lazily by ensureClonedCondition; leaves produced by clone(...) join the same group,
   * and isCloneOf compares these references by identity.
   */
  private ClonedCondition clonedCondition;

  /**
   * Returned by the string helpers so their calls can sit inside an append chain without adding
   * text of their own.
   */
  private static final String EMPTY_STR = "";

  /**
   * Sentinel returned by getIndexPos when there is no index wrapper; toIndexFilter treats this
   * value as a field outside the index key.
   */
  private static final int INDEX_POS_INCLUDED = -1;

  /**
   * Maps the OJAI operator through opProtoMap. An operator with no mapping yields null, and
   * checkArgs then rejects it. The mode defaults to CMP_VALUE through the next constructor.
   */
  ConditionLeaf(FieldPath path, QueryCondition.Op op, KeyValue initFrom, ConditionImpl c) {
    this(path, opProtoMap.get(op), initFrom, c);
  }

  /**
   * Defaults the mode to CMP_VALUE.
   */
  ConditionLeaf(FieldPath field, CompareOpProto op, KeyValue value, ConditionImpl c) {
    this(field, op, value, ComparatorModeProto.CMP_VALUE, c);
  }

  /**
   * Same as the previous form, with an explicit comparator mode.
   */
  ConditionLeaf(FieldPath field, QueryCondition.Op op, KeyValue value, ComparatorModeProto cmpMode, ConditionImpl c) {
    this(field, opProtoMap.get(op), value, cmpMode, c);
  }

  /**
   * All fields must be assigned before checkArgs, which reads op, field, value and cmpMode, and
   * consults partition keys through topLevelCondition set by super(c). oldLeaf is passed by
   * createAefTransformer, so a leaf re-based onto a shorter relative path keeps the resolved full
   * path of the leaf it came from.
   */
  ConditionLeaf(FieldPath field, CompareOpProto op, KeyValue value, ComparatorModeProto cmpMode, ConditionLeaf oldLeaf, ConditionImpl c) {
    super(c);
    this.op = op;
    this.field = field;
    this.value = value;
    this.cmpMode = cmpMode;
    this.fieldStr = field.asPathString();

    // Runs before the old leaf's paths are copied, so validation depends only on field, op, value
    // and mode.
    checkArgs();

    if (null != oldLeaf) {
      this.complexPath = oldLeaf.complexPath;
      this.complexPathStr = oldLeaf.complexPathStr;
    }
  }

  /**
   * Builds a leaf with no old leaf, so the paths stay unresolved until prepare().
   */
  ConditionLeaf(FieldPath field, CompareOpProto op, KeyValue value, ComparatorModeProto cmpMode, ConditionImpl c)  {
    this(field, op, value, cmpMode, null, c);
  }

  /**
   * Once super.equals accepts o, the leaves are compared on mode, op, written path string and
   * value, with a null value equal only to another null. Resolved paths and index state are not
   * compared.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!super.equals(o)) {
      return false;
    }
    ConditionLeaf other = (ConditionLeaf)o;

    if (this.cmpMode != other.cmpMode ||
        this.op != other.op ||
        !this.fieldStr.equals(other.fieldStr)) {
      return false;
    }
    if (this.value != null) {
      if (!this.value.equals(other.value)) {
        return false;
      }
    } else if (other.value != null) {
      return false;
    }
    return true;
  }

  /**
   * Reverses the encoding done by the to*Filter methods for three filter ids. The id fixes the
   * field: _id for the id filter, the path stored in the message for the condition filter, and the
   * row-key path for "rk_filter". Any other id, including the index filter id, throws
   * IllegalArgumentException.
   */
  ConditionLeaf(String filterId, ByteString serializedState, ConditionImpl c) {
    super(c);
    FilterComparatorProto filterComparator = null;
    try {
      switch (filterId) {
        case HASH_OF_ID_FILTER: {
          this.field = DocumentConstants.ID_FIELD;
          RowFilterProto rowFilter = RowFilterProto.parseFrom(serializedState);
          filterComparator = rowFilter.getFilterComparator();
          break;
        }
        case HASH_OF_CONDITION_FILTER: {
          ConditionFilterProto condition = ConditionFilterProto.parseFrom(serializedState);
          this.field = FieldPath.parseFrom(condition.getFieldPath());
          filterComparator = condition.getFilterComparator();
          break;
        }
        case "rk_filter": {
          this.field = Constants.ROWKEY_FIELD_PATH;
          RowFilterProto rowFilter = RowFilterProto.parseFrom(serializedState);
          filterComparator = rowFilter.getFilterComparator();
          break;
        }
        default:
          throw new IllegalArgumentException("Invalid filter id: " + filterId);
      }

      // The operator always comes from the filter comparator, whichever filter id was parsed.
      op = filterComparator.getCompareOp();
      // Without a serialized comparator the value stays null, which reads back as an existence
      // test.
      if (filterComparator.hasComparator() && filterComparator.getComparator().hasSerializedComparator()) {
        String name = filterComparator.getComparator().getName();
        ByteString state = filterComparator.getComparator().getSerializedComparator();
        switch (name) {
          // Pattern bytes are decoded as UTF-8, matching buildPatternComparator, which writes them
          // with the UTF-8 flag.
          case HASH_OF_REGEX_COMPARATOR: { // regex string comparator
            RegexStringComparatorProto regexComparator = RegexStringComparatorProto.parseFrom(state);
            this.value = DBValueBuilderImpl.KeyValueBuilder.initFrom(regexComparator.getPattern().toStringUtf8());
            break;
          }
          // The comparable holds a one-field rowcol document built by buildValueComparator's
          // document branch. It is decoded as family 0 with little-endian order, under the default
          // family and name maps.
          case HASH_OF_JSON_COMPARATOR: { // rowcol-encoded value in a binary comparator
            BinaryComparatorProto binaryComparator = BinaryComparatorProto.parseFrom(state);
            ByteBuffer encoded = binaryComparator.getComparable().asReadOnlyByteBuffer();
            encoded.order(ByteOrder.LITTLE_ENDIAN);
            Map<Integer, ByteBuffer> bufferMap = new HashMap<>();
            bufferMap.put(0, encoded);
            DBDocumentImpl doc = RowcolCodec.decode(
                    bufferMap, Constants.DEFAULT_FAMILY_MAP, Constants.DEFAULT_NAME_MAP);
            // Reads the same placeholder field name (the default instance's x field) that encoding
            // wrote, so both sides agree without a real path.
            this.value = (KeyValue) doc.getValue(ConditionLeafFieldsProto.getDefaultInstance().getXField());
            break;
          }
          case HASH_OF_NULL_COMPARATOR: { // null comparator
            this.value = null;
            break;
          }
          // The comparable is decoded with IdCodec, which matches the encoding produced when onId
          // is true.
          case HASH_OF_BINARY_COMPARATOR: { // id comparator
            ByteString byteString = BinaryComparatorProto.parseFrom(state).getComparable();
            this.value = IdCodec.decode(byteString.asReadOnlyByteBuffer());
            break;
          }
          // Type comparators carry an int type code, stored as an int value and read back with
          // getInt in the renderers.
          case HASH_OF_TYPE_COMPARATOR: { // type comparator
            this.value = DBValueBuilderImpl.KeyValueBuilder.initFrom(TypeComparatorProto.parseFrom(state).getType());
            break;
          }
          // Size comparators carry an int size, stored the same way as type codes.
          case HASH_OF_SIZE_COMPARATOR: { // size comparator
            this.value = DBValueBuilderImpl.KeyValueBuilder.initFrom(SizeComparatorProto.parseFrom(state).getSize());
            break;
          }
          default:
            throw new IllegalArgumentException("Invalid comparator id: " + name);
        }
      } else {
        // no comparator provided
        this.value = null;
      }

      // A message without a comparator mode yields a null mode, which checkArgs then rejects.
      cmpMode = filterComparator.hasComparatorMode() ? filterComparator.getComparatorMode() : null;
      fieldStr = field.asPathString();
    } catch (IOException e) {
      throw new IllegalArgumentException("Failed to decode message", e);
    }
    // Validates the decoded parts exactly as the other constructors do, including regex
    // compilation for pattern mode.
    checkArgs();
  }

  CompareOpProto getOp() {
    return op;
  }

  FieldPath getField() {
    return field;
  }

  public KeyValue getValue() {
    return value;
  }

  ComparatorModeProto getComparatorMode() {
    return cmpMode;
  }

  /**
   * Returns true only when this leaf can narrow a scan on its own: the value is non-null, the mode
   * is CMP_VALUE, and the op is mapped and not NOT_EQUAL. Any other optimization mode returns
   * false.
   */
  @Override
  boolean checkAndPrune(OptimizationMode optimizeMode) {
    // OptimizeRowKey accepts only row-key leaves; OptimizeFull also accepts the first partition key.
    // NOT_EQUAL, null values and non-value modes never qualify.
    switch (optimizeMode) {
      case OptimizeRowKey:
        // opProtoMap.containsValue excludes proto operators that have no OJAI counterpart, even
        // when every other test passes.
        if (isOnRowKey() &&
            cmpMode == ComparatorModeProto.CMP_VALUE &&
            op != CompareOpProto.NOT_EQUAL &&
            opProtoMap.containsValue(op) &&
            value != null) {
          return true;
        }
        break;
      case OptimizeFull:
        if ((isOnRowKey() || isOnPartitionKeyPrefix()) &&
            cmpMode == ComparatorModeProto.CMP_VALUE &&
            op != CompareOpProto.NOT_EQUAL &&
            opProtoMap.containsValue(op) &&
            value != null) {
          return true;
        }
        break;
      default:
        break;
    }
    return false;
  }

  /**
   * Adds the resolved full path, so prepare() must have run or complexPath is not yet set.
   */
  @Override
  void addProjections(Set<FieldPath> proj) {
    proj.add(this.complexPath);
  }

  /**
   * The expression form is the same as the tree form; the level argument is not used by the leaf.
   */
  @Override
  StringBuilder expressionBuilder(StringBuilder sb) {
    return treeBuilder(sb, 0);
  }

  @Override
  public String toString() {
    return expressionBuilder(new StringBuilder()).toString();
  }

  /**
   * Each helper appends its text straight into sb and returns an empty string. The argument of
   * each append is evaluated after the previous append returns, so the text comes out in order.
   * For example, a size leaf on tags with value 3 gives (SIZE_OF(tags) <symbol> 3).
   */
  @Override
  StringBuilder treeBuilder(StringBuilder sb, int level) {
    return
        sb.append('(')
            .append(getFieldStr(sb))
            .append(' ')
            .append(getOpStr(sb))
            .append(' ')
            .append(getValueStr(sb))
            .append(')');
  }

  /**
   * Pattern and value modes print the bare path; type and size modes wrap it as TYPE_OF(path) or
   * SIZE_OF(path). Any other mode throws.
   */
  private String getFieldStr(StringBuilder sb) {
    switch(cmpMode) {
      case CMP_PATTERN:
      case CMP_VALUE:
        sb.append(field.asPathString());
        break;
      case CMP_TYPE:
        sb.append("TYPE_OF(").append(fieldStr).append(')');
        break;
      case CMP_SIZE:
        sb.append("SIZE_OF(").append(fieldStr).append(')');
        break;
      default:
        throw new UnsupportedOperationException(cmpMode + " is currently not supported.");
    }
    return EMPTY_STR;
  }

  /**
   * Binary values print in extended JSON form {"$binary":...}, other values print through
   * Values.asJsonString, and a null value prints as null. Type mode instead prints the Value.Type
   * name for the stored int code.
   */
  private String getValueStr(StringBuilder sb) {
    switch(cmpMode) {
      case CMP_PATTERN:
      case CMP_VALUE:
      case CMP_SIZE:
        if (value == null) {
          sb.append("null");
        } else {
          if (value.getType() == Value.Type.BINARY) {
            sb.append("{\"").append("$binary")
                .append("\":").append(JsonUtils.toJsonValue(value.getBinary())).append('}');
          } else {
            sb.append(Values.asJsonString(value));
          }
        }
        break;
      case CMP_TYPE:
        sb.append(Value.Type.valueOf(value.getInt()));
        break;
      default:
        throw new UnsupportedOperationException(cmpMode + " is currently not supported.");
    }
    return EMPTY_STR;
  }

  /**
   * Pattern mode prints MATCHES only for EQUAL and NOT_MATCHES otherwise; the other modes look up
   * the symbol in opSymbolMap.
   */
  private String getOpStr(StringBuilder sb) {
    switch(cmpMode) {
      case CMP_PATTERN:
        sb.append(op == CompareOpProto.EQUAL ? "MATCHES" : "NOT_MATCHES");
        break;
      case CMP_VALUE:
        sb.append(opSymbolMap.get(op));
        break;
      case CMP_TYPE:
        sb.append(opSymbolMap.get(op));
        break;
      case CMP_SIZE:
        sb.append(opSymbolMap.get(op));
        break;
      default:
        throw new UnsupportedOperationException(cmpMode + " is currently not supported.");
    }
    return EMPTY_STR;
  }

  /**
   * Produces {"op":"path"}; for example, a NOT_EQUAL null leaf on x gives {"$exists":"x"}.
   */
  private StringBuilder jsonBuilderUnaryOp(StringBuilder sb, String opStr) {
    return sb.append('{')
        .append('"').append(opStr).append('"')
        .append(':')
        .append('"').append(fieldStr).append('"')
        .append('}');
  }

  /**
   * Produces {"firstKey":{"secondKey":value}}. The value is inserted raw, so callers must pass
   * text that is already JSON, quotes included, as the type-of branch does with "\"INT\"".
   */
  private static StringBuilder jsonBuilderFullBinaryOp(StringBuilder sb,
                                                      String firstKey,
                                                      String secondKey,
                                                      String value) {
    return sb.append('{')
        .append('"').append(firstKey).append('"')
        .append(':')
        .append('{')
        .append('"').append(secondKey).append('"')
        .append(':')
        .append(value)
        .append('}')
        .append('}');
  }

  /**
   * The value is rendered WITH_TAGS, so types that plain JSON cannot express keep their type tag.
   * It requires a non-null value.
   */
  private StringBuilder jsonBuilderBinaryOp(StringBuilder sb, String opStr) {
    return ConditionLeaf.jsonBuilderFullBinaryOp(sb, opStr, fieldStr, value.asJsonString(JsonOptions.WITH_TAGS));
  }

  /**
   * Produces {"$sizeof":{"path":{"<op>":value}}}, where the inner operator comes from opJsonOpMap
   * and the value is rendered without tags.
   */
  private StringBuilder jsonBuilderInfixBinaryOp(StringBuilder sb, String opStr) {
    return sb
        .append('{')
        .append('"').append(opStr).append('"')
        .append(':')
          .append('{')
          .append('"').append(fieldStr).append('"')
          .append(':')
            .append('{')
            .append('"').append(opJsonOpMap.get(op)).append('"')
            .append(':')
            .append(value.asJsonString())
            .append('}')
          .append('}')
        .append('}');
  }

  /**
   * In value mode a null value becomes an existence test, with EQUAL null reading as $notexists.
   * Pattern and type modes put the operator on the outside and the path inside, while size mode
   * uses the infix layout.
   */
  @Override
  StringBuilder jsonBuilder(StringBuilder sb) {
    switch(cmpMode) {
      case CMP_PATTERN:
        String opStr = op == CompareOpProto.EQUAL ? "$matches" : "$notmatches";
        return jsonBuilderBinaryOp(sb, opStr);
      case CMP_VALUE:
        if (value == null) {
          opStr = op == CompareOpProto.EQUAL ? "$notexists" : "$exists";
          return jsonBuilderUnaryOp(sb, opStr);
        } else {
          return jsonBuilderBinaryOp(sb, opJsonOpMap.get(op));
        }
      case CMP_TYPE:
        opStr = op == CompareOpProto.EQUAL ? "$typeof" : "$nottypeof";
        return ConditionLeaf.jsonBuilderFullBinaryOp(sb, opStr, fieldStr,
            "\"" + Value.Type.valueOf(value.getInt()).name() + "\"");
      case CMP_SIZE:
        return jsonBuilderInfixBinaryOp(sb, "$sizeof");
      default:
        throw new IllegalStateException("no case for " + cmpMode);
    }
  }

  /**
   * Joins the optional table alias, the optional field alias and the path with dots. The root path
   * "$" is left out, so the aliases alone name an array element. For example, alias t, fieldAlias
   * e and path "$" give t.e, while path a.b gives t.e. followed by the emitted path.
   */
  private void appendFieldStr(IndentingStringBuilder sb,
               String tableAlias,
               String fieldAlias) {
    boolean needDot = false;
    if (tableAlias != null) {
      sb.append(tableAlias);
      needDot = true;
    }
    if (fieldAlias != null) {
      if (needDot) {
        sb.append('.');
        needDot = false;
      }
      sb.append(fieldAlias);
      needDot = true;
    }
    if (!fieldStr.equals("$")) {
      if (needDot) {
        sb.append('.');
        needDot = false;
      }
      FieldPathHelper.emitFieldPath(sb, null, field);
    }
  }

  /**
   * A null value prints the SQL literal null; all other values go through SqlHelper.
   */
  private void appendSqlValue(IndentingStringBuilder sb) {
    if (value == null) {
      sb.append("null");
      return;
    }
    String toAppend = SqlHelper.toSqlString(value);
    sb.append(toAppend);
  }

  /**
   * NOT_EQUAL is always written as <>, and the other ops come from opSymbolMap. Pattern, type and
   * size conditions are expressed through the ojai_matches, ojai_notmatches, ojai_typeof and
   * ojai_sizeof functions. Type mode only distinguishes EQUAL (=) from everything else (<>).
   */
  @Override
  public void appendSqlArrayCondition(IndentingStringBuilder sb,
        String tableAlias,
        String fieldAlias) {
    String opName = op == CompareOpProto.NOT_EQUAL ? "<>" : opSymbolMap.get(op);
    switch(cmpMode) {
      case CMP_PATTERN:
        if (op == CompareOpProto.EQUAL) {
          sb.append("ojai_matches(");
        } else {
          sb.append("ojai_notmatches(");
        }
        appendFieldStr(sb, tableAlias, fieldAlias);
        sb.append(", ");
        appendSqlValue(sb);
        sb.append(')');
        break;
      case CMP_VALUE:
        sb.append('(');
        appendFieldStr(sb, tableAlias, fieldAlias);
        sb.append(' ');
        // In SQL, = null and <> null never evaluate true, so an EQUAL or NOT_EQUAL null is written
        // as "is null" or "is not null", for example (t.a is not null).
        if (value == null
            && (op == CompareOpProto.NOT_EQUAL || op == CompareOpProto.EQUAL)) {
          String opStr = op == CompareOpProto.NOT_EQUAL ? "is not" : "is";
          sb.append(opStr);
        } else {
          sb.append(opName);
        }
        sb.append(' ');
        appendSqlValue(sb);
        sb.append(')');
        break;
      case CMP_TYPE:
        sb.append('(');
        sb.append("ojai_typeof(");
        appendFieldStr(sb, tableAlias, fieldAlias);
        sb.append(") ");
        if (op == CompareOpProto.EQUAL) {
          sb.append("=");
        } else {
          sb.append("<>");
        }
        sb.append(' ');
        appendSqlValue(sb);
        sb.append(')');
        break;
      case CMP_SIZE:
        sb.append('(');
        sb.append("ojai_sizeof(");
        appendFieldStr(sb, tableAlias, fieldAlias);
        sb.append(") ");
        sb.append(opName);
        sb.append(' ');
        appendSqlValue(sb);
        sb.append(')');
        break;
      default:
        throw new UnsupportedOperationException(cmpMode + " is not currently supported.");
    }
  }

  /**
   * Chooses the filter in a fixed priority: row key, then an applicable index, then _id, then a
   * plain condition filter. On the index path, indexTable and setSiIndex(true) are set before
   * toIndexFilter runs because the comparator builders read them. The isOnRowKey and isOnId checks
   * need prepare() to have run.
   */
  @Override
  ConditionDescriptor getDescriptor(BiMap<FieldPath, Integer> pathIdMap,
                                    MapRDBIndexImplWrapper indexTableWrapper) {
    if (isOnRowKey()) {
      // field is optimized to row_key
      return toRowKeyFilter(pathIdMap);
    } else if (indexTableWrapper != null) {
      // there exists an applicable index
      indexTable = indexTableWrapper.indexTable;
      setSiIndex(true);
      return toIndexFilter(pathIdMap, indexTableWrapper);
    } else if (this.isOnId()) {
      // field is on _id field, use row filter
      return toIdFieldFilter(pathIdMap);
    }

    // no index
    return toConditionFilter(pathIdMap);
  }

  /**
   * True only when the resolved path has exactly one segment named _id; a nested a._id does not
   * count.
   */
  boolean isOnId() {
    return complexPath.getRootSegment().isLastPath() &&
        "_id".equals(complexPath.getRootSegment().getNameSegment().getName());
  }

  /**
   * Same test as isOnId, for the single-segment $$row_key path.
   */
  boolean isOnRowKey() {
    return complexPath.getRootSegment().isLastPath() &&
        "$$row_key".equals(complexPath.getRootSegment().getNameSegment().getName());
  }

  /**
   * Rejects a missing mode, op or path. On the first partition key, a value or pattern must be a
   * type IdCodec supports. In pattern mode the regex is compiled and then discarded, so a bad
   * pattern fails at construction with PatternSyntaxException rather than later on the server.
   */
  private void checkArgs() {
    if (cmpMode == null) {
      throw new IllegalArgumentException("ComparatorModeProto can not be null.");
    } else if (op == null) {
      throw new IllegalArgumentException("CompareOpProto can not be null.");
    } else if (field == null) {
      throw new IllegalArgumentException("FieldPath can not be null.");
    } else if (isOnPartitionKeyPrefix() &&
        (cmpMode == ComparatorModeProto.CMP_VALUE ||
            cmpMode == ComparatorModeProto.CMP_PATTERN) &&
        value != null &&
        !IdCodec.isSupportedType(value.getType())) {
      // _id can only be one of the supported types.
      throw new IllegalArgumentException(
          String.format("A %s value can not be used for '_id' field.", value.getType()));
    }
    if (cmpMode == ComparatorModeProto.CMP_PATTERN) {
      Pattern.compile(value.getString());
    }
  }

  /**
   * Wraps the comparator in a RowFilterProto under the "rk_filter" id, the id the decoding
   * constructor maps back to the row-key path. The onId flag is true, so a non-null value is
   * encoded with IdCodec.
   */
  private ConditionDescriptor toRowKeyFilter(BiMap<FieldPath, Integer> pathIdMap) {
    RowFilterProto rowFilter = RowFilterProto.newBuilder()
        .setFilterComparator(getComparator(true))
        .build();

    FilterMsg filterMsg = FilterMsg.newBuilder()
        .setId("rk_filter")
        .setSerializedState(rowFilter.toByteString())
        .build();

    // Inverts the path-to-family BiMap so each family id maps to a singleton set of its path; for
    // example, {EMPTY→1, cf→2} becomes {1:{EMPTY}, 2:{cf}}. Because it is a BiMap, the inverse has
    // no duplicate ids.
    ImmutableMap.Builder<Integer, Set<FieldPath>> mapBuilder = ImmutableMap.builder();
    for (Map.Entry<Integer, FieldPath> pathIdEntry : pathIdMap.inverse().entrySet()) {
      mapBuilder.put(pathIdEntry.getKey(), ImmutableSet.of(pathIdEntry.getValue()));
    }

    return new ConditionDescriptor(filterMsg, mapBuilder.build());
  }

  /**
   * Same shape as the row-key filter but under HASH_OF_ID_FILTER, which the decoding constructor
   * reads back as a condition on _id.
   */
  private ConditionDescriptor toIdFieldFilter(BiMap<FieldPath, Integer> pathIdMap) {
    RowFilterProto rowFilter = RowFilterProto.newBuilder()
        .setFilterComparator(getComparator(true))
        .build();

    FilterMsg filterMsg = FilterMsg.newBuilder()
        .setId(HASH_OF_ID_FILTER)
        .setSerializedState(rowFilter.toByteString())
        .build();

    ImmutableMap.Builder<Integer, Set<FieldPath>> mapBuilder = ImmutableMap.builder();
    for (Map.Entry<Integer, FieldPath> pathIdEntry : pathIdMap.inverse().entrySet()) {
      mapBuilder.put(pathIdEntry.getKey(), ImmutableSet.of(pathIdEntry.getValue()));
    }

    return new ConditionDescriptor(filterMsg, mapBuilder.build());
  }

  /**
   * With no wrapper the result is the sentinel. _id is always component 0 of an index row key;
   * other paths ask the index, limited to the first useIdxFieldsTill fields.
   */
  private int getIndexPos(MapRDBIndexImplWrapper indexTableWrapper) {
    if (indexTableWrapper == null) {
      return INDEX_POS_INCLUDED;
    }
    MapRDBIndexImpl indexTable = indexTableWrapper.indexTable;
    int indexPos = this.isOnId() ? 0 : indexTable.getIndexRowkeyPos(complexPathStr, indexTableWrapper.useIdxFieldsTill);
    return indexPos;
  }

  /**
   * Builds an index row-key filter when the field is part of the index key, and otherwise a
   * condition filter on the stored copy of the field. The family mapping is the same inversion as
   * in the other filter builders.
   */
  private ConditionDescriptor toIndexFilter(
      BiMap<FieldPath, Integer> pathIdMap,
      MapRDBIndexImplWrapper indexTableWrapper) {

    int indexPos = getIndexPos(indexTableWrapper);

    FilterMsg filterMsg;
    // Key components are filtered by their position in the index row key; only _id uses IdCodec
    // encoding in its comparator.
    if (indexPos != INDEX_POS_INCLUDED) {
      // condition is on index field, append index filter
      IndexRowKeyFilterProto indexFilter = IndexRowKeyFilterProto.newBuilder()
          .setOnIdField(this.isOnId())
          .setRowKeyPosition(indexPos)
          .setFilterComparator(getComparator(this.isOnId()))
          .build();

      filterMsg = FilterMsg.newBuilder()
          .setId(HASH_OF_INDEX_FILTER)
          .setSerializedState(indexFilter.toByteString())
          .build();
    } else {
      // Must be set before getComparator runs below, so the value is encoded as a document field
      // rather than an index key component.
      nonindexed = true;

      // condition is on nonindexed field, append cf, qualifier and value filter
      String nonindexedfp;
      try {
        // When resolution added no prefix, the path is translated through the index: array indexes
        // map it to a family and qualifier name, and other indexes to the non-indexed component
        // path. Otherwise the relative path is used as written. The family id is fixed at 1.
        if (complexPathStr.length() > 0 && complexPathStr.equals(fieldStr)) {
          nonindexedfp = indexTable.isArrayIndex() ?
              indexTable.fieldPathToCFIdQual(complexPathStr) :
              indexTable.getNonIndexedComponentPath(complexPathStr);
        } else {
          nonindexedfp = fieldStr;
        }
      } catch (IOException e) {
        // A lookup failure means the index does not cover the path, and it is reported as an
        // invalid argument.
        throw new IllegalArgumentException("index field provided (" + complexPathStr + ") does not exist", e);
      }

      ConditionFilterProto conditionFilter = ConditionFilterProto.newBuilder()
          .setFieldPath(nonindexedfp)
          .setFamilyId(1)
          .setFilterComparator(getComparator(false))
          .build();

      filterMsg = FilterMsg.newBuilder()
          .setId(HASH_OF_CONDITION_FILTER)
          .setSerializedState(conditionFilter.toByteString())
          .build();
    }

    ImmutableMap.Builder<Integer, Set<FieldPath>> mapBuilder = ImmutableMap.builder();
    for (Map.Entry<Integer, FieldPath> pathIdEntry : pathIdMap.inverse().entrySet()) {
      mapBuilder.put(pathIdEntry.getKey(), ImmutableSet.of(pathIdEntry.getValue()));
    }

    return new ConditionDescriptor(filterMsg, mapBuilder.build());
  }

  /**
   * Builds a filter for the document table. The default family, keyed by the empty path, must be
   * in pathIdMap; otherwise the method throws IllegalStateException.
   */
  private ConditionDescriptor toConditionFilter(BiMap<FieldPath, Integer> pathIdMap) {
    FieldPath fieldPath = this.field;

    // find the default family id. Every condition is associated with a column family
    Integer familyId = pathIdMap.get(FieldPath.EMPTY);
    if (familyId == null) {
      throw new IllegalStateException("Unable to find family id for the default column family.");
    }

    // Check if the condition is on a column family other than default column family.
    // If yes, then specify that in the filter and modify the field path for
    // the relative to column family.
    FieldPath lastParent = null;
    // Picks the deepest non-default family path that is an ancestor of the field and rewrites the
    // field relative to it under the dummy value path. For example, with families {"":1, a:2,
    // a.b:3} and field a.b.c, family a is chosen first, then replaced by a.b. The result is the
    // dummy path plus c, with family id 3.
    for (Map.Entry<FieldPath, Integer> kv : pathIdMap.entrySet()) {
      FieldPath familyPath = kv.getKey();
      if(familyPath.equals(FieldPath.EMPTY)) {
        // ignore default column family
        continue;
      }
      FieldSegment progeny = this.field.segmentAfterAncestor(familyPath);
      if (null != progeny) {
        // Accepting a family only when it sits at or below the current choice makes the result
        // independent of the map's iteration order.
        if (null == lastParent || lastParent.isAtOrAbove(familyPath)) {
          // remember the family path for the longest prefix field family
          lastParent = familyPath;

          if (progeny.equals(FieldPath.EMPTY.getRootSegment())) {
            // condition is on the family field itself
            fieldPath = Constants.DUMMY_FIELDPATH_V;
          } else {
            // create a field path for the value of the field
            // using the field segment located past the family field path
            fieldPath = Constants.DUMMY_FIELDPATH_V.cloneWithNewChild(progeny);
          }
          familyId = kv.getValue();
        }
      }
    }

    Dbfilters.ConditionFilterProto.Builder conditionFilterBuilder = Dbfilters.ConditionFilterProto.newBuilder()
        .setFieldPath(fieldPath.asPathString(false))
        .setFilterComparator(getComparator(false));

    final int useFamilyId;
    // For paths inside an array, the family id is looked up again from the part before the first
    // "[]"; for example, a.b[].c uses a.b. Only the first entry of the returned map is used. The
    // descriptor below still reports the family chosen by the loop.
    if (!complexPathStr.contains("[]")) {
      useFamilyId = familyId;
    } else {
      FieldPath arraysFssField = FieldPath.parseFrom(complexPathStr.substring(0, complexPathStr.indexOf("[]")));
      Map<Integer, FieldPath> idMap = MapRDBTableImplHelper.getOneCFQualifier(arraysFssField, pathIdMap, true);
      Map.Entry<Integer, FieldPath> cfCol = idMap.entrySet().iterator().next();
      useFamilyId = cfCol.getKey();
    }
    Dbfilters.ConditionFilterProto conditionFilter = conditionFilterBuilder
        .setFamilyId(useFamilyId)
        .build();

    FilterMsg filterMsg = FilterMsg.newBuilder()
        .setId(HASH_OF_CONDITION_FILTER)
        .setSerializedState(conditionFilter.toByteString())
        .build();

    // Reports the chosen family together with the rewritten field path, not the original one.
    return new ConditionDescriptor(filterMsg, ImmutableMap.of(familyId, ImmutableSet.of(fieldPath)));
  }

  /**
   * Uses the stored op unchanged unless the value is compared against an index key component. In
   * that case a descending component flips the order operator, so on a descending field x > 5 is
   * sent as LESS. Each check tests this.op, not the local op, so a GREATER already turned into
   * LESS is not turned back by the next check. _id is treated as ascending.
   */
  private FilterComparatorProto getComparator(boolean onId) {
    if (indexTable == null || nonindexed || cmpMode != ComparatorModeProto.CMP_VALUE) {
      FilterComparatorProto.Builder filterComparator = FilterComparatorProto.newBuilder()
          .setComparatorMode(cmpMode)
          .setCompareOp(op);
      filterComparator.setComparator(toComparator(onId));
      return filterComparator.build();
    } else {
      boolean asc = false;
      CompareOpProto op = this.op;
      try {
        asc = "_id".equals(complexPathStr) || IndexFieldDesc.Order.Asc == indexTable.getIndexComponentOrder(complexPathStr);
      } catch (IOException e) {
        throw new IllegalArgumentException("Failed to find component order", e);
      }
      if (!asc) {
        // flip compare op for desc fields
        if (this.op.equals(CompareOpProto.GREATER)) {
          op = CompareOpProto.LESS;
        }
        if (this.op.equals(CompareOpProto.LESS)) {
          op = CompareOpProto.GREATER;
        }
        if (this.op.equals(CompareOpProto.GREATER_OR_EQUAL)) {
          op = CompareOpProto.LESS_OR_EQUAL;
        }
        if (this.op.equals(CompareOpProto.LESS_OR_EQUAL)) {
          op = CompareOpProto.GREATER_OR_EQUAL;
        }
      }

      FilterComparatorProto.Builder filterComparator = FilterComparatorProto.newBuilder()
          .setComparatorMode(cmpMode)
          .setCompareOp(op);
      filterComparator.setComparator(toComparator(onId));
      return filterComparator.build();
    }
  }

  /**
   * Dispatches on the mode; each builder records onId in its serialized state.
   */
  private ComparatorProto toComparator(boolean onId) {
    ComparatorProto.Builder builder = ComparatorProto.newBuilder();
    switch(cmpMode) {
      case CMP_PATTERN:
        return buildPatternComparator(builder, onId);
      case CMP_VALUE:
        return buildValueComparator(builder, onId);
      case CMP_TYPE:
        return buildTypeComparator(builder, onId);
      case CMP_SIZE:
        return buildSizeComparator(builder, onId);
      default:
        throw new UnsupportedOperationException(cmpMode + " is currently not supported.");
    }
  }

  /**
   * The size must be an int value; it is read with getInt.
   */
  private ComparatorProto buildSizeComparator(ComparatorProto.Builder builder, boolean onId) {
    ByteString pattern = SizeComparatorProto.newBuilder()
        .setSize(value.getInt())
        .setOnIdField(onId)
        .build()
        .toByteString();
    return  builder.setName(HASH_OF_SIZE_COMPARATOR)
        .setSerializedComparator(pattern)
        .build();
  }

  /**
   * The pattern string is stored as UTF-8 bytes with the UTF-8 flag set, which the decoding
   * constructor reverses with toStringUtf8.
   */
  private ComparatorProto buildPatternComparator(ComparatorProto.Builder builder, boolean onId) {
    ByteString pattern = ByteString.copyFrom(Bytes.toBytes(value.getString()));
    ByteString state = RegexStringComparatorProto.newBuilder()
        .setPattern(pattern)
        .setIsUTF8(true)
        .setOnIdField(onId)
        .build()
        .toByteString();
    return  builder.setName(HASH_OF_REGEX_COMPARATOR)
        .setSerializedComparator(state)
        .build();
  }

  /**
   * The type code must be an int value, as in the size comparator.
   */
  private ComparatorProto buildTypeComparator(ComparatorProto.Builder builder, boolean onId) {
    ByteString state = TypeComparatorProto.newBuilder()
        .setType(value.getInt())
        .setOnIdField(onId)
        .build()
        .toByteString();
    return builder.setName(HASH_OF_TYPE_COMPARATOR)
        .setSerializedComparator(state)
        .build();
  }

  /**
   * Chooses one of three encodings. A null value gets a null comparator with empty state. _id and
   * index key components get a binary comparator, IdCodec-encoded for _id and
   * index-component-encoded otherwise. Everything else becomes a one-field rowcol document. The
   * decoding constructor reads the first and last of these back, and IdCodec-encoded binaries.
   */
  private ComparatorProto buildValueComparator(ComparatorProto.Builder builder, boolean onId) {
    String name = null;
    ByteString state = null;
    if (value == null) {
      // check null
      name = HASH_OF_NULL_COMPARATOR;
      state = NullComparatorProto.newBuilder()
          .build()
          .toByteString();
    } else {
      ByteString comparable = null;
      if (onId) {
        name = HASH_OF_BINARY_COMPARATOR;
        comparable = ByteString.copyFrom(IdCodec.encode(value));
      } else if (value != null) {
        // Indexed fields are encoded with the index component encoder,
        // all other fields are encoded as document fields.
        if (isIndex && !nonindexed) {
          // indexed fields
          name = HASH_OF_BINARY_COMPARATOR;

          // The component's sort order decides whether the encoder writes descending bytes; the
          // encoder is passed !isAsc.
          boolean isAsc = false;
          try {
            isAsc = IndexFieldDesc.Order.Asc == indexTable.getIndexComponentOrder(complexPathStr);
          } catch (IOException e) {
            throw new IllegalArgumentException("Failed to get index component order", e);
          }
          // v6.0 indexes use encoding version 0
          int version = indexTable.getVersion() == Dbserver.SIndexInfo.Version.v6dot0 ? 0 : 1;
          // Maps and arrays are rebuilt with TreeMap-backed maps so key order is sorted, and equal
          // maps encode to the same bytes whatever their insertion order. The field itself is
          // overwritten, so later rendering sees the rebuilt value.
          if (value.getType() == Value.Type.MAP) {
            SortedMap resMap = new TreeMap<>();
            recursiveMapSort(value, resMap);
            value = DBValueBuilderImpl.KeyValueBuilder.initFromObject(resMap);
          }
          if (value.getType() == Value.Type.ARRAY) {
            List resList = new ArrayList();
            recursiveMapSort(value, resList);
            value = DBValueBuilderImpl.KeyValueBuilder.initFromObject(resList);
          }
          // index component encode
          ByteBuffer bb = IndexRowKeyEncoder.encodeComponent(value, version, !isAsc, indexTable.getMissingAndNullFirst());
          // Only the bytes written so far, up to the buffer's position, are copied; the backing
          // array may be longer.
          comparable = ByteString.copyFrom(bb.array(), 0, bb.position());
        } else {
          name = HASH_OF_JSON_COMPARATOR;

          // non indexed fields (map encoder) or btree
          ConditionLeafFieldsProto defaultInstance = ConditionLeafFieldsProto.getDefaultInstance();
          // Encodes the value under the placeholder field name the decoding constructor reads
          // back.
          Document rec = new DBDocumentImpl();
          rec.set(defaultInstance.getXField(), this.value);
          SerializedFamilyInfo[] famInfo =
              RowcolCodec.encode(rec, Constants.DEFAULT_FAMILY_MAP);
          // Asserts only run when Java assertions are enabled. They record that a one-field
          // document under the default family map encodes to a single SET entry.
          assert (famInfo.length == 1);
          assert (famInfo[0].getAction() == SerializationAction.SET);
          comparable = ByteString.copyFrom(famInfo[0].getByteBuffer());
        }
      }
      state = BinaryComparatorProto.newBuilder()
          .setComparable(comparable)
          .setOnIdField(onId)
          .build()
          .toByteString();
    }
    // Every branch above sets both name and state before this point.
    return builder.setName(name)
                  .setSerializedComparator(state)
                  .build();
  }

  // return non-negative index of partition key containing
  // field in condition, or -1 if there is none.
  private int getPartitionKeyIdx() {
    // Only the first min(partition key count, useIdxFieldTill) keys are searched, and a functional
    // key is matched by the name "$i". For example, with keys [a, f(x), b] and a limit of 2, "$1"
    // returns 1 and "b" returns -1.
    ConditionImpl cImpl = this.topLevelCondition;
    int nPartitionKeys = cImpl.getPartitionKeys().size();
    if (cImpl.getUseIdxFieldTill() < nPartitionKeys) {
      // if index has more key than we are going to query, use that.
      nPartitionKeys = cImpl.getUseIdxFieldTill();
    }

    String conditionFieldName = complexPathStr;

    for (int i = 0; i < nPartitionKeys; i++) {
      IndexFieldDesc idesc = topLevelCondition.getPartitionKeys().get(i);
      String partitionKeyComponentName = ((IndexFieldDescImpl)idesc).getFieldPathStr();
      if (idesc.isFunctional()) {
        partitionKeyComponentName = "$" + i;
      }
      if (partitionKeyComponentName.equals(conditionFieldName)) {
        return i;
      }
    }

    return -1;

  }

  // Check if the condition is on the first partition key component.
  private boolean isOnPartitionKeyPrefix() {
    // Uses the unresolved field rather than complexPath because checkArgs calls it during
    // construction, before prepare() has run. A functional first key is matched by the name "$0".
    IndexFieldDesc idesc = topLevelCondition.getPartitionKeys().get(0);
    String firstPartitionKeyComponentName = ((IndexFieldDescImpl)idesc).getFieldPathStr();
    String conditionFieldName = this.field.toString();

    if (idesc.isFunctional()) {
      firstPartitionKeyComponentName = "$0";
    }

    return firstPartitionKeyComponentName.equals(conditionFieldName);
  }

  /**
   * Calculates the row key ranges for this condition.
   */
  @Override
  List<List<RowkeyRange>> getRowkeyRanges() {

    // When the whole condition already constrains the row key, a leaf on any other field cannot
    // narrow the scan, so it reports the full table.
    ConditionImpl topCond = topLevelCondition;

    if (topCond.hasRowKeyCondition() && !this.isOnRowKey()) {
      return FULL_TABLE_RANGE_LIST;
    }

    return calculateRowKeyRange();
  }

  /**
   * Starts from getLLRR()'s default. It narrows only for a non-null value or pattern comparison
   * that is not NOT_EQUAL, on the row key or on a partition key that getPartitionKeyIdx found.
   */
  private List<List<RowkeyRange>> calculateRowKeyRange() {

    List<List<RowkeyRange>> llrr = getLLRR();

    int idx = this.getPartitionKeyIdx();
    // If condition is on partition key(s)/prefix of partition key(s) etc
    if ((op != CompareOpProto.NOT_EQUAL) &&
            (value != null) &&
            (cmpMode == ComparatorModeProto.CMP_VALUE ||
                cmpMode == ComparatorModeProto.CMP_PATTERN) &&
            (this.isOnRowKey() || (idx >= 0))) {
      ConditionImpl topCond = this.topLevelCondition;
      // For the row key, or a query that is not on a secondary index, the result is one range list
      // whose single entry starts as the full table and may be narrowed below.
      if (this.isOnRowKey() || !topCond.isSecondaryIndexQueryCondition()) {

        llrr = new ArrayList<>(1);
        llrr.add(FULL_TABLE_RANGE);

        byte[] startRow = MapRConstants.EMPTY_BYTE_ARRAY;
        byte[] stopRow = MapRConstants.EMPTY_BYTE_ARRAY;
        byte[] fieldValue = null;

        // Row-key values must be binary and are used as raw bytes; all other partition-key values
        // are IdCodec-encoded.
        if (complexPath.equals(Constants.ROWKEY_FIELD_PATH)) {
          assert (value.getType() == Value.Type.BINARY);
          fieldValue = Bytes.getBytes(value.getBinary());
        } else {
          fieldValue = IdCodec.encodeAsBytes(value);
        }

        // Empty start or stop arrays mean no bound on that side. Ops with no case here, such as
        // NOT_EQUAL, leave both bounds empty and keep the full range.
        switch(op) {
          case GREATER_OR_EQUAL:
            startRow = fieldValue;
            break;
          case GREATER: // instead of moving one bit from the LSB (which may set rollover bits)
            // simply set the value to the next smallest value value as the startrow
            // value isn't included anyway.
            startRow = Bytes.appendZeroByte(fieldValue);
            break;
          case LESS_OR_EQUAL: // instead of moving one bit from the LSB (which may set rollover bits)
            // simply move the value to the next smallest value and use as the endrow
            // value isn't included anyway.
            stopRow = Bytes.appendZeroByte(fieldValue);
            break;
          case LESS:
            stopRow = fieldValue;
            break;
          case EQUAL:
            // A regex narrows the scan only if it has a literal prefix. With an empty prefix, both
            // bounds stay empty.
            if (cmpMode == ComparatorModeProto.CMP_PATTERN) {
              String prefix = Regexes.getRegexPrefix(value.getString());
              if (prefix.length() > 0) {
                startRow = Bytes.getBytes(IdCodec.encode(prefix));
                stopRow = Bytes.createStopKeyForPrefix(startRow);
                if (stopRow.length > startRow.length) {
                  // means we produced the all-0xFF stop key
                  // can't filter anything
                  stopRow = MapRConstants.EMPTY_BYTE_ARRAY;
                }
              }
            } else {
              startRow = fieldValue;
              stopRow = Bytes.appendZeroByte(fieldValue);
            }
            break;
        }
        // Compares by identity with the shared empty-array constant to detect whether either bound
        // was changed; only then is entry 0 replaced with a concrete range.
        if (startRow != MapRConstants.EMPTY_BYTE_ARRAY ||
            stopRow != MapRConstants.EMPTY_BYTE_ARRAY) {
          llrr.set(0, ImmutableList.of(new RowkeyRange(startRow, stopRow)));
        }

        return llrr;
      } else {
        // On a secondary index, an encoder is configured with each partition key's sort direction,
        // missing and null ordering, and hashing settings. Only entry idx of the list from getLLRR
        // is replaced, so that list must have an entry at idx.
        _logger.trace("calculateRowKeyRange for condition:{}", this.toString());
        List<IndexFieldDesc> partitionKeys = topCond.getPartitionKeys();
        boolean[] descendingOrder = new boolean[partitionKeys.size()];
        for (int i = 0; i < partitionKeys.size(); i++) {
          descendingOrder[i] = partitionKeys.get(i).getSortOrder() == IndexFieldDesc.Order.Desc;
        }
        boolean missingAndNullFirst = topCond.getMissingAndNullFirst();
        boolean isHashedIndex = topCond.isHashedIndexQueryCondition();
        int numHashPartitions = isHashedIndex ? topCond.getHashedIndexNumPartitions() : 0;
        IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
        encoder.init(topCond.getIndexVersion(), descendingOrder, missingAndNullFirst, isHashedIndex, numHashPartitions);
        // The raw prefix bytes from String.getBytes(), not IdCodec output, are handed to the
        // encoder. An empty prefix keeps the full range for that position.
        if (this.op == CompareOpProto.EQUAL && cmpMode == ComparatorModeProto.CMP_PATTERN) {  // regex equal handling
          byte[] regexPrefix = Regexes.getRegexPrefix(value.getString()).getBytes();
          llrr.set(idx, regexPrefix.length == 0 ?
                  FULL_TABLE_RANGE:
                  encoder.getRowKeyRangeForPrefixMatch(regexPrefix, idx));
        } else {
          // Same normalization as buildValueComparator, so the range bounds use the same sorted
          // form as the index keys; value is overwritten here too.
          if (value.getType() == Value.Type.MAP) {
            SortedMap resMap = new TreeMap<>();
            recursiveMapSort(value, resMap);
            value = DBValueBuilderImpl.KeyValueBuilder.initFromObject(resMap);
          }
          if (value.getType() == Value.Type.ARRAY) {
            List resList = new ArrayList();
            recursiveMapSort(value, resList);
            value = DBValueBuilderImpl.KeyValueBuilder.initFromObject(resList);
          }
          llrr.set(idx, encoder.getRowKeyRange(this.op, value, idx));
        }
        return llrr;
      }
    }
    return llrr;
  }

  /**
   * Copies a MAP or ARRAY value into {@code res}, replacing every nested map with a
   * TreeMap and every nested list with an ArrayList, so that the result can be compared
   * consistently in index search.
   *
   * 1. type is MAP. For each entry in the map, if the value type is MAP or ARRAY,
   * replace value with TreeMap or List respectively.
   * 2. type is ARRAY. For each element in the array, if the element type is MAP or ARRAY,
   * replace value with TreeMap or List respectively.
   *
   * Values of any other type are left untouched.
   */
  @VisibleForTesting
  public static void recursiveMapSort(Object input, Object res) {
    // A value that is neither MAP nor ARRAY leaves res untouched.
    KeyValue kvInput = (KeyValue) input;
    Value.Type kvInputType = kvInput.getType();

    if ((kvInputType != Value.Type.ARRAY) && (kvInputType != Value.Type.MAP)) {
      return;
    }

    if (kvInputType == Value.Type.MAP) {
      Map mapRes = (Map) res;
      Map<String, Object> mapInInput = kvInput.getMap();
      // putAll copies every entry first, so scalar children keep their values. Map and list
      // children are then replaced by fresh TreeMap or ArrayList copies filled by recursion.
      mapRes.putAll(mapInInput);
      for (Map.Entry<String, Object> entry : mapInInput.entrySet()) {
        Object child = entry.getValue();
        if (child instanceof Map) {
          Map childRes = new TreeMap();
          mapRes.put(entry.getKey(), childRes);
          recursiveMapSort(child, childRes);
        } else if (child instanceof List) {
          List childRes = new ArrayList();
          mapRes.put(entry.getKey(), childRes);
          recursiveMapSort(child, childRes);
        }
      }
    }

    if (kvInputType == Value.Type.ARRAY) {
      List listRes = (List) res;
      List listInInput = kvInput.getList();
      // addAll keeps every element at its original index; container elements are then replaced in
      // place by recursively filled copies, so list order never changes.
      listRes.addAll(listInInput);
      for (int k = 0; k < listInInput.size(); k ++ ) {
        Object child = listInInput.get(k);
        if (child instanceof Map) {
          Map childRes = new TreeMap();
          listRes.set(k, childRes);
          recursiveMapSort(child, childRes);
        } else if (child instanceof List) {
          List childRes = new ArrayList();
          listRes.set(k, childRes);
          recursiveMapSort(child, childRes);
        }
      }
    }
  }

  /**
   * Used by visit to name operators in OJAI terms.
   */
  private static final BiMap<CompareOpProto, QueryCondition.Op> opProtoMapInverse = opProtoMap.inverse();
  /**
   * URL-safe base64, which avoids the '+' and '/' characters of standard base64.
   */
  private static final BaseEncoding base64UrlEncoder = BaseEncoding.base64Url();

  /**
   * Serializes this leaf as if it had no index, using the default family map, so the result is a
   * row-key, _id or condition filter. The bytes between the buffer's position and limit are read,
   * which advances the buffer.
   */
  private String serializeBase64() {
    final ConditionDescriptor condDesc = getDescriptor(Constants.DEFAULT_FAMILY_MAP, null);
    ByteBuffer condBuffer = condDesc.getSerialized();
    byte[] condBytes = new byte[condBuffer.limit() - condBuffer.position()];
    condBuffer.get(condBytes);
    String condString = base64UrlEncoder.encode(condBytes);
    return condString;
  }

  /**
   * Emits the leaf in postfix order: field, then operands, then operator with its arity. For
   * example, a size leaf on tags with value 3 visits field tags, sizeOf/1, int 3, then the op/2.
   * Array and map values use equals for EQUAL and nequals for any other op.
   */
  @Override
  void visit(ConditionVisitor visitor) {
    visitor.field(field, complexPath, false);
    switch(cmpMode) {
      case CMP_PATTERN:
        visitor.stringLiteral(value.getString());
        visitor.operator(op == CompareOpProto.EQUAL ? "matches" : "notMatches", 2, this);
        break;
      case CMP_VALUE:
        visitValue(visitor);
        Value.Type valueType = value==null ? Value.Type.NULL : value.getType();
        switch (valueType) {
          case ARRAY:
          case MAP:
            if (op == CompareOpProto.EQUAL) {
              visitor.operator("equals", 2, this);
            } else {
              visitor.operator("nequals", 2, this);
            }
            break;
          default:
            visitor.operator(opProtoMapInverse.get(op), 2, this);
            break;
        }
        break;
      case CMP_TYPE:
        visitor.operator("typeOf", 1, this);
        visitValue(visitor);
        visitor.operator(opProtoMapInverse.get(op), 2, this);
        break;
      case CMP_SIZE:
        visitor.operator("sizeOf", 1, this);
        visitValue(visitor);
        visitor.operator(opProtoMapInverse.get(op), 2, this);
        break;
      default:
        throw new IllegalStateException("unrecognized comparator mode for ConditionLeaf");
    }
  }

  /**
   * Dispatches on the value type to the matching visitor literal method; a type not listed here
   * throws.
   */
  private void visitValue(ConditionVisitor visitor) {
    // a missing value is visited as a null literal
    Value.Type valueType = value == null ? Value.Type.NULL : value.getType();
    switch (valueType) {
      case ARRAY:
        visitor.arrayLiteral(value.getList());
        break;
      case MAP:
        visitor.mapLiteral(value.getMap());
        break;
      case BINARY:
        visitor.binaryLiteral(value.getBinary());
        break;
      case BOOLEAN:
        visitor.booleanLiteral(value.getBoolean());
        break;
      case BYTE:
        visitor.byteLiteral(value.getByte());
        break;
      case DATE:
        visitor.dateLiteral(value.getDate());
        break;
      case DECIMAL:
        visitor.decimalLiteral(value.getDecimal());
        break;
      case DOUBLE:
        visitor.doubleLiteral(value.getDouble());
        break;
      case FLOAT:
        visitor.floatLiteral(value.getFloat());
        break;
      case INT:
        visitor.intLiteral(value.getInt());
        break;
      case INTERVAL:
        visitor.intervalLiteral(value.getInterval());
        break;
      case LONG:
        visitor.longLiteral(value.getLong());
        break;
      case NULL:
        visitor.nullLiteral();
        break;
      case SHORT:
        visitor.shortLiteral(value.getShort());
        break;
      case STRING:
        visitor.stringLiteral(value.getString());
        break;
      case TIME:
        visitor.timeLiteral(value.getTime());
        break;
      case TIMESTAMP:
        visitor.timestampLiteral(value.getTimestamp());
        break;
      default:
        throw new RuntimeException("Unrecognized value type " + value.getType());
    }
  }

  /**
   * The leaf's only row-key condition is itself, when its resolved path is $$row_key.
   */
  @Override
  boolean hasRowKeyCondition() {
    return isOnRowKey();
  }

  /**
   * Counts consecutive "[]" pairs ending at postStart, stepping back two characters at a time. For
   * example, in a[][].b the last pair at index 3 is preceded by another pair at index 1, so the
   * result is 2.
   */
  private static int countDimensionsBack(String fieldStr, int postStart) {
    assert(postStart < fieldStr.length());
    int nDimension = 1;
    for (int strIdx = postStart - 2; strIdx >= 0; strIdx -= 2) {
      if ((fieldStr.charAt(strIdx) != '[') ||
          (fieldStr.charAt(strIdx+1) != ']')) {
        break;
      } else {
        nDimension ++;
      }
    }
    return nDimension;
  }

  /**
   * True when the leaf path starts with one of the first useIdxFieldsTill indexed field paths.
   * Modification-time fields are skipped but still count toward that limit.
   */
  private boolean isKeyField(MapRDBIndexImplWrapper indexTableWrapper) {
    if (indexTableWrapper == null) {
      return false;
    }

    MapRDBIndexImpl indexTable = indexTableWrapper.indexTable;
    List<IndexFieldDesc> keyList =  indexTable.getIndexedFieldList();
    int pos = 0;

    // check if one of the indexed field paths is a prefix of the leaf path
    for (IndexFieldDesc keyDesc : keyList) {
      String fieldPathStr = keyDesc.isOnMTime() ? null : keyDesc.getFieldPath().toString();
      if (pos >= indexTableWrapper.useIdxFieldsTill) {
        break;
      }
      if (fieldPathStr != null && this.complexPathStr.startsWith(fieldPathStr)) {
        return true;
      }
      pos++;
    }
    return false;
  }

  /**
   *
   * @param indexTableWrapper (indexTable/useIdx) pair, or null if none
   * @return a transformer
   */
  @Override
  public AefTransformer createAefTransformer(MapRDBIndexImplWrapper indexTableWrapper) {
    if (fieldStr.startsWith("$[]")) {
      // field path cannot start with $[]
      throw new IllegalArgumentException("leaf path cannot start with $[]");
    }

    int nextBrackets = fieldStr.lastIndexOf("[]");
    // Within each dot-separated segment, a numeric index after a "[]" is rejected; a[][0] fails
    // while a[0][] is allowed.
    for (String sub: fieldStr.split("\\.")) {
      int firstBrackets = sub.indexOf("[]");
      if (firstBrackets != -1) {
        if (sub.substring(firstBrackets + 2).matches(".*\\[[0-9]+\\].*")) {
          // field with specific array index can only be leading fields
          throw new IllegalArgumentException("array path can only take specific array index as leading fields");
        }
      }
    }

    // Leaves outside arrays, or on or under an index key field, are wrapped unchanged in one
    // transformer.
    if (nextBrackets < 0 ||  // leaf is not in any array
        getIndexPos(indexTableWrapper) != INDEX_POS_INCLUDED || // leaf is on an index field
        isKeyField(indexTableWrapper)) { // or under an indexed field
      return new AefTransformer(this);
    }

    // The +3 skips the "[]" and the dot after it, so for a[].b[].c this points at c.
    int postStart = nextBrackets + 3;
    int postLength = fieldStr.length() - postStart;
    String leafField;
    if (postLength <= 0) {
      // $[] at end of path means leaf node is immediate child of array
      // e.g. $[]
      // e.g. $[].[]
      leafField = "$";
    } else {
      // e.g. $[].[].foo
      leafField = fieldStr.substring(postStart);
    }

    // The re-based leaf keeps this leaf's resolved full path through oldLeaf, and its value, op
    // and mode.
    ConditionLeaf newLeaf = new ConditionLeaf(FieldPath.parseFrom(leafField), op, value, cmpMode, this, this.topLevelCondition);

    AefTransformer lastTransformer = new AefTransformer(newLeaf);

    int arrayNameEnd;
    for(;;) {
      int nDimension = countDimensionsBack(fieldStr, nextBrackets);
      // Each extra dimension of a multi-dimensional array adds a wrapper with no path around the
      // current transformer.
      for (int i = 1; i < nDimension; i++) {
        // e.g. $[].foo[] requires two AEFs based on one path
        lastTransformer = new AefTransformer(lastTransformer);
      }

      // Moves back past every pair counted, so the array name ends before the first of them.
      arrayNameEnd = nextBrackets - (nDimension - 1) * 2;

      nextBrackets = fieldStr.lastIndexOf("[]", arrayNameEnd-1);

      if (nextBrackets < 0) {
        // reached start (e.g. $[])
        break;
      }

      postStart = nextBrackets + 3;
      // The array name between the previous "[]." and this level's brackets, such as b in
      // a[].b[].c.
      String arrayPath = fieldStr.substring(postStart, arrayNameEnd);

      // carry forward last transformer into new transformer
      lastTransformer = new AefTransformer(
          arrayPath,
          Dbfilters.ArrayElementFilterProto.OpTypeProto.MUST_PASS_ALL_ANY_ELEMENT,
          lastTransformer);
      nextBrackets = fieldStr.lastIndexOf("[]", postStart);
    }

    // The outermost array is named by the path prefix from the start of the string.
    String arrayName = fieldStr.substring(0, arrayNameEnd);
    // e.g. $[]
    if (indexTableWrapper != null) {
      lastTransformer = new AefTransformer(
          indexTableWrapper.indexTable.fieldPathToCFIdQual(arrayName),
          Dbfilters.ArrayElementFilterProto.OpTypeProto.MUST_PASS_ALL_ANY_ELEMENT,
          lastTransformer);
    } else {
      lastTransformer = new AefTransformer(
          arrayName,
          Dbfilters.ArrayElementFilterProto.OpTypeProto.MUST_PASS_ALL_ANY_ELEMENT,
          lastTransformer);
    }

    return lastTransformer;
  }

  /**
   * Created once; later clones and getClonedCondition reuse the same group.
   */
  private void ensureClonedCondition() {
    if (null == clonedCondition) {
      clonedCondition = new ClonedCondition(this);
    }
  }

  @Override
  public boolean isCloneOf(ConditionNode conditionNode) {
    if (!(conditionNode instanceof ConditionLeaf)) {
      return false;
    }
    ConditionLeaf other = (ConditionLeaf)conditionNode;
    return other.clonedCondition == clonedCondition;
  }

  /**
   * Resolves the full path first, since every later step uses it. A path through an open array
   * marks the top-level condition as an array query, and as a multi-level one where applicable.
   * The key condition is then registered with the tracker. A clone group is made only outside
   * correlation, and otherwise null is passed.
   */
  @Override
  void prepare(FieldPathStack fieldPathStack, CorrelationTracker correlationTracker) {
    complexPathStr = fieldPathStack.getPath(fieldStr);
    complexPath = FieldPath.parseFrom(complexPathStr);
    if (CorrelationTracker.isOpenArrayPath(complexPathStr)) {
      // note a key condition
      topLevelCondition.markArrayQuery();
      if (CorrelationTracker.hasMultiLevelArray(complexPathStr)) {
        topLevelCondition.markMultiLevelArray();
      }
      ClonedCondition cc = null;
      if (!correlationTracker.underCorrelation()) {
        // only when not under correlation we make a clone
        ensureClonedCondition();
        cc = clonedCondition;
      }
      _logger.trace("addKeyCondition: clone?:{} condition:{} tracker:{}",
              cc != null ? "yes" : "no",
              this.toString(),
              correlationTracker);
      correlationTracker.addKeyCondition(complexPathStr, this.toString(), cc);
    }
  }

  /**
   * Creates the clone group on demand so callers always get a non-null group.
   */
  public ClonedCondition getClonedCondition() {
    ensureClonedCondition();
    return clonedCondition;
  }

  /**
   * The copy is attached to the given top-level condition. When cloneLeafCondition is true it
   * joins this leaf's clone group, so isCloneOf links the two. The flag is unboxed, so it must not
   * be null.
   */
  @Override
  protected ConditionLeaf clone(ConditionImpl topLevelCondition, Boolean cloneLeafCondition) {
    ConditionLeaf newLeaf = (ConditionLeaf)super.clone();
    newLeaf.setTopLevelCondition(topLevelCondition);
    if (cloneLeafCondition) {
      ensureClonedCondition();
      clonedCondition.add(newLeaf);
    }
    return newLeaf;
  }

  /**
   * Registers the resolved full path, so prepare() must have run first.
   */
  @Override
  public void elementAndScreen(ElementAndScreener elementAndScreener) {
    elementAndScreener.requireField(this.complexPathStr);
  }
}
