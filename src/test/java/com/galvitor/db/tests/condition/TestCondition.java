/*
 * Exercises the query-condition builder, its binary serialization and the row-key range
 * calculation built on it. Most tests build a condition with newCondition(). serializeAndCompare
 * then serializes the condition's descriptor, parses it back, and checks both equality and the
 * expected infix text. Conditions on _id go through cloneOptimized, which folds the _id
 * comparisons into a row-key range that checkAndGetRange inspects. Secondary-index tests attach
 * index fields with setPartitionKeys before build() and compare getRowkeyRanges against ranges
 * assembled from an IndexRowKeyEncoder set up with the same sort orders. Other tests cover the Aef
 * transform round trip, embedding one condition in another, and the key ordering produced by
 * recursiveMapSort.
 */
package com.galvitor.db.tests.condition;

import static com.galvitor.db.impl.ConditionNode.EMPTY_TABLE_RANGE;
import static com.galvitor.db.impl.MapRDBImpl.newCondition;
import static com.galvitor.fs.jni.MapRConstants.EMPTY_BYTE_ARRAY;
import static com.galvitor.utils.Regexes.getRegexPrefix;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.ojai.store.QueryCondition.Op.EQUAL;
import static org.ojai.store.QueryCondition.Op.GREATER;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.galvitor.db.Table;
import com.galvitor.db.impl.AefTransformer;
import com.galvitor.db.impl.ConditionDescriptor;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.ConditionLeaf;
import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.impl.ConditionNode.RowkeyRange;
import com.galvitor.db.impl.Constants;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBIndexImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.impl.index.IndexFieldDescImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.index.IndexFieldDesc.Order;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyEncoder;
import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.db.util.ConditionParser;
import com.galvitor.fs.proto.Dbfilters.CompareOpProto;
import com.galvitor.fs.utils.ssh.TestCluster;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.FailingTest;
import com.galvitor.tests.annotations.SimpleTest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.DocumentConstants;
import org.ojai.Value.Type;
import org.ojai.store.QueryCondition;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each test builds its conditions from the static newCondition factory, so tests share no
 * per-instance state; the only shared fields are the logger and FULL_TABLE_RANGE.
 */
@Category(SimpleTest.class)
public class TestCondition extends BaseTest {

    private static final Logger _logger = LoggerFactory.getLogger(TestCondition.class);

    /**
     * Holds one range whose start and stop are both empty byte arrays. The tests treat an empty
     * bound as open, so this range stands for a scan of the whole table, the same result the _id
     * tests expect when a pattern has no fixed prefix.
     */
    private static final List<RowkeyRange> FULL_TABLE_RANGE = ImmutableList.of(new RowkeyRange(EMPTY_BYTE_ARRAY, EMPTY_BYTE_ARRAY));

    @Test
    public void testRowExist() {
        // The predefined row-exists condition is a plain not-null test on _id, so its infix reads
        // like any user-built exists() condition.
        QueryCondition condition = Constants.ROW_EXISTS_CONDITION;
        serializeAndCompare(condition, "(_id != null)");
    }

    @Test
    public void testRowNotExist() {
        QueryCondition condition = Constants.ROW_NOT_EXISTS_CONDITION;
        serializeAndCompare(condition, "(_id = null)");
    }

    @Test
    public void testSimpleConditionsNonExistent() {
        // notExists is written as an equality with null, and exists (next test) as an inequality
        // with null; both forms come back unchanged from the serialize-and-parse round trip.
        QueryCondition condition = newCondition()
                .notExists("nonExistantElem")
                .build();
        serializeAndCompare(condition, "(nonExistantElem = null)");
    }

    @Test
    public void testSimpleConditionsExistent() {
        QueryCondition condition = newCondition()
                .exists("existantElem")
                .build();
        serializeAndCompare(condition, "(existantElem != null)");
    }

    @Test
    public void testSimpleConditionsNullType() {
        // typeOf renders as TYPE_OF(path) compared to a type name, here NULL. It is a test of the
        // value's type, not the null-value test that notExists makes.
        QueryCondition condition = newCondition()
                .typeOf("nullElem", Type.NULL)
                .build();
        serializeAndCompare(condition, "(TYPE_OF(nullElem) = NULL)");
    }

    @Test
    public void testSimpleConditionsBool() {
        // Booleans and strings are written with no type wrapper. The int, long and float tests
        // that follow show numeric values wrapped in $numberInt, $numberLong or $numberFloat
        // objects.
        QueryCondition condition = newCondition()
                .is("boolElem", QueryCondition.Op.EQUAL, false)
                .build();
        serializeAndCompare(condition, "(boolElem = false)");
    }

    @Test
    public void testSimpleConditionsString() {
        QueryCondition condition = newCondition()
                .is("stringElem", QueryCondition.Op.GREATER, "stupidity")
                .build();
        serializeAndCompare(condition, "(stringElem > \"stupidity\")");
    }

    @Test
    public void testSimpleConditionsInt() {
        // The int literal is autoboxed to Integer, so the value is tagged $numberInt; the long
        // literal in the next test gets the $numberLong tag instead.
        QueryCondition condition = newCondition()
                .is("intElem", QueryCondition.Op.NOT_EQUAL, 5)
                .build();
        serializeAndCompare(condition, "(intElem != {\"$numberInt\":5})");
    }

    @Test
    public void testSimpleConditionsLong() {
        QueryCondition condition = newCondition()
                .is("longElem", QueryCondition.Op.LESS_OR_EQUAL, 527346237644235L)
                .build();
        serializeAndCompare(condition, "(longElem <= {\"$numberLong\":527346237644235})");
    }

    @Test
    public void testSimpleConditionsEmptyByteBuffer() {
        final ByteBuffer bb = ByteBuffer.allocate(4).putInt(300); // position is at the end, nothing remains to read
        // The expected empty $binary shows that the condition takes only the buffer's remaining
        // bytes. After putInt(300) the position and the limit are both 4, so zero bytes remain
        // even though the backing array holds four.
        QueryCondition condition = newCondition()
                .is("emptyByteBuffer", QueryCondition.Op.EQUAL, bb)
                .build();
        serializeAndCompare(condition, "(emptyByteBuffer = {\"$binary\":\"\"})");
    }

    @Test
    public void testSimpleConditionsFloat() {
        // A float keeps its $numberFloat tag, while the double in the next test is written as a
        // bare number, so float and double comparisons stay distinguishable after the round trip.
        QueryCondition condition = newCondition()
                .is("floatElem", QueryCondition.Op.LESS, 3.141592f)
                .build();
        serializeAndCompare(condition, "(floatElem < {\"$numberFloat\":3.141592})");
    }

    @Test
    public void testSimpleConditionsDouble() {
        QueryCondition condition = newCondition()
                .is("doubleElem", QueryCondition.Op.GREATER_OR_EQUAL, 3.141592653589793d)
                .build();
        serializeAndCompare(condition, "(doubleElem >= 3.141592653589793)");
    }

    @Test
    @Ignore("BigDecimal type not supported")
    public void testSimpleConditionsDecimal() {
        QueryCondition condition = newCondition()
                .is("deceimalElem", QueryCondition.Op.EQUAL,
                        new BigDecimal("3.141592653589793238462643383279502884197169399375105820974944592307816406286208998628034825342117068",
                                new MathContext(100)))
                .build();
        serializeAndCompare(condition, "(deceimalElem = " +
                "{\"$decimal\":\"3.141592653589793238462643383279502884197169399375105820974944592307816406286208998628034825342117068\"})");
    }

    @Test
    public void testSimpleConditionsDate() {
        // Dates serialize as $dateDay with only the day part, and times (next test) as $time, both
        // in the same text form they were parsed from.
        QueryCondition condition = newCondition()
                .is("dateElem", QueryCondition.Op.NOT_EQUAL, ODate.parse("1979-08-24"))
                .build();
        serializeAndCompare(condition, "(dateElem != {\"$dateDay\":\"1979-08-24\"})");
    }

    @Test
    public void testSimpleConditionsTime() {
        QueryCondition condition = newCondition()
                .is("timeElem", QueryCondition.Op.LESS_OR_EQUAL, OTime.parse("16:32:00"))
                .build();
        serializeAndCompare(condition, "(timeElem <= {\"$time\":\"16:32:00\"})");
    }

    @Test
    public void testSimpleConditionsTimestamp() {
        // The timestamp is normalised to UTC in the output: 16:32 at offset +05:30 becomes 11:02
        // with a Z suffix, and the zero milliseconds are kept as .000.
        QueryCondition condition = newCondition()
                .is("timestampElem", QueryCondition.Op.EQUAL, OTimestamp.parse("1979-08-24T16:32:00.000+05:30"))
                .build();
        serializeAndCompare(condition, "(timestampElem = {\"$date\":\"1979-08-24T11:02:00.000Z\"})");
    }

    @Test
    @Ignore("Interval type not supported")
    public void testSimpleConditionsInterval() {
        QueryCondition condition = newCondition()
                .is("intervalElem", QueryCondition.Op.GREATER, new OInterval(1239213L))
                .build();
        serializeAndCompare(condition, "(intervalElem > {\"$interval\":1239213})");
    }

    @Test
    public void testSimpleConditionsBinary() {
        // ByteBuffer.wrap leaves the position at zero, so all six bytes count as remaining and
        // appear in the expected $binary text, unlike the empty-buffer test above.
        QueryCondition condition = newCondition()
                .is("binaryElem", QueryCondition.Op.EQUAL, ByteBuffer.wrap(new byte[]{'a', 'd', 'i', 't', 'y', 'a'}))
                .build();
        serializeAndCompare(condition, "(binaryElem = {\"$binary\":\"aditya\"})");
    }

    @Test
    public void testSimpleConditionsMap() {
        // Map values serialize as a nested object in the map's iteration order, and each entry is
        // tagged the way a top-level value would be. The dob timestamp at +07:00 is shifted to
        // UTC, so 05:23 becomes 22:23 on the previous day.
        QueryCondition condition = newCondition()
                .equals("mapElem", ImmutableMap.of("name", "hulk", "weight", 526,
                        "id", 627131273323L, "dob", OTimestamp.parse("1979-10-12T05:23:00.122+07:00")))
                .build();
        serializeAndCompare(condition, "(mapElem = {" +
                "\"name\":\"hulk\",\"weight\":{\"$numberInt\":526},\"id\":{\"$numberLong\":627131273323}," +
                "\"dob\":{\"$date\":\"1979-10-11T22:23:00.122Z\"}})");
    }

    @Test
    public void testSimpleConditionsEmptyMap() {
        // An empty map still forms a real equality leaf, written as {}, rather than being dropped
        // from the condition.
        Map<String, ? extends Object> emptyMap = ImmutableMap.of();
        QueryCondition condition = newCondition()
                .equals("emptyMapElem", emptyMap)
                .build();
        serializeAndCompare(condition, "(emptyMapElem = {})");
    }

    @Test
    public void testSimpleConditionsArray() {
        // Array elements keep their list order and each carries its own type tag, so strings,
        // ints, timestamps, dates and times can share one array; the timestamp at +00:00 is
        // printed with a Z suffix.
        QueryCondition condition = newCondition()
                .equals("listElem", ImmutableList.of("January", 4, OTimestamp.parse("2015-03-14T20:12:21.000+00:00"),
                        ODate.parse("1969-12-31"), ODate.parse("1970-01-01"),
                        ODate.parse("1950-01-26"), OTime.parse("11:22:33")))
                .build();
        serializeAndCompare(condition, "(listElem = [\"January\",{\"$numberInt\":4}," +
                "{\"$date\":\"2015-03-14T20:12:21.000Z\"},{\"$dateDay\":\"1969-12-31\"}," +
                "{\"$dateDay\":\"1970-01-01\"},{\"$dateDay\":\"1950-01-26\"},{\"$time\":\"11:22:33\"}])");
    }

    @Test
    public void testSimpleConditionsEmptyArray() {
        // Like the empty map, an empty list stays a real leaf and is written as [].
        QueryCondition condition = newCondition()
                .equals("emptyListElem", ImmutableList.of())
                .build();
        serializeAndCompare(condition, "(emptyListElem = [])");
    }

    @Test
    public void testSimpleConditionsWithLike() {
        // like() turns the SQL-style pattern into a regex. The literal San is quoted between \Q
        // and \E, the trailing % becomes .*, and the whole is anchored with ^ and $, giving
        // ^\QSan\E.*$. The expected infix doubles each backslash.
        QueryCondition condition = newCondition()
                .like("likeElem", "San%")
                .build();
        serializeAndCompare(condition, "(likeElem MATCHES \"^\\\\QSan\\\\E.*$\")");
    }

    @Test
    public void testSimpleConditionsWithNotLike() {
        // Worked example: in %San__%, the leading % maps to .*, San is quoted, each _ maps to a
        // single dot, and the trailing % maps to .*. The two dots plus .* therefore print as ...*,
        // and notLike becomes NOT_MATCHES.
        QueryCondition condition = newCondition()
                .notLike("likeElem", "%San__%")
                .build();
        serializeAndCompare(condition, "(likeElem NOT_MATCHES \"^.*\\\\QSan\\\\E...*$\")");
    }

    @Test
    public void testSimpleConditionsRegexMatch() {
        // matches() passes the regex through as given, adding no quoting or anchors, unlike
        // like().
        QueryCondition condition = newCondition()
                .matches("patternElem", ".*peace$")
                .build();
        serializeAndCompare(condition, "(patternElem MATCHES \".*peace$\")");
    }

    @Test
    public void testSimpleConditionsRegecNonMatch() {
        QueryCondition condition = newCondition()
                .notMatches("antiPatternElem", ".*war.*")
                .build();
        serializeAndCompare(condition, "(antiPatternElem NOT_MATCHES \".*war.*\")");
    }
    @Test
    public void testSimpleConditionsRegexMatchId() {
        // Without cloneOptimized, a regex on _id stays an ordinary MATCHES leaf and appears in the
        // infix like a regex on any other field.
        QueryCondition condition = newCondition()
                .matches("_id", ".*peace$")
                .build();
        serializeAndCompare(condition, "(_id MATCHES \".*peace$\")");
    }

    @Test
    public void testSimpleConditionsRegecNonMatchId() {
        QueryCondition condition = newCondition()
                .notMatches("_id", ".*war.*")
                .build();
        serializeAndCompare(condition, "(_id NOT_MATCHES \".*war.*\")");
    }

