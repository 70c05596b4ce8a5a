/*
 * Stress test that fills one table with 2048 wide, deeply nested documents, reopens it, and walks
 * its segment key scan. setHierKeys must run before getRecord or putRecords, because it fills both
 * the nested field paths in perLevel and the row keys in keys. The scan logs whether segment start
 * keys rise in order, and it requires at least one segment. The class can also run from main,
 * which creates the table and runs the stress test without the JUnit cleanup.
 */
package com.galvitor.db.tests.tableops;

import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.db.tests.utils.Datasets;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.StressTest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.store.QueryCondition;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(StressTest.class)
public class MapRDBSegmentScanTest extends BaseTest implements Datasets {
  private final static Logger _logger = LoggerFactory.getLogger(MapRDBSegmentScanTest.class);
  private static final String TABLE_NAME = "testtable-MapRDBSegmentScanTest";
  /**
   * Holds the 36 characters 0-9 then a-z that random keys are drawn from.
   */
  private final static char[] mychars;

  static {
    StringBuilder sb = new StringBuilder();
    for (char ch = '0'; ch <= '9'; ++ch) {
      sb.append(ch);
    }

    for (char ch = 'a'; ch <= 'z'; ++ch) {
      sb.append(ch);
    }
    mychars = sb.toString().toCharArray();
  }

  private final Random random = new Random();
  private static JsonTable table;

  QueryCondition condition;
  List<Object> values;

  int numRecords = 2048;
  int maxRecDepth = 128, maxRecBreadth = 32;
  int minkeySize = 128, numDel = 256;
  String keyPrefix = "KEY";
  /**
   * These arrays are sized from the fields above, which are initialised first, so changing those
   * counts resizes the arrays.
   */
  String[] keys = new String[numRecords];
  String[][] perLevel = new String[maxRecDepth][maxRecBreadth];
  String colPrefix = "hkey";

  /*
   * Generate random string with length numChar and chars will be from
   * mychars table.
   */
  public String getRandKey(int numChar) {
    // Each character is drawn independently with equal odds; a numChar of 0 yields an empty
    // string.
    char[] buf = new char[numChar];
    for (int idx = 0; idx < buf.length; ++idx) {
      buf[idx] = mychars[random.nextInt(mychars.length)];
    }
    return new String(buf);
  }

  private void setKeys() {
    // All keys share one random string and one UUID and differ only in the trailing index, e.g.
    // record 7 gets KEY plus 128 random characters plus the UUID plus 7; the index is not padded,
    // so the key ending in 10 sorts before the key ending in 2.
    String randString = getRandKey(minkeySize);
    String uuid = UUID.randomUUID().toString();
    for (int i = 0; i < numRecords; i++) {
      keys[i] = keyPrefix + randString + uuid + i;
    }
  }

  private void setHierKeys() {
    String hierKey = null;
    // Each level adds one segment to the path one level up in the same column. For column 3 that
    // gives hkey0, then hkey0.hkey13, then hkey0.hkey13.hkey23, so the deepest level holds 128
    // segments. Only the last pass of the inner loop sets hierKey.
    for (int iter = 0; iter < maxRecDepth; iter++) {
      if (iter == 0) {
        for (int i = 0; i < maxRecBreadth; i++) {
          perLevel[iter][i] = colPrefix + iter;
        }
      } else {
        for (int i = 0; i < maxRecBreadth; i++) {
          for (int intIter = 0; intIter < iter; intIter++) {
            int suffix = intIter+1;
            hierKey = perLevel[intIter][i] + "." + colPrefix + suffix + i;
          }
          perLevel[iter][i] = hierKey;
        }
      }
    }
    setKeys();
  }

  @BeforeClass
  public static void startupBeforeClass() throws IOException {
    table = DBTests.createOrReplaceTable(TABLE_NAME);
  }

  @AfterClass
  public static void cleanupAfterClass() throws IOException, Exception {
    table.close();
    DBTests.deleteTables(TABLE_NAME);
  }

  private void setCondition(int idx) {
    int i;
    // Passing maxRecBreadth picks a random column; any other value selects that column directly.
    if (idx == maxRecBreadth)
      i = (int) (Math.random() * maxRecBreadth);
    else
      i = idx;
    String hierKey = perLevel[maxRecDepth-1][i];
    // Every record from getRecord matches: map.LIST is set to a list and map.int is 50000.
    condition = MapRDBImpl.newCondition()
        .and()
        .exists("map.LIST")
        .typeOf("map.LIST", Value.Type.ARRAY)
        .is("map.int", QueryCondition.Op.EQUAL, 50000)
        .close()
        .build();
  }
  private void putRecords() throws IOException {
    Document putRec = null;
    for (int i = 0; i < numRecords; i++) {
      putRec = getRecord();
      // Only the last record gets the extra office field.
      if (i == numRecords-1)
        putRec.set("office", "abc comp");
      table.insertOrReplace(keys[i],putRec);
    }
    _logger.info("Inserted " + numRecords + " records.");
  }

