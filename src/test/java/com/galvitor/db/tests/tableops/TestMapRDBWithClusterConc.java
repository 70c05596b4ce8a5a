/*
 * Checks that concurrent single-field updates to one document complete without errors. The test
 * writes record0 with fields F0..F9, then submits ten workers to a fixed pool. Each worker opens
 * its own table handle, applies a setOrReplace to one distinct field, flushes, and reads record0
 * back. The table is created once before the class and deleted after it. The test waits for the
 * workers and calls get on each future, so it fails only if a worker threw; it does not check the
 * final field values.
 */
package com.galvitor.db.tests.tableops;

import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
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

@Category({ClusterTest.class})
public class TestMapRDBWithClusterConc extends BaseTest
{
  private static final String TABLE_NAME = "testtable-TestMapRDBWithClusterConc";
  public TestMapRDBWithClusterConc()
  {
  }
  
  @BeforeClass
  public static void startupBeforeClass() throws IOException
  {
    DBTests.createOrReplaceTable(TABLE_NAME);
  }

  @AfterClass
  public static void cleanupAfterClass() throws IOException, Exception {
     DBTests.deleteTables(TABLE_NAME);
  }

  // Each call opens and closes its own table handle, so the workers share no table instance, only
  // the target record.
  public class mutationCallable implements Callable {
    String tableName = null;

    DocumentMutation mutation = null;

    String record = null;

    int idx = -1;

    public mutationCallable(String TABLE_NAME, String record,
        DocumentMutation mutation, int idx) {
      tableName = TABLE_NAME;
      this.mutation = mutation;
      this.record = record;
      this.idx = idx;
    }

    @Override
    public Object call() throws Exception {
      JsonTable table = null;
      try {
        table = DBTests.getTable(TABLE_NAME);
        table.update(record, mutation);
        table.flush();
        // The read-back runs while other workers may still be writing; its result is discarded, so
        // only an exception would matter.
        table.findById("record0");

      } finally {
        if (table != null) {
          table.close();
        }
      }
      return null;
    }
  }

  @Test
  public void concurrentWriteTest() throws Exception {
    JsonTable table = null;
    int nthreads = 10;
    table = DBTests.getTable(TABLE_NAME);
    try {
      Document record = MapRDBImpl.newDocument();
      for (int i = 0; i < nthreads; i++) {
        record.set("F" + i, "old F" + i);
      }
      table.insertOrReplace("record0", record);
      table.flush();
    } finally {
      // The setup handle is closed before any worker starts, since each worker opens its own.
      table.close();
    }

    // spawn nthreads to update each field to new value
    ExecutorService executor = Executors.newFixedThreadPool(nthreads);
    Future[] futures = new Future[nthreads];
    Callable[] workers = new Callable[nthreads];
    DocumentMutation[] mutations = new DocumentMutation[nthreads];

    // create one worker per field.
    for (int i = 0; i < nthreads; i++) {
      // Worker i changes only field Fi, so no two mutations touch the same field.
      mutations[i] = MapRDBImpl.newMutation().setOrReplace("F" + i, "new F" + i);
      workers[i] = new mutationCallable(TABLE_NAME, "record0", mutations[i], i);
    }
    for (int i = 0; i < nthreads; i++) {
      futures[i] = executor.submit(workers[i]);
    }

    // shutdown lets the already submitted tasks run to completion, and the spin loop returns once
    // all of them have ended.
    executor.shutdown();
    while (!executor.isTerminated());

    for (int i = 0; i < nthreads; i++) {
      // get to make sure no exceptions are thrown.
      futures[i].get();
    }
  }
}