    @Test
    public void testSimpleConditionsIn() {
        // in() expands into an OR of equality leaves, one per list element in list order. Each
        // value is tagged by its own type, so one list may mix types.
        QueryCondition condition = newCondition()
                .in("oneInTheListElem", ImmutableList.of(42, "42", new ODate(42l), new OTime(42l), new OTimestamp(42l)))
                .build();
        serializeAndCompare(condition, "((oneInTheListElem = {\"$numberInt\":42}) or (oneInTheListElem = \"42\") or " +
                "(oneInTheListElem = {\"$dateDay\":\"1969-12-31\"}) or (oneInTheListElem = {\"$time\":\"17:00:00.042\"}) " +
                "or (oneInTheListElem = {\"$date\":\"1970-01-01T00:00:00.042Z\"}))");
    }

    @Test
    public void testSimpleConditionsNotIn() {
        // notIn() is the mirror of in(): an AND of not-equal leaves, one per element, in list
        // order.
        QueryCondition condition = newCondition()
                .notIn("noneInTheListElem", ImmutableList.of("gold", "silver", "bronze"))
                .build();
        serializeAndCompare(condition, "((noneInTheListElem != \"gold\") and (noneInTheListElem != \"silver\") and " +
                "(noneInTheListElem != \"bronze\"))");
    }

    @Test(expected = IllegalArgumentException.class)
    public void testConditionCompoundingWihoutBlock() {
        // Two leaves chained directly, without and() or or(), have no block to join them. The
        // builder rejects this with the IllegalArgumentException the test expects.
        newCondition()
                .is("a", QueryCondition.Op.EQUAL, 6)
                .matches("b", "wrong_condition_grouping")
                .build();
    }

