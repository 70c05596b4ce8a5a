/*
 * Abstract base for the nodes of a query condition tree. Each node holds a reference to its owning
 * ConditionImpl, and subclasses supply text, tree and JSON rendering, pruning, descriptor
 * building, projection collection and visitor traversal. Static tables map QueryCondition.Op to
 * CompareOpProto and map each proto operator to its printable and JSON text. RowkeyRange pairs a
 * start and a stop row key. getLLRR builds one list of ranges per partition key, and
 * calculateConditionRowkeyRange merges such a list of lists into one list of scan ranges.
 */
package com.galvitor.db.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.BiMap;
import com.google.common.collect.EnumBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.proto.Dbfilters.CompareOpProto;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;
import com.galvitor.utils.IndentingStringBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ojai.FieldPath;
import org.ojai.annotation.API;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryCondition.Op;

@API.Internal
public abstract class ConditionNode implements Cloneable
{
    //Those strings should be unique to avoid collisions.
    static final String HASH_OF_CONDITION_FILTER = "8cbdcd12";
    static final String HASH_OF_INDEX_FILTER     = "17544506";
    static final String HASH_OF_ROW_KEY_FILTER   = "rk_filter";

    static final String HASH_OF_ID_FILTER = "469dbd04";
    static final String HASH_OF_ALWAYSFALSE_FILTER = "d71875e1";
    static final String HASH_OF_ALWAYSTRUE_FILTER = "7846fa80";
    static final String HASH_OF_KEYSAMPLING_FILTER = "3427db73";
    static final String HASH_OF_FILTER_LIST = "a42ebf64";
    static final String HASH_OF_NULL_COMPARATOR = "8543f5eb";
    static final String HASH_OF_BINARY_COMPARATOR = "05f39865";
    static final String HASH_OF_JSON_COMPARATOR = "45a94888";
    static final String HASH_OF_REGEX_COMPARATOR = "e2d7ba40";
    static final String HASH_OF_TYPE_COMPARATOR = "1e95fd6b";
    static final String HASH_OF_SIZE_COMPARATOR = "2e7025c4";
    static final String HASH_OF_MULTIVALUE_CONDITION_FILTER = "deadbeef";

    /**
     * Owning condition; getLLRR reads its partition keys. A plain clone shares this reference, and
     * clone(ConditionImpl, Boolean) replaces it.
     */
    protected ConditionImpl topLevelCondition;

    /* disabled by default, will be enabled for SI expressions */
    boolean isIndex = false;

    /* flags for optimizer mode */
    public enum OptimizationMode {
        /**
         * The chosen mode is what checkAndPrune receives when subclasses decide what to elide.
         */
        OptimizeNone,        /* optimize nothing. literally means OP_NOP */
        OptimizeRowKey,      /* optimize only conditions involving row-key predicates */
        OptimizeFull,        /* optimize all possible conditions */
    };

    /**
     * Package-private constructor; the owner can be replaced later through setTopLevelCondition.
     */
    ConditionNode(ConditionImpl cond )
    {
        topLevelCondition = cond;
    }



    /**
     * When this node (and its descendants) will be referenced by a parent,
     * this method is called and it's its chance to update or add fields to
     * the current field path.
     *
     * @param fieldPathStack  the stack of field paths, with the current path as the top one
     */
    void prepare(FieldPathStack fieldPathStack, CorrelationTracker correlationTracker) {
    }

    /**
     * Base defaults are no row-key condition, never a clone of another node, not empty and a leaf;
     * subclasses override these as their structure needs.
     */
    boolean hasRowKeyCondition()
    {
        return false;
    }

    public boolean isCloneOf(ConditionNode conditionNode)
    {
        return false;
    }



    @Override
    protected ConditionNode clone()
    {
        try {
            // Object.clone makes a shallow copy, so fields such as topLevelCondition are shared
            // with the original. The catch only runs if cloning is refused, in which case null is
            // returned once the assert is bypassed.
            return (ConditionNode)super.clone();
        } catch (CloneNotSupportedException e) {
            assert(false) : "Clone failed!!!";
            return null;
        }
    }

    protected ConditionNode clone(ConditionImpl topLevelCondition, Boolean cloneLeafCondition )
    {
        // The cloneLeafCondition flag is not used here; the result is a shallow copy attached to
        // the given top-level condition.
        ConditionNode conditionNode = clone().setTopLevelCondition(topLevelCondition);
        return conditionNode;
    }

    boolean isEmpty()
    {
        return false;
    }

    boolean isLeaf()
    {
        return true;
    }

