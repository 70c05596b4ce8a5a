/*
 * Integration tests that check JSON table auditing on a cluster. Puts, updates, gets and scans
 * must produce audit records whose columnFamily, columnQualifier and status match the fields and
 * column families they touched. Each test builds its own table in which cf1, cf2 and cf3 are
 * rooted at a.b, x.y and x.y.z, and any other path falls into the default family. The test then
 * turns on auditing, may set access rules, runs operations, calls flushAuditLogs, and reads this
 * node's DBAudit*.json files back with hadoop fs -cat. Each output line is parsed as a JSON
 * document, filtered by its operation field, and counted or checked per family. The setup method
 * deletes this node's earlier audit files before every test, so only records from the current test
 * are read.
 */
package com.galvitor.db.tests.audit;

import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.IntegrationTest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.json.Json;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The IntegrationTest category lets test runners that filter by category include or exclude these
 * tests. The tests need a live cluster, the hadoop command and the mrconfig binary on this host.
 */
@Category(IntegrationTest.class)
public class TestJSONAuditSupportWithCluster extends BaseTest {

    private static final Logger _logger = LoggerFactory.getLogger(TestJSONAuditSupportWithCluster.class);
    /**
     * Name of the shared table built in setup. The test methods never read or write it, because
     * each one works on its own test_json_multicf table.
     */
    private static final String TABLE_NAME = "testtable-TestJSONAuditSupport";
    /**
     * Static, but replaced by a new table before every test and closed after it, so it holds no
     * state from one test to the next.
     */
    private static Table table;
    /**
     * Used only in the log message written when the shared table cannot be created.
     */
    private static Path tablePath = DBTests.getTablePath(TABLE_NAME);
    /**
     * Host name resolved in setup and spliced into every audit path
     * /var/mapr/local/<nodeName>/audit/5660/. It must match this node's local audit directory, or
     * the rm and cat commands will not find the files.
     */
    private static String nodeName = null;
    /**
     * Wait in milliseconds after each flush request. Every flushAuditLogs call adds 15 s, and
     * testJSONAuditScanWithProjection pays it once per row it reads.
     */
    private static int AUDIT_FLUSH_SLEEP = 15000; // 15s

    /**
     * Runs before each test in this order: create the shared table and set its options, resolve
     * the node name, then delete old audit files. If table creation fails, the error is logged and
     * rethrown, so the test stops before the log cleanup runs.
     */
    @Before
    public void setupTestJSONAuditSupportWithCluster() throws Exception {
        try {
            // Create JSON based table
            table = DBTests.createOrReplaceTable(TABLE_NAME);

            // These options are set only on the shared table created here. The per-test tables are
            // created separately and never receive them.
            table.setOption(Table.TableOption.BUFFERWRITE, false);
            table.setOption(Table.TableOption.EXCLUDEID, true);

            // Must run before the cleanup command below, which builds its path from nodeName.
            nodeName = getHostName();
            System.out.println("Nodename: " + nodeName);

        } catch (Exception e) {
            _logger.info("Failed to create a new table '{}'.", tablePath);
            throw e;
        }

        // Cleanup existing logs, before execution of next test
        String cmd = "hadoop fs -rm /var/mapr/local/" + nodeName + "/audit/5660/DBAudit*";
        // The DBAudit* glob removes every audit file in this node's directory, not just files for
        // one table. Without this step, records from earlier tests would be read back and the
        // exact counts asserted later would not hold.
        DBTests.ExecuteShellCmd(cmd);
    }

    /**
     * Closes only the shared table. Each test closes its own multi-family table as the last
     * statement of its body.
     */
    @After
    public void cleanupTestJSONAuditSupportWithCluster() throws Exception {
        if (table != null) {
            table.close();
        }
    }

    /**
     * Resolves the host name by checking the COMPUTERNAME environment variable first, then
     * HOSTNAME, and only then asking InetAddress for the canonical name of the local host, which
     * can throw UnknownHostException. setup and flushAuditLogs both call it, so the same name is
     * used in both places.
     */
    public String getHostName() throws UnknownHostException {
        Map<String, String> env = System.getenv();
        if (env.containsKey("COMPUTERNAME"))
           return env.get("COMPUTERNAME");
        else if (env.containsKey("HOSTNAME"))
           return env.get("HOSTNAME");
        else
           return InetAddress.getLocalHost().getCanonicalHostName();
     }

    /**
     * Asks the file server on this host to write out its pending audit records by running mrconfig
     * with "audit setaudittestparams 1", then sleeps. Every test calls it after the operations it
     * audits and before reading the DBAudit*.json files, so records from those operations are on
     * disk when cat runs.
     */
    private void flushAuditLogs() throws Exception {
        String cmd = "/opt/mapr/server/mrconfig -h " + getHostName() + " audit setaudittestparams 1";
        DBTests.ExecuteShellCmd(cmd);
        // Nothing here checks whether the files have appeared. The read that follows sees whatever
        // was written within AUDIT_FLUSH_SLEEP.
        Thread.sleep(AUDIT_FLUSH_SLEEP);
    }

