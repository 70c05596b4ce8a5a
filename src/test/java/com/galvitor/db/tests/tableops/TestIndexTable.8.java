package com.galvitor.db.tests.tableops;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.JsonTable;
import com.galvitor.db.MapRDB;
import com.galvitor.db.MetaTable;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBIndexImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.IntegrationTest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;

/**
 * Integration tests for secondary indexes built on $CAST expressions, run against a live cluster.
 * Each index name ends with the current time in milliseconds, so repeated runs create distinct
 * indexes on the shared table.
 */
@Category(IntegrationTest.class)
public class TestIndexTable extends BaseTest {

    /**
     * Shared by every test. Rows written by one test stay in the table, so later tests filter
     * results by their own row keys or query narrow values.
     */
    private static JsonTable table;

    @Test
    public void testCastToBool() throws Exception {
        String i1 = "TestIndexTable-testCastToBool-" + Long.toString(System.currentTimeMillis());

        IndexDesc i1Desc;

        // Every row in this test stores its input in "b". The index keeps the BOOLEAN cast of it,
        // and queries address that value as $0.
        i1Desc = createIndex(table, i1, "'$CAST(b@BOOLEAN)'", null);

        // One mutation is reused for every row. Each setOrReplace below gives "b" the value under
        // test for the next update.
        DocumentMutation mut = MapRDBImpl.newMutation();
        mut.setOrReplace("b", (short) 25);
        table.update("fromShort", mut);

        // Numeric inputs cover zero and nonzero in each width. 25, 1L and 9.0 are expected to
        // index as true; 0 and 0.0f as false.
        mut.setOrReplace("b", 0);
        table.update("fromInt", mut);

        mut.setOrReplace("b", 1L);
        table.update("fromLong", mut);

        mut.setOrReplace("b", 0.0f);
        table.update("fromFloat", mut);

        mut.setOrReplace("b", 9.0);
        table.update("fromDouble", mut);

        // String inputs vary in case ("YeS", "faLse", "OFf") to show the cast ignores case. The
        // six strings here and those from "1" on are expected as true; the six from "faLse" on as
        // false.
        mut.setOrReplace("b", "true");
        table.update("fromTrue", mut);

        mut.setOrReplace("b", "YeS");
        table.update("fromYes", mut);

        mut.setOrReplace("b", "On");
        table.update("fromOn", mut);

        mut.setOrReplace("b", "Y");
        table.update("fromY", mut);

        mut.setOrReplace("b", "t");
        table.update("fromT", mut);

        mut.setOrReplace("b", "1");
        table.update("fromOne", mut);

        mut.setOrReplace("b", "faLse");
        table.update("fromFalse", mut);

        mut.setOrReplace("b", "no");
        table.update("fromNo", mut);

        mut.setOrReplace("b", "OFf");
        table.update("fromOff", mut);

        mut.setOrReplace("b", "n");
        table.update("fromN", mut);

        mut.setOrReplace("b", "F");
        table.update("fromF", mut);

        mut.setOrReplace("b", "0");
        table.update("fromZero", mut);

        mut.setNull("b");
        table.update("fromNull", mut);

        table.flush();

        // Index tables are updated after the primary table. Querying before this wait could miss
        // rows.
        DBTests.waitForIndexFlush(table.getPath());

        JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
        MetaTable indexMetaTable = indexTable.getMetaTable();

        // true
        QueryCondition qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, true).build();
        List<ScanRange> scanRanges = indexMetaTable.getScanRanges(qc);
        assertNotNull(scanRanges);