    QueryCondition getTopLevelCondition () {
        return topLevelCondition;
    }

    /**
     * Returns this so that a call can be chained onto clone().
     */
    protected ConditionNode setTopLevelCondition (ConditionImpl topLevelCondition) {
        this.topLevelCondition = topLevelCondition;
        return this;
    }

    abstract StringBuilder expressionBuilder(StringBuilder sb);

    abstract StringBuilder treeBuilder(StringBuilder sb, int indent);

    abstract StringBuilder jsonBuilder(StringBuilder sb);

    StringBuilder treeBuilder (StringBuilder sb) {
        // Writes two leading spaces, then renders the tree starting at indent level 2.
        return treeBuilder(indent(sb, 2), 2);
    }

    static final char DOLLAR_CHAR = '$';
    static final char COLON_CHAR = ':';
    static final char QUOTE_CHAR = '"';
    static final char COMMA_CHAR = ',';
    static final char SPACE_CHAR = ' ';
    static final char NEWLINE_CHAR = '\n';
    static final char OPEN_BRACKET = '[';
    static final char CLOSE_BRACKET = ']';
    static final char OPEN_PAREN = '(';
    static final char CLOSE_PAREN = ')';
    static final char OPEN_MAP = '{';
    static final char CLOSE_MAP = '}';

    void setSiIndex (boolean isSi) {
        isIndex = isSi;
    }

    boolean isIndex () {
        return isIndex;
    }

    @Override
    public boolean equals(Object o)
    {
        // A node compares equal to null exactly when isEmpty() returns true for it.
        if (o == null) {
            return  isEmpty();
        }

        // Requires the exact same runtime class; subclasses compare their own fields after this
        // check.
        if (getClass() != o.getClass())
            return false;

        //Derived classes may call this super.equals(o) to compare the base attributes
        //And compare the other properties in the derived class
        return true;
    }

    /*
     * @return  boolean  Returns false if the entire filter is to be elided
     */
    abstract boolean checkAndPrune(OptimizationMode mode) ;

    static StringBuilder indent(StringBuilder sb, int indent)
    {
        // Appends indent spaces; zero or a negative count appends nothing.
        for (int i=0; i<indent; i++) {
            sb.append(SPACE_CHAR);
        }
        return sb;
    }

    abstract ConditionDescriptor getDescriptor(
            BiMap<FieldPath, Integer> fieldPathIndexMap,
            MapRDBIndexImplWrapper indexWrapper);

    abstract List<List<RowkeyRange>> getRowkeyRanges ();

    abstract void addProjections(Set<FieldPath> projections);

    abstract void visit(ConditionVisitor visitor);

    @VisibleForTesting
    public abstract AefTransformer createAefTransformer(MapRDBIndexImplWrapper indexWrapper);

    public void elementAndScreen(ElementAndScreener elementAndScreener) {

    }

    /**
     * Comparison operator mappings
     * 
     */
    static final BiMap<Op, CompareOpProto> opProtoMap;
    static final Map<CompareOpProto, String> opSymbolMap;
    static final Map<CompareOpProto, String> opJsonOpMap;
    static {
        // EnumBiMap keeps a two-way mapping so that a proto operator can be looked back up to its
        // Op; put rejects a value already bound to another key.
        opProtoMap = EnumBiMap.create(Op.class, CompareOpProto.class);
        opProtoMap.put(QueryCondition.Op.LESS, CompareOpProto.LESS);
        opProtoMap.put(QueryCondition.Op.LESS_OR_EQUAL, CompareOpProto.LESS_OR_EQUAL);
        opProtoMap.put(QueryCondition.Op.EQUAL, CompareOpProto.EQUAL);
        opProtoMap.put(QueryCondition.Op.NOT_EQUAL, CompareOpProto.NOT_EQUAL);
        opProtoMap.put(QueryCondition.Op.GREATER_OR_EQUAL, CompareOpProto.GREATER_OR_EQUAL);
        opProtoMap.put(QueryCondition.Op.GREATER, CompareOpProto.GREATER);
        // Ensures every Op has a proto counterpart, but only when assertions are enabled.
        assert(opProtoMap.size() == Op.values().length) :
            "Map is missing some of the QueryCondition.Op elements";
        
        opSymbolMap= Maps.newEnumMap(CompareOpProto.class);
        // NO_OP has no Op counterpart but still gets a symbol, so that every proto value can be
        // printed.
        opSymbolMap.put(CompareOpProto.NO_OP, "!ERR!");
        opSymbolMap.put(CompareOpProto.LESS, "<");
        opSymbolMap.put(CompareOpProto.LESS_OR_EQUAL, "<=");
        opSymbolMap.put(CompareOpProto.EQUAL, "=");
        opSymbolMap.put(CompareOpProto.NOT_EQUAL, "!=");
        opSymbolMap.put(CompareOpProto.GREATER_OR_EQUAL, ">=");
        opSymbolMap.put(CompareOpProto.GREATER, ">");
        assert(opSymbolMap.size() == CompareOpProto.values().length) :
            "Map is missing some of the CompareOpProto elements";

        // Built in a plain HashMap and then wrapped as unmodifiable, whereas opSymbolMap stays a
        // mutable EnumMap.
        Map<CompareOpProto, String> map = new HashMap<CompareOpProto, String>();
        map.put(CompareOpProto.EQUAL, "$eq");
        map.put(CompareOpProto.GREATER, "$gt");
        map.put(CompareOpProto.GREATER_OR_EQUAL, "$ge");
        map.put(CompareOpProto.LESS, "$lt");
        map.put(CompareOpProto.LESS_OR_EQUAL, "$le");
        map.put(CompareOpProto.NO_OP, "$nop");
        map.put(CompareOpProto.NOT_EQUAL, "$ne");
        assert(map.size() == CompareOpProto.values().length) :
            "opJsonOpMap is missing CompareOpProto values";
        opJsonOpMap = Collections.unmodifiableMap(map);
    }

