/*
 * Checks the meta table, segment key scans, splits and write tracking against one table that setup
 * builds once and cleanup deletes. Setup writes 30 rows with ids t1:0 to t3:9, each carrying a
 * 100,000-character payload, into three tablets split at t1:5 and t2:3. That gives 5, 8 and 17
 * rows per tablet. The helpers count and assertCoversTable turn conditions and range lists into
 * row counts, so each range test checks both its boundaries and the rows they hold.
 * testWriteTracking rewrites t3:0 with the same values setup gave it, so the row counts other
 * tests rely on hold in any order.
 */
package com.galvitor.db.tests.tableops;

import com.galvitor.db.JsonTable;
import com.galvitor.db.MetaTable;
import com.galvitor.db.TableSplitInternal;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.CommitContextHelper;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.impl.TabletInfoImpl;
import com.galvitor.db.impl.TabletSegmentScanner;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.scan.ScanStats;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.streams.impl.MarlinSplitterCore;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.store.QueryCondition;

/**
 * Meta table, segment scans, splits and write tracking over a table of three tablets whose keys
 * are "topic:n" keys of the topics t1, t2 and t3; the split keys fall inside t1 and t2.
 */
@Category(ClusterTest.class)
public class TestScanRangesAndSplits extends BaseTest {
  private static final String TABLE_NAME = "testtable-TestScanRangesAndSplits";
  private static final int ROWS = 30;
  /**
   * Ids at or above "t2" are every t2 and t3 row, 20 of the 30. They fall in the second and third
   * tablets.
   */
  private static final QueryCondition FROM_T2 = MapRDBImpl.newCondition()
      .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, "t2").build();
  // 100 KB rows, so that 1 MB chunks cut the last tablet
  private static final String PAYLOAD = new String(new char[100_000]).replace('\0', 'x');
  /**
   * Shared by all tests; set in setup and closed in cleanup.
   */
  private static JsonTable table;

  @BeforeClass
  public static void setup() throws Exception {
    table = DBTests.createOrReplaceTable(TABLE_NAME, new String[] {"t1:5", "t2:3"});
    for (int i = 0; i < ROWS; i++) {
      // i / 10 + 1 picks the topic and i % 10 the position; for example, i = 13 gives "t2:3", the
      // first row of the third tablet.
      table.insertOrReplace("t" + (i / 10 + 1) + ":" + i % 10,
          MapRDBImpl.newDocument().set("n", i).set("payload", PAYLOAD));
    }
    // Flushed so that other handles, such as the one in testFailedSegmentScanThrows, see every
    // row.
    table.flush();
  }

  @AfterClass
  public static void cleanup() throws Exception {
    // Null when setup failed before the table was created, in which case there is nothing to close
    // or delete.
    if (table != null) {
      table.close();
      DBTests.deleteTables(TABLE_NAME);
    }
  }

  private static int count(QueryCondition c) {
    int n = 0;
    for (Document d : table.find(c)) {
      n++;
    }
    return n;
  }

  /** The ranges follow each other without gap from the table's start to its end, holding every row. */
  private static void assertCoversTable(List<ScanRange> ranges) {
    // An empty start row marks the table's start, and an empty stop row marks its end.
    byte[] next = new byte[0];
    int rows = 0;
    for (ScanRange r : ranges) {
      Assert.assertArrayEquals(next, ((TabletInfoImpl) r).getStartRow());
      next = ((TabletInfoImpl) r).getStopRow();
      rows += count(r.getCondition());
    }
    Assert.assertArrayEquals(new byte[0], next);
    // With each range starting where the previous one stopped, a total of 30 shows no row was
    // missed.
    Assert.assertEquals(ROWS, rows);
  }

  @Test
  public void testMetaTable() throws Exception {
    try (MetaTable meta = table.getMetaTable()) {
      List<ScanRange> tablets = meta.getScanRanges();
      Assert.assertEquals(3, tablets.size());
      assertCoversTable(tablets);
      // With 1 MB chunks, only the last tablet, 17 rows of about 100 KB each, is large enough to
      // be cut, so the list grows past three.
      List<ScanRange> chunks = meta.getScanRanges(1);
      Assert.assertTrue(chunks.size() > tablets.size());
      assertCoversTable(chunks);

      List<ScanRange> fromT2 = meta.getScanRanges(FROM_T2);
      Assert.assertEquals(2, fromT2.size());
      // The first range is clipped to the condition: it starts at "t2", not at the tablet's start
      // t1:5.
      Assert.assertArrayEquals(IdCodec.encodeAsBytes("t2"), ((TabletInfoImpl) fromT2.get(0)).getStartRow());
      Assert.assertTrue(meta.getScanRanges(FROM_T2, 1).size() > fromT2.size());

      ScanStats all = meta.getScanStats();
      Assert.assertEquals(ROWS, all.getEstimatedNumRows());
      Assert.assertEquals(3, all.getTabletCount());
      ScanStats part = meta.getScanStats(FROM_T2);
      Assert.assertEquals(count(FROM_T2), part.getEstimatedNumRows());
      Assert.assertEquals(2, part.getTabletCount());
      Assert.assertTrue(part.getEstimatedSize() < all.getEstimatedSize());
      // Each row also holds its id and n, so the average exceeds the payload alone.
      Assert.assertTrue(meta.getAverageRowSize() > PAYLOAD.length());
    }
  }

  @Test
  public void testSegmentKeyScan() throws Exception {
    BaseJsonTable t = (BaseJsonTable) table;
    List<String> keys = new ArrayList<>();
    for (Document d : t.segmentKeyScan(1)) {
      keys.add(d.getIdString());
    }
    // The first key is the empty table start; the ordering loop below therefore begins with the
    // pair at indexes 1 and 2.
    Assert.assertEquals("", keys.get(0));
    Assert.assertTrue(keys.size() > 2);
    for (int i = 2; i < keys.size(); i++) {
      Assert.assertTrue(keys.get(i - 1).compareTo(keys.get(i)) < 0);
    }
    Assert.assertTrue(t.segmentKeyScan().iterator().hasNext());
    // a range that starts inside the table yields only keys inside it
    byte[] start = IdCodec.encodeAsBytes("t2:3");
    // An empty stop row runs the scan to the table's end.
    for (Document d : t.segmentKeyScan(start, new byte[0], 1)) {
      Assert.assertTrue(d.getIdString().compareTo("t2:3") > 0);
    }
    // The range from t2:3 to t2:5 holds only rows t2:3 and t2:4, and this scan yields no key for
    // it.
    Assert.assertFalse(t.segmentKeyScan(start, IdCodec.encodeAsBytes("t2:5")).iterator().hasNext());
    Assert.assertEquals(count(FROM_T2), t.getScanRangeStats(FROM_T2).getNumRows());
  }

  @Test
  public void testFailedSegmentScanThrows() throws Exception {
    // A handle of its own, so closing it leaves the shared table open for the other tests.
    BaseJsonTable t = (BaseJsonTable) DBTests.getTable(TABLE_NAME);
    TabletSegmentScanner scanner = new TabletSegmentScanner(t, 1);
    for (TabletInfo tablet : t.getTabletInfos()) {
      // The tablets are added while the handle is open; only the scan itself runs after close.
      scanner.addTabletInfo((TabletInfoImpl) tablet);
    }
    t.close();
    try {
      scanner.getScanRanges();
      Assert.fail("a segment scan of a closed table must fail");
    } catch (DBException expected) {
    }
  }

  @Test
  public void testTableSplitRoundTrip() throws Exception {
    TableSplitInternal split = new TableSplitInternal(TABLE_NAME, FROM_T2, new String[] {"n1", "n2"}, 42);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The split is written, then read back into an empty instance; equality and the length 42 must
    // survive the round trip.
    split.write(new DataOutputStream(bytes));
    TableSplitInternal read = new TableSplitInternal();
    read.readFields(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    Assert.assertEquals(split, read);
    Assert.assertEquals(42, read.getLength());
  }

  @Test
  public void testMarlinSplits() throws Exception {
    List<TableSplitInternal> splits = MarlinSplitterCore.getMarlinSplits(TABLE_NAME, table.getTabletInfos());
    // each split ends at the end of the topic its tablet ends in
    Assert.assertEquals(3, splits.size());
    // ';' follows ':' in ASCII, so "t1;" is the first key past every t1 key; the first tablet,
    // ending at t1:5, is extended to the end of t1.
    Assert.assertArrayEquals(IdCodec.encodeAsBytes("t1;"), splits.get(0).getStopRow());
    Assert.assertArrayEquals(IdCodec.encodeAsBytes("t2;"), splits.get(1).getStopRow());
    int rows = 0;
    for (TableSplitInternal s : splits) {
      // The split conditions together must still count all 30 rows.
      rows += count(s.getCondition());
    }
    Assert.assertEquals(ROWS, rows);
  }

  @Test(timeout = 60_000)
  public void testWriteTracking() throws Exception {
    MapRDBTableImpl t = (MapRDBTableImpl) DBTests.getTable(TABLE_NAME);
    // Tracking may be started only once; a second begin while it is on throws.
    t.beginTrackingWrites();
    try {
      t.beginTrackingWrites();
      Assert.fail("tracking is already on");
    } catch (IllegalStateException expected) {
    }
    // Same id and values as setup's row 20, so the table's contents stay as they were.
    t.insertOrReplace("t3:0", MapRDBImpl.newDocument().set("n", 20).set("payload", PAYLOAD));
    String ctx = t.endTrackingWrites();
    try {
      t.endTrackingWrites();
      Assert.fail("tracking is off");
    } catch (DBException expected) {
    }
    // The commit context from this write is decoded, and the tracker built from it must report the
    // indexes synced.
    Assert.assertTrue(t.createIndexSyncStateTracker(CommitContextHelper.DecodeCommitContext(ctx))
        .haveIndexesSynced());
    // resumed without writes, the context stays the same
    t.beginTrackingWrites(ctx);
    Assert.assertEquals(ctx, t.endTrackingWrites());
    // no write tracked: an empty context
    t.beginTrackingWrites();
    // A session with no writes yields a context that serializes to zero bytes.
    Assert.assertEquals(0, CommitContextHelper.DecodeCommitContext(t.endTrackingWrites()).getSerializedSize());
    t.beginTrackingWrites();
    // After clearing, the next begin succeeds, so clearTrackedWrites also turns tracking off.
    t.clearTrackedWrites();
    t.beginTrackingWrites();
    t.close();
  }
}
