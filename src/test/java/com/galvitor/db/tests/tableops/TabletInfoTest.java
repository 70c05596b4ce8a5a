/*
 * Cluster tests for how a JSON table maps row ids, id conditions and raw key ranges to tablets.
 * They use a table split at "aaaaa" to "eeeee" and check which tablets come back and how each
 * returned tablet condition is clipped to the query's bounds. A second table with a secondary
 * index on "age" checks that ANDed and ORed age conditions become the expected merged or
 * intersected row key ranges. Each boundary is compared with bytes produced directly by an
 * IndexRowKeyEncoder. The @BeforeClass method creates both tables and the index into static fields
 * shared by all tests, and the @AfterClass method closes and drops them. Age-like values are
 * zero-padded strings, so string order matches numeric order.
 */
package com.galvitor.db.tests.tableops;

import static com.galvitor.db.tests.utils.DBTests.admin;
import static com.galvitor.db.tests.utils.DBTests.createOrReplaceTable;
import static com.galvitor.db.tests.utils.DBTests.deleteTables;
import static com.galvitor.fs.utils.ssh.TestCluster.runCommand;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.BiMap;
import com.google.common.collect.EnumBiMap;
import com.galvitor.db.Table.TableOption;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.ConditionNode.RowkeyRange;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBIndexImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.impl.TabletInfoImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyEncoder;
import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.db.tests.aces.TestJSONAceSupportWithCluster;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.proto.Dbfilters.CompareOpProto;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.FieldPath;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs only in the cluster test category, since setup adds the index by running a command-line
 * tool on the cluster and every test talks to a live database.
 */
@Category({ClusterTest.class})
public class TabletInfoTest extends BaseTest {

  // Logs under the logger name of TestJSONAceSupportWithCluster rather than this class, so output
  // from these tests appears under that name.
  private static final Logger _logger = LoggerFactory.getLogger(TestJSONAceSupportWithCluster.class);
  private static final String EMPTY = "";
  private static final String AAAA = "aaaaa";
  private static final String BBBB = "bbbbb";
  private static final String CCCC = "ccccc";
  private static final String DDDD = "ddddd";
  private static final String EEEE = "eeeee";
  private static final String FFFF = "fffff";
  private static final String GGGG = "ggggg";
  private static final String HHHH = "hhhhh";
  private static final String IIII = "iiiii";
  private static final String JJJJ = "jjjjj";
  private static final String KKKK = "kkkkk";
  private static final String LLLL = "lllll";
  private static final String MMMM = "mmmmm";
  private static final String NNNN = "nnnnn";
  // The five split keys plus the empty key, i.e. the start keys of all six tablets, deliberately
  // not in key order: index 0 is "aaaaa", 1 the empty key, 2 "ddddd", 3 "eeeee", 4 "bbbbb", 5
  // "ccccc". Tests that index into it rely on this order, e.g. keyPrefix[4] and keyPrefix[5] are
  // the adjacent split keys "bbbbb" and "ccccc".
  private static final String[] ALL_IDS = { AAAA, EMPTY, DDDD, EEEE, BBBB, CCCC };
  private static final String TABLE_NAME = "testtable-" + TabletInfoTest.class.getSimpleName();
  private static final String PRIMARY_TABLE_NAME = "testtable-" + TabletInfoTest.class.getSimpleName() + "-primary";
  private static final String SECONDARY_INDEX_NAME = "testtable-" + TabletInfoTest.class.getSimpleName() + "-secondary";

  // Split table created in setup; every id-based test reads it and the key-range tests also write
  // rows into it.
  private static BaseJsonTable table;
  private static BaseJsonTable primaryTable;
  // Index table for the "age" index on primaryTable; its tablet conditions carry index-encoded row
  // keys, which is why its ranges are checked against IndexRowKeyEncoder output instead of
  // IdCodec.
  private static BaseJsonTable secondaryIndexTable;
  // Indexed-field descriptors of that index, exactly one as asserted in setup; every age condition
  // built for secondaryIndexTable passes them to setPartitionKeys before build().
  private static List<IndexFieldDesc> partitionKeys;
  // Age of the first row written by populateTable; row i gets initAge + i, so 100 rows span "0016"
  // to "0115".
  private static final int initAge = 16;
  // Two-way enum map from OJAI comparison operators to their protobuf counterparts;
  // getExpectedValue uses it because IndexRowKeyEncoder takes the protobuf form of an operator.
  static final BiMap<QueryCondition.Op, CompareOpProto> opProtoMap =
          EnumBiMap.create(QueryCondition.Op.class, CompareOpProto.class);

  static {
    opProtoMap.put(QueryCondition.Op.LESS,             CompareOpProto.LESS);
    opProtoMap.put(QueryCondition.Op.LESS_OR_EQUAL,    CompareOpProto.LESS_OR_EQUAL);
    opProtoMap.put(QueryCondition.Op.EQUAL,            CompareOpProto.EQUAL);
    opProtoMap.put(QueryCondition.Op.NOT_EQUAL,        CompareOpProto.NOT_EQUAL);
    opProtoMap.put(QueryCondition.Op.GREATER_OR_EQUAL, CompareOpProto.GREATER_OR_EQUAL);
    opProtoMap.put(QueryCondition.Op.GREATER,          CompareOpProto.GREATER);
    // Checks that every QueryCondition.Op got an entry; as a Java assert it only runs with
    // assertions enabled, and without it a missing operator would show up as a null from
    // opProtoMap.get in getExpectedValue.
    assert opProtoMap.size() == QueryCondition.Op.values().length :
            "Map is missing some of the QueryCondition.Op elements";
  }

  // Zero-pads to eight digits, e.g. 7 becomes "id00000007", so ids sort in numeric order.
  private static String getFormattedId(int id) {
    return String.format("id%08d", id);
  }

  // Zero-pads to four digits, e.g. 17 becomes "0017", so string comparison of ages agrees with
  // numeric comparison for 0 to 9999; every age bound in the index tests goes through this helper.
  private static String getFormattedInt(int age) {
    return String.format("%04d", age);
  }

  // Writes 100 documents with ids "id00000000" to "id00000099" into the table at tableName, each
  // with name.first, name.last and an age string from initAge + i, and keeps the handle in
  // primaryTable. insertOrReplace makes a rerun overwrite the same ids instead of adding rows.
  private static void populateTable(String tableName) {
    primaryTable = (BaseJsonTable) MapRDBImpl.getTable(new Path(tableName));
    final int numberOfEntries = 100;
    final int increaseRangeSize = 80;

    for (int i = 0; i < numberOfEntries; i++) {
      String id = getFormattedId(i);
      String firstName = String.format("Json%08d", i);
      String lastName = String.format("Smith%08d", i);
      String age = getFormattedInt(initAge + i);
      Document putRec = MapRDBImpl.newDocument()
              .set("name.first", firstName)
              .set("name.last", lastName)
              .set("age", age);

      primaryTable.insertOrReplace(id, putRec);
    }
    _logger.info("Primary and Seconadry Index tables were populated");
  }