        QueryCondition userCond = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, true).build();

        int docs = 0;
        for(ScanRange range : scanRanges) {
            System.out.println(range.getCondition());
            // ANDing the range's own condition with the user condition limits each scan to that
            // range.
            QueryCondition finalCond = MapRDBImpl.newCondition().and()
                    .condition(userCond)
                    .condition(range.getCondition()).close().build();

            DocumentStream ds = indexTable.find(finalCond);
            Iterator<Document> dsItr = ds.iterator();

            while(dsItr.hasNext()) {
                Document doc = dsItr.next();
                docs++;

                // All matches share the indexed value true, so the expected order is ascending row
                // key: "fromDouble" < "fromLong" < ... < "fromYes".
                switch (docs) {
                    case 1:
                        assertEquals("fromDouble", doc.getIdString());
                        break;
                    case 2:
                        assertEquals("fromLong", doc.getIdString());
                        break;
                    case 3:
                        assertEquals("fromOn", doc.getIdString());
                        break;
                    case 4:
                        assertEquals("fromOne", doc.getIdString());
                        break;
                    case 5:
                        assertEquals("fromShort", doc.getIdString());
                        break;
                    case 6:
                        assertEquals("fromT", doc.getIdString());
                        break;
                    case 7:
                        assertEquals("fromTrue", doc.getIdString());
                        break;
                    case 8:
                        assertEquals("fromY", doc.getIdString());
                        break;
                    case 9:
                        assertEquals("fromYes", doc.getIdString());
                        break;
                }
            }
            assertEquals(9, docs);
        }

        //false

        qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, false).build();
        scanRanges = indexMetaTable.getScanRanges(qc);
        assertNotNull(scanRanges);

        userCond = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, false).build();

        for(ScanRange range : scanRanges) {
            QueryCondition finalCond = MapRDBImpl.newCondition().and()
                    .condition(userCond)
                    .condition(range.getCondition()).close().build();

            DocumentStream ds = indexTable.find(finalCond);
            Iterator<Document> dsItr = ds.iterator();

            // The count restarts per range, so the 8 asserted below must all come from one range.
            // The expected order is again ascending row key.
            docs = 0;
            while(dsItr.hasNext()) {
                Document doc = dsItr.next();
                docs++;

                switch (docs) {
                    case 1:
                        assertEquals("fromF", doc.getIdString());
                        break;
                    case 2:
                        assertEquals("fromFalse", doc.getIdString());
                        break;
                    case 3:
                        assertEquals("fromFloat", doc.getIdString());
                        break;
                    case 4:
                        assertEquals("fromInt", doc.getIdString());
                        break;
                    case 5:
                        assertEquals("fromN", doc.getIdString());
                        break;
                    case 6:
                        assertEquals("fromNo", doc.getIdString());
                        break;
                    case 7:
                        assertEquals("fromOff", doc.getIdString());
                        break;
                    case 8:
                        assertEquals("fromZero", doc.getIdString());
                        break;
                }
            }
            assertEquals(8, docs);
        }

        // test for null
        qc = MapRDBImpl.newCondition().typeOf("$0", Value.Type.NULL).build();

        // Only the row whose "b" was set to null should index a NULL value. next() throws if no
        // row matches.
        Iterator<Document> dsItr = indexTable.find(qc).iterator();
        Document doc = dsItr.next();
        assertFalse(dsItr.hasNext());
        assertEquals("fromNull", doc.getIdString());
    }

    @Test
    public void testCompositeCastFailure1() throws Exception {
        String i1 = "TestIndexTable-testCompositeCastFailure-" + Long.toString(System.currentTimeMillis());

        JsonTable indexTable;
        IndexDesc i1Desc;

        // Both fields must cast for a row to be indexed. Here k1 has an array in "b", so only k2
        // should appear.
        i1Desc = createIndex(table, i1, "'$CAST(a@STRING),$CAST(b@STRING)'", null);

        Document doc = MapRDBImpl.newDocument().set("a", "astring").set("b[0]", 1).set("b[1]", 2);
        table.insertOrReplace("k1", doc);

        // Reusing the document replaces the array in "b" with a plain string. That makes k2
        // castable in both fields.
        doc.set("a", "astring").set("b", "bstring");
        table.insertOrReplace("k2", doc);

        table.flush();

        DBTests.waitForIndexFlush(table.getPath());

        indexTable = MapRDBImpl.getIndexTable(i1Desc);

        Iterator<Document> dsItr = indexTable.find().iterator();
        int docs = 0;
        while(dsItr.hasNext()) {
            Document Doc = dsItr.next();

            // Other tests leave rows in the table, so only this test's keys are counted.
            if (Doc.getId().equals("k1") || Doc.getId().equals("k2")) {
                docs++;
            }
        }
        assertEquals(1, docs);
    }

    @Test
    public void testCompositeCastFailure2() throws Exception {
        String i1 = "TestIndexTable-testCompositeCastFailure-" + Long.toString(System.currentTimeMillis());

        JsonTable indexTable;
        IndexDesc i1Desc;

        i1Desc = createIndex(table, i1, "'$CAST(a@STRING),$CAST(b@STRING)'", null);

        // Mirror of the previous test, with the array in "a" instead of "b".
        Document doc = MapRDBImpl.newDocument().set("a[0]", 1).set("a[1]", 2).set("b", "bstring");
        table.insertOrReplace("k1", doc);

        doc.set("a", "astring").set("b", "bstring");
        table.insertOrReplace("k2", doc);

        table.flush();

        DBTests.waitForIndexFlush(table.getPath());

        indexTable = MapRDBImpl.getIndexTable(i1Desc);

        Iterator<Document> dsItr = indexTable.find().iterator();
        int docs = 0;
        while(dsItr.hasNext()) {
            Document Doc = dsItr.next();

            if (Doc.getId().equals("k1") || Doc.getId().equals("k2")) {
                docs++;
            }
        }
        assertEquals(1, docs);
    }

    /*
      Test that cast values are indexed and searched appropriately when the field being indexed is
      a boolean field cast to String, and that queries use the same values.  Perform similar tests
      with cases where a string is cast to boolean.
     */
    @Test
    public void testCastBoolString() throws Exception {
        String i1 = "TestIndexTable-testCastBoolToString-" + Long.toString(System.currentTimeMillis());
        String i2 = "TestIndexTable-testCastStringToBool-" + Long.toString(System.currentTimeMillis());

        JsonTable indexTable;
        IndexDesc i1Desc;
        IndexDesc i2Desc;

        // i1 turns boolean "y" into strings; i2 turns string "z" into booleans. Each is checked
        // with values of its own target type.
        i1Desc = createIndex(table, i1, "'$CAST(y@STRING)'", null);
        i2Desc = createIndex(table, i2, "'$CAST(z@BOOLEAN)'", null);

        DocumentMutation mut = MapRDBImpl.newMutation();
        mut.setOrReplace("y", false).setOrReplace("z", "false");
        table.update("falsekey", mut);

        mut.setOrReplace("y",true).setOrReplace("z", "true");
        table.update("truekey", mut);
        table.flush();

        DBTests.waitForIndexFlush(table.getPath());

        // Get the index table.
        indexTable = MapRDBImpl.getIndexTable(i1Desc);

        // Check that all the data was inserted.
        Iterator<Document> dsItr = indexTable.find().iterator();
        int docs = 0;
        while(dsItr.hasNext()) {
            Document Doc = dsItr.next();

            if (Doc.getId().equals("truekey") || Doc.getId().equals("falsekey")) {
                docs++;
            }
        }
        assertEquals(2, docs);

        /* Validate that queries of the form " String y = 'false' " using an index over String values
         * will find the correct key.
         */
        QueryCondition qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "false").build();
        // Queries on i1 compare strings, so "false" must match the row whose "y" holds the boolean
        // false.
        dsItr = indexTable.find(qc, new String[] { "$0" }).iterator();
        Document doc = dsItr.next();

        // There should be only one result!
        assertEquals("falsekey", doc.getIdString());
        assertFalse(dsItr.hasNext());

        /* Validate that queries of the form " String y = 'true' " using an index over String values
         * will find the correct key.
         */
        qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "true").build();
        dsItr = indexTable.find(qc, new String[] { "$0" }).iterator();
        doc = dsItr.next();

        // There should be only one result!
        assertEquals("truekey", doc.getIdString());
        assertFalse(dsItr.hasNext());

        /* Do the same top tests as above, but for an index created on a cast to boolean instead
         * of to string.
         */
        indexTable = MapRDBImpl.getIndexTable(i2Desc);

        // Check that all the data was inserted.
        dsItr = indexTable.find().iterator();
        docs = 0;
        while(dsItr.hasNext()) {
            Document Doc = dsItr.next();

            if (Doc.getId().equals("truekey") || Doc.getId().equals("falsekey")) {
                docs++;
            }
        }
        assertEquals(2, docs);

        // Queries on i2 compare booleans, matching rows whose "z" holds the strings
        // "false"/"true".
        qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, false).build();
        dsItr = indexTable.find(qc, new String[] { "$0" }).iterator();
        doc = dsItr.next();

        // There should be only one result!
        assertEquals("falsekey", doc.getIdString());
        assertFalse(dsItr.hasNext());

        qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, true).build();
        dsItr = indexTable.find(qc, new String[] { "$0" }).iterator();
        doc = dsItr.next();

        // There should be only one result!
        assertEquals("truekey", doc.getIdString());
        assertFalse(dsItr.hasNext());
    }

    @Test
    public void testConditionFilterCast() throws Exception {

        JsonTable indexTable;
        IndexDesc i1Desc;

        String i1 = "TestIndexTable-testConditionInteger-" + Long.toString(System.currentTimeMillis());

        // The indexed values are strings ("5", "11") cast to INT. Range predicates below therefore
        // compare numerically, not as text.
        i1Desc = createIndex(table, i1, "'$CAST(a.b.c@INT)'", "'a.c.d'");

        DocumentMutation mut = MapRDBImpl.newMutation();
        mut.setOrReplace("a.b.c", "5").setOrReplace("a.c.d", 100).setOrReplace("e", 1000);
        table.update("key", mut);

        mut.setOrReplace("a.b.c", "11").setOrReplace("a.c.d", 12).setOrReplace("e", 13);
        table.update("key1", mut);

        table.flush();

        DBTests.waitForIndexFlush(table.getPath());

        indexTable = MapRDBImpl.getIndexTable(i1Desc);
        QueryCondition qc;
        DocumentStream stream;
        Iterator<Document> itr;
        Document doc;

        qc =
                MapRDBImpl.newCondition()
                        .is("$0", QueryCondition.Op.EQUAL, 5)
                        .build();

        stream = indexTable.find(qc, new String[] { "$0" });
        itr = stream.iterator();

        doc = itr.next();
        System.out.println(doc);

        assertFalse(itr.hasNext());

        // [1, 10) covers only 5, the row "key". The next two blocks repeat the range with
        // predicates reversed to show the order does not matter.
        qc = MapRDBImpl.newCondition()
                .and()
                .is("$0", QueryCondition.Op.LESS, 10)
                .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 1)
                .close()
                .build();

        stream = indexTable.find(qc);
        itr = stream.iterator();

        doc = itr.next();
        System.out.println(doc);

        assertFalse(itr.hasNext());

        qc = MapRDBImpl.newCondition()
                .and()
                .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 1)
                .is("$0", QueryCondition.Op.LESS, 10)
                .close()
                .build();

        stream = indexTable.find(qc);
        itr = stream.iterator();

        doc = itr.next();
        System.out.println(doc);

        assertFalse(itr.hasNext());

        qc = MapRDBImpl.newCondition()
                .and()
                .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 1)
                .is("$0", QueryCondition.Op.LESS, 10)
                .close()
                .build();

        stream = indexTable.find(qc);
        itr = stream.iterator();

        doc = itr.next();
        System.out.println(doc);

        assertFalse(itr.hasNext());

        // [1, 3) holds neither 5 nor 11, so nothing may come back.
        qc = MapRDBImpl.newCondition()
                .and()
                .is("$0", QueryCondition.Op.LESS, 3)
                .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 1)
                .close()
                .build();

        stream = indexTable.find(qc);
        itr = stream.iterator();
        assertFalse(itr.hasNext());

        // Both 5 and 11 are >= 5, so two rows are read.
        qc = MapRDBImpl.newCondition()
                .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 5)
                .build();

        stream = indexTable.find(qc);
        itr = stream.iterator();

        doc = itr.next();
        System.out.println(doc);

        doc = itr.next();
        System.out.println(doc);

        // 11 is neither >= 12 nor <= 7, so only 5 ("key") qualifies.
        qc = MapRDBImpl.newCondition()
                .or()
                .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 12)
                .is("$0", QueryCondition.Op.LESS_OR_EQUAL, 7)
                .close()
                .build();

        stream = indexTable.find(qc);
        itr = stream.iterator();

        doc = itr.next();
        System.out.println(doc);

        // Neither 5 nor 11 falls in either branch, so the result must be empty.
        qc = MapRDBImpl.newCondition()
                .or()
                .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 12)
                .is("$0", QueryCondition.Op.LESS_OR_EQUAL, 2)
                .close()
                .build();

        stream = indexTable.find(qc);
        itr = stream.iterator();
        assertFalse(itr.hasNext());
    }

    @Ignore("https://issues.example/browse/MAPRDB-2149")
    @Test
    public void testCastWithArrayFieldIndex() throws Exception {
        String tName = "testCastWithArrayFieldIndex-table";
        String i1Name = "testCastWithArrayFieldIndex-i1";
        String i2Name = "testCastWithArrayFieldIndex-i2";

        String[] indexedFields1 = {"$CAST(a[].b@STRING)"};
        String[] indexedFields2 = {"$CAST(a[].b@DOUBLE),$CAST(a[].c@BOOLEAN)"};

        // Create a fresh table, with indexes
        JsonTable t1 = DBTests.createOrGetTable(tName);

        DBTests.createIndex(tName, i1Name, indexedFields1);
        DBTests.createIndex(tName, i2Name, indexedFields2);

        IndexDesc iDesc1 = getIndex(t1, i1Name);
        IndexDesc iDesc2 = getIndex(t1, i2Name);

        assertNotNull(iDesc1);
        assertNotNull(iDesc2);

        // Create a few records, out of which only some will match the indexed field
        Document d1 = MapRDBImpl.newDocument().set("a.b",10).set("a.c","true");

        // key1 holds "a" as a map and key2 as an array of three maps. The index covers both shapes
        // of a[].b and a[].c.
        Document d2 = MapRDBImpl.newDocument().setArray("a", new Object[]{
                MapRDBImpl.newDocument().set("b", 100).set("c", 0),
                MapRDBImpl.newDocument().set("b", 20).set("c", "true"),
                MapRDBImpl.newDocument().set("b", 30).set("c", 0)});

        t1.insertOrReplace("key1", d1); t1.insertOrReplace("key2", d2);

        t1.flush();

        DBTests.waitForIndexFlush(t1.getPath());

        // Run a query using i1 but decode values
        MapRDBIndexImpl idx1 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(iDesc1);
        MapRDBIndexImpl idx2 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(iDesc2);

        // The pattern matches the strings "10" (key1) and "100" (key2), but not "20" or "30".
        QueryCondition qc1 = MapRDB.newCondition().like("$0", "%10%");

        // The checks below read $idx[0] and $idx[1] as typed values, which relies on decoding
        // being turned on.
        idx1.setDecodeIndexValues(true);
        idx2.setDecodeIndexValues(true);

        DocumentStream ds1 = idx1.find(qc1);
        Iterator<Document> itr1 = ds1.iterator();
        assertNotNull(itr1);
        int count = 0;
        while (itr1.hasNext()) {
            count++;
            Document readDoc = itr1.next();
            switch(readDoc.getIdString()) {
                case "key1":
                    assertEquals("10", readDoc.getString("$idx[0]"));
                    break;
                case "key2":
                    assertEquals("100", readDoc.getString("$idx[0]"));
                    break;
                default:
                    break;
            }
        }
        // We expect two matching rows
        assertEquals(2, count);
        ds1.close();

        // Now test the query for i2
        QueryCondition qc2 = MapRDBImpl.newCondition().and().is("$0", QueryCondition.Op.GREATER, 10.0d).is("$1", QueryCondition.Op.EQUAL, false).close().build();

        // Run the query
        DocumentStream ds2 = idx2.find(qc2);
        Iterator<Document> itr2 = ds2.iterator();
        assertNotNull(itr2);
        count = 0;
        boolean fail = false;
        while (itr2.hasNext()) {
            Document readDoc = itr2.next();
            switch(readDoc.getIdString()) {
                case "key1":
                    // We didn't expect key1 row
                    fail = true;
                    break;
                case "key2":
                    // Expected KEY2
                    break;
                default:
                    // Rows with other keys are skipped without being counted.
                    continue;
            }
            if (readDoc.getDouble("$idx[0]") == 100.0) {
                assertFalse(readDoc.getBoolean("$idx[1]"));
                count++;
            } else {
                assertEquals(30.0, readDoc.getDouble("$idx[0]"), 0);
                assertFalse(readDoc.getBoolean("$idx[1]"));
                count++;
            }
        }
        assert !fail;
        assertEquals(2, count);
        ds2.close();
    }

    /**
     * Runs the query without partition keys.
     */
    private void runQueryAndCheckResults(JsonTable indexTable, QueryCondition qc, String[] expectedIds) throws Exception {
        runQueryAndCheckResults(indexTable, qc, expectedIds, null);
    }

    /**
     * When fieldDescList is non-null, partition keys are set on the condition itself. The same
     * condition object is changed for any later use.
     */
    private void runQueryAndCheckResults(JsonTable indexTable,
                                         QueryCondition qc,
                                         String[] expectedIds,
                                         List<IndexFieldDesc> fieldDescList) throws Exception {
        if (fieldDescList != null) {
            ConditionImpl cond = (ConditionImpl)qc;
            // v6dot0 indexes are passed version 0; every other version is passed 1.
            int version = (((MapRDBIndexImpl)indexTable).getVersion() == Dbserver.SIndexInfo.Version.v6dot0) ? 0 : 1;
            cond.setPartitionKeys(version, fieldDescList);
        }

        DocumentStream stream = indexTable.find(qc);
        Iterator<Document> itr = stream.iterator();

        // An empty expectedIds requires no rows; a non-empty one requires at least one.
        assertTrue((expectedIds.length == 0 && !itr.hasNext()) ||
                (expectedIds.length != 0 && itr.hasNext()));

        if(expectedIds.length == 0) {
            return;
        }

        // Only membership is checked, so rows may arrive in any order. The stored counts are never
        // read.
        HashMap<String, Integer> ei = new HashMap<>();
        for(int i = 0; i < expectedIds.length; i++) {
            ei.put(expectedIds[i], 0);
        }

        // Reads exactly expectedIds.length rows. next() throws if fewer come back, and the check
        // below fails on any extra row.
        for(int i = 0; i < expectedIds.length; i++) {
            Document doc = itr.next();
            System.out.println("0. id = " +  doc.getIdString());
            assertTrue(ei.containsKey(doc.getIdString()));
        }

        assertFalse(itr.hasNext());
    }

    /**
     * Runs without partition keys first, then with them. The second call changes qc in place, so
     * swapping the calls would run both with partition keys.
     */
    private void runQueries(JsonTable indexTable,
                            QueryCondition qc,
                            String[] expectedIds,
                            List<IndexFieldDesc> fieldDescList) throws Exception {
        runQueryAndCheckResults(indexTable, qc, expectedIds);
        runQueryAndCheckResults(indexTable, qc, expectedIds, fieldDescList);
    }

    /**
     * Appends ":-1" only for descending order, e.g. ("a.b", true) gives "a.b:-1" and ("a.b",
     * false) gives "a.b".
     */
    private String getIndexAddFieldSpecification(String indexedField, boolean descending) {
        return indexedField + (descending ? ":-1" : "");
    }
}