    /**
     * Expects one DB_PUT record per leaf field written by a single successful insertOrReplace,
     * each naming the field's family and its path inside that family.
     */
    @Test
    public void testJSONAuditPutNoError() throws Exception {
        String mcfTableName = "test_json_multicf";
        Path mcfTablePath = DBTests.getTablePath(mcfTableName);

        Table mcfTable = null;
        // Maps each family name to the path where it is rooted. A field belongs to the family with
        // the longest root that prefixes its path, so x.y.z.a goes to cf3 and not cf2. Paths under
        // no root, such as c.d, belong to default.
        HashMap<String, String> cfMap = new HashMap<String, String>();
        cfMap.put("cf1", "a.b");
        cfMap.put("cf2", "x.y");
        cfMap.put("cf3", "x.y.z");
        try {
            // Every test uses this same table name and family map, so each one builds the same
            // layout before setting up its own scenario.
            mcfTable = DBTests.createOrReplaceTable(mcfTableName, cfMap);
        }
        catch (Exception e) {
            _logger.error("Failed to create table " + mcfTablePath);
            throw e;
        }

        //Audit create table
        DBTests.EnableJSONTableAuditing(mcfTablePath.toString());

        //CF1
        // c.d => default:c.d
        // a.b.c => cf1:c
        // a.b.d => cf1:d
        //CF2
        // x.y.w => cf2:w
        // x.y.a => cf2:a
        // x.y.b => cf2:b
        //CF3
        // x.y.z.a => cf3:a
        Document putRec = MapRDBImpl.newDocument();
        // x.y.b is set as a whole array. The cf2 case below accepts its audit qualifier as "b[]",
        // an empty index marking the array field.
        putRec.set("a.b.c", "Value1")
                .set("a.b.d", 15)
                .set("c.d","Value2")
                .set("x.y.z.a","Value3")
                .set("x.y.w",20)
                .set("x.y.a",true)
                .setArray("x.y.b",1,2,3);
        // flush is called after the write and before flushAuditLogs, so the put has reached the
        // server before its audit records are flushed and read.
        mcfTable.insertOrReplace("r1", putRec);
        mcfTable.flush();

        System.out.println("Put r1 succeeded");

        flushAuditLogs();
        // Read and validate the JSON Audit logs
        String cmd = "hadoop fs -cat /var/mapr/local/" + nodeName + "/audit/5660/DBAudit*.json";
        String output = DBTests.ExecuteShellCmd(cmd);

        // Every line of the cat output is parsed as a complete JSON document, so the audit files
        // are expected to hold exactly one record per line.
        String auditDocs[]  = output.split("\n");
        List<Document> auditList = new ArrayList<Document>();
        for (String auditDoc : auditDocs) {
            Document auditDocument = Json.newDocument(auditDoc);
            // Records for other operations written in the same files, such as those from table
            // setup, are dropped here. Only DB_PUT records are counted.
            if (auditDocument.getString("operation").equals("DB_PUT")) {
                auditList.add(auditDocument);
            }
        }
        int cnt = 0;
        for (Document d : auditList) {
            // Validate the column families and qualifiers
            String cf = d.getString("columnFamily");
            String qual = d.getString("columnQualifier");
            switch (cf) {
                case "cf1":
                    assert (qual.equals("c") || qual.equals("d"));
                    cnt += 1;
                    break;
                case "cf2":
                    // The allowed cf2 qualifiers are w, a and b[]. These are the three written
                    // fields under x.y that are not under cf3's deeper root x.y.z.
                    assert (qual.equals("w") || qual.equals("a") || qual.equals("b[]"));
                    cnt += 1;
                    break;
                case "cf3":
                    assert (qual.equals("a"));  //flat structure :)
                    cnt += 1;
                    break;
                case "default":
                    // The default family has no root path, so its qualifier is the full field path
                    // c.d, not a trimmed suffix.
                    assert (qual.equals("c.d"));
                    cnt += 1;
                    break;
                // A family outside the table's map fails the test.
                default:
                    _logger.error("Invalid CF: " + cf + ", invalid Qualifier: " + qual);
                    assert (false);
            }
        }
        // 7 comes from cf1 c and d (2), cf2 w, a and b[] (3), cf3 a (1) and default c.d (1), one
        // record per field written.
        assert (cnt == 7);
        mcfTable.close();
    }

    /**
     * Expects denied writes to be logged with status 13: one record for a whole family denied by a
     * family rule, and one for a single field denied by a field rule.
     */
    @Test
    public void testJSONAuditPutWithError() throws Exception {
        String mcfTableName = "test_json_multicf";
        Path mcfTablePath = DBTests.getTablePath(mcfTableName);

        Table mcfTable = null;
        HashMap<String, String> cfMap = new HashMap<String, String>();
        cfMap.put("cf1", "a.b");
        cfMap.put("cf2", "x.y");
        cfMap.put("cf3", "x.y.z");
        try {
            mcfTable = DBTests.createOrReplaceTable(mcfTableName, cfMap);
        }
        catch (Exception e) {
            _logger.error("Failed to create table " + mcfTablePath);
            throw e;
        }

        //Audit create table
        DBTests.EnableJSONTableAuditing(mcfTablePath.toString());
        //CF1
        // c.d => default
        // a.b.c => cf1:c
        // a.b.d => cf1:d
        //CF2
        // x.y.w => cf2:w
        // x.y.a => cf2:a
        //CF3
        // x.y.z.a => cf3:a

        //Simulate failed ACE check
        DBTests.setCFAce(mcfTablePath, "default", Dbserver.DBAccessType.FamilyWriteData, "!u:root");
        //Simulate failed ACE check
        DBTests.setFieldAce(mcfTablePath, "cf1", "d", Dbserver.DBAccessType.ColumnWriteData, "!u:root");

        // This put touches c.d in default, whose write is denied by the family rule above. The
        // whole put is therefore expected to throw, even though its x.y fields fall in families
        // with no rule.
        Document putRec = MapRDBImpl.newDocument();
        putRec.set("c.d","Value2")
                .set("x.y.z.a","Value3")
                .set("x.y.w",20)
                .set("x.y.a",true);

        try {
            mcfTable.insertOrReplace("r1", putRec);
            mcfTable.flush();
            // Assert.fail throws AssertionError, which catch (Exception) does not catch. So if the
            // put or flush succeeds, the test fails here and does not continue.
            Assert.fail();
        } catch (Exception e) {
            _logger.error("Put failed: " + e.getMessage());
        }

        // Both fields are in cf1, and the field rule denies writes to d, so this update is
        // expected to fail as well.
        DocumentMutation mutRec = MapRDBImpl.newMutation();
        mutRec.setOrReplace("a.b.c", 15)
                .setOrReplace("a.b.d", "Value1");

        try {
            mcfTable.update("r1", mutRec);
            mcfTable.flush();
            Assert.fail();
        } catch (Exception e) {
            _logger.error("Update failed: " + e.getMessage());
        }

        flushAuditLogs();
        // Read and validate the JSON Audit logs
        String cmd = "hadoop fs -cat /var/mapr/local/" + nodeName + "/audit/5660/DBAudit*.json";
        String output = DBTests.ExecuteShellCmd(cmd);
        String auditDocs[]  = output.split("\n");
        List<Document> auditList = new ArrayList<Document>();
        for (String auditDoc : auditDocs) {
            Document auditDocument = Json.newDocument(auditDoc);
            if (auditDocument.getString("operation").equals("DB_PUT")) {
                auditList.add(auditDocument);
            }
        }

        // Only the two denied records are counted. Records for other families or for cf1 c go to
        // the empty default branch and are not checked.
        int cnt = 0;
        for (Document d : auditList) {
            // Validate the column families and qualifiers
            String cf = d.getString("columnFamily");
            String qual = d.getString("columnQualifier");
            Double status = d.getDouble("status");
            switch (cf) {
                case "cf1":
                    if(qual.equals("d")) {
                        assert (status == 13);
                        cnt++;
                    }
                    break;
                case "default":
                    // A family-level denial is logged with a null qualifier. The cf1 record keeps
                    // qualifier d because that rule was set on the field.
                    Assert.assertNull(qual);
                    assert (status == 13);
                    cnt++;
                    break;
                default:
            }
        }
        // 2 is the default-family record from the failed put plus the cf1 d record from the failed
        // update.
        assert (cnt == 2);
        mcfTable.close();
    }