    /**
     * Empty start and stop rows mean unbounded on both ends. calculateConditionRowkeyRange
     * recognizes this list by identity (==), so code must reuse this instance rather than build an
     * equal list.
     */
    static final List<RowkeyRange> FULL_TABLE_RANGE = ImmutableList
            .of(new RowkeyRange(MapRConstants.EMPTY_BYTE_ARRAY, MapRConstants.EMPTY_BYTE_ARRAY));
    
    static final List<List<RowkeyRange>> FULL_TABLE_RANGE_LIST = ImmutableList.of(FULL_TABLE_RANGE);

    /**
     * The start key sorts after the stop key, so no row key can fall between them; this pair forms
     * EMPTY_TABLE_RANGE.
     */
    private static final byte[] emptyStart = new byte[] { 0x5 };
    private static final byte[] emptyStop = new byte[] { 0x4 };
    public static final List<RowkeyRange> EMPTY_TABLE_RANGE = ImmutableList.of(new RowkeyRange(emptyStart, emptyStop));

    public static class RowkeyRange {
        
        /**
         * Both bounds are stored as passed and may be null; the getters return an empty array for
         * null, but equals and hashCode compare the stored arrays as they are.
         */
        protected final byte[] startRow;

        protected final byte[] stopRow;

        public RowkeyRange(byte[] startRow, byte[] stopRow) {
            this.startRow = startRow;
            this.stopRow = stopRow;
        }

        public byte[] getStartRow() {
            return startRow == null ? MapRConstants.EMPTY_BYTE_ARRAY : startRow;
        }

        public byte[] getStopRow() {
            return stopRow == null ? MapRConstants.EMPTY_BYTE_ARRAY : stopRow;
        }

        /**
         * toStringBinary prints printable bytes as text and escapes the others, so binary keys
         * stay readable.
         */
        public String toString() {
            return "RowkeyRange [startRow=" + Bytes.toStringBinary(startRow) + ", stopRow="
                    + Bytes.toStringBinary(stopRow) + "]";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Arrays.hashCode(startRow);
            result = prime * result + Arrays.hashCode(stopRow);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            RowkeyRange other = (RowkeyRange) obj;
            if (!Arrays.equals(startRow, other.startRow))
                return false;
            if (!Arrays.equals(stopRow, other.stopRow))
                return false;
            return true;
        }

        /**
         * True only when both bounds are null or empty, that is, unbounded on each side.
         */
        public boolean isCoversEntireRange() {
            return (startRow == null || startRow.length == 0) && (stopRow == null || stopRow.length == 0);
        }

        /**
         * A null list counts as the whole table; otherwise the list must have exactly one element
         * that covers everything, so an empty list returns false.
         */
        public static boolean isCoversEntireRange(List<RowkeyRange> rowkeys) {
            if (rowkeys != null) {
                if (!(rowkeys.size() == 1 && rowkeys.get(0).isCoversEntireRange())) {
                    return false;
                }
            }
            return true;
        }

