/*
 * Cluster tests that check how column-family and field access-control expressions change what JSON
 * reads, writes, mutations, conditional updates and scans return or reject. Setup creates one
 * shared table before each test, and teardown closes and deletes it. Several tests close and
 * recreate that shared table with a column-family map, while others build their own multi-family
 * tables and delete them at the end. Each test first grants rights with "u:" plus the running user
 * and denies them with "!u:" plus that user, using the DBTests helpers. It then writes documents
 * and asserts which fields come back or which calls throw. The last test instead grants column
 * rights through a CLI command and parses its JSON listing.
 */
package com.galvitor.db.tests.aces;

import static com.galvitor.db.impl.MapRDBImpl.newCondition;
import static com.galvitor.db.impl.MapRDBImpl.newDocument;
import static com.galvitor.db.tests.utils.DBTests.deleteTables;
import static com.galvitor.db.tests.utils.DBTests.getTablePath;
import static com.galvitor.db.tests.utils.DBTests.setCFAce;
import static com.galvitor.fs.proto.Dbserver.DBAccessType.FamilyReadData;
import static com.galvitor.fs.proto.Dbserver.DBAccessType.FamilyTraverseData;
import static org.junit.Assert.assertEquals;

import com.galvitor.db.MapRDB;
import com.galvitor.db.Table;
import com.galvitor.db.exceptions.AccessDeniedException;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.ErrnoException;
import com.galvitor.fs.proto.Dbserver.DBAccessType;
import com.galvitor.fs.utils.ssh.TestCluster;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.fs.Path;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.Value.Type;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tagged with the ClusterTest category, which lets category-filtered JUnit runs select or skip the
 * whole class.
 */
@Category(ClusterTest.class)
public class TestJSONAceSupportWithCluster extends BaseTest {

    /**
     * Most expected failures are logged at debug or info together with their exception, and
     * unexpected ones at error just before being rethrown.
     */
    private static final Logger _logger = LoggerFactory
            .getLogger(TestJSONAceSupportWithCluster.class);

    /**
     * Name of the shared table: setup replaces it before each test, teardown deletes it, and
     * several tests recreate it under this same name with a column-family map.
     */
    private static final String TABLE_NAME = "testtable-TestJSONAceSupport";
    /**
     * Static handle shared by setup, teardown, putSingleKV and the tests; tests that recreate the
     * table assign the new handle here so teardown closes and deletes the latest one.
     */
    private static Table table = null;
    /**
     * Resolved once when the class loads; some tests reassign it to the same path before setting
     * ACEs on the recreated shared table.
     */
    private static Path tablePath = DBTests.getTablePath(TABLE_NAME);

    /**
     * Running user's login name, read in setup; ACE expressions are built from it everywhere
     * except testAlwaysTrueFilterWithCFNoPerm and testMapRCLIPrintedCFColPerms, which use fixed
     * user names.
     */
    private static String user = null;

    /**
     * Runs before every test, so each test starts from a newly created shared table unless it
     * closes and recreates it itself.
     */
    @Before
    public void setupTestJSONAceSupportWithCluster() throws Exception {
        // create the table, replacing it if it exists
        try {
            user = System.getProperty("user.name");
            table = DBTests.createOrReplaceTable(TABLE_NAME);
            // With buffered writes off, a denied insertOrReplace is expected to throw from that
            // call; testJSONAceArraySupport relies on this by calling Assert.fail right after
            // insertOrReplace with no flush.
            table.setOption(Table.TableOption.BUFFERWRITE, false);
            // Both options are set on this handle only; tests that close and recreate the table
            // get a new handle without them.
            table.setOption(Table.TableOption.EXCLUDEID, true);
        } catch (Exception e) {
            // Logged and rethrown so JUnit reports the creation error instead of running the test
            // body against a missing table.
            _logger.info("Failed to create a new table '{}'.", tablePath);
            throw e;
        }
    }

    /**
     * Runs after each test, failed ones included, and closes and deletes whatever table the shared
     * field holds at that point, which may be a recreated multi-family version.
     */
    @After
    public void cleanupTestJSONAceSupportWithCluster() throws Exception {
        if (table != null) {
            table.close();
            DBTests.deleteTables(TABLE_NAME);
        }
    }

    /**
     * Checks field ACEs on arrays and arrays of arrays, where each "[]" in a path matches one
     * level of array nesting in the data below. With family traverse granted but family read and
     * write denied, writes under write-denied array paths must fail, writes under the projects
     * path succeed, and reads return only the LastName fields.
     */
    @Test
    public void testJSONAceArraySupport() throws Exception
    {
        // A Java assert, evaluated only when the JVM runs with assertions enabled; setup would
        // already have thrown if the table could not be created.
        assert(table != null);

        //Set ACE On CF
        DBTests.setCFAce(tablePath, "default", DBAccessType.FamilyTraverseData, "u:"+user);
        // With family read and write denied, a field can be read or written only through one of
        // the column-level grants set below.
        DBTests.setCFAce(tablePath, "default", DBAccessType.FamilyReadData, "!u:"+user);
        DBTests.setCFAce(tablePath, "default", DBAccessType.FamilyWriteData, "!u:"+user);

        //Set Field ACE
        DBTests.setFieldAce(tablePath, "default", "restaurant.menu[][].price", DBAccessType.ColumnWriteData,"!u:"+user);
        DBTests.setFieldAce(tablePath, "default", "restaurant.menu[][].dish", DBAccessType.ColumnWriteData, "u:"+user);

        // Denies writes to the elements of person.address, so the first insert below must fail
        // whatever keys its element maps use.
        DBTests.setFieldAce(tablePath, "default", "person.address[]", DBAccessType.ColumnWriteData, "!u:"+user);

        // Write is granted on the projects array itself, while read is split per leaf: FirstName
        // denied and LastName allowed inside each element of each inner array.
        DBTests.setFieldAce(tablePath, "default", "mapr.projects", DBAccessType.ColumnWriteData, "u:"+user);
        DBTests.setFieldAce(tablePath, "default", "mapr.projects[][].FirstName", DBAccessType.ColumnReadData, "!u:"+user);
        DBTests.setFieldAce(tablePath, "default", "mapr.projects[][].LastName", DBAccessType.ColumnReadData, "u:"+user);

        //Array of maps under a write-denied array path
        Document putRec = new DBDocumentImpl();
        HashMap<String, String> s1 = new HashMap<String, String>();
        HashMap<String, String> s2 = new HashMap<String, String>();
        HashMap<String, String> s3 = new HashMap<String, String>();
        HashMap<String, String> s4 = new HashMap<String, String>();

        s1.put("street","Maude Ave");
        s2.put("street","Capitol Ave");
        // The element maps differ in key spelling (street, Street, streets); the expected failure
        // comes from the denied array elements, not from any one key.
        s3.put("Street","Holger Way");
        s4.put("streets","Zanker road");
        putRec.setArray("person.address", new Object[]{s1,s2,s3,s4});
        try
        {
            table.insertOrReplace("r1", putRec);
            // Assert.fail throws AssertionError, an Error rather than an Exception, so the catch
            // below does not swallow it and the test fails if the insert goes through.
            Assert.fail();
        }
        catch(Exception e)
        {
            _logger.debug("Put person.address[].street failed with exception: "+e.getMessage() ,e);
        }

        //test array of array

        HashMap<String, Object> a1 = new HashMap<String, Object>(); //dessert
        HashMap<String, Object> a2 = new HashMap<String, Object>(); //dessert
        HashMap<String, Object> a3 = new HashMap<String, Object>(); //dessert

        a1.put("dish", "Ice-Cream");
        a1.put("price", 4.99);

        a2.put("dish", "Cake");
        a2.put("price", 6.99);

        a3.put("dish", "Pudding");
        a3.put("price", 3.99);
        Object[] dessert = {a1, a2, a3};

        HashMap<String, Object> d1 = new HashMap<String, Object>(); //appetizer
        HashMap<String, Object> d2 = new HashMap<String, Object>(); //appetizer
        HashMap<String, Object> d3 = new HashMap<String, Object>(); //appetizer
        HashMap<String, Object> d4 = new HashMap<String, Object>(); //appetizer

        d1.put("dish", "Paneer Tikka");
        d1.put("price", 5.99);

        d2.put("dish", "Samosa");
        d2.put("price", 4.99);

        d3.put("dish", "Chaat");
        d3.put("price", 5.99);

        d4.put("dish", "Pakoda");
        d4.put("price", 3.99);
        Object[] appetizers = {d1, d2, d3, d4};
        // menu is an array of two arrays, appetizers then desserts, so every dish map sits at
        // restaurant.menu[i][j] and its price matches the write-denied price path.
        Object[] menu = {appetizers, dessert};

        putRec = new DBDocumentImpl();
        // The document carries price fields under the denied path, so the insert must throw even
        // though the dish fields have a write grant.
        putRec.set("restaurant.name", "Ojai Cafe").setArray("restaurant.menu", menu);

        try {

            table.insertOrReplace("r1", putRec);
            Assert.fail();
        }
        catch(Exception e)
        {
            _logger.debug("Put person.restaurant[][].dish failed with exception: "+e.getMessage(), e);
        }



        //verify values among columns

        HashMap<String, String> e1 = new HashMap<String, String>();
        HashMap<String, String> e2 = new HashMap<String, String>();
        HashMap<String, String> e3 = new HashMap<String, String>();
        HashMap<String, String> e4 = new HashMap<String, String>();
        HashMap<String, String> e5 = new HashMap<String, String>();
        e1.put("FirstName","Alex");
        e1.put("LastName","Carter");
        e2.put("FirstName","Blake");
        e2.put("LastName","Morgan");
        e3.put("FirstName","Casey");
        e3.put("LastName","Porter");
        e4.put("FirstName","Drew");
        e4.put("LastName","Hensley");
        e5.put("FirstName","Emery");
        e5.put("LastName","Lane");
        Object[] ojai = {e1,e2,e3,e4,e5};


        HashMap<String, String> e6 = new HashMap<String, String>();
        HashMap<String, String> e7 = new HashMap<String, String>();
        HashMap<String, String> e8 = new HashMap<String, String>();
        HashMap<String, String> e9 = new HashMap<String, String>();
        e6.put("FirstName","Finley");
        e6.put("LastName","Brooks");
        e7.put("FirstName","Gray");
        e7.put("LastName","Walsh");
        e8.put("FirstName","Harper");
        e8.put("LastName","Quinn");
        e9.put("FirstName","Indigo");
        e9.put("LastName","Marsh");
        Object[] mcs = {e6, e7, e8, e9};


        putRec = new DBDocumentImpl();
        // ojai becomes projects[0] with five maps and mcs becomes projects[1] with four, which
        // gives the index pairs asserted after the read.
        putRec.setArray("mapr.projects", new Object[] {ojai, mcs});

        try
        {
            // The same document goes to four rows; any exception here is logged and rethrown,
            // because these writes fall under the granted projects path.
            table.insertOrReplace("r1", putRec);
            table.insertOrReplace("r2", putRec);
            table.insertOrReplace("r3", putRec);
            table.insertOrReplace("r4", putRec);
        }
        catch(Exception e)
        {
            _logger.error("Put mapr.projects[] block failed with an exception: "+e.getMessage() ,e);
            throw e;
        }

        Document readRecord = null;
        // Read without projection: with family read denied, only fields covered by a column read
        // grant come back.
        readRecord = table.findById("r1");

        // Index example: projects[1][0] is the first map of the second inner array, mcs, so its
        // LastName is the one stored in e6.
        Assert.assertEquals("Carter", readRecord.getString ("mapr.projects[0][0].LastName"));
        Assert.assertEquals("Morgan", readRecord.getString ("mapr.projects[0][1].LastName"));
        Assert.assertEquals("Porter", readRecord.getString ("mapr.projects[0][2].LastName"));
        Assert.assertEquals("Hensley", readRecord.getString ("mapr.projects[0][3].LastName"));
        Assert.assertEquals("Lane", readRecord.getString ("mapr.projects[0][4].LastName"));
        Assert.assertEquals("Brooks", readRecord.getString ("mapr.projects[1][0].LastName"));
        Assert.assertEquals("Walsh", readRecord.getString ("mapr.projects[1][1].LastName"));
        Assert.assertEquals("Quinn", readRecord.getString ("mapr.projects[1][2].LastName"));
        Assert.assertEquals("Marsh", readRecord.getString ("mapr.projects[1][3].LastName"));
        // The test expects the denied FirstName fields to be absent from the returned document
        // rather than making the read fail, so getString yields null for each.
        Assert.assertNull(readRecord.getString ("mapr.projects[0][0].FirstName"));
        Assert.assertNull(readRecord.getString ("mapr.projects[0][1].FirstName"));
        Assert.assertNull(readRecord.getString ("mapr.projects[0][2].FirstName"));
        Assert.assertNull(readRecord.getString ("mapr.projects[0][3].FirstName"));
        Assert.assertNull(readRecord.getString ("mapr.projects[0][4].FirstName"));
        Assert.assertNull(readRecord.getString ("mapr.projects[1][0].FirstName"));
        Assert.assertNull(readRecord.getString ("mapr.projects[1][1].FirstName"));
        Assert.assertNull(readRecord.getString ("mapr.projects[1][2].FirstName"));
        Assert.assertNull(readRecord.getString ("mapr.projects[1][3].FirstName"));
    }