    /**
     * Expects a findById with no projection to be audited as a single DB_GET record with no family
     * and no qualifier, not one record per family read.
     */
    @Test
    public void testJSONAuditGetNoProjection() throws Exception {
        String mcfTableName = "test_json_multicf";
        Path mcfTablePath = DBTests.getTablePath(mcfTableName);

        Table mcfTable = null;
        HashMap<String, String> cfMap = new HashMap<String, String>();
        cfMap.put("cf1", "a.b");
        cfMap.put("cf2", "x.y");
        cfMap.put("cf3", "x.y.z");
        try {
            mcfTable = DBTests.createOrReplaceTable(mcfTableName, cfMap);
        }
        catch (Exception e) {
            _logger.error("Failed to create table " + mcfTablePath);
            throw e;
        }

        //Audit create table
        DBTests.EnableJSONTableAuditing(mcfTablePath.toString());
        //CF1
        // c.d => default
        // a.b.c => cf1:c
        // a.b.d => cf1:d
        //CF2
        // x.y.w => cf2:w
        // x.y.a => cf2:a
        //CF3
        // x.y.z.a => cf3:a
        Document putRec = MapRDBImpl.newDocument();
        putRec.set("a.b.c", "Value1")
                .set("a.b.d", 15)
                .set("c.d","Value2")
                .set("x.y.z.a","Value3")
                .set("x.y.w",20)
                .set("x.y.a",true)
                .setArray("x.y.b",1,2,3);
        mcfTable.insertOrReplace("r1", putRec);
        mcfTable.flush();

        System.out.println("Put r1 succeeded");

        Document readRecord = null;
        readRecord = mcfTable.findById("r1");
        Assert.assertNotNull(readRecord);

        flushAuditLogs();
        String cmd = "hadoop fs -cat /var/mapr/local/" + nodeName + "/audit/5660/DBAudit*.json";
        String output = DBTests.ExecuteShellCmd(cmd);
        String auditDocs[]  = output.split("\n");
        List<Document> auditList = new ArrayList<Document>();
        for (String auditDoc : auditDocs) {
            Document auditDocument = Json.newDocument(auditDoc);
            if (auditDocument.getString("operation").equals("DB_GET")) {
                auditList.add(auditDocument);
            }
        }

        for (Document d : auditList) {
            // Validate the column families and qualifiers
            String cf = d.getString("columnFamily");
            String qual = d.getString("columnQualifier");
            Assert.assertNull(cf);
            Assert.assertNull(qual);
        }
        // Exactly one record: the filter keeps DB_GET only, and the put earlier in this test logs
        // DB_PUT records.
        Assert.assertEquals(1, auditList.size());
        mcfTable.close();
    }

    /**
     * Expects a projected get to log one DB_GET record per projected path, named by family and by
     * the path relative to that family's root.
     */
    @Test
    public void testJSONAuditGetWithProjection() throws Exception {
        String mcfTableName = "test_json_multicf";
        Path mcfTablePath = DBTests.getTablePath(mcfTableName);

        Table mcfTable = null;
        HashMap<String, String> cfMap = new HashMap<String, String>();
        cfMap.put("cf1", "a.b");
        cfMap.put("cf2", "x.y");
        cfMap.put("cf3", "x.y.z");
        try {
            mcfTable = DBTests.createOrReplaceTable(mcfTableName, cfMap);
        }
        catch (Exception e) {
            _logger.error("Failed to create table " + mcfTablePath);
            throw e;
        }

        //Audit create table
        DBTests.EnableJSONTableAuditing(mcfTablePath.toString());
        //CF1
        // c.d => default
        // a.b.c => cf1:c
        // a.b.d => cf1:d
        //CF2
        // x.y.w => cf2:w
        // x.y.a => cf2:a
        //CF3
        // x.y.z.a => cf3:a
        Document putRec = MapRDBImpl.newDocument();
        putRec.set("a.b.c", "Value1")
                .set("a.b.d", 15)
                .set("c.d","Value2")
                .set("x.y.z.a","Value3")
                .set("x.y.w",20)
                .set("x.y.a",true)
                .setArray("x.y.b",1,2,3);
        mcfTable.insertOrReplace("r1", putRec);
        mcfTable.flush();

        System.out.println("Put r1 succeeded");

        Document readRecord = null;
        // a.b is cf1's root, so it is logged with a null qualifier. x.y.z.a maps to cf3 with
        // qualifier a, and x.y.b[1] maps to cf2 with the element index kept as b[1]. The returned
        // document is not checked.
        readRecord = mcfTable.findById("r1",new String[]{"a.b","x.y.z.a", "x.y.b[1]"});
        flushAuditLogs();
        String cmd = "hadoop fs -cat /var/mapr/local/" + nodeName + "/audit/5660/DBAudit*.json";
        String output = DBTests.ExecuteShellCmd(cmd);
        String auditDocs[]  = output.split("\n");
        List<Document> auditList = new ArrayList<Document>();
        for (String auditDoc : auditDocs) {
            Document auditDocument = Json.newDocument(auditDoc);
            if (auditDocument.getString("operation").equals("DB_GET")) {
                auditList.add(auditDocument);
            }
        }

        int cnt = 0;
        for (Document d : auditList) {
            // Validate the column families and qualifiers
            String cf = d.getString("columnFamily");
            String qual = d.getString("columnQualifier");
            // Every record is expected to carry a family. A switch on a null String throws
            // NullPointerException, which would fail the test.
            switch (cf) {
                case "cf1":
                    Assert.assertNull(qual);
                    cnt += 1;
                    break;
                case "cf2":
                    Assert.assertEquals("b[1]", qual);
                    cnt += 1;
                    break;
                case "cf3":
                    Assert.assertEquals("a",qual);
                    cnt += 1;
                    break;
                default:
                    _logger.error("Invalid CF: " + cf + ", invalid Qualifier: " + qual);
                    assert (false);
            }
        }
        // 3 is one record for each of the three projected paths.
        assert (cnt == 3);
        mcfTable.close();
    }

