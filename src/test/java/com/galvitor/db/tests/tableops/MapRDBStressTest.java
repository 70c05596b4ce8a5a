/*
 * Stress-tests a JSON table: it builds 2048 long unique row keys and a 128-level by 32-wide table
 * of nested field paths, inserts one rich document per key, then checks point reads, full and
 * conditional scans, bulk deletes and repeated conditional replace and increment on a single row.
 * The class-level table is created before and removed after all tests, while keys, perLevel and
 * condition are instance state that stressTestMapRDB fills in a fixed order. Each later step
 * depends on rows or fields written by an earlier one, so the helper methods are not meant to run
 * on their own.
 */
package com.galvitor.db.tests.tableops;

import com.google.common.collect.ImmutableList;
import com.galvitor.db.JsonTable;
import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.db.tests.utils.Datasets;
import com.galvitor.fs.utils.ssh.TestCluster;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.StressTest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(StressTest.class)
public class MapRDBStressTest extends BaseTest implements Datasets {

  private static final Logger _logger = LoggerFactory.getLogger(MapRDBStressTest.class);
  private static final String TABLE_NAME = "testtable-MapRDBStressTest";
  /**
   * Alphabet for random key text: the digits then the lowercase letters, 36 characters in all,
   * filled by the static block below.
   */
  private static final char[] mychars;
  /**
   * Shared by every getRandKey call on this instance; it is unseeded, so key text differs from run
   * to run.
   */
  private final Random random = new Random();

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

  private static JsonTable table;

  QueryCondition condition;

  /**
   * Reassigned on every getRecord call to the list stored as map.LIST.
   */
  List<Object> values;
  int numRecords = 2048;
  int maxRecDepth = 128;
  int maxRecBreadth = 32;
  int minkeySize = 128;
  int numDel = 1 << 8;
  String keyPrefix = "KEY";
  /**
   * Filled by setKeys; putRecords, testGets and testScans all index it from 0 to numRecords - 1.
   */
  String[] keys = new String[numRecords];
  /**
   * Nested field paths built by setHierKeys; only the last row, index maxRecDepth - 1, is written
   * into records.
   */
  String[][] perLevel = new String[maxRecDepth][maxRecBreadth];
  String colPrefix = "hkey";

  @BeforeClass
  static public void startupBeforeClass() throws IOException {
    table = DBTests.createOrReplaceTable(TABLE_NAME);
  }

  @AfterClass
  static public void cleanupAfterClass() throws IOException, Exception {
    table.close();
    DBTests.deleteTables(TABLE_NAME);
  }

  /**
   * Draws numChar characters independently and uniformly from mychars, so a 128-character key has
   * 36^128 possible values.
   */
  public String getRandKey(int numChar) {
    char[] buf = new char[numChar];
    for (int idx = 0; idx < buf.length; ++idx)
      buf[idx] = mychars[random.nextInt(mychars.length)];
    return new String(buf);
  }

  /**
   * All keys share one random prefix and one UUID and differ only in the trailing index, e.g.
   * "KEY" + 128 chars + 36-char UUID + "7"; the UUID keeps rows from separate runs apart.
   */
  private void setKeys() {

    String randString = getRandKey(minkeySize);
    String uuid = UUID.randomUUID().toString();

    for (int i = 0; i < numRecords; i++)
      keys[i] = keyPrefix + randString + uuid + i;
  }

  /**
   * Each path extends the one above it in the same column by ".hkey" + level + column. Only the
   * last pass of the inner loop is kept, so column 3 gives "hkey0", then "hkey0.hkey13", then
   * "hkey0.hkey13.hkey23". Level 127 therefore has 128 segments. setKeys runs last, so both arrays
   * are ready before putRecords.
   */
  private void setHierKeys() {
    String hierKey = null;

    for (int iter = 0; iter < maxRecDepth; iter++) {
      if (iter == 0) {
        for (int i = 0; i < maxRecBreadth; i++)
          perLevel[iter][i] = colPrefix + iter;
      } else {
        for (int i = 0; i < maxRecBreadth; i++) {
          for (int intIter = 0; intIter < iter; intIter++) {
            int suffix = intIter + 1;
            hierKey = perLevel[intIter][i] + "." + colPrefix + suffix + i;
          }
          perLevel[iter][i] = hierKey;
        }
      }
    }

    setKeys();
  }