    /**
     * Builds a table where cf1 holds the path array and cf2 holds map.field1, sets write ACEs on
     * array elements in the default family and in cf1, and checks that documents with only granted
     * fields are stored while those carrying a denied field are rejected. A full scan must then
     * return exactly the four accepted rows.
     */
    @Test
    public void testJSONAceMultiCFContainerArraySupport() throws Exception {

        String mcfTableName = "testJSONAceMultiCFContainerArraySupport" + "-table";
        Path mcfTablePath = DBTests.getTablePath(mcfTableName);
        Table mcfTable = null;
        // Maps family name to the document path it stores; field ACEs on cf1 use paths relative to
        // array, so array1[] in cf1 refers to array.array1 in the documents.
        HashMap<String, String> cfMap = new HashMap<String, String>();
        cfMap.put("cf1", "array"); //array path
        cfMap.put("cf2", "map.field1"); //path inside a map

        try {
            mcfTable = DBTests.createOrReplaceTable(mcfTableName, cfMap);
        } catch (Exception e) {
            _logger.error("Failed to create table " + mcfTablePath);
            throw e;
        }

        //set ACE on columns residing in the default CF
        //allowed nested column leaf node
        DBTests.setFieldAce(mcfTable.getPath(), "default", "map1.map2[].field1", DBAccessType.ColumnWriteData, "u:" + user);
        // Inside each element of map1.map2, field1 may be written and field2 may not; d1c below is
        // the only document that carries field2 there.
        DBTests.setFieldAce(mcfTable.getPath(), "default", "map1.map2[].field2", DBAccessType.ColumnWriteData, "!u:" + user);
        //set ACE on an array in cf1 and on a field inside its elements
        DBTests.setFieldAce(mcfTable.getPath(), "cf1", "array1[].field1", DBAccessType.ColumnWriteData, "u:" + user);
        // Writes to the elements of array.array1 are denied as a whole, with field1 inside them
        // granted, so elements that hold only field1 (d2b) pass and elements with field2 (d2c)
        // fail.
        DBTests.setFieldAce(mcfTable.getPath(), "cf1", "array1[]", DBAccessType.ColumnWriteData, "!u:" + user);
        //traverse permission on the first level of container
        DBTests.setFieldAce(mcfTable.getPath(), "cf1", "array1[]", DBAccessType.ColumnTraverseData, "u:" + user);
        //set ACE on a field inside an array in cf2
        DBTests.setFieldAce(mcfTable.getPath(), "cf2", "map2[].field2", DBAccessType.ColumnWriteData, "!u:" + user);

        // d1a and d2a reach field1 through plain maps instead of arrays; they are expected to be
        // accepted too and are read back later with paths that have no index.
        Document d1a = MapRDBImpl.newDocument().set("map1.map2.field1", "field1_allowed");
        Document d1b = MapRDBImpl.newDocument().setArray("map1.map2", new Object[]
                { MapRDBImpl.newDocument().set("field1", "field1_allowed1"),
                        MapRDBImpl.newDocument().set("field1", "field1_allowed2")
                });
        // Each element carries both field1 and the denied field2, so the whole insert must fail.
        Document d1c = MapRDBImpl.newDocument().setArray("map1.map2", new Object[]
                { MapRDBImpl.newDocument().set("field1", "field1_allowed").set("field2", "field2_disallowed"),
                        MapRDBImpl.newDocument().set("field1", "field1_allowed").set("field2", "field2_disallowed")
                });
        Document d2a = MapRDBImpl.newDocument().set("array.array1.field1", "field1_allowed"); //array: cf1
        Document d2b = MapRDBImpl.newDocument().setArray("array.array1", new Object[]
                { MapRDBImpl.newDocument().set("field1", "field1_allowed1"),
                        MapRDBImpl.newDocument().set("field1", "field1_allowed2")
                });
        // These elements hold only field2, which has no grant inside the write-denied array1
        // elements.
        Document d2c = MapRDBImpl.newDocument().setArray("array.array1", new Object[]
                { MapRDBImpl.newDocument().set("field2", "field2_disallowed"),
                        MapRDBImpl.newDocument().set("field2", "field2_disallowed")
                });

        // These four writes must all succeed; any exception ends the test.
        try {
            mcfTable.insertOrReplace("key1a", d1a);
            mcfTable.insertOrReplace("key1b", d1b);
            mcfTable.insertOrReplace("key2a", d2a);
            mcfTable.insertOrReplace("key2b", d2b);
            mcfTable.flush();
        } catch (Exception e) {
            throw e;
        }

        // The flush sits inside the try so a rejection reported at flush time also counts as the
        // expected failure; the AssertionError from Assert.fail is not caught by the Exception
        // handler.
        try {
            mcfTable.insertOrReplace("key1c", d1c);
            mcfTable.flush();
            Assert.fail();
        } catch (Exception e) {
            _logger.info("insertOrReplace for key1c failed as expected" + e.getMessage());
        }

        try {
            mcfTable.insertOrReplace("key2c", d2c);
            mcfTable.flush();
            Assert.fail();
        } catch (Exception e) {
            _logger.info("insertOrReplace for key2c failed as expected" + e.getMessage());
        }

        // Counts the accepted rows seen by the scan; the total must be exactly four.
        int count = 0;
        Document readDoc;
        try {
            DocumentStream ds = mcfTable.find();
            Iterator<Document> itr = ds.iterator();
            while (itr.hasNext()) {
                readDoc = itr.next();
                // Each accepted key has its own case; key1c and key2c fall through to default, so
                // if either rejected row had been stored the test fails there.
                switch (readDoc.getIdString()) {
                    case "key1a":
                        Assert.assertEquals("field1_allowed", readDoc.getString("map1.map2.field1"));
                        count++;
                        break;
                    case "key1b":
                        Assert.assertEquals("field1_allowed1", readDoc.getString("map1.map2[0].field1"));
                        Assert.assertEquals("field1_allowed2", readDoc.getString( "map1.map2[1].field1"));
                        count++;
                        break;
                    case "key2a":
                        Assert.assertEquals("field1_allowed", readDoc.getString("array.array1.field1"));
                        count++;
                        break;
                    case "key2b":
                        Assert.assertEquals("field1_allowed1", readDoc.getString( "array.array1[0].field1"));
                        Assert.assertEquals("field1_allowed2", readDoc.getString( "array.array1[1].field1"));
                        count++;
                        break;
                    case "key1c":
                    case "key2c":
                        //not expected to come here as insertorreplace failed for these two rows
                    default:
                        _logger.error("Unexpected row returned " + readDoc);
                        Assert.fail();
                }
            }
            ds.close();
        } catch (Exception e) {
            throw e;
        }

        // A count below four means an accepted row was not returned by the scan.
        Assert.assertEquals(4, count);

        // This table has its own name, so it is closed and deleted here rather than by teardown.
        mcfTable.close();
        MapRDB.deleteTable(mcfTableName);
    }

    //Try to set ambiguous perms on a column; the server may reject them with errno 17
    private void testSetAmbiguousColAce(Path path, String cfName, String colName, DBAccessType perm, String user) throws Exception
    {
        // Passes if the ACE is accepted or if it is rejected with errno 17; any other errno fails
        // the assertion, and any other exception type propagates out of the calling test.
        try {
            DBTests.setFieldAce(path, cfName, colName, perm, user);
        } catch (ErrnoException e) {
            Assert.assertEquals(17, e.getErrno());
            _logger.info("Setting writeperm on {} failed as expected", colName);
        }
    }

    /**
     * Sets a group of field ACEs, then tries paths that differ from one already set only in where
     * or whether "[]" markers appear, in the default family and in cf1, checking each through
     * testSetAmbiguousColAce.
     */
    @Test
    public void testJSONAceFailAmbiguous() throws Exception {

        String mcfTableName = "testJSONAceFailAmbiguous" + "-table";
        Path mcfTablePath = DBTests.getTablePath(mcfTableName);
        Table mcfTable = null;
        HashMap<String, String> cfMap = new HashMap<String, String>();
        cfMap.put("cf1", "array");

        try {
            mcfTable = DBTests.createOrReplaceTable(mcfTableName, cfMap);
        } catch (Exception e) {
            _logger.error("Failed to create table " + mcfTablePath);
            throw e;
        }

        //Setup tables and ace
        DBTests.setFieldAce(mcfTablePath, "default", "a[].b", DBAccessType.ColumnWriteData, "u:" + user);
        DBTests.setFieldAce(mcfTablePath, "default", "aa.b", DBAccessType.ColumnWriteData, "u:" + user);
        // a.b gets a read ACE while a[].b holds a write ACE; both setup calls must succeed,
        // because any exception from them fails the test.
        DBTests.setFieldAce(mcfTablePath, "default", "a.b", DBAccessType.ColumnReadData, "u:" + user);

        DBTests.setFieldAce(mcfTablePath, "cf1", "array1[].map1", DBAccessType.ColumnWriteData, "u:" + user);
        DBTests.setFieldAce(mcfTablePath, "cf1", "array1[].map2", DBAccessType.ColumnWriteData, "u:" + user);
        DBTests.setFieldAce(mcfTablePath, "cf1", "array1[][].map1", DBAccessType.ColumnReadData, "u:" + user);
        // array11 is a different field from array1, so this read ACE sits beside the array1 ones,
        // as aa.b sits beside a.b in the default family.
        DBTests.setFieldAce(mcfTablePath, "cf1", "array11[].map1", DBAccessType.ColumnReadData, "u:" + user);
        DBTests.setFieldAce(mcfTablePath, "cf1", "array2[][].map1.array3[].map2", DBAccessType.ColumnWriteData, "u:" + user);
        DBTests.setFieldAce(mcfTablePath, "cf1", "array2[][].map2.array3.map2", DBAccessType.ColumnWriteData, "u:" + user);
        DBTests.setFieldAce(mcfTablePath, "cf1", "array1[][].map1.array2.map2[]", DBAccessType.ColumnReadData, "u:" + user);

        //try failing things

        testSetAmbiguousColAce(mcfTablePath, "default", "a.b", DBAccessType.ColumnWriteData, "u:" + user);
        // This call and the one before it cross the default-family pair set above: a.b gets write
        // next to the write ACE on a[].b, and a[].b gets read next to the read ACE on a.b.
        testSetAmbiguousColAce(mcfTablePath, "default", "a[].b", DBAccessType.ColumnReadData, "u:" + user);
        // array1.map1 drops the [] of the write ACE on array1[].map1, and the next call's read on
        // array1[].map1 drops one [] from the read ACE on array1[][].map1.
        testSetAmbiguousColAce(mcfTablePath, "cf1", "array1.map1", DBAccessType.ColumnWriteData, "u:" + user);
        testSetAmbiguousColAce(mcfTablePath, "cf1", "array1[].map1", DBAccessType.ColumnReadData, "u:" + user);
        // The next three paths vary the markers of the array2 write ACE: an extra [] after map2,
        // the [] moved from array3 to map2, and a [] added after map1.
        testSetAmbiguousColAce(mcfTablePath, "cf1", "array2[][].map1.array3[].map2[]", DBAccessType.ColumnWriteData, "u:" + user);
        testSetAmbiguousColAce(mcfTablePath, "cf1", "array2[][].map1.array3.map2[]", DBAccessType.ColumnWriteData, "u:" + user);
        testSetAmbiguousColAce(mcfTablePath, "cf1", "array2[][].map1[].array3", DBAccessType.ColumnWriteData, "u:" + user);
        // Moves the trailing [] of the read ACE on array1[][].map1.array2.map2[] onto map1.
        testSetAmbiguousColAce(mcfTablePath, "cf1", "array1[][].map1[].array2.map2", DBAccessType.ColumnReadData, "u:" + user);

        mcfTable.close();
        MapRDB.deleteTable(mcfTableName);
    }