    /**
     * Reads a row where cf1 is denied for reads at family level and cf3 field a is denied at field
     * level. The test expects the denied data to be missing from the result while the audit log
     * still shows a single successful get.
     */
    @Test
    public void testJSONAuditGetNoProjectionWithError() throws Exception {
        String mcfTableName = "test_json_multicf";
        Path mcfTablePath = DBTests.getTablePath(mcfTableName);

        Table mcfTable = null;
        HashMap<String, String> cfMap = new HashMap<String, String>();
        cfMap.put("cf1", "a.b");
        cfMap.put("cf2", "x.y");
        cfMap.put("cf3", "x.y.z");
        try {
            mcfTable = DBTests.createOrReplaceTable(mcfTableName, cfMap);
        }
        catch (Exception e) {
            _logger.error("Failed to create table " + mcfTablePath);
            throw e;
        }

        //Audit create table
        DBTests.EnableJSONTableAuditing(mcfTablePath.toString());
        //Simulate failed ACE check for CF1 and x.y.z.a field
        DBTests.setCFAce(mcfTablePath, "cf1", Dbserver.DBAccessType.FamilyReadData, "!u:root");
        // The field rule covers only x.y.z.a. The family rule hides everything under a.b.
        DBTests.setFieldAce(mcfTablePath, "cf3", "a", Dbserver.DBAccessType.ColumnReadData, "!u:root");

        //CF1
        // c.d => default
        // a.b.c => cf1:c
        // a.b.d => cf1:d
        //CF2
        // x.y.w => cf2:w
        // x.y.a => cf2:a
        //CF3
        // x.y.z.a => cf3:a
        Document putRec = MapRDBImpl.newDocument();
        putRec.set("a.b.c", "Value1")
                .set("a.b.d", 15)
                .set("c.d","Value2")
                .set("x.y.z.a","Value3")
                .set("x.y.w",20)
                .set("x.y.a",true)
                .setArray("x.y.b",1,2,3);
        mcfTable.insertOrReplace("r1", putRec);
        mcfTable.flush();

        System.out.println("Put r1 succeeded");

        Document readRecord = null;
        readRecord = mcfTable.findById("r1");

        // The read is already complete at this point, so flushing before the assertions does not
        // change what findById returned.
        flushAuditLogs();
        Assert.assertNotNull(readRecord);
        // a.b is absent because cf1 reads are denied, and x.y.z.a is absent because of the field
        // rule. x.y.w in cf2 has no rule and still returns 20.
        Assert.assertNull(readRecord.getValue("a.b"));
        Assert.assertNull(readRecord.getString("x.y.z.a"));
        Assert.assertEquals(20,readRecord.getInt("x.y.w"));

        String cmd = "hadoop fs -cat /var/mapr/local/" + nodeName + "/audit/5660/DBAudit*.json";
        String output = DBTests.ExecuteShellCmd(cmd);
        String auditDocs[]  = output.split("\n");
        List<Document> auditList = new ArrayList<Document>();
        for (String auditDoc : auditDocs) {
            Document auditDocument = Json.newDocument(auditDoc);
            if (auditDocument.getString("operation").equals("DB_GET")) {
                auditList.add(auditDocument);
            }
        }

        // Even though parts of the row were withheld, the get without a projection is logged as
        // one record with null family and qualifier and status 0.
        for (Document d : auditList) {
            // Validate the column families and qualifiers
            String cf = d.getString("columnFamily");
            String qual = d.getString("columnQualifier");
            double status = d.getDouble("status");

            Assert.assertNull(cf);
            Assert.assertNull(qual);
            // Argument order is message, expected, actual, delta. Here status is passed as
            // expected and 0 as actual, and a delta of 0 requires an exact match.
            Assert.assertEquals("status != 0", status, 0, 0);
        }
        Assert.assertEquals(1, auditList.size());
        mcfTable.close();
    }

    /**
     * Combines projection with denials. Each projected path yields its own DB_GET record, with
     * status 13 where a rule blocks it and 0 where none applies.
     */
    @Test
    public void testJSONAuditGetWithProjectionWithError() throws Exception {
        String mcfTableName = "test_json_multicf";
        Path mcfTablePath = DBTests.getTablePath(mcfTableName);

        Table mcfTable = null;
        HashMap<String, String> cfMap = new HashMap<String, String>();
        cfMap.put("cf1", "a.b");
        cfMap.put("cf2", "x.y");
        cfMap.put("cf3", "x.y.z");
        try {
            mcfTable = DBTests.createOrReplaceTable(mcfTableName, cfMap);
        }
        catch (Exception e) {
            _logger.error("Failed to create table " + mcfTablePath);
            throw e;
        }

        //Audit create table
        DBTests.EnableJSONTableAuditing(mcfTablePath.toString());
        //Simulate failed ACE check for CFcf1 and x.y.z.a field
        DBTests.setCFAce(mcfTablePath, "cf1", Dbserver.DBAccessType.FamilyReadData, "!u:root");
        DBTests.setFieldAce(mcfTablePath, "cf3", "a", Dbserver.DBAccessType.ColumnReadData, "!u:root");

        //CF1
        // c.d => default
        // a.b.c => cf1:c
        // a.b.d => cf1:d
        //CF2
        // x.y.w => cf2:w
        // x.y.a => cf2:a
        //CF3
        // x.y.z.a => cf3:a
        Document putRec = MapRDBImpl.newDocument();
        // Values are nested deeper than the family roots, so the projections below reach past the
        // field that carries the cf3 rule.
        putRec.set("a.b.c.d.e", "Value1")
                .set("a.b.d", 15)
                .set("c.d","Value2")
                .set("x.y.z.a.b.c","Value3")
                .set("x.y.w",20)
                .set("x.y.a",true)
                .setArray("x.y.b",1,2,3);
        mcfTable.insertOrReplace("r1", putRec);
        mcfTable.flush();

        System.out.println("Put r1 succeeded");

        Document readRecord = null;
        // Projects one path per family: a.b.c.d.e in cf1, x.y.a in cf2 and x.y.z.a.b.c in cf3.
        readRecord = mcfTable.findById("r1",new String[]{"a.b.c.d.e","x.y.a", "x.y.z.a.b.c"});

        flushAuditLogs();
        Assert.assertNotNull(readRecord);
        // The cf1 family rule and the cf3 field rule on a both remove their projected values.
        // x.y.a, which has no rule, comes back true.
        Assert.assertNull(readRecord.getValue("a.b.c.d.e"));
        Assert.assertTrue(readRecord.getBoolean("x.y.a"));
        Assert.assertNull(readRecord.getValue("x.y.z.a.b.c"));

        String cmd = "hadoop fs -cat /var/mapr/local/" + nodeName + "/audit/5660/DBAudit*.json";
        String output = DBTests.ExecuteShellCmd(cmd);
        String auditDocs[]  = output.split("\n");
        List<Document> auditList = new ArrayList<Document>();
        for (String auditDoc : auditDocs) {
            Document auditDocument = Json.newDocument(auditDoc);
            if (auditDocument.getString("operation").equals("DB_GET")) {
                auditList.add(auditDocument);
            }
        }

        for (Document d : auditList) {
            // Validate the column families and qualifiers
            String cf = d.getString("columnFamily");
            String qual = d.getString("columnQualifier");
            double status = d.getDouble("status");
            switch (cf) {
                case "cf1":
                    // When the whole family is denied, the record has a null qualifier and status
                    // 13, even though a deeper path was projected.
                    Assert.assertNull(qual);
                    Assert.assertEquals("status != 13", status, 13, 0);
                    break;
                case "cf2":
                    Assert.assertEquals("a", qual);
                    Assert.assertEquals("status != 0", status, 0, 0);
                    break;
                case "cf3":
                    // The qualifier is the projected path with the family root stripped:
                    // x.y.z.a.b.c minus x.y.z leaves a.b.c. Status 13 comes from the rule on field
                    // a, which lies above it.
                    Assert.assertEquals("a.b.c", qual);
                    Assert.assertEquals("status != 13", status, 13, 0);
                    break;
                default:
                    // A string literal compared with null is always false, so when assertions are
                    // enabled any family other than cf1, cf2 or cf3 fails here.
                    assert("Invalid CF" == null);
            }
        }
        // 3 is one record per projected path, matching the three families covered.
        Assert.assertEquals(3, auditList.size());
        mcfTable.close();
    }

