package com.galvitor.db.tests.tableops;
import com.galvitor.db.Admin;
import com.galvitor.db.JsonTable;
import com.galvitor.db.MapRDB;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBIndexImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.utils.ssh.RunCommand;
import com.galvitor.fs.utils.ssh.TestCluster;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.IntegrationTest;
import java.util.Iterator;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.DocumentMutation;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Integration tests that read index tables directly and compare their rows with the source table.
 * They need a live cluster, and some drive the maprcli command line.
 */
@Category(IntegrationTest.class)
public class TestIndexTable extends BaseTest {
    private static final Logger _logger = LoggerFactory.getLogger(TestIndexTable.class);

    @Ignore("https://issues.example/browse/TICKET-2146")
    @Test
    public void testIndexWithNestedFields() throws Exception {
        String tabName = "/testIndexWithNestedFields-test";
        JsonTable tab = DBTests.createOrReplaceTable(tabName);
        Assert.assertNotNull(tab);
        // The four indexes mix parent and child paths of "a.b" (for example "a.b" with "a.b.c") so
        // that overlapping nested fields are exercised.
        IndexDesc i1Desc = createIndex(tab, "i1", "a.b.c", "a.b,a.b.d");
        IndexDesc i2Desc = createIndex(tab, "i2", "a.b", "a.b.c,a.b.d");
        IndexDesc i3Desc = createIndex(tab, "i3", "a.b.c", "a.b.c.d,a.b,a.b.d");
        IndexDesc i4Desc = createIndex(tab, "i4", "a.b.c", "a.b.d,a.b,a.b.d.e,a.b.d.f");
        DBTests.waitForIndexFlush(tab.getPath());
        Document doc1 = MapRDB.newDocument().set("a.b.c", 1000).set("a.b.d", 2000);
        Document doc1cleanup = MapRDB.newDocument().set("a.b.c", 1001).set("a.b.d", 2001);
        Document doc2 = MapRDB.newDocument().set("a.b", 100);
        Document doc2cleanup = MapRDB.newDocument().set("a.b", 101);
        Document doc3 = MapRDB.newDocument().set("a.b.c.d", 3000).set("a.b.d", 4000);
        Document doc3cleanup = MapRDB.newDocument().set("a.b.c.d", 3001).set("a.b.d", 4001);
        Document doc4 = MapRDB.newDocument().set("a.b.c", 5000).set("a.b.d.e", 6000).set("a.b.d.f", 7000);
        Document doc4cleanup = MapRDB.newDocument().set("a.b.c", 5001).set("a.b.d.e", 6001).set("a.b.d.f", 7001);

        try {
            tab.insertOrReplace("key1", doc1);
            tab.insertOrReplace("key2", doc2);
            tab.insertOrReplace("key3", doc3);
            tab.insertOrReplace("key4", doc4);
            // Flushed before waiting so the index wait covers all four writes. Any insert error is
            // logged and rethrown, so a failed write stops the test before the index checks.
            tab.flush();
        } catch (Exception e) {
            _logger.error("Insert failed: " + e.getMessage());
            throw e;
        }

        DBTests.waitForIndexFlush(tab.getPath(), 120000L); // 2 min

        MapRDBIndexImpl index1 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i1Desc);
        DocumentStream ds = index1.find();
        Iterator<Document> itr = ds.iterator();
        int numDocs = 0;
        while (itr.hasNext()) {
            numDocs++;
            Document readDoc = itr.next();
            // Every row, including key2 whose "a.b" is a scalar with no "a.b.c" under it, must
            // appear in each index. Any other id fails via the default branch.
            switch (readDoc.getString("_id")) {
                case "key1":
                    // The casts pick assertEquals(long, long) so the int read from the document
                    // compares by value.
                    Assert.assertEquals((long) 1000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 2000, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals((long) 100, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.assertEquals((long) 4000, readDoc.getInt("a.b.d"));
                    Assert.assertEquals((long) 3000, readDoc.getInt("a.b.c.d"));
                    break;
                case "key4":
                    Assert.assertEquals((long) 5000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 6000, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals((long) 7000, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        // All four keys must be present exactly once. The count catches duplicates that the switch
        // alone would miss.
        Assert.assertEquals((long) 4, numDocs);
        ds.close();

        MapRDBIndexImpl index2 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i2Desc);
        ds = index2.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs++;
            Document readDoc = itr.next();
            switch (readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals((long) 1000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 2000, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals((long) 100, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.assertEquals((long) 4000, readDoc.getInt("a.b.d"));
                    Assert.assertEquals((long) 3000, readDoc.getInt("a.b.c.d"));
                    break;
                case "key4":
                    Assert.assertEquals((long) 5000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 6000, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals((long) 7000, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals((long) 4, numDocs);
        ds.close();

        MapRDBIndexImpl index3 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i3Desc);
        ds = index3.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs++;
            Document readDoc = itr.next();
            switch (readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals((long) 1000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 2000, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals((long) 100, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.assertEquals((long) 4000, readDoc.getInt("a.b.d"));
                    Assert.assertEquals((long) 3000, readDoc.getInt("a.b.c.d"));
                    break;
                case "key4":
                    Assert.assertEquals((long) 5000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 6000, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals((long) 7000, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals((long) 4, numDocs);
        ds.close();

        MapRDBIndexImpl index4 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i4Desc);
        ds = index4.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs++;
            Document readDoc = itr.next();
            switch (readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals((long) 1000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 2000, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals((long) 100, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.assertEquals((long) 4000, readDoc.getInt("a.b.d"));
                    Assert.assertEquals((long) 3000, readDoc.getInt("a.b.c.d"));
                    break;
                case "key4":
                    Assert.assertEquals((long) 5000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 6000, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals((long) 7000, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals((long) 4, numDocs);
        ds.close();

        // update docs again and check the indexes follow
        try {
            // The cleanup docs repeat the same field shapes with every value raised by one (e.g.
            // 1000 -> 1001), so only the values, not the paths, change between rounds.
            tab.insertOrReplace("key1", doc1cleanup);
            tab.insertOrReplace("key2", doc2cleanup);
            tab.insertOrReplace("key3", doc3cleanup);
            tab.insertOrReplace("key4", doc4cleanup);
            tab.flush();
        } catch (Exception e) {
            _logger.error("Insert failed: " + e.getMessage());
            throw e;
        }

        // Uses the default wait, unlike the first round's two-minute wait.
        DBTests.waitForIndexFlush(tab.getPath());

        ds = index1.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs++;
            Document readDoc = itr.next();
            switch (readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals((long) 1001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 2001, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals((long) 101, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.assertEquals((long) 4001, readDoc.getInt("a.b.d"));
                    Assert.assertEquals((long) 3001, readDoc.getInt("a.b.c.d"));
                    break;
                case "key4":
                    Assert.assertEquals((long) 5001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 6001, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals((long) 7001, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        // Still 4 after insertOrReplace, so replacing a row removes its old index entries and does
        // not just add new ones.
        Assert.assertEquals((long) 4, numDocs);
        ds.close();

        ds = index2.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs++;
            Document readDoc = itr.next();
            switch (readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals((long) 1001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 2001, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals((long) 101, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.assertEquals((long) 4001, readDoc.getInt("a.b.d"));
                    Assert.assertEquals((long) 3001, readDoc.getInt("a.b.c.d"));
                    break;
                case "key4":
                    Assert.assertEquals((long) 5001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 6001, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals((long) 7001, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals((long) 4, numDocs);
        ds.close();

        ds = index3.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs++;
            Document readDoc = itr.next();
            switch (readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals((long) 1001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 2001, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals((long) 101, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.assertEquals((long) 4001, readDoc.getInt("a.b.d"));
                    Assert.assertEquals((long) 3001, readDoc.getInt("a.b.c.d"));
                    break;
                case "key4":
                    Assert.assertEquals((long) 5001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 6001, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals((long) 7001, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals((long) 4, numDocs);
        ds.close();

        ds = index4.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs++;
            Document readDoc = itr.next();
            switch (readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals((long) 1001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 2001, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals((long) 101, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.assertEquals((long) 4001, readDoc.getInt("a.b.d"));
                    Assert.assertEquals((long) 3001, readDoc.getInt("a.b.c.d"));
                    break;
                case "key4":
                    Assert.assertEquals((long) 5001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 6001, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals((long) 7001, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals((long) 4, numDocs);
        ds.close();
    }

    @Ignore("https://issues.example/browse/TICKET-2143")
    @Test
    public void testNullIsLast() throws Exception {
        String testTable = "testtable-testNullIsLast";
        JsonTable t = DBTests.createOrReplaceTable(testTable);
        Assert.assertNotNull(t);

        // Index on "a,b" with no extra fields. Every row sets at most one of them, so the sort is
        // decided by "a" alone or by its absence.
        IndexDesc i1Desc = createIndex(t, "idx", "a,b", null);

        DocumentMutation mut = MapRDBImpl.newMutation();
        mut.setOrReplace("a", 100000);
        t.update("fromInt", mut);

        mut = MapRDBImpl.newMutation();
        mut.setOrReplace("b", "abcd");
        t.update("fromMissing", mut);

        mut = MapRDBImpl.newMutation();
        mut.setOrReplace("a", "10:01:02.750");
        t.update("fromString", mut);

        ODate date = ODate.parse("1977-05-20");
        mut = MapRDBImpl.newMutation();
        mut.setOrReplace("a", date);
        t.update("fromDate", mut);

        OTime t1 = OTime.parse("12:00:00.000");
        mut = MapRDBImpl.newMutation();
        mut.setOrReplace("a", t1);
        t.update("fromTime", mut);

        OTimestamp ts = OTimestamp.parse("1977-01-02T04:59:59.267Z");
        mut = MapRDBImpl.newMutation();
        mut.setOrReplace("a", ts);
        t.update("fromTimestamp", mut);

        mut = MapRDBImpl.newMutation();
        mut.setNull("a");
        t.update("fromNull", mut);

        t.flush();
        DBTests.waitForIndexFlush(t.getPath());

        JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
        Iterator<Document> dsItr = indexTable.find().iterator();
        // The expected order is string, date, time, timestamp, int, then the explicit null, then
        // the row with no "a" at all. So null sorts after every typed value, and a missing field
        // sorts after null.
        Document doc = dsItr.next();
        // hasNext is asserted before the id check, so a stream that ends early fails here and not
        // on a later next(). The first next() has no such guard.
        Assert.assertTrue(dsItr.hasNext());
        Assert.assertEquals("fromString", doc.getIdString());
        doc = dsItr.next();
        Assert.assertTrue(dsItr.hasNext());
        Assert.assertEquals("fromDate", doc.getIdString());
        doc = dsItr.next();
        Assert.assertTrue(dsItr.hasNext());
        Assert.assertEquals("fromTime", doc.getIdString());
        doc = dsItr.next();
        Assert.assertTrue(dsItr.hasNext());
        Assert.assertEquals("fromTimestamp", doc.getIdString());
        doc = dsItr.next();
        Assert.assertTrue(dsItr.hasNext());
        Assert.assertEquals("fromInt", doc.getIdString());
        doc = dsItr.next();
        Assert.assertTrue(dsItr.hasNext());
        Assert.assertEquals("fromNull", doc.getIdString());
        doc = dsItr.next();
        Assert.assertFalse(dsItr.hasNext());
        // fromMissing carries only "b" yet still has an index entry. It must be the very last one,
        // which the assertFalse above enforces.
        Assert.assertEquals("fromMissing", doc.getIdString());

        // Reached only when every assertion above passes. A failing run leaves the table in place.
        DBTests.deleteTables(testTable);
    }

    @Ignore("https://issues.example/browse/TICKET-2134")
    @Test
    public void testIndexesAndReplication() throws Exception {
        String tName = "testIndexesAndReplication-table";
        String rName1 = "/testIndexesAndReplication-replica1";
        String rName2 = "/testIndexesAndReplication-replica2";
        String iName = "testIndexesAndReplication-index";
        String indexedFields = "a[].b,a[].c";

        Admin admin = MapRDBImpl.newAdmin();

        // Delete replicas if present
        if (admin.tableExists(rName1)) {
            admin.deleteTable(rName1);
        }
        if (admin.tableExists(rName2)) {
            admin.deleteTable(rName2);
        }

        // Create table, replica and index on an array field
        JsonTable srcTable = DBTests.createOrGetTable(tName);
        // Both replica paths are deleted beforehand, so this always creates a fresh replica rather
        // than attaching to a leftover one.
        JsonTable replicaTable1 = DBTests.createReplica(srcTable.getPath().toString(), rName1, true, null, false, false);
        IndexDesc iDesc = createIndex(srcTable, iName, indexedFields, null);
        DBTests.waitForIndexFlush(srcTable.getPath());
        JsonTable indexTable = (JsonTable) MapRDB.getIndexTable(iDesc);

        // Insert 2 docs into primary table, one with a flat doc with no array and other with an array
        Document doc1 = MapRDBImpl.newDocument().set("a.b", "ab").set("a.c", "ac").set("x.y", "xy");
        Document doc2 = MapRDBImpl.newDocument().setArray("a", MapRDBImpl.newDocument().set("b", "ab1").set("c", "ac1"),
                MapRDBImpl.newDocument().set("b", "ab2").set("c", "ac2")).set("x.y", "xy");
        srcTable.insert("key1", doc1);
        srcTable.insert("key2", doc2);
        srcTable.flush();

        // Wait for replication
        Thread.sleep(3000);

        // Scan the replica and verify the documents
        DocumentStream ds = replicaTable1.find();
        Iterator<Document> itr = ds.iterator();
        // The replica switch has no default branch. Unexpected ids only show up through this
        // count, which assumes the table holds just key1 and key2.
        int count = 0;
        while (itr.hasNext()) {
            Document readDoc = itr.next();
            count++;
            switch (readDoc.getIdString()) {
                case "key1":
                    Assert.assertEquals("ab", readDoc.getString("a.b"));
                    Assert.assertEquals("ac", readDoc.getString("a.c"));
                    Assert.assertEquals("xy", readDoc.getString("x.y"));
                    break;

                case "key2":
                    Assert.assertEquals("ab1", readDoc.getString("a[0].b"));
                    Assert.assertEquals("ab2", readDoc.getString("a[1].b"));
                    Assert.assertEquals("ac1", readDoc.getString("a[0].c"));
                    Assert.assertEquals("ac2", readDoc.getString("a[1].c"));
                    Assert.assertEquals("xy", readDoc.getString("x.y"));
                    break;
            }
        }
        Assert.assertEquals(2, count);
        ds.close();

        // Scan the index and verify that we have only 3 index entries and not 2 index entries for key1
        ds = ((MapRDBIndexImpl)indexTable).setDecodeIndexValues(true).find();
        itr = ds.iterator();
        count = 0;
        while (itr.hasNext()) {
            Document readDoc = itr.next();
            count++;
            switch (readDoc.getIdString()) {
                case "key1":
                    Assert.assertEquals("ab", readDoc.getString("$idx[0]"));
                    Assert.assertEquals("ac", readDoc.getString("$idx[1]"));
                    // x.y is neither indexed nor asked for, so the index row must not carry it.
                    Assert.assertNull(readDoc.getValue("x.y"));
                    break;

                case "key2":
                    // The two key2 entries may arrive in either order, so the branch picks the
                    // element by its b value and checks that its c comes from the same element.
                    if (readDoc.getString("$idx[0]").equals("ab1")) {
                        Assert.assertEquals("ac1", readDoc.getString("$idx[1]"));
                    } else {
                        Assert.assertEquals("ab2", readDoc.getString("$idx[0]"));
                        Assert.assertEquals("ac2", readDoc.getString("$idx[1]"));
                    }
                    Assert.assertNull(readDoc.getValue("x.y"));
                    break;

                default:
                    Assert.fail();
            }
        }
        // key1 has "a" as a map, so it yields one entry. key2 yields one entry per array element,
        // pairing b and c from the same element. That gives 1 + 2 = 3. A cross product of b and c
        // values would give 1 + 4 = 5.
        Assert.assertEquals(3, count);
        ds.close();
    }

    /**
     * Runs "maprcli table index add" on the cluster and requires it to fail with error 22 without
     * creating the index.
     */
    private void unsupportedArrayIndexesShouldFail(JsonTable t, String idxName, String indexedFields) throws Exception{
        String idxAddCmd = "maprcli table index add -path "
                + t.getPath().toString() + " -index " + idxName
                + " -indexedfields " + indexedFields;

        String errorString = "AddTableIndex failed, error (22)";
        RunCommand result = TestCluster.runCommand(idxAddCmd);
        // The lookup runs after the command either way, so the assertions can report both the CLI
        // result and whether an index was left behind.
        IndexDesc idx = getIndex(t, idxName);
        Assert.assertTrue(result.getExitCode() != 0);
        // Error 22 is the specific rejection expected. A non-zero exit for another reason fails
        // here.
        Assert.assertTrue(result.getStdErr().contains(errorString));
        // A rejected add must leave no index. The test reuses one index name for every call and
        // relies on this.
        Assert.assertNull(idx);
    }

    @Test
    public void testUnsupportedArrayIndexes() throws Exception {
        String tName = "/testUnsupportedArrayIndexes-table";
        String iName = "testUnsupportedArrayIndexes-index";

        // Create table
        JsonTable t1 = DBTests.createOrGetTable(tName);

        // Each rejected spec uses more than one distinct array path, nests one array inside
        // another, or names a fixed element index. A single array path with several subfields, as
        // in testIndexesAndReplication, is the accepted form.
        unsupportedArrayIndexesShouldFail(t1, iName, "a[],x[]");
        unsupportedArrayIndexesShouldFail(t1, iName, "a[][],x[]");
        unsupportedArrayIndexesShouldFail(t1, iName, "a[].b,c[].d");
        unsupportedArrayIndexesShouldFail(t1, iName, "a[].b,c.d[]");
        unsupportedArrayIndexesShouldFail(t1, iName, "a[].b[],a[].c[]");
        unsupportedArrayIndexesShouldFail(t1, iName, "a[].b[].c,a[].b.c[]");
        unsupportedArrayIndexesShouldFail(t1, iName, "a[].b[].c[],a[].b[].d[]");
        unsupportedArrayIndexesShouldFail(t1, iName, "a[].b,a[].d,c[].d");

        // we should not allow indexed fields like "a[0].b"
        unsupportedArrayIndexesShouldFail(t1, iName, "a[0].b");

        // we should not allow indexed fields like "a[][1].b"
        unsupportedArrayIndexesShouldFail(t1, iName, "a[][1].b");

    }

    /**
     * Runs "maprcli table index add" and requires exit code 0, then waits for the schema update
     * and the index flush before checking that the index can be found.
     */
    private void supportedComplexArrayIndexesShouldSucceed(JsonTable t, String idxName, String indexedFields) throws Exception {
        String idxAddCmd = "maprcli table index add -path "
                + t.getPath().toString() + " -index " + idxName
                + " -indexedfields " + indexedFields;

        _logger.debug("Running command: " + idxAddCmd);
        RunCommand result = TestCluster.runCommand(idxAddCmd);
        Assert.assertTrue(result.getExitCode() == 0);

        // The schema wait comes before the index flush wait. The index is only looked up after
        // both.
        DBTests.waitForSchemaUpdate();
        DBTests.waitForIndexFlush(t.getPath());

        IndexDesc idx = getIndex(t, idxName);
        Assert.assertNotNull(idx);
    }

}