    /**
     * With only family traverse granted, checks single-field and multi-field puts against column
     * write grants and denials on person subpaths: a grant reaches child fields, and a put that
     * touches any denied field fails as a whole.
     */
    @Test
    public void testJSONPutAceValidation() throws Exception
    {
        assert(table != null);

        //Set ACE On CF
        DBTests.setCFAce(tablePath, "default", DBAccessType.FamilyTraverseData, "u:"+user);

        //Set Field ACE
        DBTests.setFieldAce(tablePath, "default", "person.name", DBAccessType.ColumnWriteData, "u:"+user);
        // person.address gets traverse granted and, below, write denied, so office.city can be
        // written only through its own explicit grant.
        DBTests.setFieldAce(tablePath, "default", "person.address", DBAccessType.ColumnTraverseData, "u:" + user);
        DBTests.setFieldAce(tablePath, "default", "person.address.office.city", DBAccessType.ColumnWriteData, "u:" + user);
        DBTests.setFieldAce(tablePath, "default", "person.phone.office", DBAccessType.ColumnWriteData, "u:" + user);

        DBTests.setFieldAce(tablePath, "default", "person.address", DBAccessType.ColumnWriteData, "!u:"+user);
        DBTests.setFieldAce(tablePath, "default", "person.address.office.street", DBAccessType.ColumnWriteData, "!u:"+user);

        // home under address, and home and cell under phone, are write-denied; any put that
        // reaches them must fail.
        DBTests.setFieldAce(tablePath, "default", "person.address.home", DBAccessType.ColumnWriteData, "!u:"+user);
        DBTests.setFieldAce(tablePath, "default", "person.phone.home", DBAccessType.ColumnWriteData, "!u:"+user);
        DBTests.setFieldAce(tablePath, "default", "person.phone.cell", DBAccessType.ColumnWriteData, "!u:"+user);

        DBTests.setFieldAce(tablePath, "default", "person.ssn", DBAccessType.ColumnWriteData, "!u:"+user);

        String new_lName = "reed";
        String new_fName = "sam";

        // person.name.last has no ACE of its own and is expected to succeed through the write
        // grant on its parent person.name; first follows the same rule.
        try
        {
            putSingleKV("r1", "person.name.last", new_lName);
            _logger.info("Put person.name.last succeeded.");
        }
        catch (Exception e)
        {
            _logger.error("Put person.name.last failed with an exception: "+e.getMessage() ,e);
            throw e;
        }
        try
        {
            putSingleKV("r1", "person.name.first", new_fName);
            _logger.info("Put person.name.first succeeded.");
        }
        catch (Exception e)
        {
            _logger.error("Pu person.name.first failed with an exception: "+e.getMessage() ,e);
            throw e;
        }

        // Succeeds through the explicit grant on person.address.office.city despite the write
        // denial on person.address.
        try
        {
            putSingleKV("r1", "person.address.office.city", "mountain view" );
            _logger.info("Put person.address.office.city succeeded.");
        }
        catch (Exception e)
        {
            _logger.error("Put person.adress.office.city failed with an exception: "+e.getMessage() ,e);
            throw e;
        }

        // Only AccessDeniedException is caught and logged here, so this put passes whether it is
        // granted or denied; any other exception still propagates.
        try
        {
            putSingleKV("r1", "person.phone.office", "234-567-8901" );
            _logger.info("Put person.phone.office succeeded.");
        }
        catch (AccessDeniedException e)
        {
            _logger.info("Put for person.phone.office failed with an exception" + e.getMessage() ,e);
        }

        // The negative cases catch only AccessDeniedException: a put that succeeds reaches
        // Assert.fail, and a different exception type fails the test.
        try
        {
            putSingleKV("r1", "person.address.office.street", "Castro St." );
            _logger.info("Put person.address.office.street succeeded.");
            Assert.fail();
        }
        catch (AccessDeniedException e)
        {
            _logger.debug("Put person.adress.office.city failed with an exception: "+e.getMessage() ,e);
        }

        try
        {
            putSingleKV("r1", "person.phone.cell", "234-567-8901" );
            _logger.info("Put person.phone.cell succeeded.");
            Assert.fail();
        }
        catch (AccessDeniedException e)
        {
            _logger.debug("Put for person.phone.cell failed with an exception" + e.getMessage() ,e);
        }

        // zip has no ACE of its own; the write denial on its ancestor person.address.home applies.
        try
        {
            putSingleKV("r1", "person.address.home.zip", "95134" );
            _logger.info("Put person.adress.home.zip succeeded.");
            Assert.fail();
        }
        catch (AccessDeniedException e)
        {
            _logger.debug("Put for person.address.home.zip failed with an exception" + e.getMessage() ,e);
        }

        // Two fields fall under denied paths (home and office.street), so the single insert must
        // be rejected as a whole.
        try
        {
            Document putRec = new DBDocumentImpl();
            putRec.set("person.address.home.street" ,"100 Elm St")
                    .set("person.address.home.city", "Sunnyvale")
                    .set("person.address.office.street", "San Jose")
                    .set("person.address.office.zip", "95134");
            table.insertOrReplace("r1" , putRec);
            _logger.info("Put block for person.address succeeded");
            Assert.fail();
        }
        catch (AccessDeniedException e)
        {
            _logger.debug("Put block for person.address failed with an exception" + e.getMessage() ,e);
        }
        // office is write-granted but home and cell are denied, so this block put must fail even
        // though its office field alone would succeed.
        try
        {
            Document putRec = new DBDocumentImpl();
            putRec.set("person.phone.office", "123-456-7890")
                    .set("person.phone.home", "234-567-8901")
                    .set("person.phone.cell", "345-678-9012");
            table.insertOrReplace("r1", putRec);
            _logger.info("Put block for person.phone succeeded");
            Assert.fail();
        }
        catch (AccessDeniedException e)
        {
            _logger.debug("Put block for person.phone failed with an exception" + e.getMessage() ,e);
        }

        // All three fields inherit the write denial set on person.ssn.
        try
        {
            Document putRec = new DBDocumentImpl();
            putRec.set("person.ssn.area", "123")
                    .set("person.ssn.group", "45")
                    .set("person.ssn.serial", "6789");
            table.insertOrReplace("r1", putRec);
            _logger.info("Put block for person.ssn succeeded");
            Assert.fail();
        }
        catch (AccessDeniedException e)
        {
            _logger.debug("Put block for person.ssn failed with an exception" + e.getMessage() ,e);
        }
    }

    /**
     * Reads one row with a projection of four paths, two of them read-denied, and checks that only
     * the readable projected fields come back.
     */
    @Test
    public void testJSONGetAceValidationWithProjection() throws Exception
    {
        assert(table != null);

        //Set Field ACE
        DBTests.setFieldAce(tablePath, "default", "person.address.home.street", DBAccessType.ColumnReadData, "!u:"+user);
        DBTests.setFieldAce(tablePath, "default", "person.phone.home", DBAccessType.ColumnReadData, "!u:"+user);
        DBTests.setFieldAce(tablePath, "default", "person.ssn", DBAccessType.ColumnReadData, "!u:"+user);

        //verify values

        Document putRec = new DBDocumentImpl();
        putRec.set("person.name.first", "emery")
                .set("person.name.last", "lane")
                .set("person.address.home.street" ,"100 Elm St")
                .set("person.address.home.city", "Sunnyvale")
                .set("person.address.office.street", "San Jose")
                .set("person.address.office.zip", "95134")
                .set("person.phone.office", "123-456-7890")
                .set("person.phone.home", "234-567-8901")
                .set("person.phone.cell", "345-678-9012")
                .set("person.ssn.area", "123")
                .set("person.ssn.group", "45")
                .set("person.ssn.serial", "6789");

        // Only read ACEs are set in this test, so this write is expected to succeed.
        table.insertOrReplace("r1" , putRec);
        _logger.info("Put block succeeded.");

        Document readRecord = null;
        // The projection lists home.city, home.street, phone.home and phone.office; cell and
        // office.zip are left out, so they come back null whether or not they are readable.
        readRecord = table.findById("r1", "person.address.home.city", "person.address.home.street", "person.phone.home", "person.phone.office");


        Assert.assertEquals(readRecord.getString ("person.address.home.city"), "Sunnyvale");
        Assert.assertNull(readRecord.getString ("person.address.home.street"));
        Assert.assertEquals(readRecord.getString ("person.phone.office"), "123-456-7890");
        Assert.assertNull(readRecord.getString ("person.phone.home"));
        Assert.assertNull(readRecord.getString ("person.phone.cell"));
        Assert.assertNull(readRecord.getString ("person.address.office.zip"));
    }

    /**
     * Uses the same read ACEs as the projection test but reads without projection and with
     * conditions, checking that denied fields are dropped from the full document and that a
     * readable field can still drive a findById condition.
     */
    @Test
    public void testJSONGetAceValidationNoProjection() throws Exception
    {
        assert(table != null);

        //Set Field ACE
        DBTests.setFieldAce(tablePath, "default", "person.address.home.street", DBAccessType.ColumnReadData, "!u:"+user);
        DBTests.setFieldAce(tablePath, "default", "person.phone.home", DBAccessType.ColumnReadData, "!u:"+user);
        DBTests.setFieldAce(tablePath, "default", "person.ssn", DBAccessType.ColumnReadData, "!u:"+user);

        //verify values

        Document putRec = new DBDocumentImpl();
        // office.zip is stored as an int here, unlike the string in the projection test, so getInt
        // and the INT typeOf checks below match it.
        putRec.set("person.name.first", "emery")
                .set("person.name.last", "lane")
                .set("person.address.home.street" ,"100 Elm St")
                .set("person.address.home.city", "Sunnyvale")
                .set("person.address.office.street", "San Jose")
                .set("person.address.office.zip", 95134)
                .set("person.phone.office", "123-456-7890")
                .set("person.phone.home", "234-567-8901")
                .set("person.phone.cell", "345-678-9012")
                .set("person.ssn.area", "123")
                .set("person.ssn.group", "45")
                .set("person.ssn.serial", "6789");

        table.insertOrReplace("r1" , putRec);
        _logger.info("Put block succeeded.");
        table.flush();

        Document readRecord = null;
        readRecord = table.findById("r1");


        Assert.assertEquals(readRecord.getString ("person.name.first"), "emery");
        Assert.assertEquals(readRecord.getString ("person.name.last"), "lane");
        Assert.assertEquals(readRecord.getString ("person.address.home.city"), "Sunnyvale");
        Assert.assertEquals(readRecord.getString ("person.address.office.street"), "San Jose");
        Assert.assertEquals(readRecord.getInt ("person.address.office.zip"), 95134);
        Assert.assertEquals(readRecord.getString ("person.phone.office"), "123-456-7890");
        Assert.assertEquals(readRecord.getString ("person.phone.cell"), "345-678-9012");

        Assert.assertNull(readRecord.getString ("person.address.home.street"));
        Assert.assertNull(readRecord.getString ("person.phone.home"));
        // person.ssn is a map of three fields; with the whole subtree read-denied it is absent
        // from the result, so getString on the map path yields null.
        Assert.assertNull(readRecord.getString ("person.ssn"));

        // All three predicates hold for the stored int 95134, so findById returns the row; the
        // same condition with 95131 below fails the EQUAL test, and findById then returns null
        // instead of throwing.
        QueryCondition cond = MapRDBImpl.newCondition()
                .and()
                .exists("person.address.office.zip")
                .typeOf("person.address.office.zip", Type.INT)
                .is("person.address.office.zip", QueryCondition.Op.EQUAL, 95134)
                .close()
                .build();
        readRecord = table.findById("r1", cond);
        Assert.assertNotNull(readRecord);
        Assert.assertEquals(readRecord.getInt("person.address.office.zip"), 95134);

        cond = MapRDBImpl.newCondition()
                .and()
                .exists("person.address.office.zip")
                .typeOf("person.address.office.zip", Type.INT)
                .is("person.address.office.zip", QueryCondition.Op.EQUAL, 95131)
                .close()
                .build();
        readRecord = table.findById("r1", cond);
        Assert.assertNull(readRecord);
    }

    /**
     * Scans four identical rows with a projection naming one readable and one read-denied path;
     * each returned row must hold city and lack street.
     */
    @Test
    public void testJSONScanAceValidationWithProjection() throws Exception
    {
        assert(table != null);

        //Set Field ACE
        DBTests.setFieldAce(tablePath, "default", "person.address.home.street", DBAccessType.ColumnReadData, "!u:"+user);

        //verify values

        Document putRec = new DBDocumentImpl();
        putRec.set("person.name.first", "emery")
                .set("person.name.last", "lane")
                .set("person.address.home.street" ,"100 Elm St")
                .set("person.address.home.city", "Sunnyvale")
                .set("person.address.office.street", "San Jose")
                .set("person.address.office.zip", "95134")
                .set("person.phone.office", "123-456-7890")
                .set("person.phone.home", "234-567-8901")
                .set("person.phone.cell", "345-678-9012")
                .set("person.ssn.area", "123")
                .set("person.ssn.group", "45")
                .set("person.ssn.serial", "6789");

        table.insertOrReplace("r1" , putRec);
        table.insertOrReplace("r2",  putRec);
        table.insertOrReplace("r3",  putRec);
        table.insertOrReplace("r4",  putRec);
        _logger.info("Put block succeeded.");

        DocumentStream rs = table.find("person.address.home.city", "person.address.home.street");
        Iterator<Document> itrs = rs.iterator();
        while(itrs.hasNext())
        {
            Document readRecord = itrs.next();
            Assert.assertEquals("Sunnyvale", readRecord.getString("person.address.home.city"));
            // getValue returns null because the denied field is absent from each returned row.
            Assert.assertNull(readRecord.getValue("person.address.home.street"));
        }
        rs.close();
    }

    /**
     * Runs a full scan without projection and then two conditional scans over four identical rows:
     * denied fields are missing from every row, and a condition on the readable int field selects
     * rows for 95134 and none for 95131.
     */
    @Test
    public void testJSONScanAceValidationNoProjection() throws Exception
    {
        assert(table != null);

        //Set Field ACE
        DBTests.setFieldAce(tablePath, "default", "person.address.home.street", DBAccessType.ColumnReadData, "!u:"+user);
        DBTests.setFieldAce(tablePath, "default", "person.phone.home", DBAccessType.ColumnReadData, "!u:"+user);
        DBTests.setFieldAce(tablePath, "default", "person.ssn", DBAccessType.ColumnReadData, "!u:"+user);

        //verify values

        Document putRec = new DBDocumentImpl();
        putRec.set("person.name.first", "emery")
                .set("person.name.last", "lane")
                .set("person.address.home.street" ,"100 Elm St")
                .set("person.address.home.city", "Sunnyvale")
                .set("person.address.office.street", "San Jose")
                .set("person.address.office.zip", 95134)
                .set("person.phone.office", "123-456-7890")
                .set("person.phone.home", "234-567-8901")
                .set("person.phone.cell", "345-678-9012")
                .set("person.ssn.area", "123")
                .set("person.ssn.group", "45")
                .set("person.ssn.serial", "6789");

        table.insertOrReplace("r1" , putRec);
        table.insertOrReplace("r2",  putRec);
        table.insertOrReplace("r3",  putRec);
        table.insertOrReplace("r4",  putRec);
        _logger.info("Put block succeeded.");

        DocumentStream rs = table.find();
        Iterator<Document> itrs = rs.iterator();
        while(itrs.hasNext())
        {
            Document readRecord = itrs.next();
            Assert.assertEquals(readRecord.getString ("person.name.first"), "emery");
            Assert.assertEquals(readRecord.getString ("person.name.last"), "lane");
            Assert.assertEquals(readRecord.getString ("person.address.home.city"), "Sunnyvale");
            Assert.assertEquals(readRecord.getString ("person.address.office.street"), "San Jose");
            Assert.assertEquals(readRecord.getInt ("person.address.office.zip"), 95134);
            Assert.assertEquals(readRecord.getString ("person.phone.office"), "123-456-7890");
            Assert.assertEquals(readRecord.getString ("person.phone.cell"), "345-678-9012");

            Assert.assertNull(readRecord.getString ("person.address.home.street"));
            Assert.assertNull(readRecord.getString ("person.phone.home"));
            Assert.assertNull(readRecord.getString ("person.ssn"));
        }
        rs.close();

        QueryCondition cond = MapRDBImpl.newCondition()
                .and()
                .exists("person.address.office.zip")
                .typeOf("person.address.office.zip", Type.INT)
                .is("person.address.office.zip", QueryCondition.Op.EQUAL, 95134)
                .close()
                .build();
        rs = table.find(cond);
        itrs = rs.iterator();
        // Each row matched by the 95134 condition must still carry the readable int value.
        while(itrs.hasNext())
        {
            Document readRecord = itrs.next();
            Assert.assertEquals(readRecord.getInt("person.address.office.zip"), 95134);
        }
        rs.close();

        cond = MapRDBImpl.newCondition()
                .and()
                .exists("person.address.office.zip")
                .typeOf("person.address.office.zip", Type.INT)
                .is("person.address.office.zip", QueryCondition.Op.EQUAL, 95131)
                .close()
                .build();
        rs = table.find(cond);
        itrs = rs.iterator();
        // No stored row has 95131, so the stream must be empty.
        Assert.assertFalse(itrs.hasNext());
        rs.close();
    }