    /**
     * Expects a full-table scan with no projection to be logged as a single DB_SCAN record with
     * null family and qualifier.
     */
    @Test
    public void testJSONAuditScanNoProjection() throws Exception {
        String mcfTableName = "test_json_multicf";
        Path mcfTablePath = DBTests.getTablePath(mcfTableName);

        Table mcfTable = null;
        HashMap<String, String> cfMap = new HashMap<String, String>();
        cfMap.put("cf1", "a.b");
        cfMap.put("cf2", "x.y");
        cfMap.put("cf3", "x.y.z");
        try {
            mcfTable = DBTests.createOrReplaceTable(mcfTableName, cfMap);
        }
        catch (Exception e) {
            _logger.error("Failed to create table " + mcfTablePath);
            throw e;
        }

        //Audit create table
        DBTests.EnableJSONTableAuditing(mcfTablePath.toString());
        //CF1
        // c.d => default
        // a.b.c => cf1:c
        // a.b.d => cf1:d
        //CF2
        // x.y.w => cf2:w
        // x.y.a => cf2:a
        //CF3
        // x.y.z.a => cf3:a
        Document putRec = MapRDBImpl.newDocument();
        putRec.set("a.b.c", "Value1")
                .set("a.b.d", 15)
                .set("c.d","Value2")
                .set("x.y.z.a","Value3")
                .set("x.y.w",20)
                .set("x.y.a",true)
                .setArray("x.y.b",1,2,3);
        mcfTable.insertOrReplace("r1", putRec);
        mcfTable.flush();

        System.out.println("Put r1 succeeded");

        DocumentStream ds = null;
        Iterator<Document> itrs = null;
        // find with no projection scans every field. Creating the iterator and calling hasNext
        // starts the scan before flushAuditLogs, so the DB_SCAN record exists when the files are
        // read.
        ds = mcfTable.find();
        itrs = ds.iterator();

        assert(itrs.hasNext());
        flushAuditLogs();
        String cmd = "hadoop fs -cat /var/mapr/local/" + nodeName + "/audit/5660/DBAudit*.json";
        String output = DBTests.ExecuteShellCmd(cmd);
        String auditDocs[]  = output.split("\n");
        List<Document> auditList = new ArrayList<Document>();
        for (String auditDoc : auditDocs) {
            Document auditDocument = Json.newDocument(auditDoc);
            if (auditDocument.getString("operation").equals("DB_SCAN")) {
                auditList.add(auditDocument);
            }
        }

        for (Document d : auditList) {
            // Validate the column families and qualifiers
            String cf = d.getString("columnFamily");
            String qual = d.getString("columnQualifier");
            Assert.assertNull(qual);
            Assert.assertNull(cf);
        }
        // One record for the whole scan, however many families the row spans.
        Assert.assertEquals(1, auditList.size());
        // The stream is closed before the table that produced it.
        ds.close();
        mcfTable.close();
    }

    /**
     * No access rules are set in this test, so every field is readable and the single scan record
     * is expected with status 0.
     */
    @Test
    public void testJSONAuditScanNoProjectionWithError() throws Exception {
        String mcfTableName = "test_json_multicf";
        Path mcfTablePath = DBTests.getTablePath(mcfTableName);

        Table mcfTable = null;
        HashMap<String, String> cfMap = new HashMap<String, String>();
        cfMap.put("cf1", "a.b");
        cfMap.put("cf2", "x.y");
        cfMap.put("cf3", "x.y.z");
        try {
            mcfTable = DBTests.createOrReplaceTable(mcfTableName, cfMap);
        }
        catch (Exception e) {
            _logger.error("Failed to create table " + mcfTablePath);
            throw e;
        }

        //Audit create table
        DBTests.EnableJSONTableAuditing(mcfTablePath.toString());

        //CF1
        // c.d => default
        // a.b.c => cf1:c
        // a.b.d => cf1:d
        //CF2
        // x.y.w => cf2:w
        // x.y.a => cf2:a
        //CF3
        // x.y.z.a => cf3:a
        Document putRec = MapRDBImpl.newDocument();
        putRec.set("a.b.c", "Value1")
                .set("a.b.d", 15)
                .set("c.d","Value2")
                .set("x.y.z.a","Value3")
                .set("x.y.w",20)
                .set("x.y.a",true)
                .setArray("x.y.b",1,2,3);

        mcfTable.insertOrReplace("r1", putRec);
        mcfTable.flush();

        System.out.println("Put r1 succeeded");

        DocumentStream ds = null;
        Iterator<Document> itrs = null;
        ds = mcfTable.find();
        itrs = ds.iterator();

        // Called after the iterator exists but before rows are consumed. The scan record is
        // already expected at this point.
        flushAuditLogs();
        // Checks every row returned. Only r1 was inserted, so the body runs once.
        while (itrs.hasNext()){
            Document readRecord = itrs.next();
            Assert.assertEquals("Value1", readRecord.getString("a.b.c"));
            Assert.assertEquals(20, readRecord.getInt("x.y.w"));
            Assert.assertEquals("Value3", readRecord.getString("x.y.z.a"));
            Assert.assertEquals("Value2", readRecord.getString("c.d"));
        }

        String cmd = "hadoop fs -cat /var/mapr/local/" + nodeName + "/audit/5660/DBAudit*.json";
        String output = DBTests.ExecuteShellCmd(cmd);
        String auditDocs[]  = output.split("\n");
        List<Document> auditList = new ArrayList<Document>();
        for (String auditDoc : auditDocs) {
            Document auditDocument = Json.newDocument(auditDoc);
            if (auditDocument.getString("operation").equals("DB_SCAN")) {
                auditList.add(auditDocument);
            }
        }

        for (Document d : auditList) {
            // Validate the column families and qualifiers
            String cf = d.getString("columnFamily");
            String qual = d.getString("columnQualifier");
            Double status = d.getDouble("status");
            Assert.assertNull(qual);
            Assert.assertNull(cf);
            Assert.assertEquals("status != 0", status, 0, 0);
        }
        Assert.assertEquals(1, auditList.size());
        ds.close();
        mcfTable.close();
    }