  void testSegmentScan() throws IOException {
    // The cast requires the table to be a MapRDBTableImpl; each document from this scan is treated
    // as one segment, and its id is logged as that segment's start key.
    DocumentStream rs = ((MapRDBTableImpl)table).segmentKeyScan();
    try {
    Iterator<Document> itrs = rs.iterator();
    _logger.info("Segment Scan start");
    int count = 0;
    String previouskey = null;
    String rowkey = null;
    while (itrs.hasNext()) {
      Document readRecord = itrs.next();
      previouskey = rowkey;
      rowkey = readRecord.getIdString();
      // The first segment starts at the empty key.
      assert (count == 0? "".equals(rowkey):true);
      // Key order is only logged here; the one assertion is that at least one segment was
      // returned.
      if(count > 1 && rowkey.compareTo(previouskey) <= 0 ) {
        _logger.error("start key(" + rowkey + ") of segment " + count +
                " is NOT larger than the start key(" +  previouskey +
                ") of previous segment " + (count -1));
      }
      _logger.info("segment " + count + " start key "+ rowkey);
      count++;
    }
    _logger.info("Segment scan completed - got " + count + " segments.");
    Assert.assertTrue(count > 0);
    } finally {
      rs.close();
    }
  }

  Document getRecord() {
    Document rec = new DBDocumentImpl();
    rec.setArray("Scores", new int[]{10, 20, 30, 40, 50, 60, 70})
      .setArray("Friends", new Object[]{"A", "B", "M", "Z", 10})
      .set("map.boolean", false)
      .set("map.string", "string")
      .set("map.byte", (byte) 100)
      .set("map.short", (short) 10000)
      .set("map.int", 50000)
      .set("map.long", 12345678999l)
      .set("map.float", 10.1234f)
      .set("map.double", 10.1234567891)
      .setNull("NULL")
      .set("map.a1.a2.a3", 10000);

    // Bytes 0 to 99 are written in order, and rewind moves the position back to 0, so the full 100
    // bytes are stored rather than an empty remainder.
    ByteBuffer bbuf = ByteBuffer.allocate(100);
    for (int i = 0; i < bbuf.capacity(); i++) {
      bbuf.put((byte) i);
    }
    bbuf.rewind();

    rec.set("binary3", bbuf)
      .set("Time", new OTime(10000000))
      .set("Date", new ODate(86400000 * 5))
      .set("boolean", false)
      .set("string", "string")
      .set("byte", (byte) 100);

    // map.LIST holds a string, an int and a double; map.LIST2 adds a nested int array as a fourth
    // element.
    values = new ArrayList<Object>();
    values.add("Field1");
    values.add((int) 500);
    values.add((double) 5555.5555);

    rec.set("map.LIST", values);

    ArrayList<Object> values2 = new ArrayList<Object>();
    values2.add("Field1");
    values2.add((int) 500);
    values2.add((double) 5555.5555);
    values2.add(new int[]{500, 1000, 1500, 2000});

    rec.set("map.LIST2", values2);

    // Writes 32 deep fields, one for each column at the deepest level, with values 0, 1000, up to
    // 31000.
    for (int i = 0; i < maxRecBreadth; i++) {
      rec.set(perLevel[maxRecDepth-1][i], i * 1000);
    }

    return rec;
  }

  @Test
  public void stressTestMapRDB() throws IOException, InterruptedException {
    setHierKeys();
    setCondition(maxRecBreadth);
    putRecords();
    Path p = table.getPath();
    _logger.info("Table is " + p);
    // The scan runs on a handle reopened from the table's path after a 50-second pause, not on the
    // handle used for the inserts.
    table.close();
    Thread.sleep(50000);
    table = MapRDBImpl.getTable(p);
    testSegmentScan();
  }

  public static void main(String args[]) throws Exception {
    // main reuses the class setup but never calls cleanupAfterClass, so the table is left in place
    // afterwards.
    startupBeforeClass();
    MapRDBSegmentScanTest t = new MapRDBSegmentScanTest();
    t.stressTestMapRDB();
  }
}