    /**
     * With family traverse granted and family read and write denied, a write grant on the whole
     * person subtree lets the full insert succeed. Reads then return only person.name and
     * person.address.home, the two subtrees with column read grants.
     */
    @Test
    public void testJSONCFAceValidation() throws Exception
    {
        assert(table != null);

        //Set ACE On CF
        DBTests.setCFAce(tablePath, "default", DBAccessType.FamilyTraverseData, "u:"+user);
        DBTests.setCFAce(tablePath, "default", DBAccessType.FamilyReadData, "!u:"+user);
        DBTests.setCFAce(tablePath, "default", DBAccessType.FamilyWriteData, "!u:"+user);

        //Set Field ACE
        DBTests.setFieldAce(tablePath, "default", "person", DBAccessType.ColumnWriteData, "u:"+user);
        DBTests.setFieldAce(tablePath, "default", "person.name", DBAccessType.ColumnReadData, "u:"+user);
        DBTests.setFieldAce(tablePath, "default", "person.address.home", DBAccessType.ColumnReadData, "u:"+user);


        //verify values

        Document putRec = new DBDocumentImpl();
        putRec.set("person.name.first", "emery")
                .set("person.name.last", "lane")
                .set("person.address.home.street" ,"100 Elm St")
                .set("person.address.home.city", "Sunnyvale")
                .set("person.address.office.street", "San Jose")
                .set("person.address.office.zip", 95134)
                .set("person.phone.office", "123-456-7890")
                .set("person.phone.home", "234-567-8901")
                .set("person.phone.cell", "345-678-9012")
                .set("person.ssn.area", "123")
                .set("person.ssn.group", "45")
                .set("person.ssn.serial", "6789");

        table.insertOrReplace("r1" , putRec);
        _logger.info("Put block succeeded.");
        table.flush();

        Document readRecord = null;
        readRecord = table.findById("r1");

        Assert.assertEquals("emery", readRecord.getString ("person.name.first"));
        Assert.assertEquals("lane", readRecord.getString ("person.name.last"));
        Assert.assertEquals("Sunnyvale", readRecord.getString ("person.address.home.city"));
        Assert.assertEquals("100 Elm St", readRecord.getString ("person.address.home.street"));
        Assert.assertNull(readRecord.getString("person.address.office.street"));
        // office.zip holds an int, and the test expects getString to give null because the field
        // is not in the read result at all.
        Assert.assertNull(readRecord.getString("person.address.office.zip"));
        Assert.assertNull(readRecord.getString("person.ssn.area"));
    }

    /**
     * The mirror of the previous test: family read granted and write denied, person write granted,
     * and read denied only on person.address.home, so every field comes back except the two home
     * fields.
     */
    @Test
    public void testJSONCFAceExclusionValidation() throws Exception
    {
        assert(table != null);

        //Set ACE On CF
        DBTests.setCFAce(tablePath, "default", DBAccessType.FamilyTraverseData, "u:"+user);
        DBTests.setCFAce(tablePath, "default", DBAccessType.FamilyReadData, "u:"+user);
        DBTests.setCFAce(tablePath, "default", DBAccessType.FamilyWriteData, "!u:"+user);

        //Set Field ACE
        DBTests.setFieldAce(tablePath, "default", "person", DBAccessType.ColumnWriteData, "u:"+user);
        DBTests.setFieldAce(tablePath, "default", "person.address.home", DBAccessType.ColumnReadData, "!u:"+user);


        //verify values

        Document putRec = new DBDocumentImpl();
        putRec.set("person.name.first", "emery")
                .set("person.name.last", "lane")
                .set("person.address.home.street" ,"100 Elm St")
                .set("person.address.home.city", "Sunnyvale")
                .set("person.address.office.street", "San Jose")
                .set("person.address.office.zip", 95134)
                .set("person.phone.office", "123-456-7890")
                .set("person.phone.home", "234-567-8901")
                .set("person.phone.cell", "345-678-9012")
                .set("person.ssn.area", "123")
                .set("person.ssn.group", "45")
                .set("person.ssn.serial", "6789");

        table.insertOrReplace("r1" , putRec);
        _logger.info("Put block succeeded.");
        table.flush();

        Document readRecord = null;
        readRecord = table.findById("r1");

        Assert.assertEquals("emery", readRecord.getString ("person.name.first"));
        Assert.assertEquals("lane", readRecord.getString ("person.name.last"));
        Assert.assertEquals("San Jose", readRecord.getString("person.address.office.street"));
        Assert.assertEquals(95134, readRecord.getInt("person.address.office.zip"));
        Assert.assertEquals("123", readRecord.getString("person.ssn.area"));

        Assert.assertNull(readRecord.getString ("person.address.home.street"));
        Assert.assertNull(readRecord.getString ("person.address.home.city"));
    }

    /**
     * First applies a multi-operation mutation with no ACEs and checks each result. It then denies
     * family read and write and checks that a field with both read and write grants can be
     * updated, while a read-only field cannot be appended and a write-only field cannot be
     * incremented.
     */
    @Test
    public void testJSONAceUpdateAndGet() throws Exception
    {
        assert(table != null);


        HashMap <String, Object> categories = new HashMap <String, Object>();

        categories.put("food", new String[] {"Food", "Donuts", "Coffee & Tea"} );
        categories.put("entertainment", new String[] {"Theater", "Cinema", "Improv"} );

        Document putRec = MapRDBImpl.newDocument();
        // Backquoting keeps the hyphen and the space as part of a single field name instead of
        // being parsed as path syntax.
        FieldPath fpWifi = FieldPath.parseFrom("`Wi-Fi`");
        FieldPath fpPrice = FieldPath.parseFrom("`Price Range`");

        putRec.set("business_id", "A12345")
                .set("full_address", "6935 N Durango Dr\nSte 150\nCentennial\nLas Vegas, NV")
                .set("open", true)
                .set("categories", categories)
                .set("city", "Las Vegas")
                .set("review_count", 15)
                .set("latitude", 36.287822723389)
                .set(fpWifi, "free")
                .set(fpPrice, 1);

        table.insertOrReplace("r1" , putRec);
        table.insertOrReplace("r2" , putRec);
        table.insertOrReplace("r3" , putRec);
        table.insertOrReplace("r4" , putRec);
        _logger.info("Put block succeeded.");
        table.flush();

        HashMap <String, Object> newCategories = new HashMap <String, Object>();
        newCategories.put("food", new String[] {"Bagels"});
        DocumentMutation rm = MapRDBImpl.newMutation();

        // Applied as one update: open becomes false, full_address gains a suffix, review_count
        // goes from 15 to 16, the food array gains Bagels after its three entries (hence index 3
        // below), and the Wi-Fi field is removed.
        rm.setOrReplace("open", false)
          .append("full_address", " 89149")
          .increment("review_count", 1)
          .merge("categories", newCategories)
          .delete(fpWifi);

        table.update("r1", rm);
        table.flush();

        Document readRecord = table.findById("r1");
        Assert.assertEquals("A12345", readRecord.getString( "business_id"));
        Assert.assertEquals("6935 N Durango Dr\nSte 150\nCentennial\nLas Vegas, NV 89149", readRecord.getString("full_address"));
        Assert.assertEquals(false, readRecord.getBoolean("open"));
        Assert.assertEquals(16, readRecord.getInt("review_count"));

        List<Object> foodList = readRecord.getValue("categories.food").getList();
        List<Object> entertainment = readRecord.getValue("categories.entertainment").getList();
        Assert.assertEquals("Food", foodList.get(0));
        Assert.assertEquals("Bagels", foodList.get(3));
        Assert.assertEquals("Theater", entertainment.get(0));
        // The Wi-Fi field was deleted by the mutation, so reading it yields null.
        Assert.assertNull(readRecord.getString(fpWifi));

        //SET CF PERMS
        DBTests.setCFAce(tablePath, "default", DBAccessType.FamilyTraverseData, "u:"+user);
        DBTests.setCFAce(tablePath, "default", DBAccessType.FamilyReadData, "!u:"+user);
        DBTests.setCFAce(tablePath, "default", DBAccessType.FamilyWriteData, "!u:"+user);

        //Columns without field perms are neither readable nor writable
        DBTests.setFieldAce(tablePath, "default", "open", DBAccessType.ColumnWriteData, "u:"+user);
        // open gets both read and write, full_address only read and review_count only write; each
        // of the three updates below tests one of these combinations.
        DBTests.setFieldAce(tablePath, "default", "open", DBAccessType.ColumnReadData, "u:"+user);
        DBTests.setFieldAce(tablePath, "default", "full_address", DBAccessType.ColumnReadData, "u:"+user);
        DBTests.setFieldAce(tablePath, "default", "review_count", DBAccessType.ColumnWriteData, "u:"+user);

        // open has read and write, so both this update and the read back of true are expected to
        // succeed.
        DocumentMutation rm1 = MapRDBImpl.newMutation();
        rm1.setOrReplace("open", true);
        try
        {
            table.update("r1", rm1);
            table.flush();
            readRecord = table.findById("r1");
            Assert.assertEquals(true, readRecord.getBoolean( "open"));
        }
        catch(Exception e)
        {
            _logger.info("Failed to update table 'open' field");
            throw e;
        }

        rm1 = MapRDBImpl.newMutation();
        // full_address can be read but not written, so this append must throw from update or
        // flush; if it goes through, the logged value shows the changed address before
        // Assert.fail.
        rm1.append("full_address", " USA");
        try
        {
            table.update("r1", rm1);
            table.flush();
            readRecord =  table.findById("r1");
            _logger.error("full_address after update = " + readRecord.getString("full_address"));
            Assert.fail();
        }
        catch(Exception e)
        {
            _logger.debug("Update to 'full_address' failed with exception: "+ e.getMessage() , e);
        }

        rm1 = MapRDBImpl.newMutation();
        // review_count has a write grant but no read grant, and this increment is still expected
        // to fail.
        rm1.increment("review_count", 1);
        try {
            table.update("r1", rm1);
            table.flush();
            Assert.fail();
        }
        catch(Exception e)
        {
            _logger.debug("Updating 'review_count' failed with exception: "+ e.getMessage(), e);
        }
    }