    /**
     * A projected scan where cf1 is denied by a family rule and cf2 field w by a field rule. The
     * test expects one DB_SCAN record per projected path, each with its own status.
     */
    @Test
    public void testJSONAuditScanWithProjectionWithError() throws Exception {
        String mcfTableName = "test_json_multicf";
        Path mcfTablePath = DBTests.getTablePath(mcfTableName);

        Table mcfTable = null;
        HashMap<String, String> cfMap = new HashMap<String, String>();
        cfMap.put("cf1", "a.b");
        cfMap.put("cf2", "x.y");
        cfMap.put("cf3", "x.y.z");
        try {
            mcfTable = DBTests.createOrReplaceTable(mcfTableName, cfMap);
        }
        catch (Exception e) {
            _logger.error("Failed to create table " + mcfTablePath);
            throw e;
        }

        //Audit create table
        DBTests.EnableJSONTableAuditing(mcfTablePath.toString());

        //Simulate failed ACE check for CF1
        DBTests.setCFAce(mcfTablePath, "cf1", Dbserver.DBAccessType.FamilyReadData, "!u:root");
        // The field rule is on w, and the put below writes x.y.w.a.b.c beneath it, so the deeper
        // path is covered by the rule.
        DBTests.setFieldAce(mcfTablePath, "cf2", "w", Dbserver.DBAccessType.ColumnReadData, "!u:root");

        //CF1
        // c.d => default
        // a.b.c => cf1:c
        // a.b.d => cf1:d
        //CF2
        // x.y.w => cf2:w
        // x.y.a => cf2:a
        //CF3
        // x.y.z.a => cf3:a
        Document putRec = MapRDBImpl.newDocument();
        putRec.set("a.b.c", "Value1")
                .set("a.b.d", 15)
                .set("c.d","Value2")
                .set("x.y.z.a","Value3")
                .set("x.y.w.a.b.c",20)
                .set("x.y.a",true)
                .setArray("x.y.b",1,2,3);

        mcfTable.insertOrReplace("r1", putRec);
        mcfTable.flush();

        System.out.println("Put r1 succeeded");

        DocumentStream ds = null;
        Iterator<Document> itrs = null;
        // a.b.c falls in the denied cf1. x.y.w.a.b.c is cf2 under the denied field w. x.y.z is
        // exactly cf3's root. c.d has no matching root and falls in default.
        ds = mcfTable.find(new String[]{"a.b.c", "x.y.w.a.b.c","x.y.z","c.d"});
        itrs = ds.iterator();

        flushAuditLogs();
        while (itrs.hasNext()){
            Document readRecord = itrs.next();
            // The two paths covered by access rules come back empty. The other projected fields
            // are not checked.
            Assert.assertNull(readRecord.getString("a.b.c"));
            Assert.assertNull(readRecord.getValue("x.y.w.a.b.c"));
        }

        String cmd = "hadoop fs -cat /var/mapr/local/" + nodeName + "/audit/5660/DBAudit*.json";
        String output = DBTests.ExecuteShellCmd(cmd);
        String auditDocs[]  = output.split("\n");
        List<Document> auditList = new ArrayList<Document>();
        for (String auditDoc : auditDocs) {
            Document auditDocument = Json.newDocument(auditDoc);
            if (auditDocument.getString("operation").equals("DB_SCAN")) {
                auditList.add(auditDocument);
            }
        }
        int cnt = 0;
        for (Document d : auditList) {
            // Validate the column families and qualifiers
            String cf = d.getString("columnFamily");
            String qual = d.getString("columnQualifier");
            Double status = d.getDouble("status");
            switch (cf) {
                case "cf1":
                    Assert.assertEquals("status != 13", status, 13, 0);
                    cnt++;
                    break;
                case "cf2":
                    // The qualifier is the full path below cf2's root x.y, and status 13 reflects
                    // the rule on w.
                    Assert.assertEquals("w.a.b.c", qual);
                    Assert.assertEquals("status != 13", status, 13, 0);
                    cnt++;
                    break;
                case "cf3":
                    // Projecting exactly a family root gives a null qualifier, the same as the
                    // family-level cf1 record. Here status is 0 because cf3 has no rule.
                    Assert.assertNull(qual);
                    Assert.assertEquals("status != 0", status, 0, 0);
                    cnt++;
                    break;
                case "default":
                    // The default family keeps the full projected path as its qualifier, and
                    // status is 0 because no rule is set on it.
                    Assert.assertEquals("c.d", qual);
                    Assert.assertEquals("status != 0", status, 0, 0);
                    cnt++;
                    break;
                default:
                    assert("Invalid CF" == null);
            }
        }
        // 4 is one record per projected path. cnt is incremented for each family but is not
        // asserted; the list size is what the test checks.
        Assert.assertEquals(4, auditList.size());
        ds.close();
        mcfTable.close();
    }