        /*
         * This is an equal operator range if, ignoring trailing 0xff bytes of startRow,
         * the last remaining byte of startRow plus 1 is the last byte of stopRow (at the
         * same position), and all bytes before it are equal in both rows.
         * Example:
         * startRow = \x1\x2\x3\x4, stopRow = \x1\x2\x3\x5 ==> equal range
         * startRow = \x1\xff\xff\x4, stopRow = \x1\xff\xff\x5 ==> equal range
         * startRow = \x1\x2\xff, stopRow = \x1\x3 ==> equal range (trailing \xff is ignored)
         * startRow = \x1\x2\x3\x4, stopRow = \x1\x2\x3\x4\x5\x6 ==> NOT equal range
         * startRow = \x1\x2\x3\x4, stopRow = \x1\x2\x3\x50 ==> NOT equal range
         */
        public boolean isEqualOpRange() {
            int i;
            // Walks backwards over trailing 0xff bytes. The first other byte must sit at the last
            // index of stopRow and be exactly one less than stopRow's byte there, with the byte
            // cast making 0x7f + 1 compare as 0x80. Trace: start \x1\x2\xff and stop \x1\x3 skip
            // index 2, match at index 1 (length 2, 2 + 1 == 3), then compare index 0.
            for (i = startRow.length - 1; i >= 0; i--) {
                if (startRow[i] == (byte) 0xff) {
                    continue;
                }

                if (i != stopRow.length - 1 || stopRow[i] != (byte) (startRow[i] + 1)) {
                    return false;
                }

                break;
            }

            // this means startRow is empty or contains only 0xff bytes
            if (i == -1) {
                return false;
            }

            // Pre-decrements because the byte at i was already checked above.
            for (i--; i >= 0; i--) {
                if (startRow[i] != stopRow[i]) {
                    return false;
                }
            }

            return true;
        }
    }

    /*
     * Return a LLRR (List of List of RowkeyRanges) with one full table range per partition key
     * (at least one).
     */
    public List<List<RowkeyRange>> getLLRR()
    {
        // One list per partition key and at least one, each being the shared FULL_TABLE_RANGE
        // instance so that later identity checks recognize it; e.g. zero partition keys give a
        // single full-table list.
        int nPartitionKeys = topLevelCondition.getPartitionKeys().size();
        int rowkeyRangeArraySize = Math.max(nPartitionKeys, 1);

        List<List<RowkeyRange>> llrr = new ArrayList<List<RowkeyRange>>(rowkeyRangeArraySize);

        for (int i = 0; i < rowkeyRangeArraySize; ++i) {
            llrr.add(FULL_TABLE_RANGE);
        }

        return llrr;
    }

