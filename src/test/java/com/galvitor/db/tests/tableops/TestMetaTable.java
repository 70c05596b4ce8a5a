/*
 * Checks the size and range estimates that meta tables report for a primary table and its two
 * secondary indexes, and how scan ranges change after tablets are merged and split on the cluster.
 * Class setup loads sample documents and writes 101,000 rows in two key groups into a table split
 * at "m". It then builds a covering index and a two-field index and waits until the table and both
 * indexes report full row counts. The first three tests share this static table and the index
 * tables resolved in setup, while the last one creates, reshapes and deletes its own table.
 */
package com.galvitor.db.tests.tableops;

import com.google.common.collect.Lists;
import com.galvitor.db.JsonTable;
import com.galvitor.db.MetaTable;
import com.galvitor.db.Table;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.TabletInfoImpl;
import com.galvitor.db.impl.scan.ScanStatsImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.scan.ScanStats;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.util.Fids;
import com.galvitor.fs.utils.ssh.RunCommand;
import com.galvitor.fs.utils.ssh.TestCluster;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.DocumentStream;
import org.ojai.json.Json;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class TestMetaTable extends BaseTest {
  private static final Logger _logger = LoggerFactory.getLogger(TestMetaTable.class);
  private static final String TABLE_NAME =  "testtable-" + TestMetaTable.class.getSimpleName();
  private static final String INDEX1_NAME = "idx_age";
  private static final String INDEX2_NAME = "idx_state_age";
  private static final int NUM_USERS = 100_000;
  private static final int NUM_ADMINS = 1_000;

  private static JsonTable table;
  private static Path tablePath;
  private static Collection<IndexDesc> tableIndexColl;
  private static BaseJsonTable keyOnlyIndexTable;
  private static BaseJsonTable keyValueIndexTable;

  /**
   * Output that is non-empty after trimming is printed to standard error, labelled with the stream
   * name. Nothing is thrown, so a failing cluster command does not fail the test by itself.
   */
  private static void checkResult(String streamName, String output) {
    String local = output;
    if (local != null) {
        local = local.trim();
        if (local.length() > 0) {
            System.err.println("error on " + streamName + ": " + local);
        }
    }
  }

  /**
   * Reports both stdout and stderr of a finished command through the method above.
   */
  private static void checkResult(RunCommand runCommand) {
    checkResult("stdout", runCommand.getStdOut());
    checkResult("stderr", runCommand.getStdErr());
  }

  @BeforeClass
  public static void setup_TestMetaTable() throws Exception {
    try (
      InputStream testJson = TestMetaTable.class.getClassLoader().getResourceAsStream("com/galvitor/db/tests/json/for_metatable.json");
      DocumentStream stream = Json.newDocumentStream(testJson)) {
      List<Document> docList = Lists.newArrayList();
      for(Document d : stream) {
        docList.add(d);
      }

      // Change table stats reporting interval before table creation to get fast updates
      DBTests.setTableStatsSendInterval(1);

      table = DBTests.createOrReplaceTable(TABLE_NAME, new String[]{"m"}).setOption(Table.TableOption.BUFFERWRITE, true);
      tablePath = table.getPath();
      long rowCount = 0;
      // A fixed seed of 0 makes the choice of document for each key the same on every run.
      Random rnd = new Random(0);
      for (int i = 0; i < NUM_ADMINS; ++i) {
        // Keys such as "admin00042" sort before the split key "m" and keys such as "user00042"
        // sort after it, so admins fill the first tablet and users the second.
        table.insertOrReplace(String.format("admin%05d", i), docList.get(rnd.nextInt(docList.size())));
      }
      rowCount += NUM_ADMINS;
      for (int i = 0; i < NUM_USERS; ++i) {
        table.insertOrReplace(String.format("user%05d", i), docList.get(rnd.nextInt(docList.size())));
      }
      // rowCount ends at 1,000 + 100,000 = 101,000, the total that every later wait and comparison
      // expects.
      rowCount += NUM_USERS;
      table.flush();

      // idx_age indexes one field and also carries first name, last name and state; idx_state_age
      // indexes two fields and carries nothing else.
      DBTests.createIndex(TABLE_NAME, INDEX1_NAME, new String[]{"age"}, new String[]{"name.first", "name.last", "state"});
      DBTests.createIndex(TABLE_NAME, INDEX2_NAME, new String[]{"state", "age"});
      DBTests.waitForIndexFlush(TABLE_NAME);
      // These waits must finish before any scan statistics are read, or the estimates compared in
      // the tests would not yet cover all rows.
      DBTests.waitForRowCount(TABLE_NAME, rowCount);

      // Wait until the updated row count is reported before computing scan ranges
      DBTests.waitForRowCountFromNC(tablePath, rowCount, 75_000L);

      tableIndexColl = DBTests.admin().getTableIndexes(tablePath, false);
      // The two asserts on indexed-field counts below fix which descriptor is which. The one-field
      // descriptor is idx_age, held as the key-value index, and the two-field one is
      // idx_state_age, held as the key-only index.
      Assert.assertEquals(2, tableIndexColl.size());
      Iterator<IndexDesc> indexItr = tableIndexColl.iterator();
      IndexDesc indexTableDesc = indexItr.next();
      Assert.assertEquals(1, indexTableDesc.getIndexedFields().size());
      // Each index is also waited on by its own fid, since the tests compare index row estimates
      // with the primary table's.
      DBTests.waitForRowCount(TABLE_NAME, indexTableDesc.getIndexFid(), rowCount);
      keyValueIndexTable = (BaseJsonTable) MapRDBImpl.getIndexTable(indexTableDesc);
      indexTableDesc = indexItr.next();
      Assert.assertEquals(2, indexTableDesc.getIndexedFields().size());
      DBTests.waitForRowCount(TABLE_NAME, indexTableDesc.getIndexFid(), rowCount);
      keyOnlyIndexTable= (BaseJsonTable) MapRDBImpl.getIndexTable(indexTableDesc);
    }
  }

  @AfterClass
  public static void cleanup_TestMetaTable() throws Exception {
    if (table != null) {
      table.close();
      DBTests.deleteTables(TABLE_NAME);
    }
    // Puts the stats send interval back to 5 after setup lowered it to 1.
    DBTests.setTableStatsSendInterval(5);
  }

  @Test
  public void test_MetaTable() throws DBException, IOException {
    // All three meta tables are opened in try-with-resources, so each one is closed even when an
    // assertion fails.
    try(
      MetaTable metaTable0 = table.getMetaTable();
      MetaTable keyOnlyIndexMetaTable = keyOnlyIndexTable.getMetaTable();
      MetaTable keyValueIndexMetaTable = keyValueIndexTable.getMetaTable()) {

      ScanStats scanStats0 = metaTable0.getScanStats();
      _logger.info("Primary table scan stats {}.", scanStats0);

      List<ScanRange> scanRanges0 = metaTable0.getScanRanges();
      // The single split key "m" gives two tablets, and so two scan ranges.
      Assert.assertEquals("Primary table was created with 2 tablets", 2, scanRanges0.size());

      long avgRowSize0 = metaTable0.getAverageRowSize();
      Assert.assertTrue("Average row size of primary table should be greater than zero", avgRowSize0 > 0);

      ScanStats scanStats1 = keyOnlyIndexMetaTable.getScanStats();
      _logger.info("Small index table scan stats {}.", scanStats1);

      List<ScanRange> scanRanges1 = keyOnlyIndexMetaTable.getScanRanges();
      Assert.assertEquals("Index tables (non-hashed) are created with 1 tablet", 1, scanRanges1.size());

      Assert.assertTrue("Primary table should always be bigger than index table", scanStats0.getEstimatedSize() > scanStats1.getEstimatedSize());
      // Every row produces one entry in each index, so the unconditioned row estimates must match
      // exactly.
      Assert.assertEquals("Primary table should have same number of rows as index table", scanStats0.getEstimatedNumRows(), scanStats1.getEstimatedNumRows());

      long avgRowSize1 = keyOnlyIndexMetaTable.getAverageRowSize();
      Assert.assertTrue("Average row size of small index table should be greater than zero", avgRowSize1 > 0);

      ScanStats scanStats2 = keyValueIndexMetaTable.getScanStats();
      _logger.info("Large index table scan stats {}.", scanStats2);

      List<ScanRange> scanRanges2 = keyValueIndexMetaTable.getScanRanges();
      Assert.assertEquals("Index tables (non-hashed) are created with 1 tablet", 1, scanRanges2.size());

      Assert.assertTrue("Primary table should always be bigger than index table", scanStats0.getEstimatedSize() > scanStats2.getEstimatedSize());
      Assert.assertEquals("Primary table should have same number of rows as index table", scanStats0.getEstimatedNumRows(), scanStats2.getEstimatedNumRows());

      // The covering index stores three extra fields per entry, so its estimated size must exceed
      // that of the key-only index.
      Assert.assertTrue("Index table with more fields should always be bigger than the index table with less fields",
        scanStats2.getEstimatedSize() > scanStats1.getEstimatedSize());

      long avgRowSize2 = keyValueIndexMetaTable.getAverageRowSize();
      Assert.assertTrue("Average row size of large index table should be greater than zero", avgRowSize2 > 0);
    }
  }

  @Test
  public void test_MetaTableWithConditionOnNonId() throws DBException, IOException {
    try(MetaTable keyValueIndexMetaTable = keyValueIndexTable.getMetaTable()) {
      // The OR of age < 10 and age > 30 yields two disjoint ranges on the age index, one below 10
      // and one above 30.
      QueryCondition cond = MapRDBImpl.newCondition().or().is("age", QueryCondition.Op.LESS, 10)
        .is("age", QueryCondition.Op.GREATER, 30).close().build();

      List<ScanRange> scanRanges = keyValueIndexMetaTable.getScanRanges(cond);
      Assert.assertEquals("Condition should return 2 scan ranges", 2, scanRanges.size());

      ScanStatsImpl scanStats = (ScanStatsImpl) keyValueIndexMetaTable.getScanStats(cond);
      _logger.info("scan stats is {}.", scanStats);

      Assert.assertEquals("Condition should return 2 partitions for 2 scan ranges", 2 , scanStats.getPartitionCount());
      // Each range counts as a partition, but the one index tablet holds both of them.
      Assert.assertEquals("Condition should return 1 tablet since both scan ranges are part of the same tablet", 1, scanStats.getTabletCount());
    }
  }

  @Test
  public void test_MetaTableWithConditionOnId() throws DBException, IOException {
    try (
      MetaTable metaTable0 = table.getMetaTable();
      MetaTable keyOnlyIndexMetaTable = keyOnlyIndexTable.getMetaTable();
      MetaTable keyValueIndexMetaTable = keyValueIndexTable.getMetaTable()) {

      // A condition on the row key, _id >= "user".
      QueryCondition condtionOnIdField = MapRDBImpl.newCondition().is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, "user").build();

      ScanStats scanStats0 = metaTable0.getScanStats(condtionOnIdField);
      _logger.info("Primary table scan stats {}.", scanStats0);

      List<ScanRange> scanRanges0 = metaTable0.getScanRanges(condtionOnIdField);
      // Every "admin" key sorts below "user" and lies in the first tablet, so only the tablet
      // holding the user rows remains.
      Assert.assertEquals("Condition should prune the scan range to one tablet.", 1, scanRanges0.size());

      ScanStats scanStats1 = keyOnlyIndexMetaTable.getScanStats(condtionOnIdField);
      _logger.info("Small index table scan stats {}.", scanStats1);

      List<ScanRange> scanRanges1 = keyOnlyIndexMetaTable.getScanRanges(condtionOnIdField);
      Assert.assertEquals("Index tables (non-hashed) are created with 1 tablet", 1, scanRanges1.size());

      Assert.assertTrue("Primary table should always be bigger than index table", scanStats0.getEstimatedSize() > scanStats1.getEstimatedSize());
      // The primary estimate covers only the pruned tablet of user rows, while each index table
      // keeps its single full range. The primary is therefore expected to report fewer rows than
      // the index.
      Assert.assertTrue("Primary table should have lesser number of rows as index table", scanStats0.getEstimatedNumRows() < scanStats1.getEstimatedNumRows());

      ScanStats scanStats2 = keyValueIndexMetaTable.getScanStats(condtionOnIdField);
      _logger.info("Large index table scan stats {}.", scanStats2);

      List<ScanRange> scanRanges2 = keyValueIndexMetaTable.getScanRanges(condtionOnIdField);
      Assert.assertEquals("Index tables (non-hashed) are created with 1 tablet", 1, scanRanges2.size());

      // Here the primary's estimate only has to exceed half of the covering index's estimate, not
      // the whole of it.
      Assert.assertTrue("Primary table should always be bigger than index table", scanStats0.getEstimatedSize() * 2 > scanStats2.getEstimatedSize());
      Assert.assertTrue("Primary table should have lesser number of rows as index table", scanStats0.getEstimatedNumRows() < scanStats2.getEstimatedNumRows());

      Assert.assertTrue("Index table with more fields should always be bigger than the index table with less fields",
        scanStats2.getEstimatedSize() > scanStats1.getEstimatedSize());
    }
  }

   @Test
   //test to make sure if a node has more than 1 tablet of table, MetaTable.getScanRanges would still finds
   //the scanranges and tabletInfo.
   public void test_MetaTableTabletMapVersion() throws Exception {

    // The local table and tablePath shadow the static fields, so this test never touches the
    // shared table.
    JsonTable table = DBTests.createOrReplaceTable("testtable-table1", new String[]{"m"}).setOption(Table.TableOption.BUFFERWRITE, true);
    Path tablePath = table.getPath();
    try {

    MetaTable metaTable0 = table.getMetaTable();
    List<ScanRange> scanRanges0 = metaTable0.getScanRanges();
    // The assert message states the failure case; the check itself expects 2 ranges from the split
    // at "m".
    Assert.assertEquals("Primary table does not have 2 tablets", 2, scanRanges0.size());

    //make sure client table latest map version is greater than 0.
    DBTests.waitForSchemaUpdate();

    //merge 2 tablet of the same table
    ScanRange range0 = scanRanges0.get(0);
    // The first scan range is cast to TabletInfoImpl to get the fid of its tablet, which the merge
    // command then names.
    TabletInfoImpl tInfo = (TabletInfoImpl)range0;
    String cmd = "maprcli table region merge -path " + tablePath + " -fid "+ Fids.fidToString(tInfo.getFid());
    _logger.info(cmd);
    RunCommand rc = TestCluster.runCommand(cmd);
    // Command output is only printed; the tablet count asserted below is what detects a failed
    // merge.
    checkResult(rc);

    //reload the table so client will refresh its cache.
    metaTable0.close();
    table.close();
    // Closing and reopening the table makes the client drop its cached tablet map and read the
    // merged layout.
    table = MapRDBImpl.getTable(tablePath);
    MetaTable metaTable1 = table.getMetaTable();
    List<ScanRange> scanRanges1 = metaTable1.getScanRanges();
    Assert.assertEquals("Primary table does not have 1 tablet after merge", 1, scanRanges1.size());

    //increase the client table latest map version.
    DBTests.waitForSchemaUpdate();

    //populate data so the table do have more than 2 regions
    //now keep loading data and make sure client can find out the new scanranges and tabletinfo
    String cmd2 = "/opt/mapr/server/tools/loadtest -isjson true -keysize 128 -valsize 3072 -numrows "
       + NUM_USERS + " -table " + tablePath;
    // Loads NUM_USERS rows of 128-byte keys and 3072-byte values into the merged table, which is
    // the data the test relies on to make it split again.
    _logger.info(cmd2);
    RunCommand rc2 = TestCluster.runCommand(cmd2);
    checkResult(rc2);

    //reload the table
    metaTable1.close();
    table.close();
    // The table is reopened again so that the new tablet map is fetched before the ranges are
    // read.
    table = MapRDBImpl.getTable(tablePath);

    MetaTable metaTable2 = table.getMetaTable();
    List<ScanRange> scanRanges2 = metaTable2.getScanRanges();
    // Expects the split to have produced 2 tablets by the time the table is reopened.
    Assert.assertEquals("Primary table does not have 2 tablets after split", 2, scanRanges2.size());
    metaTable2.close();
    } finally {
      try {
        // Here table refers to the most recently opened instance. The nested finally deletes the
        // table even if close throws.
        table.close();
      } finally {
        DBTests.deleteTables("testtable-table1");
      }
    }
  }
}