    /**
     * Expects a projected scan to log cf1 with a null qualifier, cf3 a and cf2 b[2], the same
     * pattern as the projected get.
     */
    @Test
    public void testJSONAuditScanWithProjection() throws Exception {
        String mcfTableName = "test_json_multicf";
        Path mcfTablePath = DBTests.getTablePath(mcfTableName);

        Table mcfTable = null;
        HashMap<String, String> cfMap = new HashMap<String, String>();
        cfMap.put("cf1", "a.b");
        cfMap.put("cf2", "x.y");
        cfMap.put("cf3", "x.y.z");
        try {
            mcfTable = DBTests.createOrReplaceTable(mcfTableName, cfMap);
        }
        catch (Exception e) {
            _logger.error("Failed to create table " + mcfTablePath);
            throw e;
        }

        //Audit create table
        DBTests.EnableJSONTableAuditing(mcfTablePath.toString());
        //CF1
        // c.d => default
        // a.b.c => cf1:c
        // a.b.d => cf1:d
        //CF2
        // x.y.w => cf2:w
        // x.y.a => cf2:a
        //CF3
        // x.y.z.a => cf3:a


        Document putRec = MapRDBImpl.newDocument();
        putRec.set("a.b.c", "Value1")
                .set("a.b.d", 15)
                .set("c.d","Value2")
                .set("x.y.z.a","Value3")
                .set("x.y.w",20)
                .set("x.y.a",true)
                .setArray("x.y.b",1,2,3);


        mcfTable.insertOrReplace("r1", putRec);
        mcfTable.flush();

        System.out.println("Put r1 succeeded");

        Document readRecord = null;
        DocumentStream ds = null;
        Iterator<Document> itrs = null;
        // a.b is cf1's root, x.y.z.a is cf3's field a, and x.y.b[2] is cf2's array element with
        // its index kept.
        ds = mcfTable.find(new String[]{"a.b","x.y.z.a", "x.y.b[2]"});
        itrs = ds.iterator();
        while (itrs.hasNext()){
            readRecord = itrs.next();

            // The audit read and check run inside the row loop, once per returned row. With only
            // r1 in the table they run once, and each pass waits AUDIT_FLUSH_SLEEP.
            flushAuditLogs();
            String cmd = "hadoop fs -cat /var/mapr/local/" + nodeName + "/audit/5660/DBAudit*.json";
            String output = DBTests.ExecuteShellCmd(cmd);
            String auditDocs[]  = output.split("\n");
            List<Document> auditList = new ArrayList<Document>();
            for (String auditDoc : auditDocs) {
                Document auditDocument = Json.newDocument(auditDoc);
                if (auditDocument.getString("operation").equals("DB_SCAN")) {
                    auditList.add(auditDocument);
                }
            }

            int cnt = 0;
            for (Document d : auditList) {
                // Validate the column families and qualifiers
                String cf = d.getString("columnFamily");
                String qual = d.getString("columnQualifier");
                switch (cf) {
                    case "cf1":
                        Assert.assertNull(qual);
                        cnt += 1;
                        break;
                    case "cf2":
                        Assert.assertEquals("b[2]", qual);
                        cnt += 1;
                        break;
                    case "cf3":
                        assert (qual.equals("a"));
                        cnt += 1;
                        break;
                    default:
                        _logger.error("Invalid CF: " + cf + ", invalid Qualifier: " + qual);
                        assert (false);
                }
            }
            // 3 is one record per projected path for the scan.
            assert (cnt == 3);
        }
        ds.close();
        mcfTable.close();
    }

    /**
     * Expects successful updates to be logged as DB_PUT records, one per field changed, including
     * an update that spans two families.
     */
    @Test
    public void testJSONAuditUpdateAndGetNoError() throws Exception {
        String mcfTableName = "test_json_multicf";
        Path mcfTablePath = DBTests.getTablePath(mcfTableName);

        Table mcfTable = null;
        HashMap<String, String> cfMap = new HashMap<String, String>();
        cfMap.put("cf1", "a.b");
        cfMap.put("cf2", "x.y");
        cfMap.put("cf3", "x.y.z");
        try {
            mcfTable = DBTests.createOrReplaceTable(mcfTableName, cfMap);
        }
        catch (Exception e) {
            _logger.error("Failed to create table " + mcfTablePath);
            throw e;
        }

        //Audit create table
        DBTests.EnableJSONTableAuditing(mcfTablePath.toString());

        // No put creates r1 in this test, and any exception is rethrown. The test therefore
        // expects update to succeed on a row that does not exist yet.
        DocumentMutation dm = MapRDBImpl.newMutation();
        dm.append("a.b.c", "Value1");
        try {
            mcfTable.update("r1", dm);
            mcfTable.flush();
        } catch(Exception e) {
            _logger.error("Failed to append 'a.b.c': " + e.getMessage());
            throw e;
        }

        dm = MapRDBImpl.newMutation();
        // x.y.a is in cf2. This second update logs cf2 with qualifier a.
        dm.increment("x.y.a", 20);
        try {
            mcfTable.update("r1", dm);
            mcfTable.flush();
        } catch(Exception e) {
            _logger.error("Failed to increment 'a.b.d': " + e.getMessage());
            throw e;
        }

        // Update is across multiple column families
        dm = MapRDBImpl.newMutation();
        // A single mutation touching cf1 (a.b.d) and cf2 (x.y.w) is expected to log a separate
        // record for each family's field: cf1 d and cf2 w.
        dm.setOrReplace("a.b.d",true).increment("x.y.w", 5);
        try {
            mcfTable.update("r1", dm);
            mcfTable.flush();
        } catch(Exception e) {
            _logger.debug("Failed to update multi-CF record with a.b.c and x.y.w: " + e.getMessage());
            throw e;
        }

        flushAuditLogs();
        String cmd = "hadoop fs -cat /var/mapr/local/" + nodeName + "/audit/5660/DBAudit*.json";
        String output = DBTests.ExecuteShellCmd(cmd);
        String auditDocs[]  = output.split("\n");
        List<Document> auditList = new ArrayList<Document>();
        for (String auditDoc : auditDocs) {
            Document auditDocument = Json.newDocument(auditDoc);
            if (auditDocument.getString("operation").equals("DB_PUT")) {
                auditList.add(auditDocument);
            }
        }

        int cnt = 0;
        for (Document d : auditList) {
            // Validate the column families and qualifiers
            String cf = d.getString("columnFamily");
            String qual = d.getString("columnQualifier");
            switch (cf) {
                case "cf1":
                    assert (qual.equals("c") || qual.equals("d"));
                    cnt += 1;
                    break;
                case "cf2":
                    assert (qual.equals("w") || qual.equals("a") || qual.equals("b[]"));
                    cnt += 1;
                    break;
                // No mutation touches cf3 or default, so records for them fall through to the
                // failure branch along with unknown families.
                case "cf3":
                case "default":
                default:
                    _logger.error("Invalid CF: " + cf + ", invalid Qualifier: " + qual);
                    assert (false);
            }
        }
        // 4 comes from cf1 c (append), cf2 a (first increment), and cf1 d plus cf2 w (the
        // two-family update).
        assert (cnt == 4);
        mcfTable.close();
    }