  /**
   * Passing maxRecBreadth picks a random column, and any other value is used as the column
   * directly. The condition built requires map.LIST to exist as an array and map.int to equal
   * 50000, and getRecord writes both into every record, so every inserted row matches.
   */
  private void setCondition(int idx) {

    int i;
    if (idx == maxRecBreadth)
      i = (int) (Math.random() * maxRecBreadth);
    else
      i = idx;

    String hierKey = perLevel[maxRecDepth - 1][i];

    condition = MapRDBImpl.newCondition().and().exists("map" + "." + "LIST")
        .typeOf("map" + "." + "LIST", Value.Type.ARRAY)
        .is("map" + "." + "int", QueryCondition.Op.EQUAL, 50000)
        .close().build();
  }

  private void putRecords() throws IOException {

    Document putRec = null;

    for (int i = 0; i < numRecords; i++) {
      putRec = getRecord();

      // Only the last record carries "office", which gives the projected reads and scans a field
      // present on just one row.
      if (i == numRecords - 1)
        putRec.set("office", "abc comp");

      table.insertOrReplace(keys[i], putRec);
    }

    _logger.info("Inserted " + numRecords + " records.");
  }

  /**
   * Unconditional reads must find every key. Conditional reads must also succeed, because each
   * record satisfies the condition. The projected pass only counts and logs its hits, without
   * asserting.
   */
  void testGets() throws IOException {

    for (int i = 0; i < numRecords; i++) {
      Document readRecord = table.findById(keys[i]);
      Assert.assertNotNull(readRecord);
    }

    _logger.info("Get test completed");

    for (int i = 0; i < numRecords; i++) {
      Document readRecord = table.findById(keys[i], condition);
      Assert.assertNotNull(readRecord);
    }

    _logger.info("Get condition test completed ");

    int count = 0;
    setCondition(maxRecBreadth - 1);

    for (int i = 0; i < numRecords; i++) {
      Document readRecord = table.findById(keys[i], condition, new String[] {
          "office" });
      if (readRecord != null)
        count++;
    }

    _logger.info("Get condition+proj test completed " + count);
  }

  /**
   * The first scan checks all 2048 rows and the exact stored double, with a delta of 0. It then
   * deletes keys 0 to 255 and flushes before rescanning, so the second count must be 2048 - 256 =
   * 1792. The stream is closed before each new find.
   */
  void testScans() throws IOException {

    DocumentStream rs = table.find();
    Iterator<Document> itrs = rs.iterator();
    Document readRecord;

    int count = 0;
    while (itrs.hasNext()) {
      readRecord = itrs.next();
      Assert.assertEquals(readRecord.getValue("map").getType(), Value.Type.MAP);
      Assert.assertEquals(readRecord.getDouble("map" + "." + "double"),
          10.1234567891, 0);

      ++count;
    }

    _logger.info("Scan completed - got " + count + " records.");
    Assert.assertEquals(count, numRecords);

    for (int i = 0; i < numDel; i++) {
      table.delete(keys[i]);
    }

    table.flush();

    rs.close();
    rs = table.find();
    itrs = rs.iterator();

    count = 0;
    while (itrs.hasNext()) {
      itrs.next();
      ++count;
    }

    _logger.info("Scan completed after " + numDel
        + " records delete. Got " + count + " records.");
    Assert.assertEquals(count, (numRecords - numDel));

    rs.close();
    rs = table.find(condition, new String[] { "office" });
    itrs = rs.iterator();
    count = 0;
    while (itrs.hasNext()) {
      readRecord = itrs.next();
      ++count;
    }

    rs.close();
    _logger.info("Scan with condition count " + count);
  }

