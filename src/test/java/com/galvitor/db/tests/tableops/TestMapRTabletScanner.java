/*
 * Builds one cluster table whose rows fall under six five-letter key prefixes, then checks that
 * the row count reported by the cluster admin interface equals the number of rows written. Class
 * setup reads a single sample JSON document and writes it under every row key. It then flushes the
 * table and pauses so the count can settle. The one test reads the count, and teardown closes and
 * deletes the table.
 */
package com.galvitor.db.tests.tableops;

import com.galvitor.db.JsonTable;
import com.galvitor.db.Table;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.json.Json;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class TestMapRTabletScanner extends BaseTest {
  private static final Logger _logger = LoggerFactory.getLogger(TestMapRTabletScanner.class);
  private static final String AAAA = "aaaaa";
  private static final String BBBB = "bbbbb";
  private static final String CCCC = "ccccc";
  private static final String DDDD = "ddddd";
  private static final String EEEE = "eeeee";
  private static final String FFFF = "fffff";
  /**
   * The five prefixes from "bbbbb" to "fffff" are passed as split keys when the table is created;
   * "aaaaa" is not among them, so rows under it sort before the first key.
   */
  private static final String[] SLPITS_KEYS = {BBBB, CCCC, DDDD, EEEE, FFFF};
  private static final String TABLE_NAME =  "testtable-" + TestMapRTabletScanner.class.getSimpleName();

  private static JsonTable table;
  private static Path tablePath;
  private static Document document;

  @BeforeClass
  public static void setup_TestMapRTabletScanner() throws IOException {
    try (
      InputStream testJson = TestMapRTabletScanner.class.getClassLoader().getResourceAsStream("com/galvitor/db/tests/json/complex.json");
      DocumentStream stream = Json.newDocumentStream(testJson)) {
      // Only the first document of the resource is kept, and every row stores that same document.
      document = stream.iterator().next();
    }

    table = DBTests.createOrReplaceTable(TABLE_NAME, SLPITS_KEYS).setOption(Table.TableOption.BUFFERWRITE, false);
    tablePath = table.getPath();
    // The row counts per prefix sum to 10+20+30+40+20+10 = 130, the number the test expects.
    insertRows(table, AAAA, 10);
    insertRows(table, BBBB, 20);
    insertRows(table, CCCC, 30);
    insertRows(table, DDDD, 40);
    insertRows(table, EEEE, 20);
    insertRows(table, FFFF, 10);

    table.flush();

    // Let all the rows flush to the disk
    try {
      // An interruption is swallowed, so setup still goes on to the tests.
      Thread.sleep(10000);
    } catch (InterruptedException ex) {
      // do nothing.
    }
  }

  private static void insertRows(JsonTable table, String prefix, long rowCount) {
    for (int i = 0; i < rowCount; i++) {
      // Zero-padding to ten digits keeps the keys of one prefix in numeric order when compared as
      // strings, e.g. "ccccc0000000007" sorts before "ccccc0000000012".
      table.insertOrReplace(prefix + String.format("%010d", i), document);
    }
  }

  @AfterClass
  public static void cleanup_TestMapRTabletScanner() throws IOException {
    if (table != null) {
      table.close();
      DBTests.deleteTables(TABLE_NAME);
    }
  }

  @Test
  // Checks the row count reported for the table against the number of inserted rows.
  public void testMapRTabletScanner() throws IOException {
    long numRows = DBTests.mapradmin().getNumRows(tablePath);
    Assert.assertEquals(130, numRows);
  }
}