    /**
     * Runs four mutations that are each expected to fail under access rules. It checks both the
     * DB_PUT and the DB_GET records they produce, since some mutations must read before they
     * write.
     */
    @Test
    public void testJSONAuditUpdateAndGetWithError() throws Exception {
        String mcfTableName = "test_json_multicf";
        Path mcfTablePath = DBTests.getTablePath(mcfTableName);

        Table mcfTable = null;
        HashMap<String, String> cfMap = new HashMap<String, String>();
        cfMap.put("cf1", "a.b");
        cfMap.put("cf2", "x.y");
        cfMap.put("cf3", "x.y.z");
        try {
            mcfTable = DBTests.createOrReplaceTable(mcfTableName, cfMap);
        }
        catch (Exception e) {
            _logger.error("Failed to create table " + mcfTablePath);
            throw e;
        }

        // Written before any rule is set and before auditing is enabled, so this put succeeds and
        // gives the later mutations an existing row. It also makes a.b.d equal 15, the value the
        // checkAndMutate condition tests.
        Document putRec = MapRDBImpl.newDocument();
        putRec.set("a.b.c", "Value1")
                .set("a.b.d", 15)
                .set("c.d","Value2")
                .set("x.y.z.a","Value3")
                .set("x.y.w",20)
                .set("x.y.a",true);

        // Unlike the other tests, the put is not wrapped in try/catch. A failure here ends the
        // test before any rules are set.
        mcfTable.insertOrReplace("r1", putRec);
        System.out.println("Put r1 succeeded");
        mcfTable.flush();

        //Simulate failed ACE check
        DBTests.setCFAce(mcfTablePath, "default", Dbserver.DBAccessType.FamilyReadData, "!u:root");

        // cf1 read and write are granted to root outright. The only cf1 denial is the field rule
        // on d set below, so other cf1 fields stay accessible.
        DBTests.setCFAce(mcfTablePath, "cf1", Dbserver.DBAccessType.FamilyReadData, "u:root");

        DBTests.setCFAce(mcfTablePath, "cf1", Dbserver.DBAccessType.FamilyWriteData, "u:root");

        DBTests.setFieldAce(mcfTablePath, "cf1", "d", Dbserver.DBAccessType.ColumnWriteData, "!u:root");
        //Simulate failed ACE check
        DBTests.setCFAce(mcfTablePath, "cf2", Dbserver.DBAccessType.FamilyReadData, "!u:root");

        // cf3 writes are denied at family level, and cf2 reads at family level. Together with the
        // default read denial, each of the four mutations below hits one rule.
        DBTests.setCFAce(mcfTablePath, "cf3", Dbserver.DBAccessType.FamilyWriteData, "!u:root");

        //Now that ACEs are setup, enable auditing
        DBTests.EnableJSONTableAuditing(mcfTablePath.toString());
        // Deletes every audit file again after enabling auditing, so records from the earlier put
        // and rule changes are gone. Only the four mutations below remain to be counted.
        String delCmd = "hadoop fs -rm /var/mapr/local/" + nodeName + "/audit/5660/DBAudit*";
        DBTests.ExecuteShellCmd(delCmd);
        DocumentMutation dm = null;

        dm = MapRDBImpl.newMutation();
        //Append not allowed to Column Family Default
        dm.append("c.d", "Value2");
        try {
            mcfTable.update("r1", dm);
            mcfTable.flush();
            Assert.fail();
        } catch(Exception e) {
            _logger.info("Failed to append to c.d : " + e.getMessage(), e);
        }

        dm = MapRDBImpl.newMutation();
        // Field d in cf1 is denied for writes, so this increment must fail and is expected to log
        // a cf1 d PUT record.
        dm.increment("a.b.d", 5);
        try {
            mcfTable.update("r1", dm);
            mcfTable.flush();
            Assert.fail();
        } catch(Exception e) {
            _logger.info("Failed to increment a.b.d : " + e.getMessage(), e);
        }

        dm = MapRDBImpl.newMutation();
        dm.increment("x.y.w", 5);
        // The condition reads a.b paths in cf1, which is readable, while the mutation increments
        // x.y.w in cf2, whose reads are denied. The test expects the call to fail and a cf2 GET
        // record with status 13.
        QueryCondition cond = MapRDBImpl.newCondition()
                .and()
                .notExists("a.b.x")
                .is("a.b.d", QueryCondition.Op.EQUAL, 15)
                .close()
                .build();
        try {
            mcfTable.checkAndMutate("r1", cond, dm);
            mcfTable.flush();
            Assert.fail();

        } catch(Exception e) {
            _logger.debug("Failed to increment a.b.d:" + e.getMessage(), e);
        }

        dm = MapRDBImpl.newMutation();
        // cf3 writes are denied, so this append must fail and is expected to log a cf3 PUT record.
        dm.append("x.y.z.a", "Value3");
        try {
            mcfTable.update("r1", dm);
            mcfTable.flush();
            Assert.fail();
        } catch(Exception e) {
            _logger.debug("Failed to append x.y.z.a: " + e.getMessage(), e);
        }

        flushAuditLogs();
        String cmd = "hadoop fs -cat /var/mapr/local/" + nodeName + "/audit/5660/DBAudit*.json";
        String output = DBTests.ExecuteShellCmd(cmd);
        String auditDocs[]  = output.split("\n");
        List<Document> putList = new ArrayList<Document>();
        List<Document> getList = new ArrayList<Document>();
        // Splits the records into PUT and GET lists so that each list can be checked with its own
        // expected count.
        for (String auditDoc : auditDocs) {
            Document auditDocument = Json.newDocument(auditDoc);
            if (auditDocument.getString("operation").equals("DB_PUT")) {
                putList.add(auditDocument);
            } else if (auditDocument.getString("operation").equals("DB_GET")) {
                getList.add(auditDocument);
            }
        }

        int cnt = 0;
        //Validate PUT statements
        for (Document d : putList) {
            // Validate the column families and qualifiers
            String cf = d.getString("columnFamily");
            String qual = d.getString("columnQualifier");
            Double status = d.getDouble("status");
            // A switch on a null String throws NullPointerException, so PUT records that carry no
            // family are skipped rather than checked.
            if (cf == null) {
                continue;
            }
            // A cf1 record must name d. cf3 records are counted without a qualifier check. cf2 and
            // default PUT records are accepted but not counted.
            switch (cf) {
                case "cf1":
                    Assert.assertEquals("d", qual);
                    cnt += 1;
                    break;
                case "cf2":
                    break;
                case "cf3":
                    cnt += 1;
                    break;
                case "default":
                    break;
                default:
                    _logger.error("Invalid CF: " + cf + ", invalid Qualifier: " + qual);
                    assert (false);
            }
        }
        // 2 is the denied cf1 d increment plus the denied cf3 append.
        assert (cnt == 2);
        cnt = 0;
        //Validate GET statements
        for (Document d : getList) {
            // Validate the column families and qualifiers
            String cf = d.getString("columnFamily");
            String qual = d.getString("columnQualifier");
            Double status = d.getDouble("status");
            switch (cf) {
                case "cf1":
                case "cf3":
                   //No Get for Column Families cf1 and cf3
                    break;
                case "cf2":
                    assert (status == 13);
                    cnt += 1;
                    break;
                case "default":
                    // Default GET records that carry a qualifier are accepted without counting.
                    // Only the family-level record with a null qualifier counts, and its status
                    // must be 13.
                    if (qual == null) {
                        assert (status == 13);
                        cnt += 1;
                    }
                    break;
                default:
                    _logger.error("Invalid CF: " + cf + ", invalid Qualifier: " + qual);
                    assert (false);
            }
        }
        //GET for Column Family default and invalid document get in CF2
        //are expected.
        assert (cnt == 2);
        // Closed only after all checks pass. A failed assertion above leaves this table open until
        // it is replaced in the next test.
        mcfTable.close();
    }
}