  /**
   * Every record holds the same values apart from the 32 deepest hierarchical fields, which take i
   * * 1000 for column i. For example, map.LIST2[3][2] is element 2 of the int array at index 3,
   * which is 1500.
   */
  Document getRecord() {

    Document rec = new DBDocumentImpl();
    rec.setArray("Scores", new int[] { 10, 20, 30, 40, 50, 60, 70 })
        .setArray("Friends", new Object[] { "A", "B", "M", "Z", 10 })
        .set("map.boolean", false).set("map.string", "string")
        .set("map.byte", (byte) 100).set("map.short", (short) 10000)
        .set("map.int", 50000).set("map.long", 12345678999L)
        .set("map.float", 10.1234F).set("map.double", 10.1234567891).setNull("NULL")
        .set("map.a1.a2.a3", 10000);

    ByteBuffer bbuf = ByteBuffer.allocate(100);
    for (int i = 0; i < bbuf.capacity(); i++)
      bbuf.put((byte) i);

    // Puts the position back at 0 after the 100 puts, so the stored binary value holds bytes 0 to
    // 99 rather than an empty remainder.
    bbuf.rewind();

    rec.set("binary3", bbuf)
        .set("Time", new OTime(10000000L)).set("Date", new ODate(432000000L))
        .set("boolean", false).set("string", "string")
        .set("byte", (byte) 100);

    values = new ArrayList<Object>();
    values.add("Field1");
    values.add(500);
    values.add(5555.5555d);

    rec.set("map.LIST", values);
    ArrayList<Object> values2 = new ArrayList<Object>();
    values2.add("Field1");
    values2.add(500);
    values2.add(5555.5555d);
    values2.add(new int[] { 500, 1000, 1500, 2000 });
    rec.set("map.LIST2", values2);

    for (int i = 0; i < maxRecBreadth; i++)
      rec.set(perLevel[maxRecDepth - 1][i], (i * 1000));

    return rec;

  }