    @Test
    public void testConditionWithId() {
        QueryCondition condition = newCondition()
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, "pqr")
                .build();
        // cloneOptimized returns a copy in which _id comparisons that fit a row-key range are
        // removed from the tree and kept as that range. Here the only leaf is absorbed, so the
        // remaining condition is empty.
        condition = ((ConditionImpl) condition).cloneOptimized();
        assertTrue(condition.isEmpty());
        // Worked case: _id >= pqr gives start = encoded pqr and an empty stop, a scan from pqr to
        // the end of the table. The one-argument serializeAndCompare then expects the <EMPTY>
        // infix.
        checkAndGetRange(condition, encode("pqr"), EMPTY_BYTE_ARRAY);
        serializeAndCompare(condition);
    }

    @Test
    public void testConditionWithIdEqual() {
        QueryCondition condition = newCondition()
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.EQUAL, "pqr")
                .build();
        condition = ((ConditionImpl) condition).cloneOptimized();
        assertTrue(condition.isEmpty());
        // Equality becomes the narrowest range. The start is pqr and the stop is pqr followed by a
        // zero byte, the first key that sorts after pqr, which bounds the range to the key pqr
        // alone.
        checkAndGetRange(condition, encode("pqr"), encode("pqr\0"));
        serializeAndCompare(condition);
    }

    @Test
    public void testConditionWithIdNotEqual() {
        QueryCondition condition = newCondition()
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.NOT_EQUAL, "pqr")
                .build();
        // A not-equal test cannot be written as one contiguous range, so the leaf stays in the
        // condition (which is therefore not empty) and the range covers the whole table.
        condition = ((ConditionImpl) condition).cloneOptimized();
        assertTrue(!condition.isEmpty());
        checkAndGetRange(condition, EMPTY_BYTE_ARRAY, EMPTY_BYTE_ARRAY);
        serializeAndCompare(condition, "(_id != \"pqr\")");
    }

    @Test
    public void testConditionWithIdOnMatchesPrefix(){
        // No cloneOptimized call here: the row-key range for the anchored regex on _id is read
        // from the built condition directly. The MATCHES leaf itself remains, so the condition is
        // not empty.
        QueryCondition condition = newCondition()
                .matches(DocumentConstants.ID_FIELD,"^device.*")
                .build();
        assertFalse(condition.isEmpty());
        // Worked example: the fixed prefix device gives the start device. The stop increments the
        // last character, e to f, giving devicf, the first key past every key that starts with
        // device.
        checkAndGetRange(condition, encode("device"), encode("devicf"));
        serializeAndCompare(condition, "(_id MATCHES \"^device.*\")");
    }

    @Test
    public void testConditionWithIdOnMatchesContain(){
        QueryCondition condition = newCondition()
                .matches(DocumentConstants.ID_FIELD,"device")
                .build();
        assertFalse(condition.isEmpty());
        checkAndGetRange(condition, EMPTY_BYTE_ARRAY, EMPTY_BYTE_ARRAY);
        serializeAndCompare(condition, "(_id MATCHES \"device\")");
    }

    @Test
    public void testConditionWithIdOnLikePrefix(){
        // like(device%) produces the anchored regex ^\Qdevice\E.*$, and its fixed prefix yields
        // the same device-to-devicf range as the matches test above.
        QueryCondition condition = newCondition()
                .like(DocumentConstants.ID_FIELD,"device%")
                .build();
        assertFalse(condition.isEmpty());
        checkAndGetRange(condition, encode("device"), encode("devicf"));
        serializeAndCompare(condition, "(_id MATCHES \"^\\\\Qdevice\\\\E.*$\")");
    }

    @Test
    public void testConditionWithIdOnLikeContain(){
        // A leading % becomes ^.* at the start of the regex, so there is no fixed prefix and the
        // full-table range is used.
        QueryCondition condition = newCondition()
                .like(DocumentConstants.ID_FIELD,"%device")
                .build();
        assertFalse(condition.isEmpty());
        checkAndGetRange(condition, EMPTY_BYTE_ARRAY, EMPTY_BYTE_ARRAY);
        serializeAndCompare(condition, "(_id MATCHES \"^.*\\\\Qdevice\\\\E$\")");
    }

    @Test
    public void testConditionWithIdRange() {
        // Both bounds sit in one AND block, so after optimization they combine into the single
        // range from pqr up to uvw, and no condition remains.
        QueryCondition condition = newCondition()
                .and()
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, "pqr")
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, "uvw")
                .close()
                .build();
        condition = ((ConditionImpl) condition).cloneOptimized();
        assertTrue(condition.isEmpty());
        checkAndGetRange(condition, encode("pqr"), encode("uvw"));
        serializeAndCompare(condition);
    }

    @Test
    public void testConditionWithIdDisjointRange() {
        // An OR of two disjoint _id bounds would need two separate ranges. Instead the leaves stay
        // in the condition and one full-table range is returned, which checkAndGetRange accepts as
        // its single range.
        QueryCondition condition = newCondition()
                .or()
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, "pqr")
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER, "uvw")
                .close()
                .build();
        condition = ((ConditionImpl) condition).cloneOptimized();
        assertFalse(condition.isEmpty());
        checkAndGetRange(condition, EMPTY_BYTE_ARRAY, EMPTY_BYTE_ARRAY);
        serializeAndCompare(condition, "((_id < \"pqr\") or (_id > \"uvw\"))");
    }

    @Test
    public void testConditionWithIdReveseRange() {
        // The AND asks for keys below pqr and above uvw at the same time, which no key satisfies.
        // The range comes out with a start past its stop, and every leaf is absorbed, so the
        // remaining condition is empty.
        QueryCondition condition = newCondition()
                .and()
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, "pqr")
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER, "uvw")
                .close()
                .build();
        condition = ((ConditionImpl) condition).cloneOptimized();
        // The expected start is uvw followed by a zero byte, written through encodeStringBinary
        // with the \x00 escape, so a key equal to uvw falls below the strictly-greater bound.
        checkAndGetRange(condition, encodeStringBinary("uvw\\x00"), encode("pqr"));
        serializeAndCompare(condition);
    }

    @Test
    public void testMultiLevelAndConditionsOnId() {
        // Worked intersection: the inner block gives (abc, pqr) and the outer leaves give [rst,
        // xyz]. The larger start is rst and the smaller stop is pqr, so the optimized range runs
        // from rst to pqr. It is empty because the start exceeds the stop, and no leaf remains.
        QueryCondition condition = newCondition()
                .and()
                .and()
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER, "abc")
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, "pqr")
                .close()
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, "rst")
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS_OR_EQUAL, "xyz")
                .close()
                .build();
        // Holds the same four leaves, flat and in another order. The test expects the round trip
        // of the nested condition to equal it, so equality here does not depend on nesting of AND
        // blocks or on leaf order.
        QueryCondition sameCondition = newCondition()
                .and()
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, "rst")
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, "pqr")
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS_OR_EQUAL, "xyz")
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER, "abc")
                .close()
                .build();
        serializeAndCompare(condition, sameCondition);
        condition = ((ConditionImpl) condition).cloneOptimized();
        checkAndGetRange(condition, encode("rst"), encode("pqr"));
        serializeAndCompare(condition);
    }

    @Test
    public void testOrOfAndsConditionsOnId() {
        // Worked union: (abc, pqr) and [efg, xyz] overlap, so the OR merges them into one range
        // from the key just after abc to the key just after xyz. The leaves stay, as the non-empty
        // check and the full infix below show.
        QueryCondition condition = newCondition()
                .or()
                .and()
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER, "abc")
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, "pqr")
                .close()
                .and()
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, "efg")
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS_OR_EQUAL, "xyz")
                .close()
                .close()
                .build();
        condition = ((ConditionImpl) condition).cloneOptimized();
        assertFalse(condition.isEmpty());
        checkAndGetRange(condition, encodeStringBinary("abc\\x00"), encodeStringBinary("xyz\\x00"));
        serializeAndCompare(condition, "(((_id > \"abc\") and (_id < \"pqr\")) or ((_id >= \"efg\") and (_id <= \"xyz\")))");
    }

    @Test
    public void testMultiLevelCondition() {
        // This condition has no _id leaves. toString and asInfix give the same text: nested blocks
        // are parenthesised, and array indexes such as c.u.r[0].d and a.b[4] are kept in the
        // paths.
        QueryCondition condition = newComplexCondition1();
        assertEquals("((c.u.r != null) and (TYPE_OF(c.u.r) = ARRAY) and (c.u.r[0].d = 10.5) " +
                "and ((a.b[4] = {\"$numberInt\":4}) or (b.e.t = \"35\")))", condition.toString());
        serializeAndCompare(condition, "((c.u.r != null) and (TYPE_OF(c.u.r) = ARRAY) and (c.u.r[0].d = 10.5) and " +
                "((a.b[4] = {\"$numberInt\":4}) or (b.e.t = \"35\")))");
    }

    @Test
    public void testAddConditionToAnotherCondition() {
        QueryCondition inner = newComplexCondition1();
        // put a complex top level condition in new empty condition
        QueryCondition outer0 = newCondition().condition(inner).build();
        // Wrapping a complete condition in an otherwise empty builder adds no extra block: the
        // result prints the same infix and equals the inner condition.
        serializeAndCompare(outer0, "((c.u.r != null) and (TYPE_OF(c.u.r) = ARRAY) and (c.u.r[0].d = 10.5) " +
                "and ((a.b[4] = {\"$numberInt\":4}) or (b.e.t = \"35\")))");
        assertFalse(outer0.isEmpty());
        assertEquals(inner, outer0);

        // put complex condition in an and block with _id conditions
        QueryCondition outer1 = newCondition()
                .and()
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, "pqr")
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, "uvw")
                .condition(inner)
                .close()
                .build();
        // After cloneOptimized, the two _id bounds move into the row-key range and the AND block
        // holds only the inner condition. The result then equals inner itself, so no extra
        // single-child AND level is kept.
        outer1 = ((ConditionImpl) outer1).cloneOptimized();
        serializeAndCompare(outer1, "((c.u.r != null) and (TYPE_OF(c.u.r) = ARRAY) and (c.u.r[0].d = 10.5) " +
                "and ((a.b[4] = {\"$numberInt\":4}) or (b.e.t = \"35\")))");
        assertFalse(outer1.isEmpty());
        assertEquals(inner, outer1);

        // put complex condition in an and block with other field conditions
        QueryCondition outer2 = newCondition().and()
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, "pqr")
                .is("some.other.field", QueryCondition.Op.EQUAL, 25.69)
                .condition(inner)
                .close()
                .build();
        // Only the _id bound is absorbed here. The some.other.field leaf stays, so the result
        // differs from inner. It is compared with sameCondition2, which lists the inner leaves
        // flat inside the outer AND and is optimized the same way.
        outer2 = ((ConditionImpl) outer2).cloneOptimized();
        QueryCondition sameCondition2 = newCondition()
                .and()
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, "pqr")
                .is("some.other.field", QueryCondition.Op.EQUAL, 25.69)
                .exists("c.u.r")
                .typeOf("c.u.r", Type.ARRAY)
                .is("c.u.r[0].d", QueryCondition.Op.EQUAL, 10.5)
                .or()
                .is("a.b[4]", QueryCondition.Op.EQUAL, 4)
                .is("b.e.t", QueryCondition.Op.EQUAL, "35")
                .close()
                .close()
                .build();
        sameCondition2 = ((ConditionImpl) sameCondition2).cloneOptimized();
        serializeAndCompare(outer2, sameCondition2);
        assertFalse(outer2.isEmpty());
        assertNotEquals(inner, outer2);
    }

    @Test(expected = java.lang.IllegalArgumentException.class)
    public void testAddConditionToAnotherConditionFail() {
        QueryCondition inner = newComplexCondition1();
        // adding a condition after a leaf without an enclosing block fails
        newCondition()
                .is("abc", QueryCondition.Op.EQUAL, "pqr")
                .condition(inner)
                .build();
    }

    @Test
    public void testComplexMixCondition() {
        QueryCondition condition = newCondition()
                .and()
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER, "device001")
                .is("price", QueryCondition.Op.GREATER_OR_EQUAL, 75)
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, "user999")
                .or()
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER, "parts550")
                .is("price", QueryCondition.Op.LESS_OR_EQUAL, 100)
                .close()
                .close()
                .build();
        condition = ((ConditionImpl) condition).cloneOptimized();
        // Worked case: only the top-level _id bounds feed the range, which runs from the key just
        // after device001 up to user999. The _id > parts550 inside the OR cannot narrow the scan,
        // so it stays in the remaining condition with both price leaves.
        checkAndGetRange(condition, encodeStringBinary("device001\\x00"), encode("user999"));
        serializeAndCompare(condition, "((price >= {\"$numberInt\":75}) and ((_id > \"parts550\") or " +
                "(price <= {\"$numberInt\":100})))");
    }

    @Test
    public void testAsJsonString() {
        QueryCondition condition = newCondition()
                .and()
                .is("price", QueryCondition.Op.GREATER, 75)
                .is("length", QueryCondition.Op.GREATER_OR_EQUAL, 5)
                .is("width", QueryCondition.Op.LESS, 7)
                .is("height", QueryCondition.Op.LESS_OR_EQUAL, 1)
                .is("weight", QueryCondition.Op.EQUAL, 2)
                .is("depth", QueryCondition.Op.NOT_EQUAL, 4)
                .is("w", QueryCondition.Op.GREATER, 8)
                .or()
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER, "parts550")
                .is("usage", QueryCondition.Op.EQUAL, 100)
                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, "parts550")
                .is("quanitiy", QueryCondition.Op.LESS_OR_EQUAL, 100)
                .close()
                .close()
                .build();
        // The JSON text is parsed back by ConditionParser. serializeAndCompare then serializes the
        // builder-made condition, parses it, and requires the result to equal the JSON-parsed one,
        // covering all six comparison operators and a nested OR.
        String conditionAsJsonString = condition.asJsonString();
        ConditionParser condParser = new ConditionParser();
        QueryCondition parsedCondition = condParser.parseCondition(conditionAsJsonString);
        serializeAndCompare(condition, parsedCondition);
    }

    // --------------------------------------------------------
    // --- UTILITY METHODS --------------------------------
    // --------------------------------------------------------

    private byte[] encode(String in) {
        // Encodes an _id string the same way the range code does, so expected start and stop rows
        // compare byte for byte with the output of getRowkeyRanges.
        return IdCodec.encodeAsBytes(in);
    }

    /**
     * Used where an expected bound has a zero byte appended; the argument is text in which \x00
     * stands for that byte.
     */
    private byte[] encodeStringBinary(String in) {
        return IdCodec.encodeStringBinary(in);
    }

    /**
     * Shorthand for conditions expected to be empty after optimization; <EMPTY> is the infix such
     * a condition prints.
     */
    private void serializeAndCompare(QueryCondition condition) {
        serializeAndCompare(condition, "<EMPTY>");
    }

    /**
     * Compares the round-tripped form of condition with a different but equivalent condition.
     * Unlike the infix variant, it neither checks that condition equals its own round trip nor
     * compares any text.
     */
    private void serializeAndCompare(QueryCondition condition, QueryCondition sameCondition) {
        _logger.info("Serializing condition\n{}", ((ConditionImpl) condition).asPrefix());
        ByteBuffer serialized = ((ConditionImpl) condition).getDescriptor().getSerialized();
        QueryCondition newCondition = ConditionImpl.parseFrom(serialized);
        assertEquals(sameCondition, newCondition);
    }

    /**
     * Logs the prefix form, serializes the descriptor, parses it back, and requires equality with
     * the original, then checks the original's infix. Because the equality assertion runs first, a
     * failed round trip is reported even when the infix would match.
     */
    private void serializeAndCompare(QueryCondition condition, String infix) {
        _logger.info("Serializing condition\n{}", ((ConditionImpl) condition).asPrefix());
        ByteBuffer serialized = ((ConditionImpl) condition).getDescriptor().getSerialized();
        QueryCondition newCondition = ConditionImpl.parseFrom(serialized);
        assertEquals(condition, newCondition);
        assertEquals(infix, ((ConditionImpl) condition).asInfix());
    }

    /**
     * Fails unless exactly one range is produced, then checks its start and stop byte for byte. An
     * empty array in either position stands for an open bound.
     */
    private RowkeyRange checkAndGetRange(QueryCondition condition, byte[] start, byte[] stop) {
        List<RowkeyRange> rowkeyRanges = ((ConditionImpl) condition).getRowkeyRanges();
        assertEquals(1, rowkeyRanges.size());
        RowkeyRange rowkeyRange = rowkeyRanges.get(0);
        _logger.info("{}", rowkeyRange);
        assertArrayEquals(start, rowkeyRange.getStartRow());
        assertArrayEquals(stop, rowkeyRange.getStopRow());
        return rowkeyRange;
    }

    /**
     * Shared fixture used as the inner condition by several tests: an AND holding an exists test,
     * a type test, an equality on an array-indexed path, and a nested OR.
     */
    private QueryCondition newComplexCondition1() {
        return newCondition()
                .and()
                .exists("c.u.r")
                .typeOf("c.u.r", Type.ARRAY)
                .is("c.u.r[0].d", QueryCondition.Op.EQUAL, 10.5)
                .or()
                .is("a.b[4]", QueryCondition.Op.EQUAL, 4)
                .is("b.e.t", QueryCondition.Op.EQUAL, "35")
                .close()
                .close()
                .build();
    }

    /**
     * Bundles the three-field index setup reused by the regex and like tests: x.a ascending, x.b
     * descending and x.c ascending, with matching field descriptors and an encoder initialised
     * from the same flags.
     */
    class SeondaryIndexTestHelper {
        String[] fieldPath;
        boolean[] descendingOrder;
        Order[] order;
        ImmutableList<IndexFieldDesc> partitionKeys;
        IndexRowKeyEncoder encoder;
        SeondaryIndexTestHelper() {
            fieldPath = new String[] { "x.a", "x.b", "x.c"};
            descendingOrder = new boolean[]{ false, true, false };
            // The Order values are derived from descendingOrder so that the descriptors given to
            // setPartitionKeys and the encoder used for expected ranges agree on each field's
            // direction. Changing one array without the other would make expected and calculated
            // ranges diverge.
            order = new Order[] {
                    descendingOrder[0] ? Order.Desc : Order.Asc,
                    descendingOrder[1] ? Order.Desc : Order.Asc,
                    descendingOrder[2] ? Order.Desc : Order.Asc
            };
            partitionKeys =
                    ImmutableList.<IndexFieldDesc>of(
                            new IndexFieldDescImpl(fieldPath[0], 0, order[0], false, false, null),
                            new IndexFieldDescImpl(fieldPath[1], 0, order[1], false, false, null),
                            new IndexFieldDescImpl(fieldPath[2], 0, order[2], false, false, null));
            encoder = new IndexRowKeyEncoder();
            encoder.init(0, descendingOrder);
        }
    }

    private void checkRangeCalculationResults(
            RowkeyRange[] expectedRanges, List<RowkeyRange> calculatedRanges) {
        // Array overload; it wraps the expected ranges in a list view and delegates.
        checkRangeCalculationResults(Arrays.asList(expectedRanges), calculatedRanges);
    }

    /**
     * Compares expected and calculated ranges position by position, so the order of the ranges
     * matters as well as their bytes.
     */
    private void checkRangeCalculationResults(
            List<RowkeyRange> expectedRanges, List<RowkeyRange> calculatedRanges) {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);

        out.println("");
        out.println("The ranges:");

        // A size mismatch fails here, before any per-range detail is written to the log.
        assertEquals(expectedRanges.size(), calculatedRanges.size());
        boolean match = true;
        for (int i = 0; i < calculatedRanges.size(); i++) {
            RowkeyRange calc = calculatedRanges.get(i);
            RowkeyRange exp = expectedRanges.get(i);
            if (!calc.equals(exp)) {
                out.println("Failure for rowkey range " + i);
            }
            out.println("c"+i+" start: '"+Arrays.toString(calc.getStartRow())+"', stop: '"+Arrays.toString(calc.getStopRow())+"'");
            out.println("e"+i+" start: '"+Arrays.toString(exp.getStartRow())+"', stop: '"+Arrays.toString(exp.getStopRow())+"'");

            // Every pair is printed and the mismatch flag accumulated, so the debug log shows all
            // ranges before the single assertion at the end fails.
            match = match && calc.equals(exp);
        }
        out.println("Done!");
        out.close();
        _logger.debug(sw.toString());
        Assert.assertTrue(match);
    }

    // requires in calling Java ojai 
    // * value to be encoded by DBValueBuilderImpl.KeyValueBuilder.initFrom 
    private List<RowkeyRange> getRowKeyRange(IndexRowKeyEncoder encoder, int numHashPartitions, CompareOpProto op, KeyValue value) {
	// Asks the encoder for the range of one comparison on the first index field (field index 0).
	List<RowkeyRange> rrl = encoder.getRowKeyRange(op, value, 0);
	// With hash partitions, getHashedRowKeyRanges spreads the plain ranges over the partitions.
	// With zero or fewer partitions they are returned as they are, which the two-argument overload
	// relies on by passing 0.
	return (numHashPartitions > 0 ? IndexRowKeyEncoder.getHashedRowKeyRanges(rrl, numHashPartitions) : rrl);
    }
    private List<RowkeyRange> getRowKeyRange(IndexRowKeyEncoder encoder, CompareOpProto op, KeyValue value) {
	return getRowKeyRange(encoder, 0, op, value);
    }

    /**
     * Like the overloads above but for any index field and without hash spreading; tests use it to
     * build per-field pieces that they concatenate into composite keys.
     */
    private List<RowkeyRange> getRowKeyRange(IndexRowKeyEncoder encoder, CompareOpProto op, KeyValue value, int fieldIndex) {
        return encoder.getRowKeyRange(op, value, fieldIndex);
    }

    @Test
    public void testSecIdxRangeCalculation() {
        // Two-field index, x.a ascending and x.b descending. Every condition below touches only
        // x.a, and each expected range is assembled from encoder calls on field 0.
        String fieldPath1 = "x.a";
        String fieldPath2 = "x.b";

        com.google.common.collect.ImmutableList<IndexFieldDesc> partitionKeys =
                ImmutableList.<IndexFieldDesc>of(
                        new IndexFieldDescImpl(fieldPath1, 1, Order.Asc, false, false, null),
                        new IndexFieldDescImpl(fieldPath2, 2, Order.Desc, false, false, null));

        boolean[] descendingOrder = new boolean[]{ false, true };
        IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
        encoder.init(0, descendingOrder);
        // The encoder's own range for x.a >= rst is the expected answer: a single leaf must map to
        // exactly that range.
        List<RowkeyRange> expectedRangeList = getRowKeyRange(encoder, CompareOpProto.GREATER_OR_EQUAL, KeyValueBuilder.initFrom("rst"));
        assertEquals(1, expectedRangeList.size());
        RowkeyRange[] expectedRanges = expectedRangeList.toArray(new RowkeyRange[expectedRangeList.size()]);
        // The builder is left open so that setPartitionKeys can attach the index fields before
        // build() is called. getRowkeyRanges is read only after that.
        QueryCondition condition = newCondition()
                .is(fieldPath1,
                        QueryCondition.Op.GREATER_OR_EQUAL, "rst");
        ((ConditionImpl)condition).setPartitionKeys(encoder.getVersion(), partitionKeys).build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();
        checkRangeCalculationResults(expectedRanges, calculatedRanges);

        expectedRangeList = getRowKeyRange(encoder, CompareOpProto.LESS_OR_EQUAL, KeyValueBuilder.initFrom("rst"));
        assertEquals(1, expectedRangeList.size());
        expectedRanges = expectedRangeList.toArray(new RowkeyRange[expectedRangeList.size()]);
        condition = newCondition()
                .is(fieldPath1,
                        QueryCondition.Op.LESS_OR_EQUAL, "rst");
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys).build();
        calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();
        checkRangeCalculationResults(expectedRanges, calculatedRanges);

        expectedRangeList = getRowKeyRange(encoder, CompareOpProto.GREATER, KeyValueBuilder.initFrom("rst"));
        assertEquals(1, expectedRangeList.size());
        expectedRanges = expectedRangeList.toArray(new RowkeyRange[expectedRangeList.size()]);
        condition = newCondition()
                .is(fieldPath1,
                        QueryCondition.Op.GREATER, "rst");
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys).build();
        calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();
        checkRangeCalculationResults(expectedRanges, calculatedRanges);

        expectedRangeList = getRowKeyRange(encoder, CompareOpProto.LESS, KeyValueBuilder.initFrom("rst"));
        assertEquals(1, expectedRangeList.size());
        expectedRanges = expectedRangeList.toArray(new RowkeyRange[expectedRangeList.size()]);
        condition = newCondition()
                .is(fieldPath1,
                        QueryCondition.Op.LESS, "rst");
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys).build();
        calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();
        checkRangeCalculationResults(expectedRanges, calculatedRanges);

	// Worked AND: x.a > abc and x.a < rst intersect to one range, starting where the > abc range
	// starts and stopping where the < rst range stops.
	List<RowkeyRange> rangeList = new ArrayList<RowkeyRange>(getRowKeyRange(encoder, CompareOpProto.GREATER, KeyValueBuilder.initFrom("abc")));
        assertEquals(1, rangeList.size());
        rangeList.addAll(getRowKeyRange(encoder, CompareOpProto.LESS, KeyValueBuilder.initFrom("rst")));
        assertEquals(2, rangeList.size());
        RowkeyRange ranges[] = rangeList.toArray(new RowkeyRange[rangeList.size()]);
	expectedRanges = new RowkeyRange[] { new RowkeyRange(ranges[0].getStartRow(), ranges[1].getStopRow()) };
        condition = newCondition()
                .and()
                .is(fieldPath1,
                        QueryCondition.Op.GREATER, "abc")
                .is(fieldPath1,
                        QueryCondition.Op.LESS, "rst")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys) .build();
        calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();
        checkRangeCalculationResults(expectedRanges, calculatedRanges);

	// Every value is above abc or below rst, so this OR covers all values. The expected single
	// range runs from the start of the < rst range to the stop of the > abc range, the union of
	// the two.
	rangeList = new ArrayList<RowkeyRange>(getRowKeyRange(encoder, CompareOpProto.GREATER, KeyValueBuilder.initFrom("abc")));
        assertEquals(1, rangeList.size());
        rangeList.addAll(getRowKeyRange(encoder, CompareOpProto.LESS, KeyValueBuilder.initFrom("rst")));
        assertEquals(2, rangeList.size());
        ranges = rangeList.toArray(new RowkeyRange[rangeList.size()]);
	expectedRanges = new RowkeyRange[] { new RowkeyRange(ranges[1].getStartRow(), ranges[0].getStopRow()) }; 
        condition = newCondition()
                .or()
                .is(fieldPath1,
                        QueryCondition.Op.GREATER, "abc")
                .is(fieldPath1,
                        QueryCondition.Op.LESS, "rst")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys).build();
        calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();
        checkRangeCalculationResults(expectedRanges, calculatedRanges);

	// x.a < abc and x.a > rst cannot both hold, so the expected result is the EMPTY_TABLE_RANGE
	// entry copied into a one-slot array.
	expectedRanges = new RowkeyRange[1];
	EMPTY_TABLE_RANGE.toArray(expectedRanges);
        condition = newCondition()
                .and()
                .is(fieldPath1,
                        QueryCondition.Op.LESS, "abc")
                .is(fieldPath1,
                        QueryCondition.Op.GREATER, "rst")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys) .build();
        calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();
        checkRangeCalculationResults(expectedRanges, calculatedRanges);

        // The OR of the same disjoint bounds cannot be merged, so two ranges are expected: the <
        // abc range first, then the > rst range.
        expectedRangeList =
            new ArrayList<RowkeyRange>(getRowKeyRange(encoder, CompareOpProto.LESS, KeyValueBuilder.initFrom("abc")));
        assertEquals(1, expectedRangeList.size());
        expectedRangeList.addAll(getRowKeyRange(encoder, CompareOpProto.GREATER,
                                                KeyValueBuilder.initFrom("rst")));
        assertEquals(2, expectedRangeList.size());
        expectedRanges =
            expectedRangeList.toArray(new RowkeyRange[expectedRangeList.size()]);
        condition = newCondition()
                .or()
                .is(fieldPath1,
                        QueryCondition.Op.LESS, "abc")
                .is(fieldPath1,
                        QueryCondition.Op.GREATER, "rst")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys) .build();
        calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();
        checkRangeCalculationResults(expectedRanges, calculatedRanges);

	// Worked nested AND: (abc, rst) intersected with (pqr, xyz) leaves (pqr, rst), so the expected
	// range takes its start from > pqr and its stop from < rst.
	rangeList = new ArrayList<RowkeyRange>(getRowKeyRange(encoder, CompareOpProto.GREATER, KeyValueBuilder.initFrom("pqr")));
        assertEquals(1, rangeList.size());
        rangeList.addAll(getRowKeyRange(encoder, CompareOpProto.LESS, 
					KeyValueBuilder.initFrom("rst")));
        assertEquals(2, rangeList.size());
        ranges = rangeList.toArray(new RowkeyRange[rangeList.size()]);
	expectedRanges = new RowkeyRange[] { new RowkeyRange(ranges[0].getStartRow(), ranges[1].getStopRow()) };
        condition = newCondition()
                .and()
                .and()
                .is(fieldPath1,
                        QueryCondition.Op.GREATER, "abc")
                .is(fieldPath1,
                        QueryCondition.Op.LESS, "rst")
                .close()
                .is(fieldPath1,
                        QueryCondition.Op.GREATER, "pqr")
                .is(fieldPath1,
                        QueryCondition.Op.LESS, "xyz")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys) .build();
        calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();
        checkRangeCalculationResults(expectedRanges, calculatedRanges);

	// (abc, rst) and [rst, xyz) share no value, because < rst excludes rst itself, so the
	// intersection is empty.
	expectedRanges = new RowkeyRange[1];
	EMPTY_TABLE_RANGE.toArray(expectedRanges);
        condition = newCondition()
                .and()
                .and()
                .is(fieldPath1,
                        QueryCondition.Op.GREATER, "abc")
                .is(fieldPath1,
                        QueryCondition.Op.LESS, "rst")
                .close()
                .is(fieldPath1,
                        QueryCondition.Op.GREATER_OR_EQUAL, "rst")
                .is(fieldPath1,
                        QueryCondition.Op.LESS, "xyz")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys).build();
        calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();
        checkRangeCalculationResults(expectedRanges, calculatedRanges);

	// Worked four-way intersection: (abc, rst), (pqr, xyz), (bcd, rss) and (pqs, xyz) have
	// greatest lower bound pqs and least upper bound rss, giving one range from > pqs to < rss.
	rangeList = new ArrayList<RowkeyRange>(getRowKeyRange(encoder, CompareOpProto.GREATER, KeyValueBuilder.initFrom("pqs")));
        assertEquals(1, rangeList.size());
        rangeList.addAll(getRowKeyRange(encoder, CompareOpProto.LESS, 
					KeyValueBuilder.initFrom("rss")));
        assertEquals(2, rangeList.size());
        ranges = rangeList.toArray(new RowkeyRange[rangeList.size()]);
	expectedRanges = new RowkeyRange[] { new RowkeyRange(ranges[0].getStartRow(), ranges[1].getStopRow()) };

        condition = newCondition()
                .and()
                .and()
                .and()
                .is(fieldPath1,
                        QueryCondition.Op.GREATER, "abc")
                .is(fieldPath1,
                        QueryCondition.Op.LESS, "rst")
                .close()
                .is(fieldPath1,
                        QueryCondition.Op.GREATER, "pqr")
                .is(fieldPath1,
                        QueryCondition.Op.LESS, "xyz")
                .close()
                .and()
                .and()
                .is(fieldPath1,
                        QueryCondition.Op.GREATER, "bcd")
                .is(fieldPath1,
                        QueryCondition.Op.LESS, "rss")
                .close()
                .is(fieldPath1,
                        QueryCondition.Op.GREATER, "pqs")
                .is(fieldPath1,
                        QueryCondition.Op.LESS, "xyz")
                .close()
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys) .build();
        calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();
        checkRangeCalculationResults(expectedRanges, calculatedRanges);

	// This is the OR of the same two groups. The first group gives (pqr, rst) and the second gives
	// (pqs, rss), which lies inside it, so the union is just (pqr, rst).
	rangeList = new ArrayList<RowkeyRange>(getRowKeyRange(encoder, CompareOpProto.GREATER, KeyValueBuilder.initFrom("pqr")));
	rangeList.addAll(getRowKeyRange(encoder, CompareOpProto.LESS, KeyValueBuilder.initFrom("rst")));
        ranges = rangeList.toArray(new RowkeyRange[rangeList.size()]);
	expectedRanges = new RowkeyRange[] { new RowkeyRange(ranges[0].getStartRow(), ranges[1].getStopRow()) };
        condition = newCondition()
                .or()
                .and()
                .and()
                .is(fieldPath1,
                        QueryCondition.Op.GREATER, "abc")
                .is(fieldPath1,
                        QueryCondition.Op.LESS, "rst")
                .close()
                .is(fieldPath1,
                        QueryCondition.Op.GREATER, "pqr")
                .is(fieldPath1,
                        QueryCondition.Op.LESS, "xyz")
                .close()
                .and()
                .and()
                .is(fieldPath1,
                        QueryCondition.Op.GREATER, "bcd")
                .is(fieldPath1,
                        QueryCondition.Op.LESS, "rss")
                .close()
                .is(fieldPath1,
                        QueryCondition.Op.GREATER, "pqs")
                .is(fieldPath1,
                        QueryCondition.Op.LESS, "xyz")
                .close()
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys) .build();
        calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();
        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }

    @Test
    public void testSecIdxRangeCalculation2() {
        // Both fields are descending. A single equality on x.a should give exactly the encoder's
        // equality range for field 0.
        String fieldPath[] = new String[] { "x.a", "x.b" };
        boolean[] descendingOrder = new boolean[]{ true, true };
        Order[] order = new Order[] {
                descendingOrder[0] ? Order.Desc : Order.Asc,
                descendingOrder[1] ? Order.Desc : Order.Asc,
        };
        com.google.common.collect.ImmutableList<IndexFieldDesc> partitionKeys =
                ImmutableList.<IndexFieldDesc>of(
                        new IndexFieldDescImpl(fieldPath[0], 1, order[0], false, false, null),
                        new IndexFieldDescImpl(fieldPath[1], 2, order[1], false, false, null));
        IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
        encoder.init(0, descendingOrder);

        List<RowkeyRange> expectedRanges = getRowKeyRange(encoder, CompareOpProto.EQUAL, KeyValueBuilder.initFrom("5"));
        assertEquals(1, expectedRanges.size());

        QueryCondition condition = newCondition()
                .is(fieldPath[0],
                        QueryCondition.Op.EQUAL, "5");
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys).build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();
        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }

    @Test
    public void testSecIdxRangeCalculation3() {
        // x.a is descending and x.b ascending. x.a is bounded by > abc rather than fixed by an
        // equality, so the x.b bound cannot narrow the composite key and only the x.a range is
        // expected.
        String fieldPath[] = new String[] { "x.a", "x.b" };
        boolean[] descendingOrder = new boolean[]{ true, false };
        Order[] order = new Order[] {
                descendingOrder[0] ? Order.Desc : Order.Asc,
                descendingOrder[1] ? Order.Desc : Order.Asc,
        };
        com.google.common.collect.ImmutableList<IndexFieldDesc> partitionKeys =
                ImmutableList.<IndexFieldDesc>of(
                        new IndexFieldDescImpl(fieldPath[0], 1, order[0], false, false, null),
                        new IndexFieldDescImpl(fieldPath[1], 2, order[1], false, false, null));
        IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
        encoder.init(0, descendingOrder);

        // Only the field-0 range for > abc is built as the expectation; no x.b piece is
        // concatenated to it.
        List<RowkeyRange> expectedRanges =
            new ArrayList<RowkeyRange>(encoder.getRowKeyRange(CompareOpProto.GREATER, KeyValueBuilder.initFrom("abc"), 0));
        assertEquals(1, expectedRanges.size());

        QueryCondition condition = newCondition()
                .and()
                .is(fieldPath[0],
                        QueryCondition.Op.GREATER, "abc")
                .is(fieldPath[1],
                        QueryCondition.Op.LESS, "rst")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys) .build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();
        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }

    @Test
    public void testSecIdxRangeCalculation4() {
        // Equalities on both fields fix the whole key prefix, so the expected range is a composite
        // of the x.a equality and the x.b equality range.
        String fieldPath[] = new String[] { "x.a", "x.b" };
        boolean[] descendingOrder = new boolean[]{ false, true };
        Order[] order = new Order[] {
                descendingOrder[0] ? Order.Desc : Order.Asc,
                descendingOrder[1] ? Order.Desc : Order.Asc,
        };
        com.google.common.collect.ImmutableList<IndexFieldDesc> partitionKeys =
                ImmutableList.<IndexFieldDesc>of(
                        new IndexFieldDescImpl(fieldPath[0], 2, order[0], false, false, null),
                        new IndexFieldDescImpl(fieldPath[1], 2, order[1], false, false, null));
        IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
        encoder.init(0, descendingOrder);

	List<RowkeyRange> rangeList =
	    new ArrayList<RowkeyRange>(encoder.getRowKeyRange(CompareOpProto.EQUAL, KeyValueBuilder.initFrom("abc"), 0));
        assertEquals(1, rangeList.size());
        rangeList.addAll(encoder.getRowKeyRange(CompareOpProto.EQUAL, KeyValueBuilder.initFrom("rst"), 1));
        assertEquals(2, rangeList.size());

        // This composite rule is used throughout: start = prefix start + last-field start, and
        // stop = prefix start + last-field stop. The prefix start appears on both ends because an
        // equality prefix is the same encoded value at each end.
        RowkeyRange expectedRanges[] =
        new RowkeyRange[] { new RowkeyRange(Bytes.concatenate(rangeList.get(0).getStartRow(), rangeList.get(1).getStartRow()),
                Bytes.concatenate(rangeList.get(0).getStartRow(), rangeList.get(1).getStopRow()))
        };

        QueryCondition condition = newCondition()
                .and()
                .is(fieldPath[0],
                        QueryCondition.Op.EQUAL, "abc")
                .is(fieldPath[1],
                        QueryCondition.Op.EQUAL, "rst")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys) .build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();
        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }


    @Test
    public void testSecIdxRangeCalculation5() {
        // The second branch of this OR adds x.b = rst to x.a = abc. The expected ranges are the
        // plain x.a equality ranges for xyz and abc, so the x.b leaf inside that branch does not
        // refine its range.
        String fieldPath[] = new String[] { "x.a", "x.b" };
        boolean[] descendingOrder = new boolean[]{ true, true };
        Order[] order = new Order[] {
                descendingOrder[0] ? Order.Desc : Order.Asc,
                descendingOrder[1] ? Order.Desc : Order.Asc,
        };
        com.google.common.collect.ImmutableList<IndexFieldDesc> partitionKeys =
                ImmutableList.<IndexFieldDesc>of(
                        new IndexFieldDescImpl(fieldPath[0], 2, order[0], false, false, null),
                        new IndexFieldDescImpl(fieldPath[1], 2, order[1], false, false, null));
        IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
        encoder.init(0, descendingOrder);

        // The expected order follows the OR's branch order, xyz then abc, and each entry is a
        // field-0 equality range.
        List<RowkeyRange> expectedRanges =
            new ArrayList<RowkeyRange>(encoder.getRowKeyRange(CompareOpProto.EQUAL, KeyValueBuilder.initFrom("xyz"), 0));
        assertEquals(1, expectedRanges.size());
        expectedRanges.addAll(encoder.getRowKeyRange(CompareOpProto.EQUAL, KeyValueBuilder.initFrom("abc"), 0));
        assertEquals(2, expectedRanges.size());

        QueryCondition condition = newCondition()
                .or()
                .is(fieldPath[0],
                        QueryCondition.Op.EQUAL, "xyz")
                   .and()
                .is(fieldPath[0],
                        QueryCondition.Op.EQUAL, "abc")
                .is(fieldPath[1],
                        QueryCondition.Op.EQUAL, "rst")
                .close()
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys) .build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();
        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }

    @Test
    public void testSecIdxRangeCalculation6() {
        // Expected: one range per x.a equality (xyz and abc), each extended with the outer x.b <
        // rs range. The x.b > jh bound inside the OR branch does not appear in the expected keys.
        String fieldPath[] = new String[] { "x.a", "x.b" };
        boolean[] descendingOrder = new boolean[]{ true, true };
        Order[] order = new Order[] {
                descendingOrder[0] ? Order.Desc : Order.Asc,
                descendingOrder[1] ? Order.Desc : Order.Asc,
        };
        com.google.common.collect.ImmutableList<IndexFieldDesc> partitionKeys =
                ImmutableList.<IndexFieldDesc>of(
                        new IndexFieldDescImpl(fieldPath[0], 1, order[0], false, false, null),
                        new IndexFieldDescImpl(fieldPath[1], 2, order[1], false, false, null));
        IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
        encoder.init(0, descendingOrder);

        List<RowkeyRange> rangeList =
            new ArrayList<RowkeyRange>(encoder.getRowKeyRange(CompareOpProto.EQUAL, KeyValueBuilder.initFrom("xyz"), 0));
        assertEquals(1, rangeList.size());
        rangeList.addAll(encoder.getRowKeyRange(CompareOpProto.EQUAL, KeyValueBuilder.initFrom("abc"), 0));
        assertEquals(2, rangeList.size());
        rangeList.addAll(encoder.getRowKeyRange(CompareOpProto.LESS, KeyValueBuilder.initFrom("rs"), 1));
        assertEquals(3, rangeList.size());

        // rangeList.get(2) is the shared x.b < rs piece. It is appended to the xyz start for the
        // first range and to the abc start for the second.
        RowkeyRange expectedRanges[] = new RowkeyRange[] { 
			new RowkeyRange(Bytes.concatenate(rangeList.get(0).getStartRow(), rangeList.get(2).getStartRow()),
					Bytes.concatenate(rangeList.get(0).getStartRow(), rangeList.get(2).getStopRow())),
                        new RowkeyRange(Bytes.concatenate(rangeList.get(1).getStartRow(), rangeList.get(2).getStartRow()),
					Bytes.concatenate(rangeList.get(1).getStartRow(), rangeList.get(2).getStopRow()))
        };

        QueryCondition condition = newCondition()
                .and()
                .or()
                .is(fieldPath[0],
                        QueryCondition.Op.EQUAL, "xyz")
                   .and()
                .is(fieldPath[0],
                        QueryCondition.Op.EQUAL, "abc")
                .is(fieldPath[1],
                        QueryCondition.Op.GREATER, "jh")
                .close()
                .close()
                .is(fieldPath[1],
                        QueryCondition.Op.LESS, "rs")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys) .build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();
        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }

    @Test
    public void testSecIdxRangeCalculation7() {
        // All three fields are descending. x.c < rs cannot extend the keys because x.b has no
        // equality, so the expected ranges are only the x.a equality ranges for xyz and abc.
        String fieldPath[] = new String[] { "x.a", "x.b", "x.c" };
        boolean[] descendingOrder = new boolean[]{ true, true, true };
        Order[] order = new Order[] {
                descendingOrder[0] ? Order.Desc : Order.Asc,
                descendingOrder[1] ? Order.Desc : Order.Asc,
                descendingOrder[2] ? Order.Desc : Order.Asc
        };
        com.google.common.collect.ImmutableList<IndexFieldDesc> partitionKeys =
                ImmutableList.<IndexFieldDesc>of(
                        new IndexFieldDescImpl(fieldPath[0], 2, order[0], false, false, null),
                        new IndexFieldDescImpl(fieldPath[1], 2, order[1], false, false, null),
                        new IndexFieldDescImpl(fieldPath[2], 2, order[2], false, false, null));
        IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
        encoder.init(0, descendingOrder);

        List<RowkeyRange> expectedRanges =
            new ArrayList<RowkeyRange>(encoder.getRowKeyRange(CompareOpProto.EQUAL, KeyValueBuilder.initFrom("xyz"), 0));
        assertEquals(1, expectedRanges.size());
        expectedRanges.addAll(encoder.getRowKeyRange(CompareOpProto.EQUAL, KeyValueBuilder.initFrom("abc"), 0));
        assertEquals(2, expectedRanges.size());

        QueryCondition condition = newCondition()
                .and()
                .or()
                .is(fieldPath[0],
                        QueryCondition.Op.EQUAL, "xyz")
                   .and()
                .is(fieldPath[0],
                        QueryCondition.Op.EQUAL, "abc")
                .is(fieldPath[1],
                        QueryCondition.Op.GREATER, "jh")
                .close()
                .close()
                .is(fieldPath[2],
                        QueryCondition.Op.LESS, "rs")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys).build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();

        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }

    @Test
    public void testSecIdxRangeCalculation8() {
        // x.a and x.c are descending and x.b ascending. Equalities on all three fields give one
        // range whose start and stop share the concatenated x.a and x.b prefix and differ only in
        // the x.c part.
        String fieldPath[] = new String[] { "x.a", "x.b", "x.c" };
        boolean[] descendingOrder = new boolean[]{ true, false, true };
        Order[] order = new Order[] {
                descendingOrder[0] ? Order.Desc : Order.Asc,
                descendingOrder[1] ? Order.Desc : Order.Asc,
                descendingOrder[2] ? Order.Desc : Order.Asc
        };
        com.google.common.collect.ImmutableList<IndexFieldDesc> partitionKeys =
                ImmutableList.<IndexFieldDesc>of(
                        new IndexFieldDescImpl(fieldPath[0], 2, order[0], false, false, null),
                        new IndexFieldDescImpl(fieldPath[1], 2, order[1], false, false, null),
                        new IndexFieldDescImpl(fieldPath[2],  0, order[2], false, false, null));
        IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
        encoder.init(0, descendingOrder);
	
	List<RowkeyRange> rangeList = 
	    new ArrayList<RowkeyRange>(encoder.getRowKeyRange(CompareOpProto.EQUAL, KeyValueBuilder.initFrom("abc"), 0));
        assertEquals(1, rangeList.size());
        rangeList.addAll(encoder.getRowKeyRange(CompareOpProto.EQUAL, 
						KeyValueBuilder.initFrom("rst"), 1));
        assertEquals(2, rangeList.size());
        rangeList.addAll(encoder.getRowKeyRange(CompareOpProto.EQUAL, 
						KeyValueBuilder.initFrom("klm"), 2));
        assertEquals(3, rangeList.size());

        // The nested concatenate calls build x.a start + x.b start + x.c start for the start, and
        // x.a start + x.b start + x.c stop for the stop.
        RowkeyRange expectedRanges[] = new RowkeyRange[] { 
			new RowkeyRange(Bytes.concatenate(Bytes.concatenate(rangeList.get(0).getStartRow(), rangeList.get(1).getStartRow()), rangeList.get(2).getStartRow()),
					Bytes.concatenate(Bytes.concatenate(rangeList.get(0).getStartRow(), rangeList.get(1).getStartRow()), 
							  rangeList.get(2).getStopRow())),
        };

        QueryCondition condition = newCondition()
                .and()
                .is(fieldPath[0],
                        QueryCondition.Op.EQUAL, "abc")
                .is(fieldPath[1],
                        QueryCondition.Op.EQUAL, "rst")
                .is(fieldPath[2],
                        QueryCondition.Op.EQUAL, "klm")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys).build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();
        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }
    @Test
    public void testSecIdxRangeCalculation9() {
        // Only the leading field's bound can be used. x.a > abc is not an equality, so the x.b and
        // x.c bounds add nothing and the expected range is the x.a range alone.
        String fieldPath[] = new String[] { "x.a", "x.b", "x.c" };
        boolean[] descendingOrder = new boolean[]{ false, true, false };
        Order[] order = new Order[] {
                descendingOrder[0] ? Order.Desc : Order.Asc,
                descendingOrder[1] ? Order.Desc : Order.Asc,
                descendingOrder[2] ? Order.Desc : Order.Asc
        };
        com.google.common.collect.ImmutableList<IndexFieldDesc> partitionKeys =
                ImmutableList.<IndexFieldDesc>of(
                        new IndexFieldDescImpl(fieldPath[0], 0, order[0], false, false, null),
                        new IndexFieldDescImpl(fieldPath[1], 0, order[1], false, false, null),
                        new IndexFieldDescImpl(fieldPath[2],  0, order[2], false, false, null));
        IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
        encoder.init(0, descendingOrder);
	
        List<RowkeyRange> expectedRanges =
            new ArrayList<RowkeyRange>(encoder.getRowKeyRange(CompareOpProto.GREATER,
                                                              KeyValueBuilder.initFrom("abc"), 0));
        assertEquals(1, expectedRanges.size());

        QueryCondition condition = newCondition()
                .and()
                .is(fieldPath[0],
                        QueryCondition.Op.GREATER, "abc")
                .is(fieldPath[1],
                        QueryCondition.Op.LESS_OR_EQUAL, "rst")
                .is(fieldPath[2],
                        QueryCondition.Op.LESS, "klm")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys).build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();

        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }
    @Test
    public void testSecIdxRangeCalculation10() {
        // A pattern with a leading % has no fixed prefix, so the like leaf on x.a adds no bound
        // and the result equals the x.a <= abc range.
        String fieldPath[] = new String[] { "x.a", "x.b", "x.c" };
        boolean[] descendingOrder = new boolean[]{ false, true, false };
        Order[] order = new Order[] {
                descendingOrder[0] ? Order.Desc : Order.Asc,
                descendingOrder[1] ? Order.Desc : Order.Asc,
                descendingOrder[2] ? Order.Desc : Order.Asc
        };
        com.google.common.collect.ImmutableList<IndexFieldDesc> partitionKeys =
                ImmutableList.<IndexFieldDesc>of(
                        new IndexFieldDescImpl(fieldPath[0], 0, order[0], false, false, null),
                        new IndexFieldDescImpl(fieldPath[1], 0, order[1], false, false, null),
                        new IndexFieldDescImpl(fieldPath[2],  0, order[2], false, false, null));
        IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
        encoder.init(0, descendingOrder);
	
        List<RowkeyRange> expectedRanges =
            new ArrayList<RowkeyRange>(
                        encoder.getRowKeyRange(CompareOpProto.LESS_OR_EQUAL,
                                               KeyValueBuilder.initFrom("abc"), 0));
        assertEquals(1, expectedRanges.size());

        QueryCondition condition = newCondition()
                .and()
                .is(fieldPath[0],
                        QueryCondition.Op.LESS_OR_EQUAL, "abc")
                .like(fieldPath[0],
                        "%text%")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys).build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();

        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }
    @Test
    public void testSecIdxRangeCalculation11() {
        // <= abc together with >= abc on the same field collapses to an equality, as does the pair
        // on rst. The expected range is therefore the same three-part composite an all-equality
        // condition gives.
        String fieldPath[] = new String[] { "x.a", "x.b", "x.c" };
        boolean[] descendingOrder = new boolean[]{ false, true, false };
        Order[] order = new Order[] {
                descendingOrder[0] ? Order.Desc : Order.Asc,
                descendingOrder[1] ? Order.Desc : Order.Asc,
                descendingOrder[2] ? Order.Desc : Order.Asc
        };
        com.google.common.collect.ImmutableList<IndexFieldDesc> partitionKeys =
                ImmutableList.<IndexFieldDesc>of(
                        new IndexFieldDescImpl(fieldPath[0], 0, order[0], false, false, null),
                        new IndexFieldDescImpl(fieldPath[1], 0, order[1], false, false, null),
                        new IndexFieldDescImpl(fieldPath[2],  0, order[2], false, false, null));
        IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
        encoder.init(0, descendingOrder);
	
	List<RowkeyRange> rangeList =
	    new ArrayList<RowkeyRange>(
                        encoder.getRowKeyRange(CompareOpProto.EQUAL,
                                               KeyValueBuilder.initFrom("abc"), 0));
	assertEquals(1, rangeList.size());
        rangeList.addAll(encoder.getRowKeyRange(CompareOpProto.EQUAL, 
						KeyValueBuilder.initFrom("rst"), 1));
        assertEquals(2, rangeList.size());
        rangeList.addAll(encoder.getRowKeyRange(CompareOpProto.EQUAL, 
						KeyValueBuilder.initFrom("klm"), 2));
        assertEquals(3, rangeList.size());

        RowkeyRange expectedRanges[] = new RowkeyRange[] { 
			new RowkeyRange(Bytes.concatenate(Bytes.concatenate(rangeList.get(0).getStartRow(), rangeList.get(1).getStartRow()), rangeList.get(2).getStartRow()),
					Bytes.concatenate(Bytes.concatenate(rangeList.get(0).getStartRow(), rangeList.get(1).getStartRow()), 
							  rangeList.get(2).getStopRow())),
        };
	
        QueryCondition condition = newCondition()
                .and()
                .is(fieldPath[0],
                        QueryCondition.Op.LESS_OR_EQUAL, "abc")
                .is(fieldPath[0],
                        QueryCondition.Op.GREATER_OR_EQUAL, "abc")
                .is(fieldPath[1],
                        QueryCondition.Op.LESS_OR_EQUAL, "rst")
                .is(fieldPath[1],
                        QueryCondition.Op.GREATER_OR_EQUAL, "rst")
                .is(fieldPath[2],
                        QueryCondition.Op.EQUAL, "klm")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys).build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();

        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }
    @Test
    public void testSecIdxRangeCalculation12() {
        // The two bounds pin x.a to abc, then x.b > rst extends the key with the x.b range. The
        // x.c bound is dropped because x.b is not fixed.
        String fieldPath[] = new String[] { "x.a", "x.b", "x.c" };
        boolean[] descendingOrder = new boolean[]{ false, true, false };
        Order[] order = new Order[] {
                descendingOrder[0] ? Order.Desc : Order.Asc,
                descendingOrder[1] ? Order.Desc : Order.Asc,
                descendingOrder[2] ? Order.Desc : Order.Asc
        };
        com.google.common.collect.ImmutableList<IndexFieldDesc> partitionKeys =
                ImmutableList.<IndexFieldDesc>of(
                        new IndexFieldDescImpl(fieldPath[0], 0, order[0], false, false, null),
                        new IndexFieldDescImpl(fieldPath[1], 0, order[1], false, false, null),
                        new IndexFieldDescImpl(fieldPath[2],  0, order[2], false, false, null));
        IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
        encoder.init(0, descendingOrder);
	

        List<RowkeyRange> rangeList =
	    new ArrayList<RowkeyRange>(
                        encoder.getRowKeyRange(CompareOpProto.EQUAL,
                                               KeyValueBuilder.initFrom("abc"), 0));
        assertEquals(1, rangeList.size());
        rangeList.addAll(encoder.getRowKeyRange(CompareOpProto.GREATER, 
					KeyValueBuilder.initFrom("rst"), 1));
        assertEquals(2, rangeList.size());

        RowkeyRange expectedRanges[] = new RowkeyRange[] { 
			new RowkeyRange(Bytes.concatenate(rangeList.get(0).getStartRow(), rangeList.get(1).getStartRow()),
					Bytes.concatenate(rangeList.get(0).getStartRow(), rangeList.get(1).getStopRow())),
        };

        QueryCondition condition = newCondition()
                .and()
                .is(fieldPath[0],
                        QueryCondition.Op.LESS_OR_EQUAL, "abc")
                .is(fieldPath[0],
                        QueryCondition.Op.GREATER_OR_EQUAL, "abc")
                .is(fieldPath[1],
                        QueryCondition.Op.GREATER, "rst")
                .is(fieldPath[2],
                        QueryCondition.Op.GREATER, "klm")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys).build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();

        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }
    @Test
    public void testSecIdxRangeCalculation13() {
        // The OR leaves x.a either equal to abc or above xyz. For the abc branch the expected
        // range is a composite with rst and klm appended; for the > xyz branch it is the x.a range
        // alone, since later fields cannot extend a prefix that is not an equality.
        String fieldPath[] = new String[] { "x.a", "x.b", "x.c" };
        boolean[] descendingOrder = new boolean[]{ false, true, false };
        Order[] order = new Order[] {
                descendingOrder[0] ? Order.Desc : Order.Asc,
                descendingOrder[1] ? Order.Desc : Order.Asc,
                descendingOrder[2] ? Order.Desc : Order.Asc
        };
        com.google.common.collect.ImmutableList<IndexFieldDesc> partitionKeys =
                ImmutableList.<IndexFieldDesc>of(
                        new IndexFieldDescImpl(fieldPath[0], 0, order[0], false, false, null),
                        new IndexFieldDescImpl(fieldPath[1], 0, order[1], false, false, null),
                        new IndexFieldDescImpl(fieldPath[2],  0, order[2], false, false, null));
        IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
        encoder.init(0, descendingOrder);
	
	List<RowkeyRange> rangeList =
	    new ArrayList<RowkeyRange>(
                        encoder.getRowKeyRange(CompareOpProto.EQUAL,
                                               KeyValueBuilder.initFrom("abc"), 0));
	assertEquals(1, rangeList.size());
        rangeList.addAll(encoder.getRowKeyRange(CompareOpProto.EQUAL, 
						KeyValueBuilder.initFrom("rst"), 1));
        assertEquals(2, rangeList.size());
        rangeList.addAll(encoder.getRowKeyRange(CompareOpProto.EQUAL, 
						KeyValueBuilder.initFrom("klm"), 2));
        assertEquals(3, rangeList.size());
        rangeList.addAll(encoder.getRowKeyRange(CompareOpProto.GREATER, 
						KeyValueBuilder.initFrom("xyz"), 0));
        assertEquals(4, rangeList.size());

        // The second expected range uses the > xyz range unchanged, with no later field appended.
        RowkeyRange expectedRanges[] =
        new RowkeyRange[] {
			new RowkeyRange(Bytes.concatenate(Bytes.concatenate(rangeList.get(0).getStartRow(), 
									    rangeList.get(1).getStartRow()), 
									    rangeList.get(2).getStartRow()),
					Bytes.concatenate(Bytes.concatenate(rangeList.get(0).getStartRow(), 
									    rangeList.get(1).getStartRow()), 
									    rangeList.get(2).getStopRow())),
			new RowkeyRange(rangeList.get(3).getStartRow(), rangeList.get(3).getStopRow())
        };

        QueryCondition condition = newCondition()
                .and()
                .or()
                .and()
                .is(fieldPath[0],
                        QueryCondition.Op.LESS_OR_EQUAL, "abc")
                .is(fieldPath[0],
                        QueryCondition.Op.GREATER_OR_EQUAL, "abc")
                .close()
                .is(fieldPath[0],
                        QueryCondition.Op.GREATER, "xyz")
                   .close()
                .is(fieldPath[1],
                        QueryCondition.Op.LESS_OR_EQUAL, "rst")
                .is(fieldPath[1],
                        QueryCondition.Op.GREATER_OR_EQUAL, "rst")
                .is(fieldPath[2],
                        QueryCondition.Op.EQUAL, "klm")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys).build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();

        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }
    @Test
    public void testSecIdxRangeCalculation14() {
        // x.a cannot equal both abc and xyz, so the whole AND is unsatisfiable and the expected
        // result is EMPTY_TABLE_RANGE, whatever the other fields say.
        String fieldPath[] = new String[] { "x.a", "x.b", "x.c" };
        boolean[] descendingOrder = new boolean[]{ false, true, false };
        Order[] order = new Order[] {
                descendingOrder[0] ? Order.Desc : Order.Asc,
                descendingOrder[1] ? Order.Desc : Order.Asc,
                descendingOrder[2] ? Order.Desc : Order.Asc
        };
        com.google.common.collect.ImmutableList<IndexFieldDesc> partitionKeys =
                ImmutableList.<IndexFieldDesc>of(
                        new IndexFieldDescImpl(fieldPath[0], 0, order[0], false, false, null),
                        new IndexFieldDescImpl(fieldPath[1], 0, order[1], false, false, null),
                        new IndexFieldDescImpl(fieldPath[2],  0, order[2], false, false, null));
        IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
        encoder.init(0, descendingOrder);
	
	
	RowkeyRange expectedRanges[] = new RowkeyRange[1];
	EMPTY_TABLE_RANGE.toArray(expectedRanges);
        QueryCondition condition = newCondition()
                .and()
                .is(fieldPath[0],
                        QueryCondition.Op.EQUAL, "abc")
                .is(fieldPath[0],
                        QueryCondition.Op.EQUAL, "xyz")
                .is(fieldPath[1],
                        QueryCondition.Op.LESS_OR_EQUAL, "rst")
                .is(fieldPath[1],
                        QueryCondition.Op.GREATER_OR_EQUAL, "rst")
                .is(fieldPath[2],
                        QueryCondition.Op.EQUAL, "klm")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys).build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();

        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }
    @Test
    public void testSecIdxRangeCalculation15() {
        // x.a = abc with x.b in (klm, xyz) gives one composite range per x.b value. The expected
        // list puts xyz before klm, the reverse of the condition's order, which is consistent with
        // x.b being a descending field.
        String fieldPath[] = new String[] { "x.a", "x.b", "x.c" };
        boolean[] descendingOrder = new boolean[]{ false, true, false };
        Order[] order = new Order[] {
                descendingOrder[0] ? Order.Desc : Order.Asc,
                descendingOrder[1] ? Order.Desc : Order.Asc,
                descendingOrder[2] ? Order.Desc : Order.Asc
        };
        com.google.common.collect.ImmutableList<IndexFieldDesc> partitionKeys =
                ImmutableList.<IndexFieldDesc>of(
                        new IndexFieldDescImpl(fieldPath[0], 0, order[0], false, false, null),
                        new IndexFieldDescImpl(fieldPath[1], 0, order[1], false, false, null),
                        new IndexFieldDescImpl(fieldPath[2],  0, order[2], false, false, null));
        IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
        encoder.init(0, descendingOrder);

	List<RowkeyRange> rangeList =
	    new ArrayList<RowkeyRange>(
                        encoder.getRowKeyRange(CompareOpProto.EQUAL,
                                               KeyValueBuilder.initFrom("abc"), 0));
	assertEquals(1, rangeList.size());
        rangeList.addAll(encoder.getRowKeyRange(CompareOpProto.EQUAL, 
						KeyValueBuilder.initFrom("klm"), 1));
        assertEquals(2, rangeList.size());
        rangeList.addAll(encoder.getRowKeyRange(CompareOpProto.EQUAL, 
						KeyValueBuilder.initFrom("xyz"), 1));
        assertEquals(3, rangeList.size());

        // rangeList index 2 is the xyz piece and index 1 the klm piece; both were built with field
        // index 1 so they fit after the x.a prefix.
        RowkeyRange expectedRanges[] = new RowkeyRange[] { 
				new RowkeyRange(Bytes.concatenate(rangeList.get(0).getStartRow(), rangeList.get(2).getStartRow()),
					Bytes.concatenate(rangeList.get(0).getStartRow(), rangeList.get(2).getStopRow())),
                       		new RowkeyRange(Bytes.concatenate(rangeList.get(0).getStartRow(), rangeList.get(1).getStartRow()),
					Bytes.concatenate(rangeList.get(0).getStartRow(), rangeList.get(1).getStopRow())),
        };

        QueryCondition condition = newCondition()
                .and()
                .is(fieldPath[0],
                        QueryCondition.Op.EQUAL, "abc")
                .or()
                .is(fieldPath[1],
                        QueryCondition.Op.EQUAL, "klm")
                .is(fieldPath[1],
                        QueryCondition.Op.EQUAL, "xyz")
                .close()
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys).build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();

        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }
    @Test
    public void testSecIdxRangeCalculation16() {
        // The three x.c alternatives become three composites under the fixed abc and klm prefix.
        // For the range alternative, the start comes from > ya and the stop from < yy, which is
        // their intersection on x.c.
        String fieldPath[] = new String[] { "x.a", "x.b", "x.c" };
        boolean[] descendingOrder = new boolean[]{ false, true, false };
        Order[] order = new Order[] {
                descendingOrder[0] ? Order.Desc : Order.Asc,
                descendingOrder[1] ? Order.Desc : Order.Asc,
                descendingOrder[2] ? Order.Desc : Order.Asc
        };
        com.google.common.collect.ImmutableList<IndexFieldDesc> partitionKeys =
                ImmutableList.<IndexFieldDesc>of(
                        new IndexFieldDescImpl(fieldPath[0], 0, order[0], false, false, null),
                        new IndexFieldDescImpl(fieldPath[1], 0, order[1], false, false, null),
                        new IndexFieldDescImpl(fieldPath[2],  0, order[2], false, false, null));
        IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
        encoder.init(0, descendingOrder);

	List<RowkeyRange> rangeList =
	    new ArrayList<RowkeyRange>(
                        encoder.getRowKeyRange(CompareOpProto.EQUAL,
                                               KeyValueBuilder.initFrom("abc"), 0));
	assertEquals(1, rangeList.size());
        rangeList.addAll(encoder.getRowKeyRange(CompareOpProto.EQUAL, 
						KeyValueBuilder.initFrom("klm"), 1));
        assertEquals(2, rangeList.size());
        rangeList.addAll(encoder.getRowKeyRange(CompareOpProto.EQUAL, 
						KeyValueBuilder.initFrom("rst"), 2));
        assertEquals(3, rangeList.size());
        rangeList.addAll(encoder.getRowKeyRange(CompareOpProto.EQUAL, 
						KeyValueBuilder.initFrom("xyz"), 2));
        assertEquals(4, rangeList.size());
        rangeList.addAll(encoder.getRowKeyRange(CompareOpProto.GREATER, 
						KeyValueBuilder.initFrom("ya"), 2));
        assertEquals(5, rangeList.size());
        rangeList.addAll(encoder.getRowKeyRange(CompareOpProto.LESS, 
						KeyValueBuilder.initFrom("yy"), 2));
        assertEquals(6, rangeList.size());

        // The third expected range pairs get(4), the > ya start, with get(5), the < yy stop.
        RowkeyRange expectedRanges[] = new RowkeyRange[] {
			// abc, klm
			new RowkeyRange(Bytes.concatenate(Bytes.concatenate(rangeList.get(0).getStartRow(), 
							rangeList.get(1).getStartRow()), 
							rangeList.get(2).getStartRow()),
					Bytes.concatenate(Bytes.concatenate(rangeList.get(0).getStartRow(), 
							rangeList.get(1).getStartRow()), 
							rangeList.get(2).getStopRow())),
			// abc, klm
			new RowkeyRange(Bytes.concatenate(Bytes.concatenate(rangeList.get(0).getStartRow(), 
							rangeList.get(1).getStartRow()), 
							rangeList.get(3).getStartRow()),
					Bytes.concatenate(Bytes.concatenate(rangeList.get(0).getStartRow(), 
							rangeList.get(1).getStartRow()), 
							rangeList.get(3).getStopRow())),
			// abc, klm
			new RowkeyRange(Bytes.concatenate(Bytes.concatenate(rangeList.get(0).getStartRow(), 
							rangeList.get(1).getStartRow()), 
							rangeList.get(4).getStartRow()),
					Bytes.concatenate(Bytes.concatenate(rangeList.get(0).getStartRow(), 
							rangeList.get(1).getStartRow()), 
							rangeList.get(5).getStopRow())),
        };

        QueryCondition condition = newCondition()
                .and()
                .is(fieldPath[0],
                        QueryCondition.Op.EQUAL, "abc")
                .is(fieldPath[1],
                        QueryCondition.Op.EQUAL, "klm")
                .or()
                .is(fieldPath[2],
                        QueryCondition.Op.EQUAL, "rst")
                .is(fieldPath[2],
                        QueryCondition.Op.EQUAL, "xyz")
                .and()
                .is(fieldPath[2],
                        QueryCondition.Op.GREATER, "ya")
                .is(fieldPath[2],
                        QueryCondition.Op.LESS, "yy")
                .close()
                .close()
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys).build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();

        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }
    @Test
    public void testSecIdxRangeCalculation17_matches1() {
        // An equality on x.a is followed by an anchored regex on x.b. The regex prefix gives a
        // range on field 1, which is appended to the x.a equality prefix.
        SeondaryIndexTestHelper helper = new SeondaryIndexTestHelper();
	List<RowkeyRange> rangeList =
	    new ArrayList<RowkeyRange>(
                        helper.encoder.getRowKeyRange(CompareOpProto.EQUAL,
                                               KeyValueBuilder.initFrom("abc"), 0));
	assertEquals(1, rangeList.size());
        String strRegex = "^rst.*";
        // getRegexPrefix pulls the literal prefix out of the pattern, and its bytes go to
        // getRowKeyRangeForPrefixMatch.
        byte[] regexPrefix = getRegexPrefix(strRegex).getBytes();
	// Field index 1 makes the prefix range a piece for x.b, ready to be appended after the x.a
	// equality start.
	rangeList.addAll(helper.encoder.getRowKeyRangeForPrefixMatch(regexPrefix, 1));
        assertEquals(2, rangeList.size());

        RowkeyRange expectedRanges[] =
	    new RowkeyRange[] {
			new RowkeyRange(Bytes.concatenate(rangeList.get(0).getStartRow(), rangeList.get(1).getStartRow()),
				Bytes.concatenate(rangeList.get(0).getStartRow(), rangeList.get(1).getStopRow()))
	};

        QueryCondition condition = newCondition()
                .and()
                .is(helper.fieldPath[0],
                        QueryCondition.Op.EQUAL, "abc")
                .matches(helper.fieldPath[1],
                        "^rst.*")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(helper.encoder.getVersion(), helper.partitionKeys).build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();

        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }
    @Test
    public void testSecIdxRangeCalculation17_matches2() {
        // A regex on the leading field does not act as an equality even when fully anchored. Only
        // its own prefix range on x.a is expected, and the x.b regex adds nothing.
        SeondaryIndexTestHelper helper = new SeondaryIndexTestHelper();
	byte[] regexPrefix = getRegexPrefix("^abc$").getBytes();
	List<RowkeyRange> expectedRanges =
	    new ArrayList<RowkeyRange>(
                        helper.encoder.getRowKeyRangeForPrefixMatch(regexPrefix, 0));

        assertEquals(1, expectedRanges.size());

        QueryCondition condition = newCondition()
                .and()
                .matches(helper.fieldPath[0], "^abc$")
                .matches(helper.fieldPath[1], "^rst.*")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(helper.encoder.getVersion(), helper.partitionKeys).build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();

        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }
    @Test
    public void testSecIdxRangeCalculation17_matches3() {
        // An unanchored pattern on x.a: the expected range is whatever
        // getRowKeyRangeForPrefixMatch returns for getRegexPrefix(abc), and the regexes on x.b and
        // x.c add nothing.
        SeondaryIndexTestHelper helper = new SeondaryIndexTestHelper();
	byte[] regexPrefix = getRegexPrefix("abc").getBytes();
	List<RowkeyRange> expectedRanges =
	    new ArrayList<RowkeyRange>(
                        helper.encoder.getRowKeyRangeForPrefixMatch(regexPrefix, 0));

        assertEquals(1, expectedRanges.size());

        QueryCondition condition = newCondition()
                .and()
                .matches(helper.fieldPath[0], "abc")
                .matches(helper.fieldPath[1], "^rst.*")
                .matches(helper.fieldPath[2], "^klm.*")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(helper.encoder.getVersion(), helper.partitionKeys).build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();

        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }
    @Test
    public void testSecIdxRangeCalculation17_matches4() {
        // Same shape as the two tests above, with ^abc.*: only the x.a prefix range is expected.
        SeondaryIndexTestHelper helper = new SeondaryIndexTestHelper();
	byte[] regexPrefix = getRegexPrefix("^abc.*").getBytes();
	List<RowkeyRange> expectedRanges =
	    new ArrayList<RowkeyRange>(
                        helper.encoder.getRowKeyRangeForPrefixMatch(regexPrefix, 0));

        assertEquals(1, expectedRanges.size());

        QueryCondition condition = newCondition()
                .and()
                .matches(helper.fieldPath[0], "^abc.*")
                .matches(helper.fieldPath[1], "^rst.*")
                .matches(helper.fieldPath[2], "^klm.*")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(helper.encoder.getVersion(), helper.partitionKeys).build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();

        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }
    @Test
    public void testSecIdxRangeCalculation18_like() {
        // like(abc%) must give the same range as the equivalent anchored, quoted regex
        // ^\Qabc\E.*$, matching the MATCHES form that like() produced in the infix tests above.
        SeondaryIndexTestHelper helper = new SeondaryIndexTestHelper();
        String strRegex = "^\\Qabc\\E.*$";
        byte[] regexPrefix = getRegexPrefix(strRegex).getBytes();
	List<RowkeyRange> expectedRanges =
	    helper.encoder.getRowKeyRangeForPrefixMatch(regexPrefix, 0);
        RowkeyRange expectedRange = expectedRanges.get(0);

        QueryCondition condition = newCondition().like(helper.fieldPath[0],"abc%");
        ((ConditionImpl) condition).setPartitionKeys(helper.encoder.getVersion(), helper.partitionKeys).build();
        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();

        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }
    @Test
    public void testHashSecIdxRangeCalculation1() {
        // Hashed index with two partitions and both fields ascending.
        String fieldPath[] = new String[] { "x.a", "x.b" };
        boolean[] descendingOrder = new boolean[]{ false, false };
        Order[] order = new Order[] {
                descendingOrder[0] ? Order.Desc : Order.Asc,
                descendingOrder[1] ? Order.Desc : Order.Asc,
        };
        com.google.common.collect.ImmutableList<IndexFieldDesc> partitionKeys =
                ImmutableList.<IndexFieldDesc>of(
                        new IndexFieldDescImpl(fieldPath[0], 1, order[0], false, false, null),
                        new IndexFieldDescImpl(fieldPath[1], 2, order[1], false, false, null));
        boolean nullFirst = false;
        boolean isHashedIndex = true;
        int numHashPartitions = 2;
        IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
        // The longer init also takes null ordering, the hashed flag and the partition count.
        // setPartitionKeys below receives the same three values, so both sides agree.
        encoder.init(0, descendingOrder, nullFirst, isHashedIndex, numHashPartitions);

        // NOT_EQUAL on the leading field gives no contiguous bound. The expected answer is one
        // range with empty start and stop, the whole table, and the x.b bound is not used.
        List<RowkeyRange> expectedRanges =
	    new ArrayList<RowkeyRange>(Arrays.asList(
	    new RowkeyRange[] { new RowkeyRange(EMPTY_BYTE_ARRAY,EMPTY_BYTE_ARRAY) }));

        QueryCondition condition = newCondition()
                .and()
                .is(fieldPath[0],
                        QueryCondition.Op.NOT_EQUAL, "xyz")
                .is(fieldPath[1],
                        QueryCondition.Op.LESS_OR_EQUAL, "rst")
                .close();
        ((ConditionImpl) condition).setPartitionKeys(encoder.getVersion(), partitionKeys, isHashedIndex, numHashPartitions, nullFirst) .build();

        List<RowkeyRange> calculatedRanges = ((ConditionImpl) condition).getRowkeyRanges();
        checkRangeCalculationResults(expectedRanges, calculatedRanges);
    }


    @Test
    public void testConditionWithDateTime() {
        // Embedding a condition that holds a date value through condition() must give an equal
        // condition, so the date value survives the copy.
        QueryCondition cond1 = newCondition().is("a", GREATER, ODate.parse("2015-12-11")).build();
        QueryCondition cond2 = newCondition().condition(cond1).build();
        assertEquals(cond1, cond2);
    }

    @Test
    public void testConditionWithDateTime2() {
        // c3 embeds c1 inside an AND next to another leaf and must equal c2, where the same
        // timestamp leaf is written inline.
        QueryCondition c1 = newCondition().is("a.b", GREATER, OTimestamp.parse("2013-08-22T15:11:22Z")).build();
        QueryCondition c2 = newCondition().and().is("k", EQUAL, "xyz").is("a.b", GREATER, OTimestamp.parse("2013-08-22T15:11:22Z")).close().build();
        QueryCondition c3 = newCondition().and().is("k", EQUAL, "xyz").condition(c1).close().build();
        assertEquals(c2, c3);
    }

    /**
     * Builds the Aef transform for a condition's tree, converts it to the server form, serializes
     * that, parses it back, and requires the result to equal the original. showTransform controls
     * only whether each stage is printed to stderr.
     */
    private static void checkAef(QueryCondition qc) {
        ConditionImpl condImpl = (ConditionImpl) qc;

        ConditionNode cNode = condImpl.getRoot();

        if (AefTransformer.showTransform()) {
            System.err.println();
            System.err.println("QueryCondition: " + qc);
        }

        // A condition with no root has nothing to transform, so the check ends here without
        // assertions.
        if (cNode == null) {
            return; // empty condition
        }

        AefTransformer interAef = cNode.createAefTransformer(null);

        StringBuilder sb = null;
        if (AefTransformer.showTransform()) {
            sb = new StringBuilder();
            interAef.prettyPrint(sb, 0);
            System.err.print("INTERMEDIATE AEFT:\n" + sb);
        }

        // The intermediate transform is not serialized itself; only the server form from toServer
        // is turned into a descriptor.
        AefTransformer serverAef = interAef.toServer();

        if (AefTransformer.showTransform()) {
            sb.setLength(0);
            serverAef.prettyPrint(sb, 0);
            System.err.println("SERVER AEFT:\n" + sb);
        }

        // serialize the server aef node and check it round-trips
        ConditionDescriptor cd = serverAef.getDescriptor(Constants.DEFAULT_FAMILY_MAP, null,
                                                         null, -1);
        // A missing descriptor fails here rather than inside parseFrom.
        assertNotNull(cd);
        QueryCondition deserCond = ConditionImpl.parseFrom(cd.getSerialized());
        assertEquals(qc, deserCond);
    }

    @Test
    public void testElementAnd() {
        // empty
        QueryCondition qc1 = newCondition()
              .elementAnd("foo[]").close().build();
        // An elementAnd with no leaves leaves the condition empty, so the expected infix is
        // <EMPTY>.
        checkAef(qc1);
        serializeAndCompare(qc1, "<EMPTY>");

        // one leaf
        QueryCondition qc2 = newCondition()
            .elementAnd("foo[]")
                .is("a", QueryCondition.Op.EQUAL, 17)
                .close().build();
        checkAef(qc2);
        // elementAnd prints as elementAnd(path, body), with the body leaves written using the
        // paths given inside the block.
        serializeAndCompare(qc2, "elementAnd(\"foo[]\", " + "(a = {\"$numberInt\":17}))");

        // two leaves
        QueryCondition qc3 = newCondition()
            .elementAnd("a[]")
                .is("b", QueryCondition.Op.EQUAL, "ab")
                .is("c", QueryCondition.Op.EQUAL, "ac")
                .close().build();
        
        checkAef(qc3);
                // Inside elementAnd, the two leaves are joined by and with no extra parentheses
                // around the body.
                serializeAndCompare(qc3, "elementAnd(\"a[]\", (b = \"ab\") and (c = \"ac\"))");

        // (one comparison a = 17) AND elementAnd("foo[]", (two comparisons with the same path prefix))
        QueryCondition qc4 = newCondition().and().is("a", QueryCondition.Op.EQUAL, 17).elementAnd("foo[]").is("x.y", QueryCondition.Op.GREATER, "bar").is("z", QueryCondition.Op.EQUAL, 42).close().close().build();
        checkAef(qc4);
        // An elementAnd block nested in an ordinary AND is parenthesised as one operand next to
        // the plain a leaf.
        serializeAndCompare(qc4, "((a = {\"$numberInt\":17}) and elementAnd(\"foo[]\", (x.y > \"bar\") and (z = {\"$numberInt\":42})))");

        // condition on primitive array elements
        QueryCondition qc5 = newCondition().elementAnd("a[][]").is("$", QueryCondition.Op.LESS, 75).is("$", QueryCondition.Op.GREATER, 130).close().build();
        // For this and the following array-path conditions only the Aef round trip is checked; no
        // infix is asserted.
        checkAef(qc5);

        // condition on primitive array record
        QueryCondition qc6 = newCondition().is("a[][]", QueryCondition.Op.EQUAL, 100).build();
        checkAef(qc6);
        
        // This uses the same < 75 and > 130 pair on a[][] as the elementAnd form above, but as
        // plain leaves in an AND, so both shapes pass through the transform.
        QueryCondition maprdb670 = newCondition().and().is("a[][]", QueryCondition.Op.LESS, 75).is("a[][]", QueryCondition.Op.GREATER, 130).close().build();
        checkAef(maprdb670);
        
        // $and / $or and arrays
        QueryCondition qc8 = newCondition()
                .and()
                    .is("a[][]", QueryCondition.Op.LESS, 75)
                    .is("a[]", QueryCondition.Op.GREATER, 130)
                .close().build();

        checkAef(qc8);

        // This OR groups leaves under the same a[] array with different subfields; the next
        // condition mixes an a[] leaf with a plain path.
        QueryCondition qc9 = newCondition()
                .or()
                    .is("a[].b", QueryCondition.Op.LESS, 75)
                    .is("a[].c", QueryCondition.Op.GREATER, 100)
                .close().build();
        checkAef(qc9);

        QueryCondition qc10 = newCondition()
                .or()
                    .is("a[].b", QueryCondition.Op.LESS, 75)
                    .is("y", QueryCondition.Op.GREATER, 100)
                .close().build();
        checkAef(qc10);

        // Mixes leaves under a[], c[], a[][] and a plain field in one AND, so the transform sees
        // several array prefixes at once.
        QueryCondition qc11 = newCondition()
                .and()
                    .is("a[].b", QueryCondition.Op.LESS, 75)
                    .is("c[].d", QueryCondition.Op.GREATER, 100)
                    .is("y", QueryCondition.Op.GREATER, "foo")
                    .is("a[][].f", QueryCondition.Op.LESS, 19)
                    .is("c[].g", QueryCondition.Op.LESS, 75)
                .close().build();
        checkAef(qc11);
        
        QueryCondition maprdb669 = newCondition().elementAnd("a[][]").is("$", QueryCondition.Op.LESS, 75).is("$", QueryCondition.Op.GREATER, 130).close().build();
        checkAef(maprdb669);

        // An elementAnd body that opens with a nested OR followed by a leaf, checking that blocks
        // inside elementAnd also round-trip.
        QueryCondition maprdb668 = 
             newCondition()
                .elementAnd("a[]")
                .or()
                    .is("b", QueryCondition.Op.EQUAL, "ab")
                    .is("c", QueryCondition.Op.EQUAL, "ac")
                .close()
                .is("d", QueryCondition.Op.EQUAL, "ad")
                .close()
                .build();
        checkAef(maprdb668);
    }

    // Simple method to test and setup an index needed for testing DB conditions.
    private MapRDBIndexImpl testSecondaryIndexConditionSetupIndex(Table priTable, String indexName, String indexedFields) throws Exception {
        // Needs a live cluster. It adds the index through the cluster's command-line tool, then
        // reads the table's index list back through the admin API.
        MapRDBTableImpl tab = (MapRDBTableImpl)priTable;
	TestCluster.runCommand("maprcli table index add -path " + tab.getPath() +  " -index " + indexName +
				    " -indexedfields " + indexedFields);

        Collection<IndexDesc> tableIndexColl = DBTests.admin().getTableIndexes(tab.getPath(), false);
	// Exactly one index is expected, so the table must carry no other index when this runs.
	assertEquals(1, tableIndexColl.size());
        IndexDesc indexTableDesc = tableIndexColl.iterator().next();
        MapRDBIndexImpl indexImpl = 
	    (MapRDBIndexImpl)MapRDBImpl.getIndexTable(indexTableDesc);
	return indexImpl;
    }

    /**
     * Builds an encoder with the given sort flags for computing expected ranges; callers get only
     * the encoder.
     */
    private IndexRowKeyEncoder testSecondaryIndexConditionSetupEncoder(boolean[] descendingOrder, String[] indexedFields) {
        com.google.common.collect.ImmutableList<IndexFieldDesc> partitionKeys =
                ImmutableList.<IndexFieldDesc>of(
                        new IndexFieldDescImpl(indexedFields[0], 1, descendingOrder[0] ? Order.Desc : Order.Asc, false, false, null),
                        new IndexFieldDescImpl(indexedFields[1], 2, descendingOrder[1] ? Order.Desc : Order.Asc, false, false, null));
        IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
        encoder.init(0, descendingOrder);
	return encoder;
    }

    /**
     * Encodes an int the way the range code expects, as the note on getRowKeyRange requires.
     */
    private static KeyValue getRowColEncodedValue(int val) {
	return KeyValueBuilder.initFrom(val);
    }

    /**
     * Joins a lower-bound range and an upper-bound range on the same field, taking the start of
     * the first and the stop of the second.
     */
    private static RowkeyRange getMergedRange(RowkeyRange range1, RowkeyRange range2) {
	return new RowkeyRange(range1.getStartRow(), range2.getStopRow());
    }
    /**
     * Prefixes a second-field range with a first-field equality: both ends begin with the first
     * range's start row, followed by the second range's start or stop.
     */
    private static RowkeyRange getConcatenatedRange(RowkeyRange range1, RowkeyRange range2) {
    return new RowkeyRange(Bytes.concatenate(range1.getStartRow(), range2.getStartRow()),
                            Bytes.concatenate(range1.getStartRow(), range2.getStopRow()));
    }

    @Test
    @Category({ FailingTest.class })
    public void testSecondaryIndexScanRangeArrayElementAndIndex() throws Exception {
        // Runs against a real table with an index on a[].b and a[].c, both ascending. Expected
        // ranges come from a local encoder with the same flags, and calculated ranges come from
        // the index object.
        String tName = "testSecondaryIndexScanRangeArrayElementAndIndex-table";
        String iName = "testSecondaryIndexScanRangeArrayElementAndIndex-index";
	String indexedFieldString = "a[].b,a[].c";
	boolean[] descendingOrder = new boolean[]{ false, false };
        IndexRowKeyEncoder encoder = testSecondaryIndexConditionSetupEncoder(descendingOrder, indexedFieldString.split(","));
        Table priTable = DBTests.createOrGetTable(tName);
        MapRDBIndexImpl index = testSecondaryIndexConditionSetupIndex(priTable, iName, indexedFieldString);

	// Each elementAnd below targets the a[] array, and its leaves b and c name the indexed
	// subfields.
	String fieldPath = "a[]";

	// c1
	ConditionImpl qc = (ConditionImpl)newCondition()
	    .elementAnd(fieldPath)
		.is("b", QueryCondition.Op.GREATER, 100)
		.is("b", QueryCondition.Op.LESS, 200)
		.close().build();

	// c1: b between 100 and 200 within one element gives a single range.
	List<RowkeyRange> calculatedRanges = ((MapRDBIndexImpl)index).getRowkeyRanges(qc);
	assertEquals(1, calculatedRanges.size());

	List<RowkeyRange> expectedLowerBound = 
		getRowKeyRange(encoder, CompareOpProto.GREATER,
			       getRowColEncodedValue(100));
	List<RowkeyRange> expectedUpperBound = 
	    getRowKeyRange(encoder, CompareOpProto.LESS,
			   getRowColEncodedValue(200));
	assertEquals(1, expectedLowerBound.size());
	assertEquals(1, expectedUpperBound.size());
	// The merge of the > 100 and < 200 ranges is the expected single range for c1.
	RowkeyRange expectedRange = getMergedRange(expectedLowerBound.get(0),
						   expectedUpperBound.get(0));

	assert expectedRange.equals(calculatedRanges.get(0));

	// c2
	qc = (ConditionImpl)newCondition()
	    .elementAnd(fieldPath)
		.is("c", QueryCondition.Op.GREATER_OR_EQUAL, 200)
		.is("c", QueryCondition.Op.LESS, 300)
		.close().build();

	calculatedRanges = ((MapRDBIndexImpl)index).getRowkeyRanges(qc);
	assertEquals(1, calculatedRanges.size());
	// c2 constrains only c, the second indexed field. With the leading field b unbounded, the
	// range cannot be narrowed and the full table is expected.
	checkRangeCalculationResults(FULL_TABLE_RANGE, calculatedRanges);

	// c3
	qc = (ConditionImpl)newCondition()
	    .elementAnd(fieldPath)
		.is("b", QueryCondition.Op.EQUAL, 200)
		.is("c", QueryCondition.Op.EQUAL, 300)
		.close().build();
	// c3: equalities on both fields give a composite key, the b = 200 prefix followed by the c =
	// 300 range.
	calculatedRanges = ((MapRDBIndexImpl)index).getRowkeyRanges(qc);
	assertEquals(1, calculatedRanges.size());
	List<RowkeyRange> firstFieldRange = 
	    getRowKeyRange(encoder, CompareOpProto.EQUAL,
			   getRowColEncodedValue(200), 0);
	List<RowkeyRange> secondFieldRange = 
	    getRowKeyRange(encoder, CompareOpProto.EQUAL,
			   getRowColEncodedValue(300), 1);
	assertEquals(1, firstFieldRange.size());
	assertEquals(1, secondFieldRange.size());
	expectedRange = getConcatenatedRange(firstFieldRange.get(0), 
					     secondFieldRange.get(0));
	assert(calculatedRanges.get(0).equals(expectedRange));

	// c4
	qc = (ConditionImpl)newCondition()
	    .elementAnd(fieldPath)
		.is("b", QueryCondition.Op.EQUAL, 200)
		.is("c", QueryCondition.Op.LESS, 300)
		.close().build();
	// c4: b is fixed at 200 and c < 300, so the key is the b prefix followed by the c < 300 range.
	calculatedRanges = ((MapRDBIndexImpl)index).getRowkeyRanges(qc);
	assertEquals(1, calculatedRanges.size());
	firstFieldRange = 
	    getRowKeyRange(encoder, CompareOpProto.EQUAL,
			   getRowColEncodedValue(200), 0);
	secondFieldRange = 
	    getRowKeyRange(encoder, CompareOpProto.LESS,
			   getRowColEncodedValue(300), 1);
	assertEquals(1, firstFieldRange.size());
	assertEquals(1, secondFieldRange.size());
	expectedRange = getConcatenatedRange(firstFieldRange.get(0), 
					     secondFieldRange.get(0));
	assert(calculatedRanges.get(0).equals(expectedRange));

	// c5
	qc = (ConditionImpl)newCondition()
	    .or()
		.elementAnd(fieldPath)
		    .is("b", QueryCondition.Op.GREATER, 100)
		    .is("b", QueryCondition.Op.LESS, 200)
		    .close()
		.elementAnd(fieldPath)
		    .is("b", QueryCondition.Op.GREATER_OR_EQUAL, 300)
		    .is("b", QueryCondition.Op.LESS_OR_EQUAL, 400)
		    .close()
	    .close().build();

	// c5: an OR of two elementAnd blocks on the disjoint b intervals (100, 200) and [300, 400]
	// gives two ranges, in that order.
	calculatedRanges = ((MapRDBIndexImpl)index).getRowkeyRanges(qc);
	assertEquals(2, calculatedRanges.size());

	List<RowkeyRange> expectedLowerBound1 = 
	    getRowKeyRange(encoder, CompareOpProto.GREATER,
			   getRowColEncodedValue(100));
	List<RowkeyRange> expectedUpperBound1 = 
	    getRowKeyRange(encoder, CompareOpProto.LESS,
			   getRowColEncodedValue(200));
	assertEquals(1, expectedLowerBound1.size());
	assertEquals(1, expectedUpperBound1.size());
	List<RowkeyRange> expectedLowerBound2 =
	    getRowKeyRange(encoder, CompareOpProto.GREATER_OR_EQUAL,
			   getRowColEncodedValue(300));
	List<RowkeyRange> expectedUpperBound2 = 
	    getRowKeyRange(encoder, CompareOpProto.LESS_OR_EQUAL,
			   getRowColEncodedValue(400));
	assertEquals(1, expectedLowerBound2.size());
	assertEquals(1, expectedUpperBound2.size());

	RowkeyRange expectedRange1 = 
	    getMergedRange(expectedLowerBound1.get(0),
			   expectedUpperBound1.get(0));
	RowkeyRange expectedRange2 = 
	    getMergedRange(expectedLowerBound2.get(0),
			   expectedUpperBound2.get(0));

	assert expectedRange1.equals(calculatedRanges.get(0));
	assert expectedRange2.equals(calculatedRanges.get(1));
    }

    @Test
    public void testCondition_recursiveMapSort_MapArrayMap() throws Exception {
        // Parses an $eq condition whose value is a map holding an array of maps, sorts it with
        // recursiveMapSort into a TreeMap, and prints the result.
        String cmd =
                "{"
                + "\"$eq\":{"
                + "\"l0_a30_mapList[].l0_a0_mapMapKey\":{"
                + "\"key0\":["
                + "{"
                + "\"key9\":{"
                + "\"$numberShort\":9"
                + "},"
                + "\"key10\":{"
                + "\"$numberShort\":10"
                + "},"
                + "\"key5\":{"
                + "\"$numberLong\":5"
                + "}"
                + "}"
                + "]"
                + "}"
                + "}"
                + "}";
        // Keys come out in string order, not numeric order: key10 sorts before key5 and key9
        // because the character 1 is less than 5 and 9. The printed values carry no number tags.
        String strExpectedValue = "{\"key0\":[{\"key10\":10,\"key5\":5,\"key9\":9}]}";

        ConditionParser cp =  new ConditionParser();
        ConditionImpl condImpl = (ConditionImpl) cp.parseCondition(cmd);

        ConditionLeaf cNode = (ConditionLeaf) condImpl.getRoot();
        // recursiveMapSort fills the collection passed to it. A SortedMap is given here because
        // the top-level value is a map, and the next tests pass a List for array values.
        SortedMap resMap = new TreeMap<>();
        ConditionLeaf.recursiveMapSort(cNode.getValue(), resMap);

        // initFromObject turns the sorted structure back into a value whose toString is compared
        // as text, so spacing and key order both matter.
        String strAfter = DBValueBuilderImpl.KeyValueBuilder.initFromObject(resMap).toString();

        Assert.assertEquals(strExpectedValue, strAfter);
    }

    @Test
    public void testCondition_recursiveMapSort_ArrayArrayMap() throws Exception {
        // Same check with arrays on the outside: the list nesting is kept and only the innermost
        // map is reordered.
        String cmd =
                "{"
                + "\"$eq\":{"
                + "\"l0_a30_mapList[].l0_a0_mapMapKey\":["
                + "["
                + "{"
                + "\"key9\":{"
                + "\"$numberShort\":9"
                + "},"
                + "\"key10\":{"
                + "\"$numberShort\":10"
                + "},"
                + "\"key5\":{"
                + "\"$numberLong\":5"
                + "}"
                + "}"
                + "]"
                + "]"
                + "}"
                + "}";

        String strExpectedValue = "[[{\"key10\":10,\"key5\":5,\"key9\":9}]]";

        ConditionParser cp =  new ConditionParser();
        ConditionImpl condImpl = (ConditionImpl) cp.parseCondition(cmd);

        ConditionLeaf cNode = (ConditionLeaf) condImpl.getRoot();
        List resList = new ArrayList();
        ConditionLeaf.recursiveMapSort(cNode.getValue(), resList);

        String strAfter = DBValueBuilderImpl.KeyValueBuilder.initFromObject(resList).toString();

        Assert.assertEquals(strExpectedValue, strAfter);
    }

    @Test
    public void testCondition_recursiveMapSort_ArrayMap() throws Exception {
        // An array of two maps: each map is sorted on its own (key5 before key9), and the array
        // keeps its given order.
        String cmd =
                "{"
                + "\"$eq\":{"
                + "\"l0_a30_mapList[].l0_a0_mapMapKey\":["
                + "{"
                + "\"key9\":{"
                + "\"$numberShort\":9"
                + "},"
                + "\"key5\":{"
                + "\"$numberShort\":5"
                + "}"
                + "},"
                + "{"
                + "\"key10\":{"
                + "\"$numberLong\":10"
                + "}"
                + "}"
                + "]"
                + "}"
                + "}";
        // In this printed form, array elements are separated by a comma and a space, and the
        // expected text must match that exactly.
        String strExpectedValue = "[{\"key5\":5,\"key9\":9}, {\"key10\":10}]";

        ConditionParser cp =  new ConditionParser();
        ConditionImpl condImpl = (ConditionImpl) cp.parseCondition(cmd);

        ConditionLeaf cNode = (ConditionLeaf) condImpl.getRoot();
        List resList = new ArrayList();
        ConditionLeaf.recursiveMapSort(cNode.getValue(), resList);

        String strAfter = DBValueBuilderImpl.KeyValueBuilder.initFromObject(resList).toString();

        Assert.assertEquals(strExpectedValue, strAfter);
    }
}