    /**
     * calculateConditionRowkeyRange uses first range list in llrr to come up with a list of RowKeyRange's.
     *
     * Leading lists after the first that hold a single equality range, followed optionally by one more
     * list of ranges, are concatenated into suffixes which are appended to each equality range of the
     * first list. Non-equality ranges of the first list are kept as they are.
     */
    public List<RowkeyRange> calculateConditionRowkeyRange(List<List<RowkeyRange>> llrr) {
        // Example: with llrr = [[A = (\x1, \x2)], [B = (\x5, \x6)], [C = (\x10, \x20)]], B is an
        // equality range and C is not. That gives start suffix \x5\x10 and stop suffix \x5\x20,
        // and the output is (\x1\x5\x10, \x1\x5\x20).
        int startSuffixLength = 0;
        int stopSuffixLength = 0;
        RowkeyRange rr = null;
        List<RowkeyRange> first = llrr.get(0);

        // An empty first list, or the shared full-table instance, is returned unchanged because
        // there is no equality prefix to extend.
        if (first.size() == 0 || first == ConditionNode.FULL_TABLE_RANGE) {
            return first;
        }

        int i;
        for (i = 1; i < llrr.size(); i++) {
            // Stops at the first list that is not a single equality range; i then indexes the
            // optional last field's list or equals llrr.size().
            if (llrr.get(i).size() != 1 || !llrr.get(i).get(0).isEqualOpRange()) {
                break;
            }

            rr = llrr.get(i).get(0);
            int startRowLength = rr.getStartRow().length;
            startSuffixLength += startRowLength;
            stopSuffixLength += startRowLength;
        }

        List<RowkeyRange> lastIndexedFieldRanges = null;
        int lastIndexedFieldNumerOfRanges = 1;
        int lastIdx;

        if (i < llrr.size()) {
            lastIndexedFieldRanges = llrr.get(i);
            lastIndexedFieldNumerOfRanges = lastIndexedFieldRanges.size();
            // An empty list for the last field means no key can match, so that empty list is the
            // result.
            if (lastIndexedFieldNumerOfRanges == 0) {
                return lastIndexedFieldRanges;
            }
        }

        int[] startSuffixLen = new int[lastIndexedFieldNumerOfRanges];
        int[] stopSuffixLen = new int[lastIndexedFieldNumerOfRanges];

        // With no last list, or only the full-table list, the suffix ends at the last equality
        // range. Its stop row replaces its start row in the stop suffix; e.g. [[A], [B]] gives
        // (\x1\x5, \x1\x6).
        if (lastIndexedFieldRanges == null
                || (lastIndexedFieldNumerOfRanges <= 1 && lastIndexedFieldRanges == ConditionNode.FULL_TABLE_RANGE)) {
            lastIdx = i - 1;
            if (rr != null) {
                // the stop suffix ends with the stop row of the last equality range
                stopSuffixLength -= rr.getStartRow().length;
                stopSuffixLength += rr.getStopRow().length;
            }

            startSuffixLen[0] = startSuffixLength;
            stopSuffixLen[0] = stopSuffixLength;
        } else {
            // One suffix pair is built per range of the last field's list, so each equality range
            // of the first list later fans out into that many ranges.
            for (int j = 0; j < lastIndexedFieldNumerOfRanges; j++) {
                rr = llrr.get(i).get(j);
                startSuffixLen[j] = startSuffixLength + rr.getStartRow().length;
                stopSuffixLen[j] = stopSuffixLength + rr.getStopRow().length;
            }

            lastIdx = i;
        }

        // A zero start suffix means nothing was gathered, e.g. llrr holds only one list, so the
        // first list stands as it is.
        if (startSuffixLen[0] == 0) {
            return first;
        }

        ByteBuffer[] bbStartSuffix = new ByteBuffer[lastIndexedFieldNumerOfRanges];
        ByteBuffer[] bbStopSuffix = new ByteBuffer[lastIndexedFieldNumerOfRanges];

        for (int j = 0; j < lastIndexedFieldNumerOfRanges; ++j) {
            bbStartSuffix[j] = ByteBuffer.allocate(startSuffixLen[j]);
            bbStopSuffix[j] = ByteBuffer.allocate(stopSuffixLen[j]);
            // Middle equality lists add their start row to both suffixes; after this loop i equals
            // lastIdx, which is at least 1 here because a zero-length suffix has already returned.
            for (i = 1; i < lastIdx; i++) {
                rr = llrr.get(i).get(0);
                byte[] start = rr.getStartRow();
                bbStartSuffix[j].put(start);
                bbStopSuffix[j].put(start);
            }
            rr = llrr.get(i).get(j);
            byte[] start = rr.getStartRow();
            byte[] stop = rr.getStopRow();
            bbStartSuffix[j].put(start);
            bbStopSuffix[j].put(stop);
        }

        byte[][] startSuffix = new byte[lastIndexedFieldNumerOfRanges][];
        byte[][] stopSuffix = new byte[lastIndexedFieldNumerOfRanges][];
        for (int j = 0; j < lastIndexedFieldNumerOfRanges; j++) {
            // array() returns the whole backing array, which the puts have filled exactly because
            // each buffer was sized to the sum of the lengths written.
            startSuffix[j] = bbStartSuffix[j].array();
            stopSuffix[j] = bbStopSuffix[j].array();
        }

        List<RowkeyRange> conditionRowkeyRange = new ArrayList<RowkeyRange>();

        for (i = 0; i < first.size(); i++) {
            rr = first.get(i);
            // Ranges of the first list that are not equality ranges are kept without any suffix.
            if (!rr.isEqualOpRange()) {
                conditionRowkeyRange.add(rr);
            } else {
                for (int j = 0; j < lastIndexedFieldNumerOfRanges; j++) {
                    byte[] start = Bytes.concatenate(rr.getStartRow(), startSuffix[j]);
                    // Both bounds start with this range's start row, so start and stop differ only
                    // in the appended suffix.
                    byte[] stop = Bytes.concatenate(rr.getStartRow(), stopSuffix[j]);
                    conditionRowkeyRange.add(new RowkeyRange(start, stop));
                }
            }
        }

        return conditionRowkeyRange;
    }

    /**
     * The base implementation always throws; callers need a subclass that overrides it.
     */
    public void appendSqlArrayCondition(IndentingStringBuilder sb, String tableAlias, String fieldAlias) {
        throw new UnsupportedOperationException();
    }
}