    /**
     * Uses a table where cf1 holds a.b, cf2 holds x.y and cf3 holds x.y.z nested inside x.y. After
     * one unrestricted mutation it gives each family different rights and checks deletes, appends,
     * increments, replacements and conditional mutations. It also checks that a mutation touching
     * a denied family changes nothing in a permitted one.
     */
    @Test
    public void testJSONAceUpdateAndGetMultiCF() throws Exception {

        String mcfTableName = "test_json_multicf";
        Path mcfTablePath = DBTests.getTablePath(mcfTableName);
        Table mcfTable = null;
        HashMap<String, String> cfMap = new HashMap<String, String>();
        cfMap.put("cf1", "a.b");
        cfMap.put("cf2", "x.y");
        cfMap.put("cf3", "x.y.z");

        try {
            mcfTable = DBTests.createOrReplaceTable(mcfTableName, cfMap);
        } catch (Exception e) {
            _logger.error("Failed to create table " + mcfTablePath);
            throw e;
        }

        Document putRec = MapRDBImpl.newDocument();
        // Fields land by path: a.b.c and a.b.d in cf1, c.d in default, x.y.w and x.y.a in cf2, and
        // x.y.z.a in cf3.
        putRec.set("a.b.c", "Value1")
                .set("a.b.d", 15)
                .set("c.d", "Value2")
                .set("x.y.z.a", "Value3")
                .set("x.y.w", 20)
                .set("x.y.a", true);

        mcfTable.insertOrReplace("r1", putRec);
        _logger.info("Put r1 succeeded");
        mcfTable.flush();
        DocumentMutation rm = MapRDBImpl.newMutation();
        // Before any ACE exists: a.b.c becomes "Value1Append", a.b.d becomes 15+5=20, x.y.z.a
        // becomes "Value3Append" and x.y.w becomes 20+5=25; later assertions check against these
        // values.
        rm.append("a.b.c", "Append")
                .increment("a.b.d", 5)
                .append("x.y.z.a", "Append")
                .increment("x.y.w", 5);

        mcfTable.update("r1", rm);
        mcfTable.flush();

        //SET CF PERMS
        //default
        DBTests.setCFAce(mcfTablePath, "default", DBAccessType.FamilyReadData, "!u:"+user);
        // Resulting rights: default has no read and no write; cf1 has read and write, with column
        // d write-denied; cf2 has read and traverse but no write; cf3 has write but no read.
        DBTests.setCFAce(mcfTablePath, "default", DBAccessType.FamilyWriteData, "!u:"+user);

        //cf1
        DBTests.setCFAce(mcfTablePath, "cf1", DBAccessType.FamilyReadData, "u:"+user);
        DBTests.setCFAce(mcfTablePath, "cf1", DBAccessType.FamilyWriteData, "u:"+user);
        // Column names in cf1 are relative to a.b, so d here covers a.b.d.
        DBTests.setFieldAce(mcfTablePath, "cf1", "d", DBAccessType.ColumnWriteData, "!u:"+user);

        //cf2
        DBTests.setCFAce(mcfTablePath, "cf2", DBAccessType.FamilyReadData, "u:"+user);
        DBTests.setCFAce(mcfTablePath, "cf2", DBAccessType.FamilyWriteData, "!u:"+user);
        DBTests.setCFAce(mcfTablePath, "cf2", DBAccessType.FamilyTraverseData, "u:"+user);

        //cf3
        DBTests.setCFAce(mcfTablePath, "cf3", DBAccessType.FamilyReadData, "!u:"+user);
        DBTests.setCFAce(mcfTablePath, "cf3", DBAccessType.FamilyWriteData, "u:"+user);

        Document readRecord = null;

        //delete c.d, throws exception
        rm = MapRDBImpl.newMutation();
        // c.d is stored in the default family, which is not writable.
        rm.delete("c.d");

        try
        {
            mcfTable.update("r1", rm);
            mcfTable.flush();
            Assert.fail();
        }
        catch(Exception e)
        {
            _logger.debug("Failed to delete 'c.d': " + e.getMessage(), e);
        }

        //delete entire row, throws exception
        try
        {
            // Deleting the whole row is expected to fail while default and cf2 deny write.
            mcfTable.delete("r1");
            mcfTable.flush();
            Assert.fail();
        }
        catch(Exception e)
        {
            _logger.debug("Failed to delete entire Document: " + e.getMessage(), e);
        }

        //append a.b.c
        rm = MapRDBImpl.newMutation();
        // cf1 grants read and write and a.b.c has no column ACE, so the append succeeds:
        // "Value1Append" + "Value1" = "Value1AppendValue1".
        rm.append("a.b.c", "Value1");
        try
        {
            mcfTable.update("r1", rm);
            mcfTable.flush();
        }
        catch (Exception e)
        {
            _logger.error("Failed to append 'a.b.c': " + e.getMessage());
            throw e;
        }

        readRecord = mcfTable.findById("r1");
        Assert.assertEquals("Value1AppendValue1", readRecord.getString("a.b.c"));

        //increment on field in cf1, throws exception
        rm = MapRDBImpl.newMutation();
        // a.b.d maps to column d, which is write-denied in cf1, so the increment fails and a.b.d
        // stays at 20, as checked after the next block.
        rm.increment("a.b.d", 20);

        try
        {
            mcfTable.update("r1", rm);
            mcfTable.flush();
            Assert.fail();
        }
        catch(Exception e)
        {
            _logger.debug("Failed to increment 'a.b.d': " + e.getMessage(), e);
        }

        //Delete on non-writable cf, throws exception
        rm = MapRDBImpl.newMutation();
        // x.y.a is in cf2, which the user can read but not write.
        rm.delete("x.y.a");

        try
        {
            mcfTable.update("r1", rm);
            mcfTable.flush();
            Assert.fail();
        }
        catch(Exception e)
        {
            _logger.debug("Failed to delete 'x.y.a': " + e.getMessage(), e);
        }

        readRecord = mcfTable.findById("r1");
        Assert.assertEquals(20, readRecord.getInt("a.b.d"));

        //Append on non-readable cf, throws exception
        rm = MapRDBImpl.newMutation();
        // cf3 is write-only for the user; this append is expected to fail, and reading x.y.z.a
        // afterwards returns null because cf3 cannot be read.
        rm.append("x.y.z.a", "Append");

        try
        {
            mcfTable.update("r1", rm);
            mcfTable.flush();
            Assert.fail();
        }
        catch(Exception e)
        {
            _logger.debug("Failed to append 'x.y.z.a': " + e.getMessage(), e);
        }

        try
        {
            readRecord = mcfTable.findById("r1");
            Assert.assertNull(readRecord.getString("x.y.z.a"));
        }
        catch(Exception e)
        {
            _logger.error("Failed to read 'x.y.z.a': " + e.getMessage());
            throw e;
        }

        //increment on non-writable cf, throw exception and does not updates x.y.w
        rm = MapRDBImpl.newMutation();
        // One mutation touching cf1 (writable) and cf2 (not writable) must fail as a whole; the
        // reads below confirm neither part applied, with a.b.c still "Value1AppendValue1" and
        // x.y.w still 25.
        rm.setOrReplace("a.b.c", true)
                .increment("x.y.w", 5);

        try
        {
            mcfTable.update("r1", rm);
            mcfTable.flush();
            Assert.fail();
        }
        catch(Exception e)
        {
            _logger.debug("Failed to update multi-CF record with a.b.c and x.y.w: " + e.getMessage(), e);
        }

        try
        {
            readRecord = mcfTable.findById("r1");
            Assert.assertEquals("Value1AppendValue1", readRecord.getString( "a.b.c"));
            Assert.assertEquals(25, readRecord.getInt("x.y.w"));
        }
        catch(Exception e)
        {
            _logger.error("Failed to write 'x.y.w': " + e.getMessage());
            throw e;
        }

        //setorreplace for field x.y.z.a and field a.b.c
        rm = MapRDBImpl.newMutation();
        // Both families written here, cf1 and cf3, allow write, so the update succeeds; a.b.c
        // reads back true, while x.y.z.a, now 20000, stays hidden because cf3 denies read.
        rm.setOrReplace("a.b.c", true)
                .setOrReplace("x.y.z.a",20000);

        try
        {
            mcfTable.update("r1", rm);
            mcfTable.flush();
            _logger.info("Multi CF 2 update succeeded");
        }
        catch(Exception e)
        {
            _logger.error("Failed to update multi-CF record - a.b.c to true and x.y.z.a to 20000: " + e.getMessage());
            throw e;
        }

        try
        {
            readRecord = mcfTable.findById ("r1");
            Assert.assertEquals(true, readRecord.getBoolean( "a.b.c"));
            Assert.assertNull(readRecord.getValue( "x.y.z.a"));
        }
        catch(Exception e)
        {
            _logger.error("Failed to read record: " + e.getMessage());
            throw e;
        }

        //checkandmutate on field in cf1
        rm =  MapRDBImpl.newMutation()
                .setOrReplace("a.b.c","FALSE");

        // The second predicate names x.y.z.a, which is unreadable in cf3, so the condition is
        // expected to evaluate false and checkAndMutate to return false without applying; a true
        // result raises an AssertionError the catch does not take.
        QueryCondition cond = MapRDBImpl.newCondition()
                .and()
                .is("a.b.c", QueryCondition.Op.EQUAL, true)
                .is("x.y.z.a", QueryCondition.Op.EQUAL, 20000)
                .close()
                .build();

        try
        {
            Assert.assertEquals(false, mcfTable.checkAndMutate("r1", cond, rm));
            _logger.error("Failed to checkAndMutate record as condition failed.");
        }
        catch(Exception e)
        {
            _logger.debug("Failed to checkAndMutate record: " + e.getMessage() , e);
        }

        try
        {
            // a.b.c must still be true, showing the string "FALSE" was not written.
            readRecord = mcfTable.findById("r1");
            Assert.assertEquals(true, readRecord.getBoolean( "a.b.c"));
        }
        catch(Exception e)
        {
            _logger.error("Failed to read fieldpath a.b.c for r1:" + e.getMessage());
            throw e;
        }

        //checkandmutate on field in cf2
        rm = MapRDBImpl.newMutation()
                .increment("x.y.w", 5);

        // The condition includes notExists on the unreadable x.y.z.a; this block passes only if
        // checkAndMutate or the flush throws, as cf2 denies writes to x.y.w.
        cond = MapRDBImpl.newCondition()
                .and()
                .is("a.b.c", QueryCondition.Op.EQUAL, true)
                .notExists("x.y.z.a")
                .close()
                .build();

        try
        {
            Assert.assertEquals(true, mcfTable.checkAndMutate("r1", cond, rm));
            mcfTable.flush();
            Assert.fail();
        }
        catch(Exception e)
        {
            _logger.debug("Failed to checkAndMutate record, put failed: "+ e.getMessage(), e);
        }


        try
        {
            readRecord = mcfTable.findById("r1");
            // x.y.w must still be 25 after the rejected conditional increment.
            Assert.assertEquals(25, readRecord.getInt( "x.y.w"));
        }
        catch(Exception e)
        {
            _logger.error("Failed to read 'x.y.w': " + e.getMessage());
            throw e;
        }

        //checkandreplace on field in cf1
        Document doc = MapRDBImpl.newDocument().set("a.b.c",15000);

        // checkAndReplace would replace the whole row with a document holding only a.b.c; it is
        // expected to throw while default and cf2 deny write, and the row must still exist
        // afterwards.
        cond = MapRDBImpl.newCondition()
                .and()
                .is("a.b.c", QueryCondition.Op.EQUAL, true)
                .is("x.y.a", QueryCondition.Op.EQUAL, true)
                .close()
                .build();
        try
        {
            Assert.assertEquals(true, mcfTable.checkAndReplace("r1", cond, doc));
            mcfTable.flush();
            Assert.fail();
        }
        catch(Exception e)
        {
            _logger.debug("Failed to checkAndReplace document, put failed: " + e.getMessage());
        }

        //check to see if the document is still there
        try
        {
            Assert.assertNotNull(mcfTable.findById("r1"));
        }
        catch(Exception e)
        {
            _logger.error("Failed to read 'a.b': " + e.getMessage());
            throw e;
        }

        if(mcfTable != null)
        {
            mcfTable.close();
            DBTests.deleteTables(mcfTableName);
        }
    }

    @Test
    @Ignore("To be fixed by Emery")
    public void testJSONAceUpdateAndGetMultiCF2() throws Exception {

        String mcfTableName = "test_json_multicf";
        Path mcfTablePath = DBTests.getTablePath(mcfTableName);
        Table mcfTable = null;
        HashMap<String, String> cfMap = new HashMap<String, String>();
        cfMap.put("cf2", "a.b");
        cfMap.put("cf3", "x.z");
        cfMap.put("cf4", "x.z.p");

        try {
            mcfTable = DBTests.createOrReplaceTable(mcfTableName, cfMap);
        } catch (Exception e) {
            _logger.error("Failed to create table " + mcfTablePath);
            throw e;
        }

        Document putRec = MapRDBImpl.newDocument();
        putRec.set("a.b.c", "abc")
                .set("a.b.d", 10000)
                .set("a.e", "ae")
                .setArray("a.f", new Object[]{"default1", "default2", "default3"})
                .set("x.y", "xy")
                .setArray("x.z.p.r", new Object[]{1000, "arr1", false, "arr3"})
                .setArray("x.z.p.s", new Object[]{2000, "arr1", true, "arr3"})
                .setArray("x.z.q", new Object[]{"string1", "string2", "string3"});


        mcfTable.insertOrReplace("r1", putRec);
        _logger.info("Put r1 succeeded");
        mcfTable.flush();

        //SET CF PERMS
        //default
        DBTests.setCFAce(mcfTablePath, "default", DBAccessType.FamilyTraverseData, "!u:" + user);
        DBTests.setCFAce(mcfTablePath, "default", DBAccessType.FamilyReadData, "!u:" + user);
        DBTests.setCFAce(mcfTablePath, "default", DBAccessType.FamilyWriteData, "!u:" + user);
        // A column write grant on a in default, while every default family right is denied; test1
        // below expects writes to a.e and a.f[0] to fail regardless.
        DBTests.setFieldAce(mcfTablePath, "default", "a", DBAccessType.ColumnWriteData, "u:" + user);

        //cf2
        DBTests.setCFAce(mcfTablePath, "cf2", DBAccessType.FamilyReadData, "!u:" + user);
        DBTests.setCFAce(mcfTablePath, "cf2", DBAccessType.FamilyWriteData, "u:" + user);
        DBTests.setCFAce(mcfTablePath, "cf2", DBAccessType.FamilyTraverseData, "u:" + user);
        // cf2 denies family read and grants read only on column c, that is a.b.c.
        DBTests.setFieldAce(mcfTablePath, "cf2", "c", DBAccessType.ColumnReadData, "u:" + user);

        //cf3
        DBTests.setCFAce(mcfTablePath, "cf3", DBAccessType.FamilyReadData, "u:" + user);
        DBTests.setCFAce(mcfTablePath, "cf3", DBAccessType.FamilyWriteData, "u:" + user);
        DBTests.setFieldAce(mcfTablePath, "cf3", "q", DBAccessType.ColumnReadData, "!u:" + user);

        //cf4
        DBTests.setCFAce(mcfTablePath, "cf4", DBAccessType.FamilyReadData, "u:" + user);
        DBTests.setCFAce(mcfTablePath, "cf4", DBAccessType.FamilyWriteData, "!u:" + user);
        DBTests.setCFAce(mcfTablePath, "cf4", DBAccessType.FamilyTraverseData, "u:" + user);
        DBTests.setFieldAce(mcfTablePath, "cf4", "r", DBAccessType.ColumnReadData, "!u:" + user);
        // Column r in cf4 (x.z.p.r) is write-granted but read-denied, the combination test5 below
        // exercises with an increment and an append.
        DBTests.setFieldAce(mcfTablePath, "cf4", "r", DBAccessType.ColumnWriteData, "u:" + user);

        //test1: update (a.e and a.f.0) default cf fails
        DocumentMutation rm = null;
        Document readRecord = null;
        rm = MapRDBImpl.newMutation();
        // a.f[0] addresses the first element of the string array a.f.
        rm.append("a.e", "ae").append("a.f[0]", "default1");
        try {
            mcfTable.update("r1", rm);
            mcfTable.flush();
            Assert.fail();
        } catch (Exception e) {
            _logger.info("Failed to update 'a.e' and 'a.f[0]': " + e.getMessage(), e);
        }

        //test2: update (a.b.c) on cf2 passes and append
        rm = MapRDBImpl.newMutation();
        // a.b.c is in cf2, which is writable, and has a column read grant, so the append gives
        // "abc" + "abc" = "abcabc".
        rm.append("a.b.c", "abc");

        try {
            mcfTable.update("r1", rm);
            mcfTable.flush();
        } catch (Exception e) {
            _logger.error("Failed to update a.b.c: " + e.getMessage());
            throw e;
        }

        try {
            readRecord = mcfTable.findById("r1", "a.b.c");
            Assert.assertEquals("abcabc", readRecord.getString( "a.b.c"));
        } catch (Exception e) {
            _logger.error("Failed to read a.b.c: " + e.getMessage());
            throw e;
        }

        //test3: setOrReplace (a.b.c.d), a path below a.b in cf2
        rm = MapRDBImpl.newMutation();
        rm.setOrReplace("a.b.c.d", 12345);
        try {
            mcfTable.update("r2", rm);
            mcfTable.flush();
        } catch (Exception e) {
            _logger.error("Failed to update a.b.c.d: " + e.getMessage());
            throw e;
        }

        try {
            readRecord = mcfTable.findById("r1", "a.b.c.d");
            Assert.assertEquals(12345, readRecord.getInt( "a.b.c.d"));
        } catch (Exception e) {
            _logger.error("Failed to read a.b.c: " + e.getMessage());
            throw e;
        }

        //test4: increment fails on cf2
        rm = MapRDBImpl.newMutation();
        // a.b.d has no read grant inside cf2's read-denied family, and the increment on it is
        // expected to fail.
        rm.increment("a.b.d", 5000);

        try {
            mcfTable.update("r1", rm);
            mcfTable.flush();
            Assert.fail();
        } catch (Exception e) {
            _logger.info("Failed to increment a.b.d: " + e.getMessage(), e);
        }


        //test5: increment & append on cf4
        rm = MapRDBImpl.newMutation();
        // Both operations target elements of x.z.p.r; the single update call is expected to throw,
        // so there is no flush in this block.
        rm.increment("x.z.p.r[0]", 5000).append("x.z.p.r[1]", "arr1");

        try {
            mcfTable.update("r1", rm);

            //will not reach here since increment fails, append also fails.
            Assert.fail();
        } catch (Exception e) {
            _logger.info("Updating x.z.p.r failed :" + e.getMessage(), e);
        }
    }