  /**
   * Runs against "CheckAndReplaceKey", the row left by testCheckAndMutateReplace, so it must come
   * after that test. The top level is an OR. Its first branch is an AND of the NAME, phones and
   * street checks, a nested OR on _id and price, and the age in/notIn tests. The remaining
   * branches are _id < "dev4", age > 100 and the inner exists("address") condition. Each close()
   * ends the most recent or() or and() group.
   */
  void testCondition() throws IOException {
    QueryCondition inner = MapRDBImpl.newCondition().exists("address").build();

    QueryCondition c = MapRDBImpl
        .newCondition()
        .or()
        .and()
        .equals("NAME", NAMES[1])
        .typeOf("address.phones", Value.Type.ARRAY)
        .exists("address.phones[1]")
        .is("address.phones[1]", QueryCondition.Op.EQUAL, 5556667777L)
        .matches("address.street", ".*Pennsylvania Avenue.*")
        .or()
        .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER, "parts550")
        .is("price", QueryCondition.Op.LESS_OR_EQUAL, 100)
        .close()
        .in("age",
            ImmutableList.<Object> of(1001.82, 17.5F, 23, 25.56, 95))
            .notIn(
                "age",
                ImmutableList.<Object> of((Integer) 23, (Long) 71l,
                    (Integer) 91, (Double) 54.7))
            .close()
            .is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, "dev4")
            .is("age", QueryCondition.Op.GREATER, 100).condition(inner).close()
            .build();

    boolean conditionSuccess = table.checkAndDelete("CheckAndReplaceKey", c);
    Assert.assertEquals(true, conditionSuccess);
  }

  /**
   * Each conditional write must match the value left by the previous one. The first loop replaces
   * the whole document, moving map.short from 10000 to 10000 + 1234 = 11234. The second loop
   * increments it in place, ending at 11234 + 1234 = 12468, which stays within the short range.
   * The other asserted fields show that the rest of the document is unchanged.
   */
  void testCheckAndMutateReplace() throws IOException {
    int numLoops = 1234;
    Document r = getRecord();

    table.setOption(Table.TableOption.BUFFERWRITE, false);
    table.insertOrReplace("CheckAndReplaceKey", r);
    for (int i = 0; i < numLoops; i++) {
      QueryCondition c = MapRDBImpl.newCondition()
          .is("map.short", QueryCondition.Op.EQUAL, (short) (10000 + i)).build();
      r.set("map.short", (short) (10000 + i + 1));
      boolean conditionSuccess = table.checkAndReplace("CheckAndReplaceKey", c, r);
      Assert.assertEquals(true, conditionSuccess);
      Document rr = table.findById("CheckAndReplaceKey");
      Assert.assertEquals(rr.getInt("Scores[1]"), 20);
      Assert.assertEquals(rr.getString("Friends[0]"), "A");
      Assert.assertEquals(rr.getByte("map.byte"), 100);
      Assert.assertEquals(rr.getShort("map.short"), (10000 + i + 1));
      Assert.assertEquals(rr.getLong("map.long"), 12345678999L);
      Assert.assertEquals(rr.getInt("map.LIST2[3][2]"), 1500);
    }
    for (int i = 0; i < numLoops; i++) {
      Document rr = table.findById("CheckAndReplaceKey");
      QueryCondition c = MapRDBImpl.newCondition()
          .is("map.short", QueryCondition.Op.EQUAL, (short) (10000 + numLoops + i)).build();
      DocumentMutation m = MapRDBImpl.newMutation().increment("map.short", 1);
      boolean conditionSuccess = table.checkAndMutate("CheckAndReplaceKey", c, m);
      Assert.assertEquals(true, conditionSuccess);
      rr = table.findById("CheckAndReplaceKey");
      Assert.assertEquals(rr.getInt("Scores[1]"), 20);
      Assert.assertEquals(rr.getString("Friends[0]"), "A");
      Assert.assertEquals(rr.getByte("map.byte"), 100);
      Assert.assertEquals(rr.getShort("map.short"), (10000 + numLoops + i + 1));
      Assert.assertEquals(rr.getLong("map.long"), 12345678999L);
      Assert.assertEquals(rr.getInt("map.LIST2[3][2]"), 1500);
    }
    _logger.info("checkAndMutate/Replace test completed.");
  }

  /**
   * The order matters: the keys and paths must exist before the condition and records, the rows
   * must be inserted before the reads and scans, and testCondition needs the row that
   * testCheckAndMutateReplace leaves behind.
   */
  @Test
  public void stressTestMapRDB() throws IOException, InterruptedException {
    setHierKeys();
    setCondition(maxRecBreadth);
    putRecords();

    testGets();
    testScans();
    testCheckAndMutateReplace();
    testCondition();
  }

  @Ignore("https://issues.example/browse/MAPRDB-912")
  @Test
  public void testBug29278() throws IOException,  Exception {
    String testTable = "testBug29278";
    String simulateNoSpaceOn = "/opt/mapr/server/mrconfig set config simulate.nospace.allsps 1";
    String simulateNoSpaceOff = "/opt/mapr/server/mrconfig set config simulate.nospace.allsps 0";
    JsonTable t = DBTests.createOrReplaceTable(testTable);
    try {
    t.setOption(Table.TableOption.BUFFERWRITE, false);
    TestCluster.runCommand(simulateNoSpaceOn);
    Document doc = MapRDBImpl
      .newDocument("{\"_id\":\"user0\", \"a\":{\"inta\":11},\"b\":{\"intb\":12},\"c\":{\"intc\":13}}");
    try {
      t.insertOrReplace(doc);
    } catch (Exception e) {
      _logger.error("Insert failed: " + e.getMessage());
    }
    Document d = t.findById("user0");
    // Switched off before the assertion, so the cluster leaves the simulated state even when the
    // row unexpectedly exists.
    TestCluster.runCommand(simulateNoSpaceOff);
    Assert.assertNull(d);
    long waitMs = 10 * 60 * 1000;
    Thread.sleep(waitMs); // wait 10 min for the space to get back
    try {
      t.insertOrReplace(doc);
    } catch (Exception e) {
      _logger.error("Insert failed: " + e.getMessage());
    }
    d = t.findById("user0");
    Assert.assertNotNull(d);
    } finally {
	  t.close();
      DBTests.deleteTables(testTable);
    }
  }

  /**
   * Runs the stress test without JUnit, calling the class setup and teardown by hand around it.
   */
  static public void main(String[] args) throws Exception {
    startupBeforeClass();
    MapRDBStressTest t = new MapRDBStressTest();
    t.stressTestMapRDB();
    cleanupAfterClass();
  }
}