  // Order matters: the index is added only after the primary table exists, and its IndexDesc is
  // then read back through the admin API to open the index table and collect partitionKeys.
  @BeforeClass
  public static void setupTabletInfoTest() throws Exception {

    // Five split keys give six tablets: ["", aaaaa), [aaaaa, bbbbb), [bbbbb, ccccc), [ccccc,
    // ddddd), [ddddd, eeeee), [eeeee, ""), where an empty key marks an open end; every id test
    // depends on this layout.
    table = (BaseJsonTable) createOrReplaceTable(TABLE_NAME, new String[] { AAAA, BBBB, CCCC, DDDD, EEEE });

    // set bufferWrite false and excludeId true
    table.setOption(TableOption.BUFFERWRITE, false);
    table.setOption(TableOption.EXCLUDEID, true);

    //create primary table
    primaryTable = (BaseJsonTable) createOrReplaceTable(PRIMARY_TABLE_NAME);
    // set bufferWrite false
    primaryTable.setOption(TableOption.BUFFERWRITE, false);
    _logger.info("Primary table has been created");


    final String indexFields = "age:1";
    // Adds the index on "age" by running the table index command on the cluster; the single quotes
    // keep the field list as one shell argument.
    runCommand("maprcli table index add -path " + primaryTable.getPath()
            + " -index " + SECONDARY_INDEX_NAME
            + " -indexedfields '" + indexFields + "'");
  
    // Retrieve secondary index information
    Collection<IndexDesc> tableIndexColl = admin().getTableIndexes(primaryTable.getPath(),false);
    // Exactly one index must exist, so the first element taken from the iterator is the one just
    // added.
    Assert.assertEquals(1, tableIndexColl.size());

    // Retrieve index descriminator from tableIndexColl
    Iterator<IndexDesc> tableIndexIterator = tableIndexColl.iterator();
    IndexDesc indexTableDesc = tableIndexIterator.next();

    // Retrieve secondary index in JSON
    secondaryIndexTable = (BaseJsonTable) MapRDBImpl.getIndexTable(indexTableDesc);
    // Get partition keys
    partitionKeys = indexTableDesc.getIndexedFields();
    int size = partitionKeys.size();
    // The age index has a single indexed field, and this one-element list is what every age
    // condition passes to setPartitionKeys.
    Assert.assertEquals(1, size);
  }

  // Null checks let cleanup run even when setup failed partway; the index table is closed before
  // the primary table it belongs to.
  @AfterClass
  public static void cleanupTabletTest() throws Exception {
    // The split table and the primary table, together with its index, are closed and dropped here.
    if (table != null) {
      table.close();
      deleteTables(TABLE_NAME);
    }
    if (secondaryIndexTable != null) {
      secondaryIndexTable.close();
    }
    if (primaryTable != null) {
      primaryTable.close();
      deleteTables(PRIMARY_TABLE_NAME);
    }
  }

  /**
   * Ensure we are getting the correct tablet info for a row.
   */
  @Test
  public void testGetTabletInfoForARow() throws IOException {
    // Row "ccccc" should be in the fourth tablet
    TabletInfo tabletInfoCCCC = table.getTabletInfo(CCCC);
    // getTabletInfo returns the whole tablet rather than a clipped range: its condition holds one
    // rowkey range whose start and stop are the tablet's split keys, decoded back to strings here.
    List<RowkeyRange> range = ((ConditionImpl) tabletInfoCCCC.getCondition()).getRowkeyRanges();
    assertEquals(CCCC, IdCodec.decodeString(range.get(0).getStartRow()));
    assertEquals(DDDD, IdCodec.decodeString(range.get(0).getStopRow()));

    // Row 1111 should be in the first tablet
    TabletInfo tabletInfo1111 = table.getTabletInfo("1111");
    range = ((ConditionImpl) tabletInfo1111.getCondition()).getRowkeyRanges();
    assertEquals(EMPTY, IdCodec.decodeString(range.get(0).getStartRow()));
    assertEquals(AAAA, IdCodec.decodeString(range.get(0).getStopRow()));

    // 'zzzz' should be in the last tablet
    TabletInfo tabletInfoZZZZ = table.getTabletInfo("zzzz");
    range = ((ConditionImpl) tabletInfoZZZZ.getCondition()).getRowkeyRanges();
    assertEquals(EEEE, IdCodec.decodeString(range.get(0).getStartRow()));
    assertEquals(EMPTY, IdCodec.decodeString(range.get(0).getStopRow()));
  }

  /**
   * Ensure we are getting the correct number of tablet infos.
   */
  @Test
  public void testGetAllTabletInfos() throws IOException {
    // Returns all tablets in key order, one per split interval, so five split keys give six
    // entries.
    TabletInfo[] tabletInfos = table.getTabletInfos();
    assertEquals(6, tabletInfos.length);
    for (TabletInfo tabletInfo : tabletInfos) {
      _logger.info("TabletInfo: {}.", tabletInfo);
    }

    // Each tablet's stop key must equal the next tablet's start key, so together the six intervals
    // cover the key space with no gaps.
    List<RowkeyRange> range = ((ConditionImpl) tabletInfos[0].getCondition()).getRowkeyRanges();
    assertEquals(EMPTY, IdCodec.decodeString(range.get(0).getStartRow()));
    assertEquals(AAAA, IdCodec.decodeString(range.get(0).getStopRow()));

    range = ((ConditionImpl) tabletInfos[1].getCondition()).getRowkeyRanges();
    assertEquals(AAAA, IdCodec.decodeString(range.get(0).getStartRow()));
    assertEquals(BBBB, IdCodec.decodeString(range.get(0).getStopRow()));

    range = ((ConditionImpl) tabletInfos[2].getCondition()).getRowkeyRanges();
    assertEquals(BBBB, IdCodec.decodeString(range.get(0).getStartRow()));
    assertEquals(CCCC, IdCodec.decodeString(range.get(0).getStopRow()));

    range = ((ConditionImpl) tabletInfos[3].getCondition()).getRowkeyRanges();
    assertEquals(CCCC, IdCodec.decodeString(range.get(0).getStartRow()));
    assertEquals(DDDD, IdCodec.decodeString(range.get(0).getStopRow()));

    range = ((ConditionImpl) tabletInfos[4].getCondition()).getRowkeyRanges();
    assertEquals(DDDD, IdCodec.decodeString(range.get(0).getStartRow()));
    assertEquals(EEEE, IdCodec.decodeString(range.get(0).getStopRow()));

    range = ((ConditionImpl) tabletInfos[5].getCondition()).getRowkeyRanges();
    assertEquals(EEEE, IdCodec.decodeString(range.get(0).getStartRow()));
    assertEquals(EMPTY, IdCodec.decodeString(range.get(0).getStopRow()));
  }