    /**
     * Starting from an empty row, checks that a column grant inside a write-denied family allows
     * set and increment on that column and that sibling fields without the grant are rejected. It
     * also checks that reads from cf3 fail, while a column read grant in cf2 makes its field
     * readable.
     */
    @Test
    public void testJSONAceMultiCF() throws Exception
    {
        String mcfTableName = "test_json_multicf";
        Path mcfTablePath = DBTests.getTablePath(mcfTableName);
        Table mcfTable = null;
        HashMap<String, String> cfMap = new HashMap<String, String>();
        cfMap.put("cf1", "a.b");
        cfMap.put("cf2", "x.y");
        cfMap.put("cf3", "x.y.z");

        try
        {
            mcfTable = DBTests.createOrReplaceTable(mcfTableName, cfMap);
        }
        catch(Exception e)
        {
            _logger.error("Failed to create table " + mcfTablePath);
            throw e;
        }

        //SET CF PERMS
        //cf1
        DBTests.setCFAce(mcfTablePath, "cf1", DBAccessType.FamilyTraverseData, "u:"+user);
        DBTests.setCFAce(mcfTablePath, "cf1", DBAccessType.FamilyWriteData, "!u:"+user);
        // cf1 ends with traverse and read granted and write denied, so only columns with their own
        // write grant can change.
        DBTests.setCFAce(mcfTablePath, "cf1", DBAccessType.FamilyReadData, "u:"+user);

        //cf2
        DBTests.setCFAce(mcfTablePath, "cf2", DBAccessType.FamilyWriteData, "u:"+user);
        DBTests.setCFAce(mcfTablePath, "cf2", DBAccessType.FamilyReadData, "!u:"+user);
        DBTests.setCFAce(mcfTablePath, "cf2", DBAccessType.FamilyTraverseData, "u:"+user);

        //cf3

        DBTests.setCFAce(mcfTablePath, "cf3", DBAccessType.FamilyTraverseData, "u:"+user);
        DBTests.setCFAce(mcfTablePath, "cf3", DBAccessType.FamilyWriteData, "u:"+user);
        DBTests.setCFAce(mcfTablePath, "cf3", DBAccessType.FamilyReadData, "!u:"+user);

        //SET COL PERMS

        //cf1
        DBTests.setFieldAce(mcfTablePath, "cf1", "c.d", DBAccessType.ColumnWriteData, "u:"+user);
        // c.d relative to cf1's path a.b is a.b.c.d, the only cf1 field with write granted.
        DBTests.setFieldAce(mcfTablePath, "cf1", "c.d", DBAccessType.ColumnReadData, "u:"+user);

        //cf2
        DBTests.setFieldAce(mcfTablePath, "cf2", "w", DBAccessType.ColumnReadData, "u:"+user);

        //*******
        //Update
        //*******
        try
        {
            DocumentMutation rm = MapRDBImpl.newMutation();
            // r1 does not exist yet; this update creates it with a.b.c.d = 10000 through the
            // column write grant.
            rm.setOrReplace("a.b.c.d", 10000);

            mcfTable.update("r1", rm);
            mcfTable.flush();
            _logger.info("Update a.b.c.d succeeded");
        }
        catch(Exception e)
        {
            _logger.error("Put a.b.c.d failed with exception: "+e.getMessage() ,e);
            throw e;
        }

        //*******
        //GET
        //*******
        try
        {
            Document readRecord = mcfTable.findById("r1");
            Assert.assertEquals(10000, readRecord.getInt( "a.b.c.d"));
        }
        catch(Exception e)
        {
            _logger.error("Read a.b.c.d failed with exception: " + e.getMessage() ,e);
            throw e;
        }

        try
        {
            // Table.increment on the granted column: 10000 + 1 = 10001, checked by the read below.
            mcfTable.increment("r1", "a.b.c.d", 1);
            _logger.info("Increment a.b.c.d succeeded");
        }
        catch(Exception e)
        {
            _logger.error("Increment a.b.c.d failed with exception: "+e.getMessage() ,e);
            throw e;
        }

        try
        {
            Document readRecord = mcfTable.findById("r1");
            Assert.assertEquals(10001, readRecord.getInt("a.b.c.d"));
        }
        catch(Exception e)
        {
            _logger.error("Read a.b.c.d failed with exception: "+e.getMessage() ,e);
            throw e;
        }

        //*******
        //Update - negative test
        //*******
        try
        {
            DocumentMutation rm = MapRDBImpl.newMutation();
            // a.b.c.e is a sibling of the granted a.b.c.d with no grant of its own, inside cf1
            // where write is denied.
            rm.setOrReplace("a.b.c.e", 20000);

            mcfTable.update("r1", rm);
            mcfTable.flush();
            _logger.info("Update a.b.c.e succeeded.");
            Assert.fail();
        }
        catch(Exception e)
        {
            _logger.debug("Update a.b.c.e failed with exception: " + e.getMessage(), e);
        }

        //*******
        //Increment and GET - negative test
        //*******
        try
        {
            mcfTable.increment("r1", "a.b.c.e", 1);
            _logger.info("Increment a.b.c.e succeeded.");
            Assert.fail();
        }
        catch(Exception e)
        {
            _logger.debug("Increment a.b.c.e failed with exception: "+e.getMessage() ,e);
        }

        try
        {
            // This block passes only if findById or getInt throws an Exception; if getInt returns
            // normally, assertEquals or Assert.fail raises an AssertionError the catch does not
            // take.
            Document readRecord = mcfTable.findById("r1");
            Assert.assertEquals(10001, readRecord.getInt("a.b.c.e"));
            Assert.fail();
        }
        catch(Exception e)
        {
            _logger.debug("Read a.b.c.e failed with exception: "+e.getMessage() ,e);
        }

        //*******
        //Update
        //*******

        try
        {
            DocumentMutation rm = MapRDBImpl.newMutation();
            // x.y.z is the root path of cf3, which the user can write but not read.
            rm.setOrReplace("x.y.z", true);

            mcfTable.update("r1",rm);
            mcfTable.flush();
            _logger.info("Update x.y.z succeded");
        }
        catch(Exception e)
        {
            _logger.error("Update x.y.z failed with exception: " + e.getMessage() ,e);
            throw e;
        }

        //*******
        //GET
        //*******
        Document readRec = null;
        try
        {
            // Passes only if findById or getBoolean throws, as the value lives in the unreadable
            // cf3.
            readRec = mcfTable.findById("r1");
            readRec.getBoolean( "x.y.z");
            Assert.fail();
        }
        catch(Exception e)
        {
            _logger.debug("Read x.y.z failed with exception: " + e.getMessage() , e);
        }

        //*******
        //Update
        //*******
        try
        {
            DocumentMutation rm = MapRDBImpl.newMutation();
            // cf2 denies family read but grants read on column w, so the string written to x.y.w
            // reads back.
            rm.setOrReplace( "x.y.w", "MapR");

            mcfTable.update("r1",rm);
            mcfTable.flush();
            _logger.info("Update x.y.w succeeded");
        }
        catch(Exception e)
        {
            _logger.error("Update x.y.w failed with exception: "+e.getMessage() ,e);
            throw e;
        }

        //*******
        //GET
        //*******
        try
        {
            readRec = mcfTable.findById("r1");
            Assert.assertEquals("MapR", readRec.getString( "x.y.w"));
        }
        catch(Exception e)
        {
            _logger.error("Read x.y.w failed with exception: " +e.getMessage() ,e);
            throw e;
        }

        mcfTable.close();
        DBTests.deleteTables(mcfTableName);
    }

    /**
     * Checks exists and notExists conditions on a read-denied field, first with a column ACE in
     * the default family and then with the field moved to its own family with family read denied.
     * In both layouts the row is hidden from exists and returned for notExists, with and without a
     * projection.
     */
    @Test
    public void testJSONAceNoColPerm() throws Exception
    {
        //Set up the table
        tablePath = DBTests.getTablePath(TABLE_NAME);
        // The handle from setup is closed and the table replaced; the new handle lacks the options
        // setup set on the old one, so every insert here is followed by a flush.
        try
        {
            table.close();
            table = DBTests.createOrReplaceTable(TABLE_NAME);
        }
        catch(Exception e)
        {
            _logger.error("Failed to create table " + tablePath);
            throw e;
        }

        //No read perm on a.b and no CF Perm on CF

        DBTests.setFieldAce(tablePath, "default", "a.b", DBAccessType.ColumnReadData, "!u:" + user);
        // This document is reused unchanged for the insert into the recreated multi-family table
        // below.
        Document putRec = new DBDocumentImpl().set("a.a", "AA").set("a.b", "AB").set("a.c", "AC");
        table.insertOrReplace("r1", putRec);
        table.flush();

        // The row does have a.b, but it cannot be read, so exists matches nothing and the stream
        // is empty; the second argument projects a.a only.
        Assert.assertFalse(hasAnyRow(table.find(MapRDBImpl.newCondition().exists("a.b").build(), new String[]{"a.a"}))); // colperm
        Assert.assertFalse(hasAnyRow(table.find(MapRDBImpl.newCondition().exists("a.b").build()))); // colperm

        //Does not matter because column doesnt exists. Return if query cond is notExists
        Assert.assertTrue(hasAnyRow(table.find(MapRDBImpl.newCondition().notExists("a.b").build(), new String[]{"a.a"})));
        Assert.assertTrue(hasAnyRow(table.find(MapRDBImpl.newCondition().notExists("a.b").build())));

        //Should return row if a.b is not present. No colpermcheck for a.b.c
        Assert.assertTrue(hasAnyRow(table.find(MapRDBImpl.newCondition().notExists("a.b.c").build(), new String[]{"a.a"})));
        Assert.assertTrue(hasAnyRow(table.find(MapRDBImpl.newCondition().notExists("a.b.c").build())));

        // recreate same table with column family map
        HashMap<String, String> cfMap = new HashMap<String, String>();
        // a.b now lives in family cf-a, and the family read denial below takes the place of the
        // column ACE used above.
        cfMap.put("cf-a", "a.b");
        try
        {
            table.close();
            table = DBTests.createOrReplaceTable(TABLE_NAME, cfMap);
        }
        catch(Exception e)
        {
            _logger.error("Failed to create table " + tablePath);
            throw e;
        }

        DBTests.setCFAce(tablePath, "cf-a", DBAccessType.FamilyReadData, "!u:" + user);

        table.insertOrReplace("r1", putRec);
        table.flush();

        Assert.assertFalse(hasAnyRow(table.find(MapRDBImpl.newCondition().exists("a.b").build(), new String[]{"a.a"}))); // colperm
        Assert.assertFalse(hasAnyRow(table.find(MapRDBImpl.newCondition().exists("a.b").build()))); // colperm

        //Does not matter because column doesnt exists. Return if query cond is notExists
        Assert.assertTrue(hasAnyRow(table.find(MapRDBImpl.newCondition().notExists("a.b").build(), new String[]{"a.a"})));
        Assert.assertTrue(hasAnyRow(table.find(MapRDBImpl.newCondition().notExists("a.b").build())));

        //Should return row if a.b is not present. No colpermcheck for a.b.c
        Assert.assertTrue(hasAnyRow(table.find(MapRDBImpl.newCondition().notExists("a.b.c").build(), new String[]{"a.a"})));
        Assert.assertTrue(hasAnyRow(table.find(MapRDBImpl.newCondition().notExists("a.b.c").build())));
    }

