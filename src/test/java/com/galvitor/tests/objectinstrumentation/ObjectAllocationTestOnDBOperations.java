/*
 * Counts the objects allocated while bulk-inserting documents into a freshly created table, then
 * checks that the total falls inside a fixed band. Class-level setup creates or replaces the table
 * with buffered writes, and teardown closes and deletes it. The test builds every key and field
 * map before sampling starts, so only document building, insertion and the final flush are
 * counted.
 */
package com.galvitor.tests.objectinstrumentation;

import com.google.common.collect.Lists;
import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.db.tests.utils.DataUtil;
import com.galvitor.tests.annotations.ClusterTest;
import com.galvitor.tests.annotations.IsolatedTest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;

@Category({ClusterTest.class, IsolatedTest.class})
public class ObjectAllocationTestOnDBOperations extends ObjectInstrumentationTest {
  // Deriving the name from the class's simple name gives this test class its own table.
  private static final String TABLE_NAME = "testtable-"+ObjectAllocationTestOnDBOperations.class.getSimpleName();
  // Sets both the number of inserts and the histogram threshold passed in the constructor.
  private static final int NUM_RECORDS = 10000;
  private static final int FIELD_COUNT = 10;
  private static final int FIELD_SIZE = 10;
  private static final String ERR_MORE_OBJECTS = "This test is approximate and the reference value could change. If you notice a failure, please compare the allocation report found " +
      "under './target/test-logs/allocation_report.log' with the benchmark report available under './src/test/resources/allocation_report.log'";
  private static final String ERR_LESS_OBJECTS = "If your change has caused this failure, it could mean one of the two things. " +
      "1. You have remarkably improved the object allocation; in which case congratulations!!! Please fix the failure by adjusting the" +
      " reference value to the new lower threshold. " +
      "2. The alternate explanation could be that you broke the feature and something is not warking as they should. Please compare the" +
          " allocation report found  under './target/test-logs/allocation_report.log' with the last benchmark report which is available under " +
          "'./src/test/resources/allocation_report.log'";

  private static Table table;

  @BeforeClass
  public static void startupBeforeClass() throws IOException {
    table = DBTests.createOrReplaceTable(TABLE_NAME);
    table.setOption(Table.TableOption.BUFFERWRITE, true);
  }

  @AfterClass
  public static void cleanupAfterClass() throws IOException, Exception {
    // If setup failed before the table was assigned, there is nothing to close or delete.
    if (table != null) {
      table.close();
      DBTests.deleteTables(TABLE_NAME);
    }
  }

  public ObjectAllocationTestOnDBOperations() {
    setTypes(new InstrumentationType[]{ InstrumentationType.ALL });
    // The record count is reused here as the histogram threshold.
    setHistogramThreshold(NUM_RECORDS);
  }

  @Test
  @Ignore(value="http://bugtracker.example/show_bug.cgi?id=27310")
  public void testObjectAllocationOnRecordInsert() throws IOException {
    // Keys and values are prepared before sampling starts, so their allocations stay out of the
    // measured total.
    List<String> rowkeys = Lists.newArrayListWithCapacity(NUM_RECORDS);
    List<Map<String, ByteBuffer>> values = Lists.newArrayListWithCapacity(NUM_RECORDS);

    for (int i = 0; i < NUM_RECORDS; i++) {
      rowkeys.add(DataUtil.buildKey(i));
      values.add(DataUtil.buildValues(FIELD_COUNT, FIELD_SIZE));
    }
    
    startSampling();
    for (int i = 0; i < NUM_RECORDS; i++) {
      // Each record gets a fresh document filled with FIELD_COUNT, that is 10, prebuilt ByteBuffer
      // fields.
      Document record = MapRDBImpl.newDocument();
      for(Map.Entry<String, ByteBuffer> entry : values.get(i).entrySet()){
        record.set(entry.getKey(), entry.getValue());
      }
      table.insertOrReplace(rowkeys.get(i), record);
    }
    // Writes are buffered, so flushing before stopSampling keeps the pending writes inside the
    // sampled window.
    table.flush();
    stopSampling();
    // The band of 1,200,000 to 1,400,000 objects over 10,000 records allows about 120 to 140
    // objects per record.
    Assert.assertTrue(ERR_MORE_OBJECTS, totalObjectCount.longValue() <= 1400000L );
    Assert.assertTrue(ERR_LESS_OBJECTS, totalObjectCount.longValue() >= 1200000L );
  }
}