  /**
   * Ensure we are getting the correct tablet infos covered by the condition specified in a query for a row.
   */
  @Test
  public void testGetSelectedTabletInfos() throws IOException {
    // "aaaab" lies inside [aaaaa, bbbbb), and "eeeec" sorts below "eeeee" because its fifth
    // character 'c' precedes 'e'. The query therefore touches tablets two through five but not the
    // last one.
    ConditionImpl c = new ConditionImpl()
        .and()
        .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, "aaaab") // Greater than the start key of the 2nd tablet
        .is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, "eeeec") // Less than the start key of the last tablet
        .close()
        .build();

    TabletInfo tabletInfos[] = table.getTabletInfos(c);
    assertEquals(4, tabletInfos.length);

    for (TabletInfo tabletInfo : tabletInfos) {
      _logger.info("TabletInfo: {}.", tabletInfo);
    }

    // Tablet infos returned for a condition are clipped to it: the first starts at "aaaab" rather
    // than "aaaaa", the last stops at "eeeec" rather than "eeeee", and the middle two keep their
    // full split-key bounds.
    List<RowkeyRange> range = ((ConditionImpl) tabletInfos[0].getCondition()).getRowkeyRanges();
    assertEquals("aaaab", IdCodec.decodeString(range.get(0).getStartRow()));
    assertEquals(BBBB, IdCodec.decodeString(range.get(0).getStopRow()));

    range = ((ConditionImpl) tabletInfos[1].getCondition()).getRowkeyRanges();
    assertEquals(BBBB, IdCodec.decodeString(range.get(0).getStartRow()));
    assertEquals(CCCC, IdCodec.decodeString(range.get(0).getStopRow()));

    range = ((ConditionImpl) tabletInfos[2].getCondition()).getRowkeyRanges();
    assertEquals(CCCC, IdCodec.decodeString(range.get(0).getStartRow()));
    assertEquals(DDDD, IdCodec.decodeString(range.get(0).getStopRow()));

    range = ((ConditionImpl) tabletInfos[3].getCondition()).getRowkeyRanges();
    assertEquals(DDDD, IdCodec.decodeString(range.get(0).getStartRow()));
    assertEquals("eeeec", IdCodec.decodeString(range.get(0).getStopRow()));
  }

  /**
   * Ensure we are getting the correct tablet infos covered by the condition specified in a query when the last key
   * in the condition does not exist in the table.
   */
  @Test
  public void testGetSelectedTabletInfosWithNoLastKey() throws IOException {
    // "aaaxy" sorts after "aaaaa" (fourth character 'x' after 'a') and before "bbbbb", and the
    // condition has no upper bound. So every tablet from [aaaaa, bbbbb) to the open last tablet
    // matches: five of six.
    ConditionImpl c = new ConditionImpl().is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, "aaaxy")
        .build();

    TabletInfo tabletInfos[] = table.getTabletInfos(c);
    assertEquals(5, tabletInfos.length);

    for (TabletInfo tabletInfo : tabletInfos) {
      _logger.info("TabletInfo: {}.", tabletInfo);
    }
  }

  /**
   * Ensure we are getting the correct tablet infos covered by condition specified in a query when the first key
   * in the condition does not exist in the table.
   */
  @Test
  public void testGetSelectedTabletInfosWithNoFirstKey() throws IOException {
    // "dddaa" sorts between "ccccc" and "ddddd"; with no lower bound, the four tablets from the
    // open-start one up to [ccccc, ddddd) match.
    ConditionImpl c = new ConditionImpl().is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS_OR_EQUAL, "dddaa")
        .build();

    TabletInfo tabletInfos[] = table.getTabletInfos(c);
    assertEquals(4, tabletInfos.length);

    for (TabletInfo tabletInfo : tabletInfos) {
      _logger.info("TabletInfo: {}.", tabletInfo);
    }
  }

  /**
   * Ensure we are getting the correct tablet info - that contains the row on a tablet boundary.
   * This needs to make sense because of inclusive start row and exclusive stop row of a tablet.
   */
  @Test
  public void testGetSelectedTabletInfosOnTabletStartKeys() throws IOException {
    // Each id is the start key of one tablet; since a tablet's start is inclusive and its stop
    // exclusive, an equality on a split key must select only the tablet that begins there, not the
    // one ending there, and the clipped start row equals the id itself.
    for (String id : ALL_IDS) {
      // Row "id" in the condition should be in its tablet
      ConditionImpl c = new ConditionImpl().is(DocumentConstants.ID_FIELD, QueryCondition.Op.EQUAL, id)
          .build();

      TabletInfo tabletInfos[] = table.getTabletInfos(c);
      assertEquals(1, tabletInfos.length);
      TabletInfoImpl tabletInfo = (TabletInfoImpl) tabletInfos[0];
      _logger.info("TabletInfo: {}.", tabletInfo);
      // containsRow and getStartRow work on IdCodec-encoded bytes, so the id is encoded before
      // each comparison.
      assertTrue(tabletInfo.containsRow(IdCodec.encodeAsBytes(id)));
      assertArrayEquals(IdCodec.encodeAsBytes(id), tabletInfo.getStartRow());
    }
  }

  /**
   * Ensure we get the single tablet when a range of rows are present in that tablet.
   */
  @Test
  public void testGetSelectedTabletInfosForRangeWithinTablet() throws IOException {
    // Rows from "AAAA" up to "BBBB" should be in the first tablet
    ConditionImpl c = new ConditionImpl().and()
        .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, "AAAA")
        .is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, "BBBB")
        .close()
        .build();

    // Uppercase letters have lower character codes than lowercase ones, so both "AAAA" and "BBBB"
    // sort below the first split key "aaaaa" and the range stays in the first tablet; the returned
    // bounds are the condition's, not the tablet's.
    TabletInfo tabletInfos[] = table.getTabletInfos(c);
    assertEquals(1, tabletInfos.length);

    TabletInfoImpl tabletInfo = (TabletInfoImpl) tabletInfos[0];
    assertArrayEquals(IdCodec.encodeAsBytes("AAAA"), tabletInfo.getStartRow());
    assertArrayEquals(IdCodec.encodeAsBytes("BBBB"), tabletInfo.getStopRow());

    _logger.info("TabletInfo: {}.", tabletInfo);
  }

  /**
   * Ensure we get a single tablet when the condition range falls on its boundaries.
   */
  @Test
  public void testGetSelectedTabletInfosForRangeOnTabletBoundaries() throws IOException {
    // Row "aaaaa" should be in the second tablet ("aaaaa", "bbbbb"), the condition specifies the same boundaries.
    ConditionImpl c = new ConditionImpl().and()
        .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, "aaaaa")
        .is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, "bbbbb")
        .close()
        .build();

    // The LESS bound "bbbbb" is exclusive, like the tablet's own stop, so the tablet starting at
    // "bbbbb" is not returned.
    TabletInfo tabletInfos[] = table.getTabletInfos(c);
    assertEquals(1, tabletInfos.length);

    TabletInfoImpl tabletInfo = (TabletInfoImpl) tabletInfos[0];
    assertArrayEquals(IdCodec.encodeAsBytes("aaaaa"), tabletInfo.getStartRow());
    assertArrayEquals(IdCodec.encodeAsBytes("bbbbb"), tabletInfo.getStopRow());

    _logger.info("TabletInfo: {}.", tabletInfo);
  }

  /**
   * Ensure we get 2 tablets when the condition range aligns just at their boundaries
   */
  @Test
  public void testGetSelectedTabletInfosForRangeOnTwoTabletBoundaries() throws IOException {
    // These two rows fall in the second and third tablet
    ConditionImpl c = new ConditionImpl().and()
        .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, "aaaaa")
        .is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, "ccccc")
        .close()
        .build();

    // [aaaaa, ccccc) covers exactly [aaaaa, bbbbb) and [bbbbb, ccccc); the exclusive stop keeps
    // the tablet starting at "ccccc" out.
    TabletInfo tabletInfos[] = table.getTabletInfos(c);
    assertEquals(2, tabletInfos.length);

    TabletInfoImpl tablet0Info = (TabletInfoImpl) tabletInfos[0];
    TabletInfoImpl tablet1Info = (TabletInfoImpl) tabletInfos[1];
    assertArrayEquals(IdCodec.encodeAsBytes("aaaaa"), tablet0Info.getStartRow());
    assertArrayEquals(IdCodec.encodeAsBytes("bbbbb"), tablet1Info.getStartRow());
    assertArrayEquals(IdCodec.encodeAsBytes("ccccc"), tablet1Info.getStopRow());

    _logger.info("TabletInfo: {}.", tablet0Info);
  }

  /**
   * Ensure we get 2 tablets when the condition range spans on the boundaries of two tablets
   */
  @Test
  public void testGetSelectedTabletInfosForRangeAcrossTabletBoundaries() throws IOException {
    // These two rows fall in the second and third tablet
    ConditionImpl c = new ConditionImpl().and()
        .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, "abbbb")
        .is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, "bcccc")
        .close()
        .build();

    // "abbbb" lies in [aaaaa, bbbbb) and "bcccc" in [bbbbb, ccccc), so the first tablet is clipped
    // at its start and the second at its stop, while "bbbbb" stays their shared boundary.
    TabletInfo tabletInfos[] = table.getTabletInfos(c);
    assertEquals(2, tabletInfos.length);

    TabletInfoImpl tablet0Info = (TabletInfoImpl) tabletInfos[0];
    TabletInfoImpl tablet1Info = (TabletInfoImpl) tabletInfos[1];
    assertArrayEquals(IdCodec.encodeAsBytes("abbbb"), tablet0Info.getStartRow());
    assertArrayEquals(IdCodec.encodeAsBytes("bbbbb"), tablet1Info.getStartRow());
    assertArrayEquals(IdCodec.encodeAsBytes("bcccc"), tablet1Info.getStopRow());

    _logger.info("TabletInfo: {}.", tablet0Info);
  }

  // Builds the reference bytes for one bound of an index range. A fresh IndexRowKeyEncoder set up
  // for one non-descending field turns the single comparison into a row key range. The method
  // returns that range's stop row for LESS or LESS_OR_EQUAL and its start row for GREATER or
  // GREATER_OR_EQUAL.
  private byte[] getExpectedValue(final QueryCondition.Op op, final String value) {
    byte[] skey = null;

    // Only one-sided comparisons are accepted, since each yields exactly one bound to return;
    // EQUAL or NOT_EQUAL fail the test here.
    assertTrue(op == QueryCondition.Op.LESS || op == QueryCondition.Op.LESS_OR_EQUAL
        || op == QueryCondition.Op.GREATER  || op == QueryCondition.Op.GREATER_OR_EQUAL);

    boolean[] descendingOrder = new boolean[] { false };
    //create rowkey encoder
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
    encoder.init(0, descendingOrder);

    int indexedFieldIdx = 0;

    // Get row key range for each element
    // @see IndexRowKeyEncoder.getRowKeyRange
    List<RowkeyRange> rrList = encoder.getRowKeyRange(opProtoMap.get(op), DBValueBuilderImpl.KeyValueBuilder.initFrom(value), 0 /*indexId*/);
    // A one-sided comparison must give exactly one range; only the end selected below is used.
    assertEquals(1, rrList.size());
    RowkeyRange rr =  rrList.get(0);

    // handle less and less equal
    if ((op == QueryCondition.Op.LESS) || (op == QueryCondition.Op.LESS_OR_EQUAL)) {
      // handle less
      skey = rr.getStopRow();
    } else {
      skey = rr.getStartRow();
    }
    return skey;
  }

  // Fails the test unless the observed boundary bytes equal what getExpectedValue encodes for op
  // and value; both arrays are logged first so a mismatch can be read in the log.
  private void checkRangeBoundary(
          final byte[] calculated,
          final QueryCondition.Op op,
          final String value
  ) {
    byte[] expected = getExpectedValue(op, value);
    _logger.info("expctd = '" + Arrays.toString(expected) + "'");
    _logger.info("calctd = '" + Arrays.toString(calculated) + "'");
    assertArrayEquals(expected, calculated);
  }

  // Checks both ends of a tablet info: its start row against startOp and start, its stop row
  // against stopOp and stop; rangeId only labels the log output.
  private void checkRange(
          final int rangeId,
          final TabletInfoImpl tabletInfo,
          final QueryCondition.Op startOp,
          final String start,
          final QueryCondition.Op stopOp,
          final String stop
  ) {
    _logger.info("Check Range " + rangeId);
    _logger.info("Start Row:");
    checkRangeBoundary(tabletInfo.getStartRow(), startOp, start);
    _logger.info("Stop Row:");
    checkRangeBoundary(tabletInfo.getStopRow(), stopOp, stop);
  }

  // Verifies that the start and stop rows of an observed row key range match the
  // boundaries encoded from the given operators and values.
  private void checkRange(
          final RowkeyRange observedRange,
          final QueryCondition.Op startOp,
          final String expectedStart,
          final QueryCondition.Op stopOp,
          final String expectedStop
  ) {
    // Same checks as the tablet variant, applied to a RowkeyRange as returned by getRowkeyRanges
    // and labelled by the range's own text.
    _logger.info("Check Range " + observedRange.toString());
    _logger.info("Start Row:");
    checkRangeBoundary(observedRange.getStartRow(), startOp, expectedStart);
    _logger.info("Stop Row:");
    checkRangeBoundary(observedRange.getStopRow(), stopOp, expectedStop);
  }

  /**
   * Ensure we are getting the correct tablet infos (1)
   */
  @Test
  public void testSecondaryIndexTabletInfosRange0() throws IOException {
    _logger.info("Build condition.");
    String fieldPath1 = "age";
    FieldPath AGE_FIELD = FieldPath.parseFrom("age");
    String start = getFormattedInt(17);
    String stop  = getFormattedInt(19);
    // A single range [0017, 0019) on the indexed field, carrying the index's partition keys.
    ConditionImpl c = new ConditionImpl()
            .and()
            .is(AGE_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, start)
            .is(AGE_FIELD, QueryCondition.Op.LESS, stop)
            .close()
            .setPartitionKeys(0, partitionKeys)
            .build();

    _logger.info("Get tablet infos.");
    TabletInfo tabletInfos[] = secondaryIndexTable.getTabletInfos(c);
    // One contiguous age range gives one tablet info, whose start and stop must be the encoded
    // GREATER_OR_EQUAL "0017" and LESS "0019" bounds.
    assertEquals(1, tabletInfos.length);
    _logger.info("Secondary Index table has " + tabletInfos.length + " tablet infos");

    // verify the boundaries of the RowkeyRange(s) of the tablet info
    checkRange(
            0,
            (TabletInfoImpl)tabletInfos[0],
            QueryCondition.Op.GREATER_OR_EQUAL, start,
            QueryCondition.Op.LESS, stop
    );

    // nothing gets asserted here, if get here then assume things are ok
    _logger.info("TabletInfo: {}.", (TabletInfoImpl)tabletInfos[0]);

  }

  /**
   * Ensure we are getting the correct tablet infos (2)
   */
  @Test
  public void testSecondaryIndexTabletInfosRange1() throws IOException {
    _logger.info("Build condition.");
    String fieldPath1 = "age";
    FieldPath AGE_FIELD = FieldPath.parseFrom("age");
    final int nRanges = 2;
    String start[] = new String[nRanges];
    String stop[] = new String[nRanges];
    QueryCondition.Op startOp[]= new QueryCondition.Op[nRanges];
    QueryCondition.Op stopOp[]= new QueryCondition.Op[nRanges];

    start[0] = getFormattedInt(17);
    stop[0]  = getFormattedInt(19);
    start[1] = getFormattedInt(24);
    stop[1]  = getFormattedInt(30);

    int k = 0;
    // k++ moves to slot 1 after the first pair, so slot 0 holds GREATER_OR_EQUAL/LESS and slot 1
    // holds GREATER/LESS_OR_EQUAL.
    startOp[k] = QueryCondition.Op.GREATER_OR_EQUAL; stopOp[k++] = QueryCondition.Op.LESS;
    startOp[k] = QueryCondition.Op.GREATER;          stopOp[k]   = QueryCondition.Op.LESS_OR_EQUAL;

    // OR of [0017, 0019) and (0024, 0030]: the ranges are disjoint, so they stay separate and each
    // gives its own tablet info.
    ConditionImpl c = new ConditionImpl().or()
            .and()
            .is(AGE_FIELD, startOp[0], start[0])
            .is(AGE_FIELD, stopOp[0], stop[0])
            .close()
            .and()
            .is(AGE_FIELD, startOp[1], start[1])
            .is(AGE_FIELD, stopOp[1], stop[1])
            .close()
            .close()
            .setPartitionKeys(0, partitionKeys)
            .build();

    _logger.info("Get tablet infos.");
    TabletInfo tabletInfos[] = secondaryIndexTable.getTabletInfos(c);
    assertEquals(2, tabletInfos.length);
    _logger.info("Secondary Index table has " + tabletInfos.length + " tablet infos");

    // verify the boundaries of the RowkeyRange(s) of each of the tablet infos
    for(int i = 0; i < tabletInfos.length; ++i) {

      // Tablet info i is checked against pair i, which relies on the ranges coming back in
      // ascending key order.
      checkRange(i, (TabletInfoImpl)tabletInfos[i], startOp[i], start[i], stopOp[i], stop[i]);

      // nothing gets asserted here, if get here then assume things are ok
      _logger.info("TabletInfo: {}.", (TabletInfoImpl)tabletInfos[i]);
    }
  }

  /**
   * Ensure we are getting the correct tablet infos (3)
   */
  @Test
  public void testSecondaryIndexTabletInfosRange2() throws IOException {
    _logger.info("Build condition.");
    String fieldPath1 = "age";
    FieldPath AGE_FIELD = FieldPath.parseFrom("age");
    final int numConditions = 4; // for two ORed ANDed conditions
    String start[] = new String[numConditions];
    String stop[] = new String[numConditions];
    QueryCondition.Op startOp[]= new QueryCondition.Op[numConditions];
    QueryCondition.Op stopOp[]= new QueryCondition.Op[numConditions];

    start[0] = getFormattedInt(17);
    stop[0]  = getFormattedInt(19);
    start[1] = getFormattedInt(24);
    stop[1]  = getFormattedInt(30);
    start[2] = getFormattedInt(18);
    stop[2]  = getFormattedInt(28);
    start[3] = getFormattedInt(29);
    stop[3]  = getFormattedInt(35);

    startOp[0] = QueryCondition.Op.GREATER_OR_EQUAL; stopOp[0] = QueryCondition.Op.LESS;
    startOp[1] = QueryCondition.Op.GREATER;          stopOp[1] = QueryCondition.Op.LESS_OR_EQUAL;
    startOp[2] = QueryCondition.Op.GREATER_OR_EQUAL; stopOp[2] = QueryCondition.Op.LESS;
    startOp[3] = QueryCondition.Op.GREATER;          stopOp[3] = QueryCondition.Op.LESS_OR_EQUAL;

    // (A or B) and (C or D) with A=[17,19), B=(24,30], C=[18,28), D=(29,35]. The intersections are
    // A∩C=[18,19), B∩C=(24,28) and B∩D=(29,30], while A∩D is empty, so three ranges are expected.
    ConditionImpl c = new ConditionImpl()
            .and()
            .or()
            .and()
            .is(AGE_FIELD, startOp[0], start[0])
            .is(AGE_FIELD, stopOp[0], stop[0])
            .close()
            .and()
            .is(AGE_FIELD, startOp[1], start[1])
            .is(AGE_FIELD, stopOp[1], stop[1])
            .close()
            .close()
            .or()
            .and()
            .is(AGE_FIELD, startOp[2], start[2])
            .is(AGE_FIELD, stopOp[2], stop[2])
            .close()
            .and()
            .is(AGE_FIELD, startOp[3], start[3])
            .is(AGE_FIELD, stopOp[3], stop[3])
            .close()
            .close()
            .close()
            .setPartitionKeys(0, partitionKeys)
            .build();

    _logger.info("Get tablet infos.");
    TabletInfo tabletInfos[] = secondaryIndexTable.getTabletInfos(c);
    assertEquals(3, tabletInfos.length);
    _logger.info("Secondary Index table has " + tabletInfos.length + " tablet infos");

    // verify the boundaries of the RowkeyRange(s) of each of the tablet infos
    int i = 0;

    // Each expected range mixes bounds from different conditions: here the start comes from C (>=
    // 0018) and the stop from A (< 0019).
    checkRange(i, (TabletInfoImpl)tabletInfos[i], startOp[2], start[2], stopOp[0], stop[0]);

    // nothing gets asserted here, if get here then assume things are ok
    _logger.info("TabletInfo: {}.", (TabletInfoImpl)tabletInfos[i]);

    i++;
    // (24,28): start from B (> 0024), stop from C (< 0028).
    checkRange(i, (TabletInfoImpl)tabletInfos[i], startOp[1], start[1], stopOp[2], stop[2]);
    _logger.info("TabletInfo: {}.", (TabletInfoImpl)tabletInfos[i]);

    i++;
    // (29,30]: start from D (> 0029), stop from B (<= 0030).
    checkRange(i, (TabletInfoImpl)tabletInfos[i], startOp[3], start[3], stopOp[1], stop[1]);
    _logger.info("TabletInfo: {}.", (TabletInfoImpl)tabletInfos[i]);

  }


  /**
   * Ensure we are getting the correct tablet infos (1)
   */
  @Test
  public void testSecondaryIndexTabletInfosRange3() throws IOException {
    _logger.info("Build condition.");
    String fieldPath1 = "age";
    FieldPath AGE_FIELD = FieldPath.parseFrom("age");
    final int numConditions = 4; // for two ORed ANDed conditions
    String start[] = new String[numConditions];
    String stop[] = new String[numConditions];
    QueryCondition.Op startOp[]= new QueryCondition.Op[numConditions];
    QueryCondition.Op stopOp[]= new QueryCondition.Op[numConditions];

    start[0] = getFormattedInt(17);
    stop[0]  = getFormattedInt(19);
    start[1] = getFormattedInt(24);
    stop[1]  = getFormattedInt(30);
    start[2] = getFormattedInt(18);
    stop[2]  = getFormattedInt(28);
    start[3] = getFormattedInt(29);
    stop[3]  = getFormattedInt(35);

    startOp[0] = QueryCondition.Op.GREATER_OR_EQUAL; stopOp[0] = QueryCondition.Op.LESS;
    startOp[1] = QueryCondition.Op.GREATER;          stopOp[1] = QueryCondition.Op.LESS_OR_EQUAL;
    startOp[2] = QueryCondition.Op.GREATER_OR_EQUAL; stopOp[2] = QueryCondition.Op.LESS;
    startOp[3] = QueryCondition.Op.GREATER;          stopOp[3] = QueryCondition.Op.LESS_OR_EQUAL;

    // All four ranges are ORed: [17,19) overlaps [18,28) into [17,28), which overlaps (24,30] into
    // [17,30], which overlaps (29,35] into [17,35]. The result is one merged range.
    ConditionImpl c = new ConditionImpl()
            .or()
            .or()
            .and()
            .is(AGE_FIELD, startOp[0], start[0])
            .is(AGE_FIELD, stopOp[0], stop[0])
            .close()
            .and()
            .is(AGE_FIELD, startOp[1], start[1])
            .is(AGE_FIELD, stopOp[1], stop[1])
            .close()
            .close()
            .or()
            .and()
            .is(AGE_FIELD, startOp[2], start[2])
            .is(AGE_FIELD, stopOp[2], stop[2])
            .close()
            .and()
            .is(AGE_FIELD, startOp[3], start[3])
            .is(AGE_FIELD, stopOp[3], stop[3])
            .close()
            .close()
            .close()
            .setPartitionKeys(0, partitionKeys)
            .build();

    _logger.info("Get tablet infos.");
    TabletInfo tabletInfos[] = secondaryIndexTable.getTabletInfos(c);
    assertEquals(1, tabletInfos.length);
    _logger.info("Secondary Index table has " + tabletInfos.length + " tablet infos");

    // verify the boundaries of the RowkeyRange(s) of each of the tablet infos
    int i = 0;
    // The merged range takes its start from the first condition (>= 0017) and its stop from the
    // fourth (<= 0035).
    checkRange(i, (TabletInfoImpl)tabletInfos[i], startOp[0], start[0], stopOp[3], stop[3]);

    // nothing gets asserted here, if get here then assume things are ok
    _logger.info("TabletInfo: {}.", (TabletInfoImpl)tabletInfos[i]);

  }

  /**
   * Ensure we are getting the correct tablet infos (2)
   */
  @Test
  public void testSecondaryIndexTabletInfosRange4() throws IOException {
    _logger.info("Build condition.");
    String fieldPath1 = "age";
    FieldPath AGE_FIELD = FieldPath.parseFrom("age");
    final int numConditions = 4; // for two ORed ANDed conditions
    String start[] = new String[numConditions];
    String stop[] = new String[numConditions];
    QueryCondition.Op startOp[]= new QueryCondition.Op[numConditions];
    QueryCondition.Op stopOp[]= new QueryCondition.Op[numConditions];

    start[0] = getFormattedInt(17);
    stop[0]  = getFormattedInt(19);
    start[1] = getFormattedInt(24);
    stop[1]  = getFormattedInt(30);
    start[2] = getFormattedInt(18);
    // Unlike the previous test, C stops at 0023, so [17,19) ∪ [18,23) = [17,23) and (24,30] ∪
    // (29,35] = (24,35]. Since 23 and 24 are both excluded, a gap remains and two ranges come
    // back.
    stop[2]  = getFormattedInt(23);
    start[3] = getFormattedInt(29);
    stop[3]  = getFormattedInt(35);

    startOp[0] = QueryCondition.Op.GREATER_OR_EQUAL; stopOp[0] = QueryCondition.Op.LESS;
    startOp[1] = QueryCondition.Op.GREATER;          stopOp[1] = QueryCondition.Op.LESS_OR_EQUAL;
    startOp[2] = QueryCondition.Op.GREATER_OR_EQUAL; stopOp[2] = QueryCondition.Op.LESS;
    startOp[3] = QueryCondition.Op.GREATER;          stopOp[3] = QueryCondition.Op.LESS_OR_EQUAL;

    ConditionImpl c = new ConditionImpl()
            .or()
            .or()
            .and()
            .is(AGE_FIELD, startOp[0], start[0])
            .is(AGE_FIELD, stopOp[0], stop[0])
            .close()
            .and()
            .is(AGE_FIELD, startOp[1], start[1])
            .is(AGE_FIELD, stopOp[1], stop[1])
            .close()
            .close()
            .or()
            .and()
            .is(AGE_FIELD, startOp[2], start[2])
            .is(AGE_FIELD, stopOp[2], stop[2])
            .close()
            .and()
            .is(AGE_FIELD, startOp[3], start[3])
            .is(AGE_FIELD, stopOp[3], stop[3])
            .close()
            .close()
            .close()
            .setPartitionKeys(0, partitionKeys)
            .build();

    _logger.info("Get tablet infos.");
    TabletInfo tabletInfos[] = secondaryIndexTable.getTabletInfos(c);
    assertEquals(2, tabletInfos.length);
    _logger.info("Secondary Index table has " + tabletInfos.length + " tablet infos");

    // verify the boundaries of the RowkeyRange(s) of each of the tablet infos
    int i = 0;
    // First range: >= 0017 from the first condition, < 0023 from the third.
    checkRange(i, (TabletInfoImpl)tabletInfos[i], startOp[0], start[0], stopOp[2], stop[2]);

    // nothing gets asserted here, if get here then assume things are ok
    _logger.info("TabletInfo: {}.", (TabletInfoImpl)tabletInfos[i]);

    i++;
    // Second range: > 0024 from the second condition, <= 0035 from the fourth.
    checkRange(i, (TabletInfoImpl)tabletInfos[i], startOp[1], start[1], stopOp[3], stop[3]);
    _logger.info("TabletInfo: {}.", (TabletInfoImpl)tabletInfos[i]);

  }

  // private routines
  private MapRDBIndexImpl testSecondaryIndexScanRangeSetupIndex(
          final com.galvitor.db.Table priTable,
          final String indexName,
          final String indexedFields)
          throws Exception
  {

    // Adds an index named indexName on indexedFields to priTable via the cluster command, reads it
    // back through the admin API and opens it as an index table. priTable must have no other
    // index, since exactly one is asserted and the first one returned is used.
    MapRDBTableImpl tab = (MapRDBTableImpl)priTable;
    // Create a secondary index on the primary table
    runCommand("maprcli table index add -path " + tab.getPath()
            + " -index " + indexName
            + " -indexedfields " + indexedFields);

    // Retrieve secondary index information
    Collection<IndexDesc> tableIndexColl = admin().getTableIndexes(tab.getPath(),false);
    Assert.assertEquals(1, tableIndexColl.size());

    // Retrieve index descriminator from tableIndexColl
    Iterator<IndexDesc> tableIndexIterator = tableIndexColl.iterator();
    IndexDesc indexTableDesc = tableIndexIterator.next();

    // Get indexed fields
    List<IndexFieldDesc> i1PartitionKeys = indexTableDesc.getIndexedFields();
    int size = i1PartitionKeys.size();
    Assert.assertEquals(1, size);

    MapRDBIndexImpl indexImpl = (MapRDBIndexImpl)MapRDBImpl.getIndexTable(indexTableDesc);

    return indexImpl;
  }
  @Test
  public void testSecondaryIndexScanRangeArrayElementIndex() throws Exception {
    // Uses a separate table with an index on b inside the array a, and checks that elementAnd
    // conditions on array elements become index row key ranges, one per elementAnd.
    String tName = "/testSecondaryIndexScanRangeArrayElementIndex-table";
    String iName = "i1";
    String indexedFields = "a[].b";

    MapRDBTableImpl t1 = (MapRDBTableImpl)DBTests.createOrGetTable(tName);
    try {
      MapRDBIndexImpl indexImpl = testSecondaryIndexScanRangeSetupIndex(t1, iName, indexedFields);

      String formattedVal1 = getFormattedInt(100);
      String formattedVal2 = getFormattedInt(200);
      String formattedVal3 = getFormattedInt(300);
      String formattedVal4 = getFormattedInt(400);
      ConditionImpl qc = (ConditionImpl) MapRDBImpl.newCondition()
              .elementAnd("a[]")
              .is("b", QueryCondition.Op.GREATER, formattedVal1)
              .is("b", QueryCondition.Op.LESS, formattedVal2)
              .close()
              .build();

      // getRowkeyRanges converts the condition straight into index key ranges; one elementAnd
      // bounded on both sides gives the single range (0100, 0200).
      List<RowkeyRange> ranges = indexImpl.getRowkeyRanges(qc);
      assert(ranges.size() == 1);
      checkRange(ranges.get(0), QueryCondition.Op.GREATER, formattedVal1, QueryCondition.Op.LESS, formattedVal2);

      // Two disjoint elementAnd ranges under an OR stay separate and must come back in ascending
      // order: (0100, 0200), then (0300, 0400).
      qc = (ConditionImpl)MapRDBImpl.newCondition()
              .or()
                .elementAnd("a[]")
                  .is("b", QueryCondition.Op.GREATER, formattedVal1)
                  .is("b", QueryCondition.Op.LESS, formattedVal2)
                .close()
                .elementAnd("a[]")
                  .is("b", QueryCondition.Op.GREATER, formattedVal3)
                  .is("b", QueryCondition.Op.LESS, formattedVal4)
                .close()
              .close()
              .build();

      ranges = indexImpl.getRowkeyRanges(qc);
      assert(ranges.size() == 2);
      checkRange(ranges.get(0), QueryCondition.Op.GREATER, formattedVal1, QueryCondition.Op.LESS, formattedVal2);
      checkRange(ranges.get(1), QueryCondition.Op.GREATER, formattedVal3, QueryCondition.Op.LESS, formattedVal4);
    } finally {
      // The finally block drops the table even when an assertion fails; since the table is fetched
      // with createOrGetTable, a leftover table would already hold an index and the one-index
      // assertion in setup would fail on the next run.
      t1.close();
      deleteTables(tName);
    }
  }

  // Writes 15 rows into each of the six tablets, then asks for tablets between keyPrefix[4] and
  // itself, i.e. "bbbbb" to "bbbbb"; only [bbbbb, ccccc) should come back, with a row estimate of
  // 15.
  public void testGetTabletInfoForOneTablet() throws Exception {
    final String keyPrefix[] = ALL_IDS;
    final int numRowsPerSplit = 15;
    final int startKey = 10;
    final int endKey = startKey + numRowsPerSplit;

    // allocate a record to be inserted
    Document d = MapRDBImpl.newDocument();
    d.set("a.b", "ab");

    // fill all regions
    for(int i = 0; i < keyPrefix.length; ++i){
      // j and count step together and only count is used, so each prefix gets suffixes 10 through
      // 24, 15 rows; e.g. "bbbbb10".."bbbbb24" all lie in [bbbbb, ccccc), and the empty prefix
      // gives "10".."24" in the first tablet.
      for(int j = startKey, count = startKey; j < endKey; ++j, ++count) {
        // insertOrReplace on fixed keys means the tests that write these same keys, in any order,
        // still leave 15 rows per tablet.
        table.insertOrReplace(keyPrefix[i] + Integer.toString(count), d);
      }
    }
    table.flush();
    // Waits a fixed 10 seconds after the flush; the row estimates checked below must reflect the
    // inserts by then.
    Thread.sleep(10000);

    TabletInfo[] tabletInfo = table.getTabletInfos(IdCodec.encodeAsBytes(keyPrefix[4]), IdCodec.encodeAsBytes(keyPrefix[4]), true);

    for (TabletInfo tablet : tabletInfo) {
      TabletInfoImpl tabletInfoImpl = (TabletInfoImpl) tablet;
      // check the estimated number of records for table.
      assertTrue(tabletInfoImpl.getInternalEstimatedNumRows() == numRowsPerSplit);
    }

    assertTrue(tabletInfo.length == 1);
    List<RowkeyRange> range = ((ConditionImpl) tabletInfo[0].getCondition()).getRowkeyRanges();
    assertEquals(IdCodec.decodeString(range.get(0).getStartRow()), keyPrefix[4]);
    assertEquals(IdCodec.decodeString(range.get(0).getStopRow()), keyPrefix[5]);
  }

  @Test
  public void testGetTabletInfosForKeyRange() throws Exception {
    // prefix
    final String keyPrefix[] = ALL_IDS;
    // number of rows per split
    final int numRowsPerSplit = 15;
    //startkey and stopkey
    final int startKey = 10 ;
    final int endKey = startKey + numRowsPerSplit;

    // allocate one record to be inserted/updated
    Document d = MapRDBImpl.newDocument();
    d.set("a.b", "ab");

    // fill all regions
    for(int i = 0; i < keyPrefix.length; ++i){
      for(int j = startKey, count = startKey; j < endKey; ++j, ++count) {
        table.insertOrReplace(keyPrefix[i] + Integer.toString(count), d);
      }
    }
    table.flush();
    Thread.sleep(10000);
    // Range from keyPrefix[0] "aaaaa" to keyPrefix[5] "ccccc" with the flag set; the tablet that
    // starts at "ccccc" is expected too, giving three: [aaaaa, bbbbb), [bbbbb, ccccc), [ccccc,
    // ddddd).
    TabletInfo[] tabletInfo = table.getTabletInfos(IdCodec.encodeAsBytes(keyPrefix[0]), IdCodec.encodeAsBytes(keyPrefix[5]), true);

    for (TabletInfo tablet : tabletInfo) {
      TabletInfoImpl tabletInfoImpl = (TabletInfoImpl) tablet;
      // check the estimated number of records for table, numRowsPerSplit number of records
      assertEquals(numRowsPerSplit, tabletInfoImpl.getInternalEstimatedNumRows());
    }
    assertTrue(tabletInfo.length == 3);

    List<RowkeyRange> range = ((ConditionImpl) tabletInfo[0].getCondition()).getRowkeyRanges();
    assertEquals(IdCodec.decodeString(range.get(0).getStartRow()), keyPrefix[0]);
    assertEquals(IdCodec.decodeString(range.get(0).getStopRow()), keyPrefix[4]);

    range = ((ConditionImpl) tabletInfo[1].getCondition()).getRowkeyRanges();
    assertEquals(IdCodec.decodeString(range.get(0).getStartRow()), keyPrefix[4]);
    assertEquals(IdCodec.decodeString(range.get(0).getStopRow()), keyPrefix[5]);

    range = ((ConditionImpl) tabletInfo[2].getCondition()).getRowkeyRanges();
    assertEquals(IdCodec.decodeString(range.get(0).getStartRow()), keyPrefix[5]);
    assertEquals(IdCodec.decodeString(range.get(0).getStopRow()), keyPrefix[2]);
  }

  // Creates its own table split at 14 four-letter keys "aaaa" to "nnnn", giving 15 tablets, fills
  // every tablet but the first with 15 rows, and checks a key range spanning them.
  @Test
  public void testGetTabletInfosForLargeTabletRange() throws Exception {
    // number of rows per split
    final int numRowsPerSplit = 15;
    //startkey and stopkey
    final int startKey = 10 ;
    final int endKey =  startKey + numRowsPerSplit;
    // allocate one record to be inserted/updated
    Document d = MapRDBImpl.newDocument();
    d.set("a.b", "ab");

    final String keyPrefix[] = { "aaaa", "bbbb", "cccc", "dddd", "eeee", "ffff", "gggg"
            , "hhhh", "iiii", "jjjj", "kkkk", "llll", "mmmm", "nnnn"};

    // Create a table split at each key prefix
    final String tName = "TabletInfoTest-testGetTabletInfosForLargeTabletRange";
    BaseJsonTable t = (BaseJsonTable) createOrReplaceTable(tName, keyPrefix);

    // fill all regions
    for(int i = 0; i < keyPrefix.length; ++i){
      for(int j = startKey, count = startKey; j < endKey; ++j, ++count) {
        // Keys such as "aaaa10" to "aaaa24" fall in [aaaa, bbbb), so each prefix fills exactly one
        // tablet and the tablet below "aaaa" stays empty.
        t.insertOrReplace(keyPrefix[i] + Integer.toString(count), d);
      }
    }
    t.flush();
    Thread.sleep(10000);
    // "aaaaa" sorts after "aaaa" and "nnnnn" after "nnnn", so the range starts in [aaaa, bbbb) and
    // ends in the open last tablet. It covers 14 tablets, one per prefix, and leaves out the
    // tablet below "aaaa".
    TabletInfo[] tabletInfo = t.getTabletInfos(IdCodec.encodeAsBytes(AAAA), IdCodec.encodeAsBytes(NNNN), true);

    for (TabletInfo tablet : tabletInfo) {
      TabletInfoImpl tabletInfoImpl = (TabletInfoImpl) tablet;
      // check the estimated number of records in region, user entered number of rows per tablet
      assertEquals(numRowsPerSplit, tabletInfoImpl.getInternalEstimatedNumRows());
    }
    assertTrue(tabletInfo.length == keyPrefix.length);
    // Closes and drops this test's own table, which cleanupTabletTest does not handle.
    t.close();
    deleteTables(tName);
  }
}