    /**
     * Builds five nested families, person, person.name, person.address, person.phone and
     * person.ssn, with read denied on the default family and on chosen fields. It then checks
     * findById and find with several projections that span families. Projected readable fields
     * come back and denied ones are null, while person.gender, stored in the person family with no
     * ACE, stays readable.
     */
    @Test
    public void testJSONAceWithProjection() throws Exception
    {
        //An end to end check for reading from several CFs given the user projection

        //Set up the table
        tablePath = DBTests.getTablePath(TABLE_NAME);

        //multiple individual CFs with no nesting, no conflicting CfPaths
        HashMap<String, String> cfMap = new HashMap<String, String>();
        cfMap.put("person", "person");
        cfMap.put("name", "person.name");
        cfMap.put("address", "person.address");
        cfMap.put("phone", "person.phone");
        cfMap.put("ssn", "person.ssn");

        try
        {
            table.close();
            table = DBTests.createOrReplaceTable(TABLE_NAME, cfMap);
        }
        catch(Exception e)
        {
            _logger.error("Failed to create table " + tablePath);
            throw e;
        }

        //Read on the default CF is denied; "id" gets its own readperm
        DBTests.setCFAce(tablePath, "default", DBAccessType.FamilyTraverseData, "u:" + user);
        DBTests.setCFAce(tablePath, "default", DBAccessType.FamilyReadData, "!u:" + user);
        // Only id is readable in the default family, which CASE 0 below reads.
        DBTests.setFieldAce(tablePath, "default", "id", DBAccessType.ColumnReadData, "u:" + user);

        //Deny read on some sub-CF fields
        DBTests.setFieldAce(tablePath, "name", "first", DBAccessType.ColumnReadData, "!u:"+user);
        // Field names are relative to each family's path: first in name is person.name.first, and
        // home in address is the whole person.address.home map.
        DBTests.setFieldAce(tablePath, "address", "home", DBAccessType.ColumnReadData, "!u:"+user);
        DBTests.setFieldAce(tablePath, "phone", "cell", DBAccessType.ColumnReadData, "!u:"+user);
        DBTests.setFieldAce(tablePath, "phone", "home", DBAccessType.ColumnReadData, "!u:"+user);
        DBTests.setFieldAce(tablePath, "ssn", "area", DBAccessType.ColumnReadData, "!u:"+user);
        DBTests.setFieldAce(tablePath, "ssn", "serial", DBAccessType.ColumnReadData, "!u:"+user);

        Document putRec = new DBDocumentImpl();
        putRec.set("person.name.first", "emery")
                .set("person.name.last", "lane")
                .set("person.address.home.street", "100 Elm St")
                .set("person.address.home.city", "Sunnyvale")
                .set("person.address.office.street", "San Jose")
                .set("person.address.office.zip", 95134)
                .set("person.phone.office", "123-456-7890")
                .set("person.phone.home", "234-567-8901")
                .set("person.phone.cell", "345-678-9012")
                .set("person.ssn.area", 123)
                .set("person.ssn.group", 45)
                .set("person.ssn.serial", 6789)
                .set("person.gender","male")
                .set("id", 123456);

        table.insertOrReplace("r1", putRec);
        table.insertOrReplace("r2",  putRec);
        table.flush();
        _logger.info("Put block succeeded.");

        Document readRecord = null;
        DocumentStream ds = null;
        Iterator<Document> itrs = null;

        _logger.info("CASE 0: DEFAULT CF");
        // Family read is denied on default but id has a column grant, so the projected document is
        // returned and the scan yields 123456.
        readRecord = table.findById("r1", "id");
        Assert.assertNotNull(readRecord);
        ds = table.find("id");
        itrs = ds.iterator();
        // A Java assert, evaluated only with assertions enabled; the next() call after it also
        // needs at least one row.
        assert(itrs.hasNext());
        readRecord = itrs.next();
        Assert.assertEquals(123456, readRecord.getInt("id"));
        ds.close();

        _logger.info("CASE 1: NO VALID FAMILY");
        //INLINE TO ALLOCATED
        readRecord = table.findById("r1", "person.name.first");
        // The single projected field is read-denied, so the returned document lacks it.
        Assert.assertNull(readRecord.getString("person.name.first"));
        ds = table.find("person.name.first");
        itrs = ds.iterator();
        while(itrs.hasNext())
        {
            readRecord = itrs.next();
            Assert.assertNull(readRecord.getString ("person.name.first"));
        }
        ds.close();
        _logger.info("SUCCESS\n");

        _logger.info("CASE 2: 1 VALID FAMILY");
        //INLINE TO ALLOCATED
        readRecord = table.findById("r1", "person.name", "person.address.home");
        // person.name spans first (denied) and last (readable), while person.address.home is
        // denied as a whole.
        Assert.assertNull(readRecord.getString("person.name.first"));
        Assert.assertNull(readRecord.getValue("person.address.home"));
        Assert.assertEquals("lane", readRecord.getString ("person.name.last"));
        ds = table.find("person.name");
        itrs = ds.iterator();
        while(itrs.hasNext())
        {
            readRecord = itrs.next();
            Assert.assertNull(readRecord.getString("person.name.first"));
            Assert.assertEquals("lane", readRecord.getString ("person.name.last"));
        }
        ds.close();
        _logger.info("SUCCESS\n");

        _logger.info("CASE 3: ALTERNATE VALID FAMILIES");
        readRecord = table.findById("r2", "person.name", "person.address");
        Assert.assertNull(readRecord.getString("person.name.first"));
        Assert.assertNull(readRecord.getValue("person.address.home"));
        Assert.assertEquals("lane", readRecord.getString ("person.name.last"));
        Assert.assertEquals("San Jose", readRecord.getString ("person.address.office.street"));
        Assert.assertEquals(95134, readRecord.getInt("person.address.office.zip"));

        ds = table.find("person.name", "person.address");
        itrs = ds.iterator();
        // hasNext is checked before the loop so an empty scan fails this assertion instead of
        // skipping every check in the loop.
        boolean hasNext = itrs.hasNext();
        Assert.assertEquals(true, hasNext);
        while(hasNext)
        {
            readRecord = itrs.next();
            Assert.assertNull(readRecord.getString("person.name.first"));
            Assert.assertNull(readRecord.getValue("person.address.home"));
            Assert.assertEquals("lane", readRecord.getString ("person.name.last"));
            Assert.assertEquals("San Jose", readRecord.getString ("person.address.office.street"));
            Assert.assertEquals(95134, readRecord.getInt("person.address.office.zip"));
            hasNext = itrs.hasNext();
        }
        ds.close();
        _logger.info("SUCCESS\n");

        _logger.info("CASE 4: ALLOCATED(> 4) TO INLINE(4)");
        // Seven projected paths across the name, address, phone, ssn and person families; four of
        // them are denied and come back null.
        readRecord = table.findById("r1", "person.address.home", "person.address.office", "person.name.first", "person.name.last", "person.phone.home", "person.ssn.area", "person.gender");
        Assert.assertNull(readRecord.getString("person.name.first"));
        Assert.assertNull(readRecord.getValue("person.address.home"));
        Assert.assertNull(readRecord.getString("person.phone.home"));
        Assert.assertNull(readRecord.getString("person.ssn.area"));
        Assert.assertEquals("lane", readRecord.getString ("person.name.last"));
        Assert.assertEquals("San Jose", readRecord.getString ("person.address.office.street"));
        Assert.assertEquals(95134, readRecord.getInt("person.address.office.zip"));
        Assert.assertEquals("male", readRecord.getString ("person.gender"));

        ds = table.find("person.address.home", "person.address.office", "person.name.first", "person.name.last", "person.phone.home", "person.ssn.area", "person.gender");
        itrs = ds.iterator();
        hasNext = itrs.hasNext();
        Assert.assertEquals(true, hasNext);
        while(hasNext)
        {
            readRecord = itrs.next();
            Assert.assertNull(readRecord.getString("person.name.first"));
            Assert.assertNull(readRecord.getValue("person.address.home"));
            Assert.assertNull(readRecord.getString ("person.phone.home"));
            Assert.assertNull(readRecord.getString("person.ssn.area"));
            Assert.assertEquals("lane", readRecord.getString( "person.name.last"));
            Assert.assertEquals("San Jose", readRecord.getString( "person.address.office.street"));
            Assert.assertEquals(95134, readRecord.getInt("person.address.office.zip"));
            Assert.assertEquals("male", readRecord.getString( "person.gender"));
            hasNext = itrs.hasNext();
        }
        ds.close();
        _logger.info("SUCCESS\n");

        _logger.info("CASE 5: ALLOCATED TO ALLOCATED");
        // Projecting person.phone returns office but not the denied home and cell; from ssn only
        // group is projected, and it has no denial.
        readRecord = table.findById("r1", "person.name.last", "person.address.office.street", "person.address.office.zip", "person.phone", "person.ssn.group", "person.gender");
        Assert.assertNull(readRecord.getString("person.phone.home"));
        Assert.assertNull(readRecord.getString("person.phone.cell"));
        Assert.assertEquals("lane", readRecord.getString( "person.name.last"));
        Assert.assertEquals("San Jose", readRecord.getString( "person.address.office.street"));
        Assert.assertEquals(95134, readRecord.getInt("person.address.office.zip"));
        Assert.assertEquals("123-456-7890", readRecord.getString( "person.phone.office"));
        Assert.assertEquals(45, readRecord.getInt("person.ssn.group"));
        Assert.assertEquals("male", readRecord.getString( "person.gender"));


        ds = table.find("person.name.last", "person.address.office.street", "person.address.office.zip", "person.phone", "person.ssn.group", "person.gender");
        itrs = ds.iterator();
        hasNext = itrs.hasNext();
        Assert.assertEquals(true, hasNext);
        while(hasNext)
        {
            readRecord = itrs.next();
            Assert.assertNull(readRecord.getString("person.phone.home"));
            Assert.assertNull(readRecord.getString("person.phone.cell"));
            Assert.assertEquals("lane", readRecord.getString("person.name.last"));
            Assert.assertEquals("San Jose", readRecord.getString( "person.address.office.street"));
            Assert.assertEquals(95134, readRecord.getInt("person.address.office.zip"));
            Assert.assertEquals("123-456-7890", readRecord.getString("person.phone.office"));
            Assert.assertEquals(45, readRecord.getInt("person.ssn.group"));
            Assert.assertEquals("male", readRecord.getString("person.gender"));
            hasNext = itrs.hasNext();
        }
        ds.close();
        _logger.info("SUCCESS\n");
    }

    @Test
    public void testJSONAceWithProjection2() throws Exception {
        //Use more than 8 CFs to test out the permfastpath failing scenario
        tablePath = DBTests.getTablePath(TABLE_NAME);

        //multiple individual CFs with no nesting, no conflicting CfPaths
        HashMap<String, String> cfMap = new HashMap<String, String>();
        // Creates families cf1 to cf62, each mapped to a path equal to its name; the array below
        // has 63 slots so indices 1 to 62 line up with family numbers and slot 0 is unused.
        int NUM_CFS = 63;
        int cfNum = 1;

        //make cfs cf1-cf62
        for (; cfNum < NUM_CFS; cfNum++) {
            String cf = "cf" + Integer.toString(cfNum);
            cfMap.put(cf, cf);
        }

        boolean[] CFReadPerm = new boolean[NUM_CFS];

        _logger.info("Table Column Families: cf1-cf" + cfNum);
        try {
            table.close();
            table = DBTests.createOrReplaceTable(TABLE_NAME, cfMap);
        } catch (Exception e) {
            _logger.error("Failed to create table " + tablePath);
            throw e;
        }
        cfNum = 1;

        // Each pass denies read on c1 of one family and records the pattern for three: cf1 denied,
        // cf2 and cf3 allowed, cf4 denied, and so on. The bound 60 keeps the three writes inside
        // the 63-slot array: the last pass starts at 58 and writes slots 58, 59 and 60.
        while (cfNum < NUM_CFS - 3) {
            String cf = "cf" + Integer.toString(cfNum);

            //Disable read perms on 1 CF
            //allow perms on 2 CFs
            //repeat
            DBTests.setFieldAce(tablePath, cf, "c1", DBAccessType.ColumnReadData, "!u:" + user);
            CFReadPerm[cfNum++] = false;
            CFReadPerm[cfNum++] = true;
            CFReadPerm[cfNum++] = true;
        }

        Document putRec = new DBDocumentImpl();

        //one field per CF
        for (cfNum = 1; cfNum < NUM_CFS; cfNum++)
        {
            String cf = "cf" + Integer.toString(cfNum);
            // Each family gets one field, cfN.c1 = "valueN", so c1 in family cfN is the column the
            // ACE above covers.
            putRec.set(cf + ".c1", "value" + Integer.toString(cfNum));
        }
        _logger.info("Set " + cfNum + " fields.");

        table.insertOrReplace("r1", putRec);
        table.insertOrReplace("r2", putRec);
        table.flush();

        _logger.info("Put block succeeded");

        // Projects c1 of cf1 through cf9, which by the pattern above includes three denied
        // families: cf1, cf4 and cf7.
        List<String> projList = new ArrayList<String>();
        //test read on the first 9 CFs
        for (cfNum = 1; cfNum < 10; cfNum++) {
            projList.add("cf" + Integer.toString(cfNum) + ".c1");
            _logger.info("Added cf" + Integer.toString(cfNum) + ".c1");
        }

        Document readRecord = null;
        DocumentStream ds = null;
        Iterator<Document> itrs = null;

        // toArray(new String[size]) passes the nine paths as the varargs projection.
        readRecord = table.findById("r1", projList.toArray( new String[projList.size()]));
        _logger.info("Read record");
        Assert.assertNotNull(readRecord);

        for (cfNum = 1; cfNum < 10; cfNum++) {
            String cf = "cf" + Integer.toString(cfNum);

            // The expected result per family comes from the recorded pattern: cf4 is denied and
            // must read null, while cf5 is allowed and must read "value5".
            if (CFReadPerm[cfNum]) {
                Assert.assertEquals("value" + Integer.toString(cfNum), readRecord.getString(cf + ".c1"));
            } else {
                Assert.assertNull(readRecord.getString(cf + ".c1"));
            }
        }

        ds = table.find(projList.toArray( new String[projList.size()]));
        _logger.info("Scan records");
        itrs = ds.iterator();

        boolean hasNext = itrs.hasNext();
        Assert.assertEquals(true, hasNext);

        while (hasNext) {

            readRecord = itrs.next();

            for (cfNum = 1; cfNum < 10; cfNum++) {
                String cf = "cf" + Integer.toString(cfNum);
                if (CFReadPerm[cfNum]) {
                    Assert.assertEquals("value" + Integer.toString(cfNum), readRecord.getString(cf + ".c1"));
                } else {
                    Assert.assertNull(readRecord.getString(cf + ".c1"));
                }
            }

            hasNext = itrs.hasNext();
        }
        ds.close();

    }

