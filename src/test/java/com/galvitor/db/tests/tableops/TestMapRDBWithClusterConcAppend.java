/*
 * Stress-tests concurrent list appends. Ten records each start with F1 = [a, b, c]. Ten workers
 * then each apply 100 append mutations to their own record, flushing after every one. The shared
 * table is created with BUFFERWRITE off before the tests and is closed and deleted afterwards. The
 * final records are only logged; the test fails only if a worker threw.
 */
package com.galvitor.db.tests.tableops;

import com.galvitor.db.JsonTable;
import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.StressTest;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.store.DocumentMutation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category({StressTest.class})
public class TestMapRDBWithClusterConcAppend extends BaseTest
{
  private static final Logger _logger = LoggerFactory
      .getLogger(TestMapRDBWithCluster.class);

  private static final String TABLE_NAME = "testtable-TestMapRDBWithClusterConcAppend";

  // Static so that the class-level setup and cleanup can share it; workers do not use it and open
  // their own handles instead.
  private static JsonTable table = null;
  public TestMapRDBWithClusterConcAppend()
  {
  }

  @BeforeClass
  public static void startupBeforeClass() throws IOException
  {
    table = DBTests.createOrReplaceTable(TABLE_NAME);
    table.setOption(Table.TableOption.BUFFERWRITE, false) ;
  }

  @AfterClass
  public static void cleanupAfterClass() throws IOException, Exception {
     if (table != null) {
        table.close();
     }
     DBTests.deleteTables(TABLE_NAME);
  }

  // Applies its mutation array to one record in order and reports when it is done; each worker
  // writes a different record.
  public class MutationCallableList implements Callable {
    String tableName = null;

    DocumentMutation[] mutations = null;

    String record = null;

    int tid = -1;

    public MutationCallableList(String tableName, String record,
        DocumentMutation[] mutation, int i) {
      this.tableName = tableName;
      mutations = mutation;
      this.record = record;
      this.tid = i;
    }

    @Override
    public Object call() throws Exception {
      JsonTable t = null;
      try {
        for (int i = 0; i < mutations.length; i++) {
          // The handle is opened on the first mutation; with an empty array no handle is opened
          // and the finally block skips close.
          if (t == null) t = DBTests.getTable(tableName);
          t.update(record, mutations[i]);
          // Flushing after every update sends each append before the next one is applied.
          t.flush();
        }
        System.out.println("Thread " + tid + " done.");
      } finally {
        if (t != null) {
          t.close();
        }
      }
      return null;
    }
  }

  @Test
  public void concurrentWriteTest() throws Exception {
     int nthreads = 10;

     for (int i = 0; i < nthreads; i++) {
        Document record = MapRDBImpl.newDocument();
        record.set("F1", Arrays.asList(new String[]{"a", "b", "c"}));
        table.insertOrReplace("record" + i, record);
        table.flush();
     }

     // spawn nthreads to append to each record
     ExecutorService executor = Executors.newFixedThreadPool(nthreads);
     Future[] futures = new Future[nthreads];
     Callable[] workers = new Callable[nthreads];

     int nops = 100;
     // create one worker per record.
     for (int i = 0; i < nthreads; i++) {
        DocumentMutation[] mutations = new DocumentMutation[nops];
        for (int j = 0; j < nops; j++) {
           // Mutation j appends a, b, c and j, so if every append adds its four elements, a record
           // ends with 3 + 100 × 4 = 403 entries.
           mutations[j] = MapRDBImpl.newMutation().append("F1", Arrays.asList(new Serializable[]{"a", "b", "c", j}));
           // The 100 ms sleep runs for every mutation built: 10 workers × 100 mutations = 1000
           // sleeps, about 100 s, before any worker is submitted.
           Thread.sleep(100) ;
        }
        workers[i] = new MutationCallableList(TABLE_NAME, "record" + i,
              mutations, i);
     }
     for (int i = 0; i < nthreads; i++) {
        futures[i] = executor.submit(workers[i]);
     }

     // Stop accepting tasks, then spin until every submitted worker has finished.
     executor.shutdown();
     while (!executor.isTerminated())
        ;

     for (int i = 0; i < nthreads; i++) {
        // get rethrows any worker failure; the record is then only logged for inspection.
        futures[i].get(); // get to make sure no exceptions are thrown.
        _logger.info("validating record" + i);
        _logger.info("REC " + table.findById("record" + i));
     }
  }
}