  /**
   * Uses a notIn condition with an empty list, which every row satisfies, to check findById with a
   * condition. With no ACEs the whole document returns; after the family ACEs below, only _id and
   * a.d, the field left in the default family, return.
   */
  @Test
  public void testAlwaysTrueFilterWithCFNoPerm() throws Exception
  {
      Map<String, String> cfPath = new HashMap<>();
      cfPath.put("cf1", "a.b");
      cfPath.put("cf2", "a.c");

      Table tab = DBTests.createOrReplaceTable("mytab", cfPath);
      Document rec =
            newDocument()
                  .set("_id", "row1")
                  .set("a.b", "ab")
                  .set("a.c", "ac")
                  .set("a.d", "ad");
      // With no key argument, insertOrReplace takes the row key from the _id field set in the
      // document.
      tab.insertOrReplace(rec);
      tab.flush();

      // 1.we've made an always true filter, verify that the full rec is returned if user has no perm
      // for CF/Col
      List target1 = new ArrayList();
      QueryCondition condition = newCondition().notIn("_id", target1).build();
      Document resultDoc1 = tab.findById("row1", condition);
      assertEquals(rec, resultDoc1);

      // 2.we've made an always true filter, verify the leaf fields are returned irrespective of the
      // user having
      // read perm on the CFs or Leaf Fields
      setCFAce(getTablePath("mytab"), "cf1", FamilyTraverseData, "u:mapr");
      // These expressions name a fixed user instead of the user field; after them the test expects
      // a.b and a.c to be left out of the result.
      setCFAce(getTablePath("mytab"), "cf1", FamilyReadData, "u:mapr");
      setCFAce(getTablePath("mytab"), "cf2", FamilyTraverseData, "u:mapr");
      setCFAce(getTablePath("mytab"), "cf2", FamilyReadData, "u:mapr");
      Document resultDoc2 = tab.findById("row1", condition);
      Document expectedDoc2 = newDocument().set("_id", "row1").set("a.d", "ad");

      assertEquals(expectedDoc2, resultDoc2);

      // Put the ACE back so that the test can be cleaned up
      setCFAce(getTablePath("mytab"), "cf1", FamilyTraverseData, "u:root");
      setCFAce(getTablePath("mytab"), "cf1", FamilyReadData, "u:root");
      setCFAce(getTablePath("mytab"), "cf2", FamilyTraverseData, "u:root");
      setCFAce(getTablePath("mytab"), "cf2", FamilyReadData, "u:root");

      tab.close();
      deleteTables("mytab");
  }

    //CF has Traverse perm and Col has Read perm, query using a projection shorter than a field path in the record.
    //Leaf node readperm allows find commands no matter what length of projection. We dont throw an exception
    @Test
    public void testJSONAceCfTraverseColReadPermWithShorterProjection() throws Exception {

        //Set up the table
        tablePath = DBTests.getTablePath(TABLE_NAME);

        // Replaces the shared table with a plain one, grants family traverse, denies family read
        // and grants read on the leaf x.y.z only; a scan projected on the shorter path x.y must
        // still return the readable leaf in exactly one row.
        try
        {
            table.close();
            table = DBTests.createOrReplaceTable(TABLE_NAME);
        }
        catch(Exception e)
        {
            _logger.error("Failed to create table " + tablePath);
            throw e;
        }

        DBTests.setCFAce(tablePath, "default", DBAccessType.FamilyTraverseData, "u:"+user);
        DBTests.setCFAce(tablePath, "default", DBAccessType.FamilyReadData, "!u:" + user);

        DBTests.setFieldAce(tablePath, "default", "x.y.z", DBAccessType.ColumnReadData, "u:" + user);

        Document inDoc = MapRDBImpl.newDocument().set("x.y.z", "xyz");
        // insert, unlike insertOrReplace, expects key1 to be absent, which holds on the freshly
        // recreated table.
        table.insert("key1", inDoc);
        table.flush();

        Document readDoc;

        //Scan should get exactly one row with the readable leaf
        DocumentStream ds = table.find("x.y");
        Iterator<Document> itr = ds.iterator();

        int count = 0;
        assert(itr.hasNext());
        while (itr.hasNext()) {
            readDoc = itr.next();
            Assert.assertEquals("xyz", readDoc.getString("x.y.z"));
            // x.y.w was never written, so this only confirms that nothing beyond the stored leaf
            // appears.
            Assert.assertNull(readDoc.getValue("x.y.w"));
            count++;
        }

        ds.close();

        Assert.assertEquals(1, count);
    }

    //Successful tableCfListCmdOutput Example
    //Note that cfname column family is "full_name" and column "group_bys_2" has permissions
    //root:readperm,writeperm root:readperm root !u:root
/*
    "status": "OK",
    "total": 1,
    "data": [
      {
        "cfname": "full_name",
        "columnperm": [
          {
            "name": "first_name",
            "perm": "root:readperm,writeperm"
          },
          {
            "name": "last_name",
            "perm": "root:readperm"
          },
          {
            "name": "group_bys_2",
            "perm": "root:writeperm !u:root"
          }
        ]
      }
    ]
*/

    //Unsuccessful MapRClI Example
    //Note that the second column family is string_col and column family does not have columns
/**
 "status": "OK",
 "total": 3,
 "data": [
 {
 "cfname": "default",
 "columnperm": {}
 },
 {
 "cfname": "string_col",
 "columnperm": {}
 },
 {
 "cfname": "timestamp_col",
 "columnperm": {
 "name": "group_bys_2",
 "perm": "root:writeperm !u:root"
 }
 }
 ]
 **/

    @Test
    public void testMapRCLIPrintedCFColPerms() throws Exception {

        // Creates a three-family table, grants column rights through the CLI on full_name and on
        // default, and checks that the cf list output names only columns that were granted. The
        // local tablePath shadows the static field of the same name.
        String tableName = "your_users";
        Path tablePath = null;
        Table tableHandle = null;
        HashMap<String, String> cfMap = new HashMap<String, String>();
        cfMap.put("full_name","full_name");
        cfMap.put("address","address");
        cfMap.put("city","address.city");
        try
        {
            tablePath = DBTests.getTablePath(tableName);
            tableHandle = DBTests.createOrReplaceTable(tableName, cfMap);
        }
        catch(Exception e)
        {
            _logger.error("Failed to create table "+ tablePath);
            throw e;
        }

        //GRANT
        //maprcli table cf colperm set -path <path> -cfname <cfname> -name <col> -readperm u:<username> -writeperm u:<username>

        //LIST
        //maprcli table cf list -path <path> -cfname <cfname> -json
        HashMap<String, HashMap<String, String>> qualifierToPermToUserMap1 = new HashMap<>();
        // first_name gets readperm and writeperm and last_name only writeperm, both for root; with
        // two columns the listing's columnperm is read as an array.
        HashMap<String, String> permissionToUserMap1 = new HashMap<>();
        HashMap<String, String> permissionToUserMap2 = new HashMap<>();
        permissionToUserMap1.put("writeperm", "root");
        permissionToUserMap1.put("readperm", "root");
        permissionToUserMap2.put("writeperm", "root");
        qualifierToPermToUserMap1.put("first_name",permissionToUserMap1);
        qualifierToPermToUserMap1.put("last_name",permissionToUserMap2);
        grantColpermsToUsersForCfAndValidateOutput(tablePath, qualifierToPermToUserMap1, "full_name");

        //Set permissions on the default CF and list them with -cfname default
        HashMap<String, HashMap<String, String>> qualifierToPermToUserMap2 = new HashMap<>();
        // A single column, age, in the default family; with one column the validator reads
        // columnperm as an object.
        HashMap<String, String> permissionToUserMap3 = new HashMap<>();
        permissionToUserMap3.put("writeperm", "root");
        permissionToUserMap3.put("readperm", "root");
        qualifierToPermToUserMap2.put("age", permissionToUserMap3);
        grantColpermsToUsersForCfAndValidateOutput(tablePath, qualifierToPermToUserMap2, "default");

        if (tableHandle != null) {
            tableHandle.close();
            DBTests.deleteTables(tableName);
        }
    }

    /**
     * Returns whether the stream yields at least one document, closing the stream in finally so it
     * is released even if hasNext throws.
     */
    private static boolean hasAnyRow(DocumentStream ds)
    {
        try {
            return ds.iterator().hasNext();
        } finally {
            ds.close();
        }
    }

    /**
     * Writes a one-field document as the whole content of the given row through the shared table
     * and flushes. Each call therefore replaces the row, so the puts in testJSONPutAceValidation
     * check rights rather than accumulated data.
     */
    void putSingleKV(String row, String col, String val) throws AccessDeniedException, IOException
    {
        _logger.info("PutSingelKV: col : " + col + " val: "+val);
        Document putRec = new DBDocumentImpl();
        putRec.set(col, val);
        table.insertOrReplace(row, putRec);
        table.flush();
    }

    //Runs a command and logs its stdout and stderr
    public static void executeRawCmd(String cmd) throws IOException
    {
        // Runtime.exec splits the command string on whitespace, so no single argument can contain
        // a space. Stdout is read to its end before stderr, and the method returns once both
        // streams end without reading the exit status.
        _logger.info("CLI: "+ cmd);
        Process p = Runtime.getRuntime().exec(cmd);
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = stdInput.readLine()) != null)
        {
            _logger.info(line);
        }

        BufferedReader stdErr = new BufferedReader(new InputStreamReader(p.getErrorStream()));

        while((line = stdErr.readLine()) != null)
        {
            _logger.info(line);
        }
    }

    //Grants the given colperms on a CF and checks that maprcli table cf list reports those columns

    public void grantColpermsToUsersForCfAndValidateOutput(Path tablePath, HashMap<String, HashMap<String, String>> qualifierToPermToUserMap, String cfName) throws Exception
    {
        // Issues one CLI grant per column and permission pair, then lists the family's columns as
        // JSON and asserts that every listed column name is one of the requested ones.
        Set<String> colNames = qualifierToPermToUserMap.keySet();
        for (String colName : colNames)
        {
            HashMap<String, String> permissionToUserMap = qualifierToPermToUserMap.get(colName);
            for (String permission : permissionToUserMap.keySet())
            {
                String userName = permissionToUserMap.get(permission);
                grantCfColpermsToUser(tablePath, cfName, colName, permission, userName);
            }
        }

        // -cfname limits the listing to a single family, which is why only data[0] is examined
        // below.
        String listCfColpermsCmd = "maprcli table cf list -path " + tablePath + " -showcol true -cfname " + cfName + " -json";

        _logger.info("Running command " + listCfColpermsCmd);
        String listCfColpermsOutput = TestCluster.runCommand(listCfColpermsCmd).getStdOut();

        try
        {
            // Double quotes become single quotes before parsing; org.json's parser accepts
            // single-quoted strings, so the object structure is kept.
            String listCfColpermsOutputJSONString = convertToJSONReadableString(listCfColpermsOutput);
            JSONObject listCfColpermsOutputJSONObject = new JSONObject(listCfColpermsOutputJSONString);
            JSONObject columnFamilyData = listCfColpermsOutputJSONObject.getJSONArray("data").getJSONObject(0);
            JSONArray  columnPermsArray = null;
            JSONObject columnPermsObject = null;
            String colName = null;

            // As the example output above shows, columnperm is an array when several columns are
            // listed and a single object when there is one, so the branch follows the number of
            // requested columns.
            if(colNames.size() > 1)
            {
                columnPermsArray = columnFamilyData.getJSONArray("columnperm");

                for (int i = 0 ; i < columnPermsArray.length(); i++)
                {
                    // Only names are compared; the perm strings in the listing are not checked
                    // against the requested rights.
                    colName = columnPermsArray.getJSONObject(i).getString("name");
                    Assert.assertTrue(colNames.contains(colName));
                }
            } else {
                colName = columnFamilyData.getJSONObject("columnperm").getString("name");
                Assert.assertTrue(colNames.contains(colName));
            }
        } catch (Exception ex) {
            _logger.error("Error parsing JSON");
            throw ex;
        }
    }

    public void grantCfColpermsToUser(Path tablePath, String cfName, String colName, String permission, String userName) throws Exception
    {
        // For example, cfName full_name, colName first_name, permission readperm and userName root
        // give "... -cfname full_name -name first_name -readperm u:root"; the result of the
        // command is not inspected here.
        String grantCfColpermsCmd = "maprcli table cf colperm set -path " + tablePath + " -cfname " + cfName + " -name " + colName + " -" + permission + " u:" + userName;
        TestCluster.runCommand(grantCfColpermsCmd);
    }

    public String convertToJSONReadableString(String input)
    {
        // Replaces every double quote, including any inside values, with a single quote before the
        // caller parses the text.
        return input.replace("\"", "'");
    }
}
