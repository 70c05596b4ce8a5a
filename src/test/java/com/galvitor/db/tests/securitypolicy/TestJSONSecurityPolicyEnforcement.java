/*
 * Cluster integration tests for security-policy enforcement on JSON tables. Each test drives the
 * cluster through command-line tools run by TestCluster: it tags volumes, tables, column families
 * or single fields with one of three policies, or changes a volume's enforcement mode, and waits
 * for the change to spread. It then inserts, replaces, deletes, gets, scans or scans an index
 * through the JSON table API, and asserts which operations succeed, which are denied and which
 * leave denied fields out of results. The @BeforeClass method creates or updates the shared
 * policies and six volumes, and @AfterClass removes the volumes. Helpers turn each data
 * operation's outcome into a code (0 success, 1 access denied, 2 other DB error, 3 document
 * exists) and compare it with the caller's expected code. Audit tests instead expect success and
 * look in recent audit log lines for an access-denied record naming the denying policy, stamped
 * after a captured instant.
 */
package com.galvitor.db.tests.securitypolicy;

import com.galvitor.db.JsonTable;
import com.galvitor.db.Table;
import com.galvitor.db.exceptions.AccessDeniedException;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.db.util.MutationParser;
import com.galvitor.fs.utils.ssh.RunCommand;
import com.galvitor.fs.utils.ssh.TestCluster;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedExceptionAction;
import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentReader;
import org.ojai.DocumentStream;
import org.ojai.store.DocumentMutation;
import org.ojai.store.exceptions.DocumentExistsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Belongs to the ClusterTest category, which lets runners include or exclude it; every test needs
 * a live cluster reachable through TestCluster and takes minutes because of the fixed waits.
 */
@Category({ClusterTest.class})
public class TestJSONSecurityPolicyEnforcement extends BaseTest {
    private static final Logger _logger = LoggerFactory.getLogger(TestJSONSecurityPolicyEnforcement.class);

    // Volume names and their mount paths are static because the @BeforeClass method fills them
    // once and every test instance reads them; each path is the test root joined to the volume
    // name with a slash.
    private static String VOLUME_TAGGED_OK;
    private static String VOLUME_TAGGED_NOACCESS;
    private static String VOLUME_UNTAGGED;
    private static String VOLUME_UNTAGGED_POLICYACEONLY;
    private static String VOLUME_TAGGED_OK_PATH;
    private static String VOLUME_TAGGED_NOACCESS_PATH;
    private static String VOLUME_UNTAGGED_PATH;
    private static String VOLUME_UNTAGGED_POLICYACEONLY_PATH;
    private static String VOLUME_NOWIREENCRYPTION;
    private static String VOLUME_NOWIREENCRYPTION_PATH;
    private static String VOLUME_TAGGED_OK_POLICYACEONLY;
    private static String VOLUME_TAGGED_OK_POLICYACEONLY_PATH;
    // Names of the three policies prep sets up: the OK policy gives read and write to root only,
    // the NOTALLOWED policy gives them to everyone except root, and the PUBLIC policy uses the ACE
    // p for both.
    private static String SECURITY_POLICY_ENFORCE_OK;
    private static String SECURITY_POLICY_ENFORCE_NOTALLOWED;
    private static String SECURITY_POLICY_ENFORCE_PUBLIC;
    // Column family name passed to the cf edit and column policy commands when a test targets the
    // table's default family.
    private static String defaultCFName;
    // Pattern an audit log line must fully match in checkAuditLogs; assigned in prep because it
    // embeds the NOTALLOWED policy name.
    private static String REGEX_AUDIT_MATCH;

    // When true, checkAuditLogs prints the window start, every scanned log line and every parsed
    // record time to standard error, which helps diagnose time-window mismatches.
    private static boolean DEBUG_AUDIT_TIME = false;

    // Selects the write call the insert helpers make; insert rejects an _id that already exists
    // (reported as code 3 by insertDocumentId), while insertOrReplace writes either way.
    enum OpType {
        OP_INSERT,
        OP_REPLACE,
        OP_INSERTORREPLACE
    };

    // Builds shared cluster state once per class in a fixed order: names and paths, policy-service
    // master and audit settings, the three policies, a 45 s pause, the six volumes, then another
    // 45 s pause. Policies must exist before createTaggedVolume names them, and the pauses let
    // each batch take effect before the next step or any test uses it.
    @BeforeClass
    public static void prep() throws Exception {
        int exitCode = 0;

        // Policy and volume names are fixed strings, so reruns on the same cluster find and reuse
        // or replace the same objects.
        SECURITY_POLICY_ENFORCE_OK = "spenforceok";
        SECURITY_POLICY_ENFORCE_NOTALLOWED = "spenforcenotallowed";
        SECURITY_POLICY_ENFORCE_PUBLIC = "spenforcepublic";
        VOLUME_TAGGED_OK = "voltaggedok";
        VOLUME_TAGGED_OK_POLICYACEONLY = "voltaggedokpolaceonly";
        VOLUME_UNTAGGED = "voluntagged";
        VOLUME_UNTAGGED_POLICYACEONLY = "voluntaggedpolicyaceonly";
        VOLUME_TAGGED_NOACCESS = "voltaggednoaccess";
        VOLUME_NOWIREENCRYPTION = "volnowire";
        // The leading and trailing (.|\n)* let String.matches, which needs the whole input to
        // match, accept text around the JSON object. Between braces the line must contain, in this
        // order, a numeric AccessDeniedPolicyId, an AccessDeniedPolicyName equal to the NOTALLOWED
        // policy, a PolicyPmStatus of 13 and a status of 0, exactly as written.
        REGEX_AUDIT_MATCH = "(.|\\n)*\\{.+\"AccessDeniedPolicyId\":\\d.+\"AccessDeniedPolicyName\":\""+SECURITY_POLICY_ENFORCE_NOTALLOWED+"\".+\"PolicyPmStatus\":13.+\"status\":0.*\\}(.|\\n)*";
        // Paths are absolute under the shared test root, so every table path in the tests is built
        // as volume path, slash, table name.
        VOLUME_TAGGED_OK_PATH = DBTests.getTestRoot() + "/" + VOLUME_TAGGED_OK;
        VOLUME_TAGGED_OK_POLICYACEONLY_PATH = DBTests.getTestRoot() + "/" + VOLUME_TAGGED_OK_POLICYACEONLY;
        VOLUME_UNTAGGED_PATH = DBTests.getTestRoot() + "/" + VOLUME_UNTAGGED;
        VOLUME_UNTAGGED_POLICYACEONLY_PATH = DBTests.getTestRoot() + "/" + VOLUME_UNTAGGED_POLICYACEONLY;
        VOLUME_TAGGED_NOACCESS_PATH = DBTests.getTestRoot() + "/" + VOLUME_TAGGED_NOACCESS;
        VOLUME_NOWIREENCRYPTION_PATH = DBTests.getTestRoot() + "/" + VOLUME_NOWIREENCRYPTION;
        defaultCFName = "default";

        _logger.info("Setting CLDB to global PBS master");
        // Runs before any policy command, as its log line states, to make this cluster's CLDB the
        // policy-service master.
        DBTests.updatePolicyServiceMasterStatus();

        // Enable audit for live tests
        TestCluster.runCommand("maprcli audit cluster -enabled true; maprcli audit data -enabled true");
        // Sets the audit-only policy check to 0 as the baseline; the Global audit tests switch it
        // to 1 for their run and write 0 back in a finally block.
        TestCluster.runCommand("maprcli config save -values {\"cldb.pbs.audit.only.policy.check\":\"0\"}");

        // Passes audit test parameters to the node named by getHostName; the value 2 is handed to
        // the tool as is.
        TestCluster.runCommand("/opt/mapr/server/mrconfig -h "+ getHostName() + " audit setaudittestparams 2");

        _logger.info("Checking if security policy " + SECURITY_POLICY_ENFORCE_OK + " exists");
        // The info command's exit code serves as an existence probe: nonzero means the policy is
        // missing and gets created, zero means it exists and gets modified to the same ACEs and
        // flags. The modify branch for this policy also passes -wiresecurityenabled true.
        exitCode = TestCluster.runCommand("maprcli security policy info -columns policyname -name " + SECURITY_POLICY_ENFORCE_OK).getExitCode();
        if (exitCode != 0) {
            _logger.info("Security policy " + SECURITY_POLICY_ENFORCE_OK + " does not exist, creating");
            TestCluster.runCommand("maprcli security policy create -name " + SECURITY_POLICY_ENFORCE_OK + " -allowtagging true -accesscontrol Armed -readaces 'u:root' -writeaces 'u:root' -auditenabled true");
        } else {
            _logger.info("Security policy "+SECURITY_POLICY_ENFORCE_OK+" exists, setting allowtagging=true, accesscontrol=Armed, readaces|writeaces=u:root, auditenabled true");
            TestCluster.runCommand("maprcli security policy modify -name " + SECURITY_POLICY_ENFORCE_OK + " -wiresecurityenabled true -allowtagging true -accesscontrol Armed  -readaces 'u:root' -writeaces 'u:root' -auditenabled true");
        }

        _logger.info("Checking if security policy " + SECURITY_POLICY_ENFORCE_NOTALLOWED+" exists");
        // Same create-or-modify probe; the ACE '!u:root' for both read and write excludes root,
        // the opposite of the OK policy, so tagging anything with this policy flips root's
        // expected outcome in the tests.
        exitCode = TestCluster.runCommand("maprcli security policy info -columns policyname -name "+SECURITY_POLICY_ENFORCE_NOTALLOWED).getExitCode();
        if (exitCode != 0) {
            _logger.info("Security policy "+SECURITY_POLICY_ENFORCE_NOTALLOWED+" does not exist, creating");
            TestCluster.runCommand("maprcli security policy create -name " + SECURITY_POLICY_ENFORCE_NOTALLOWED + " -allowtagging true -accesscontrol Armed -readaces '!u:root' -writeaces '!u:root' -auditenabled true");
        } else {
            _logger.info("Security policy "+SECURITY_POLICY_ENFORCE_NOTALLOWED+" already exists, setting allowtagging=true, accesscontrol=Armed, readaces|writeaces=!u=root, auditenabled true");
            TestCluster.runCommand("maprcli security policy modify -name " + SECURITY_POLICY_ENFORCE_NOTALLOWED + " -allowtagging true -accesscontrol Armed -readaces '!u:root'  -writeaces '!u:root' -auditenabled true");
        }

        _logger.info("Checking if security policy " + SECURITY_POLICY_ENFORCE_PUBLIC+" exists");
        // Same probe for the policy whose read and write ACE is p; the audit helpers tag tables
        // with it while the denying tag sits on the volume, a column family or a column.
        exitCode = TestCluster.runCommand("maprcli security policy info -columns policyname -name "+SECURITY_POLICY_ENFORCE_PUBLIC).getExitCode();
        if (exitCode != 0) {
            _logger.info("Security policy "+SECURITY_POLICY_ENFORCE_PUBLIC+" does not exist, creating");
            TestCluster.runCommand("maprcli security policy create -name " + SECURITY_POLICY_ENFORCE_PUBLIC + " -allowtagging true -accesscontrol Armed -readaces p -writeaces p -auditenabled true");
        } else {
            _logger.info("Security policy "+SECURITY_POLICY_ENFORCE_PUBLIC+" exists, setting allowtagging=true, accesscontrol=Armed, readaces|writeaces=p, auditenabled true");
            TestCluster.runCommand("maprcli security policy modify -name " + SECURITY_POLICY_ENFORCE_PUBLIC + " -allowtagging true -accesscontrol Armed -readaces p -writeaces p -auditenabled true");
        }

        // Pause so the volume commands below see the policy changes; a 45 s wait follows nearly
        // every configuration command in this class, and dropping one lets the next check run
        // against the old settings.
        Thread.sleep(45000);

        // Each create helper removes a same-named volume first, so every run starts from freshly
        // created volumes.
        createUntaggedVolume(VOLUME_UNTAGGED, VOLUME_UNTAGGED_PATH);
        createUntaggedVolume(VOLUME_UNTAGGED_POLICYACEONLY, VOLUME_UNTAGGED_POLICYACEONLY_PATH);
        // Tagged volumes: two carry the OK policy and differ only in enforcement mode,
        // PolicyAceAndDataAce versus PolicyAceOnly; the third carries NOTALLOWED.
        // createTaggedVolume enables auditing on all three.
        createTaggedVolume(VOLUME_TAGGED_OK, VOLUME_TAGGED_OK_PATH, SECURITY_POLICY_ENFORCE_OK, "PolicyAceAndDataAce");
        createTaggedVolume(VOLUME_TAGGED_OK_POLICYACEONLY, VOLUME_TAGGED_OK_POLICYACEONLY_PATH, SECURITY_POLICY_ENFORCE_OK, "PolicyAceOnly");
        createTaggedVolume(VOLUME_TAGGED_NOACCESS, VOLUME_TAGGED_NOACCESS_PATH, SECURITY_POLICY_ENFORCE_NOTALLOWED, "PolicyAceAndDataAce");
        // This volume is created with wire security off; testResourceLevelWireEncryption expects a
        // table inside it to still report wire encryption coming from its policy.
        createUntaggedVolume(VOLUME_NOWIREENCRYPTION, VOLUME_NOWIREENCRYPTION_PATH, "-wiresecurityenabled false");

        // Wait for volume updates - important
        Thread.sleep(45000);

    }

    // Runs once after all tests and removes the six volumes by name; the exit codes of the remove
    // commands are ignored.
    @AfterClass
    public static void cleanup() throws Exception {
        removeVolume(VOLUME_UNTAGGED);
        removeVolume(VOLUME_UNTAGGED_POLICYACEONLY);
        removeVolume(VOLUME_TAGGED_OK);
        removeVolume(VOLUME_TAGGED_OK_POLICYACEONLY);
        removeVolume(VOLUME_TAGGED_NOACCESS);
        removeVolume(VOLUME_NOWIREENCRYPTION);
    }

    // Returns the host name handed to mrconfig in prep: the COMPUTERNAME environment variable if
    // set, else HOSTNAME, else the canonical name of the local address, which throws
    // UnknownHostException when the local host cannot be resolved.
    public static String getHostName() throws UnknownHostException {
        Map<String, String> env = System.getenv();

        if (env.containsKey("COMPUTERNAME"))
            return env.get("COMPUTERNAME");
        else if (env.containsKey("HOSTNAME"))
            return env.get("HOSTNAME");
        else
            return InetAddress.getLocalHost().getCanonicalHostName();
    }

    // Puts the OK volume back in PolicyAceAndDataAce, creates a table tagged with the OK policy
    // inside it and expects an insertOrReplace to succeed with code 0. The mode is set here
    // because other tests change this volume's mode.
    @Test
    public void testPutTableLevelEnforcementPolicyAceAndDataAce() throws Exception{
        String TABLE_NAME1_IN_VOLTAGGED_OK = "t1-voltaggedok";
        String tablePath1_in_voltaggedok = VOLUME_TAGGED_OK_PATH + "/" + TABLE_NAME1_IN_VOLTAGGED_OK;

        int exitCode = 0;

        // Create tables from tagged volumes
        TestCluster.runCommand("maprcli volume modify -name " + VOLUME_TAGGED_OK + " -enforcementmode PolicyAceAndDataAce");

        // Need to wait
        Thread.sleep(45000);

        // Table creation goes through the command line and must exit 0 before any data call is
        // made.
        String tableCreateCommand = "maprcli table create -path " + tablePath1_in_voltaggedok + " -tabletype json -securitypolicy " + SECURITY_POLICY_ENFORCE_OK;
        _logger.info("Running command " + tableCreateCommand);
        exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Writes a document that holds only _id id1; insertDocumentId opens and closes its own
        // handle.
        insertDocumentId(tablePath1_in_voltaggedok, "id1", 0, OpType.OP_INSERTORREPLACE);

        deleteTable(tablePath1_in_voltaggedok);
    }

    // Shows that a document-exists error and a policy denial get different codes. Under the OK
    // policy, inserting id1 gives 0 and inserting it again gives 3. After NOTALLOWED is added to
    // the table, inserting id1 again, inserting the new id2 and replacing id1 all give 1. So the
    // denial is what gets reported, even for an id that already exists.
    @Test
    public void testUpdateGetTableLevelEnforcement() throws Exception{
        String TABLE_NAME1A_IN_VOLTAGGED_OK = "t1a-voltaggedok";
        String tablePath1a_in_voltaggedok = VOLUME_TAGGED_OK_PATH + "/" + TABLE_NAME1A_IN_VOLTAGGED_OK;

        int exitCode = 0;

        // Create tables from tagged volumes
        TestCluster.runCommand("maprcli volume modify -name " + VOLUME_TAGGED_OK + " -enforcementmode PolicyAceAndDataAce");

        // Need to wait
        Thread.sleep(45000);

        String tableCreateCommand = "maprcli table create -path " + tablePath1a_in_voltaggedok + " -tabletype json -securitypolicy " + SECURITY_POLICY_ENFORCE_OK;
        _logger.info("Running command " + tableCreateCommand);
        exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        insertDocumentId(tablePath1a_in_voltaggedok, "id1", 0, OpType.OP_INSERT);
        // Second OP_INSERT of the same id is expected to fail with DocumentExistsException, which
        // insertDocumentId maps to 3.
        insertDocumentId(tablePath1a_in_voltaggedok, "id1", 3, OpType.OP_INSERT);

        // Adds NOTALLOWED next to the table's OK policy; the expectations of 1 below show root is
        // then refused although the OK policy is still attached.
        String addSecurityPolicyCommand = "maprcli table securitypolicy add -path " + tablePath1a_in_voltaggedok + " -securitypolicy " + SECURITY_POLICY_ENFORCE_NOTALLOWED;
        _logger.info("Running command "+addSecurityPolicyCommand);
        exitCode = TestCluster.runCommand(addSecurityPolicyCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait
        Thread.sleep(45000);

        // id1 exists and would give 3 if access were allowed, so the expected 1 confirms the
        // access check decides first.
        insertDocumentId(tablePath1a_in_voltaggedok, "id1", 1, OpType.OP_INSERT);
        insertDocumentId(tablePath1a_in_voltaggedok, "id2", 1, OpType.OP_INSERT);
        insertDocumentId(tablePath1a_in_voltaggedok, "id1", 1, OpType.OP_REPLACE);

        deleteTable(tablePath1a_in_voltaggedok);
    }

    // Same setup as the first put test. It then adds NOTALLOWED to the table and expects the next
    // insertOrReplace of id1, which succeeded before, to fail with code 1.
    @Test
    public void testPutTableLevelEnforcementAccessDenied() throws Exception{
        int exitCode = 0;

        String TABLE_NAME2_IN_VOLTAGGED_OK = "t2-voltaggedok";
        String tablePath2_in_voltaggedok = VOLUME_TAGGED_OK_PATH + "/" + TABLE_NAME2_IN_VOLTAGGED_OK;

        // Create tables from tagged volumes
        TestCluster.runCommand("maprcli volume modify -name " + VOLUME_TAGGED_OK + " -enforcementmode PolicyAceAndDataAce");

        // Need to wait
        Thread.sleep(45000);

        String tableCreateCommand = "maprcli table create -path " + tablePath2_in_voltaggedok + " -tabletype json -securitypolicy " + SECURITY_POLICY_ENFORCE_OK;
        _logger.info("Running command " + tableCreateCommand);
        exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        insertDocumentId(tablePath2_in_voltaggedok, "id1", 0, OpType.OP_INSERTORREPLACE);

        String addSecurityPolicyCommand = "maprcli table securitypolicy add -path " + tablePath2_in_voltaggedok + " -securitypolicy " + SECURITY_POLICY_ENFORCE_NOTALLOWED;
        _logger.info("Running command "+addSecurityPolicyCommand);
        exitCode = TestCluster.runCommand(addSecurityPolicyCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait
        Thread.sleep(45000);

        _logger.info("Verifying that inserting a row into the table is denied");
        // Only code 1 passes; a plain DBException would give 2 and fail the assertion.
        insertDocumentId(tablePath2_in_voltaggedok, "id1", 1, OpType.OP_INSERTORREPLACE);

        deleteTable(tablePath2_in_voltaggedok);
    }

    // Takes one table in the OK volume through a series of column-family permission, table policy
    // and enforcement mode changes, checking inserts and deletes after each and waiting 45 s after
    // every change. As the expected codes show, PolicyAceAndDataAce refuses when either the family
    // permissions or a table policy exclude root. PolicyAceOnly ignores the family permissions,
    // and DataAceOnly ignores the table policies. The volume ends in PolicyAceAndDataAce.
    @Test
    public void testPutTableLevelEnforcementPolicyAceOnly() throws Exception{
        int exitCode = 0;

        String TABLE_NAME3_IN_VOLTAGGED_OK = "t3-voltaggedok";
        String tablePath3_in_voltaggedok = VOLUME_TAGGED_OK_PATH + "/" + TABLE_NAME3_IN_VOLTAGGED_OK;

        // Create tables from tagged volumes
        String volumeModifyCommand = "maprcli volume modify -name " + VOLUME_TAGGED_OK + " -enforcementmode PolicyAceAndDataAce";
        _logger.info("Running command " + volumeModifyCommand);
        exitCode = TestCluster.runCommand(volumeModifyCommand).getExitCode();
        Assert.assertEquals(0,exitCode);

        // Need to wait
        Thread.sleep(45000);

        String tableCreateCommand = "maprcli table create -path " + tablePath3_in_voltaggedok + " -tabletype json -securitypolicy " + SECURITY_POLICY_ENFORCE_OK;
        _logger.info("Running command " + tableCreateCommand);
        exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        _logger.info("Verifying that inserting to "+tablePath3_in_voltaggedok+" initially succeeds");
        // Three rows are written so later steps have existing ids; id3 is deleted at once while
        // the table still allows root.
        insertDocumentId(tablePath3_in_voltaggedok, "id1", 0, OpType.OP_INSERTORREPLACE);
        insertDocumentId(tablePath3_in_voltaggedok, "id2", 0, OpType.OP_INSERTORREPLACE);
        insertDocumentId(tablePath3_in_voltaggedok, "id3", 0, OpType.OP_INSERTORREPLACE);

        _logger.info("Verifying that deleting from "+tablePath3_in_voltaggedok+" initially succeeds");
        deleteRow(tablePath3_in_voltaggedok, "id3", 0);

        // Denies root read, write and traverse on the default column family while the table's OK
        // policy still admits root; under PolicyAceAndDataAce the insert and delete of id2 below
        // must fail with 1.
        String tableCfEditCommand = "maprcli table cf edit -path " + tablePath3_in_voltaggedok + " -cfname "+defaultCFName+ " -readperm '!u:root'  -writeperm '!u:root' -traverseperm '!u:root'";
        _logger.info("Running command " + tableCfEditCommand);
        exitCode = TestCluster.runCommand(tableCfEditCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait
        Thread.sleep(45000);

        _logger.info("Verifying that inserting a row into "+tablePath3_in_voltaggedok+" is now denied");
        insertDocumentId(tablePath3_in_voltaggedok, "id2", 1, OpType.OP_INSERTORREPLACE);

        _logger.info("Verifying that deleting from "+tablePath3_in_voltaggedok+" is now denied");
        deleteRow(tablePath3_in_voltaggedok, "id2", 1);

        // After switching to PolicyAceOnly, the insert of id3 is expected to succeed although the
        // family permissions still exclude root.
        String volumeModifyCommand2 = "maprcli volume modify -name " + VOLUME_TAGGED_OK + " -enforcementmode PolicyAceOnly";
        _logger.info("Running command " + volumeModifyCommand2);
        exitCode = TestCluster.runCommand(volumeModifyCommand2).getExitCode();
        Assert.assertEquals(0,exitCode);

        // Need to wait
        Thread.sleep(45000);

        _logger.info("Verifying that inserting a row into "+tablePath3_in_voltaggedok+" is now allowed in PolicyAceOnly mode");
        insertDocumentId(tablePath3_in_voltaggedok, "id3", 0, OpType.OP_INSERTORREPLACE);

        // Adding NOTALLOWED to the table makes both a new insert (id4a) and the delete of id3,
        // written just before, fail with 1 in PolicyAceOnly mode.
        String tableAddSecurityPolicyCommand = "maprcli table securitypolicy add -path " + tablePath3_in_voltaggedok + " -securitypolicy " + SECURITY_POLICY_ENFORCE_NOTALLOWED;
        _logger.info("Running command "+tableAddSecurityPolicyCommand);
        exitCode = TestCluster.runCommand(tableAddSecurityPolicyCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait
        Thread.sleep(45000);

        _logger.info("Verifying that inserting a row into "+tablePath3_in_voltaggedok+" fails in PolicyAceOnly mode since it is disallowed by policy");
        insertDocumentId(tablePath3_in_voltaggedok, "id4a", 1, OpType.OP_INSERTORREPLACE);

        _logger.info("Verifying that deleting a row from "+tablePath3_in_voltaggedok+" fails in PolicyAceOnly mode since it is disallowed by policy");
        deleteRow(tablePath3_in_voltaggedok, "id3", 1);

        // In DataAceOnly mode the denying family permissions decide; the test expects code 1 for
        // the insert of id5 and also for its delete, although no step wrote id5.
        String volumeModifyCommand3 = "maprcli volume modify -name " + VOLUME_TAGGED_OK + " -enforcementmode DataAceOnly";
        _logger.info("Running command " + volumeModifyCommand3);
        exitCode = TestCluster.runCommand(volumeModifyCommand3).getExitCode();
        Assert.assertEquals(0,exitCode);

        // Need to wait
        Thread.sleep(45000);

        _logger.info("Verifying that inserting a row into "+tablePath3_in_voltaggedok+" initially fails in DataAceOnly mode since it is disallowed by data ACE");
        insertDocumentId(tablePath3_in_voltaggedok, "id5", 1, OpType.OP_INSERTORREPLACE);

        _logger.info("Verifying that deleting a row from "+tablePath3_in_voltaggedok+" fails in DataAceOnly mode since it is disallowed by data ACE");
        deleteRow(tablePath3_in_voltaggedok, "id5", 1);

        // Restoring root on the family permissions lets id6 through in DataAceOnly mode even
        // though NOTALLOWED is still attached to the table.
        String tableCfEditCommand2 = "maprcli table cf edit -path " + tablePath3_in_voltaggedok + " -cfname "+defaultCFName+ " -readperm 'u:root'  -writeperm 'u:root' -traverseperm 'u:root'";
        _logger.info("Running command " + tableCfEditCommand2);
        exitCode = TestCluster.runCommand(tableCfEditCommand2).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait
        Thread.sleep(45000);

        _logger.info("Verifying that inserting a row into "+tablePath3_in_voltaggedok+" now succeeds in DataAceOnly mode since it is allowed by data ACE");
        insertDocumentId(tablePath3_in_voltaggedok, "id6", 0, OpType.OP_INSERTORREPLACE);

        // Back in PolicyAceAndDataAce the table policy counts again, so id7 with the default three
        // fields is refused. Removing NOTALLOWED afterwards lets id8 through.
        String volumeModifyCommand4 = "maprcli volume modify -name " + VOLUME_TAGGED_OK + " -enforcementmode PolicyAceAndDataAce";
        _logger.info("Running command " + volumeModifyCommand4);
        exitCode = TestCluster.runCommand(volumeModifyCommand4).getExitCode();
        Assert.assertEquals(0,exitCode);

        // Need to wait
        Thread.sleep(45000);

        _logger.info("Verifying that inserting a row into "+tablePath3_in_voltaggedok+" fails in PolicyAceAndDataAce mode since it is disallowed by policy");
        insertDocumentDefaultContents(tablePath3_in_voltaggedok, "id7", 1, OpType.OP_INSERTORREPLACE);

        String tableRemoveSecurityPolicyCommand = "maprcli table securitypolicy remove -path " + tablePath3_in_voltaggedok + " -securitypolicy " + SECURITY_POLICY_ENFORCE_NOTALLOWED;
        _logger.info("Running command "+tableRemoveSecurityPolicyCommand);
        exitCode = TestCluster.runCommand(tableRemoveSecurityPolicyCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait
        Thread.sleep(45000);

        _logger.info("Verifying that inserting a row into "+tablePath3_in_voltaggedok+" now succeeds since it is allowed by both data and policy ACE");
        insertDocumentId(tablePath3_in_voltaggedok, "id8", 0, OpType.OP_INSERTORREPLACE);

        deleteTable(tablePath3_in_voltaggedok);
    }

    // Uses the volume prep created in PolicyAceOnly mode, so no mode change or initial wait is
    // made. A write permission excluding root on the default column family does not stop the
    // insert or delete of id2. After NOTALLOWED is added to the table, the insert of id4a and the
    // delete of id3 both fail with 1.
    @Test
    public void testPutEnforcementPolicyAceOnly()  throws Exception{
        int exitCode = 0;

        String TABLE_NAME3A_IN_VOLTAGGED_OK_POLICYACEONLY = "t3a-voltaggedok";
        String tablePath3_in_voltaggedok_polaceonly = VOLUME_TAGGED_OK_POLICYACEONLY_PATH + "/" + TABLE_NAME3A_IN_VOLTAGGED_OK_POLICYACEONLY;

        String tableCreateCommand = "maprcli table create -path " + tablePath3_in_voltaggedok_polaceonly + " -tabletype json -securitypolicy " + SECURITY_POLICY_ENFORCE_OK;
        _logger.info("Running command " + tableCreateCommand);
        exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Only the write permission is changed; read and traverse on the family keep their
        // defaults.
        String tableCfEditCommand = "maprcli table cf edit -path " + tablePath3_in_voltaggedok_polaceonly + " -cfname "+defaultCFName+ " -writeperm '!u:root'";
        _logger.info("Running command " + tableCfEditCommand);
        exitCode = TestCluster.runCommand(tableCfEditCommand).getExitCode();
        Assert.assertEquals(0,exitCode);

        // Need to wait
        Thread.sleep(45000);

        _logger.info("Verifying that inserting a row into "+tablePath3_in_voltaggedok_polaceonly+" is allowed");
        insertDocumentId(tablePath3_in_voltaggedok_polaceonly, "id2", 0, OpType.OP_INSERTORREPLACE);

        _logger.info("Verifying that deleting from "+tablePath3_in_voltaggedok_polaceonly+" is allowed");
        deleteRow(tablePath3_in_voltaggedok_polaceonly, "id2", 0);

        String tableAddSecurityPolicyCommand = "maprcli table securitypolicy add -path " + tablePath3_in_voltaggedok_polaceonly + " -securitypolicy " + SECURITY_POLICY_ENFORCE_NOTALLOWED;
        _logger.info("Running command "+tableAddSecurityPolicyCommand);
        exitCode = TestCluster.runCommand(tableAddSecurityPolicyCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait
        Thread.sleep(45000);

        _logger.info("Verifying that inserting a row into "+tablePath3_in_voltaggedok_polaceonly+" fails in PolicyAceOnly mode since it is disallowed by policy");
        insertDocumentId(tablePath3_in_voltaggedok_polaceonly, "id4a", 1, OpType.OP_INSERTORREPLACE);

        _logger.info("Verifying that deleting a row from "+tablePath3_in_voltaggedok_polaceonly+" fails in PolicyAceOnly mode since it is disallowed by policy");
        deleteRow(tablePath3_in_voltaggedok_polaceonly, "id3", 1);
    }

    // Scan checks on a table under the OK policy in the untagged volume, with fields a, b and c
    // stored in three column families. A scan first returns all three. Once NOTALLOWED is on mycf2
    // alone, it returns a and b with no c map. Once NOTALLOWED is on the whole table, it fails
    // with AccessDeniedException.
    @Test
    public void testScanTableAndCfLevelEnforcement() throws Exception{
        int exitCode = 0;

        String TABLE_NAME4_IN_VOLUNTAGGED = "t4-voluntagged";
        String tablePath4_in_voluntagged = VOLUME_UNTAGGED_PATH + "/" + TABLE_NAME4_IN_VOLUNTAGGED;

        String tableCreateCommand = "maprcli table create -path " + tablePath4_in_voluntagged + " -tabletype json -securitypolicy " + SECURITY_POLICY_ENFORCE_OK;
        _logger.info("Running command " + tableCreateCommand);
        exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // create CF1 and CF2
        String tableCf1CreateCommand = "maprcli table cf create -path " + tablePath4_in_voluntagged + " -cfname mycf -jsonpath b -force true";
        _logger.info("Running command " + tableCf1CreateCommand);
        exitCode = TestCluster.runCommand(tableCf1CreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);
        String tableCf2CreateCommand = "maprcli table cf create -path " + tablePath4_in_voluntagged + " -cfname mycf2 -jsonpath c -force true";
        _logger.info("Running command " + tableCf2CreateCommand);
        exitCode = TestCluster.runCommand(tableCf2CreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait for table updates
        Thread.sleep(45000);

        _logger.info("Inserting row 1  into the table");
        // Dotted names create nested maps, giving the row {a:{x:true}, b:{y:"hello"},
        // c:{x1:"aaa"}}, the exact shape validateScanOk and validateScanCf3Denied walk.
        Document d = MapRDBImpl.newDocument();
        d.set("a.x", true);
        d.set("b.y", "hello");
        d.set("c.x1","aaa");

        JsonTable table4 = MapRDBImpl.getTable(tablePath4_in_voluntagged);
        insertDocumentContents(tablePath4_in_voluntagged, table4, "id1", d, 0, OpType.OP_INSERTORREPLACE);

        // scan should return all cfs
        _logger.info("Verifying that all CF's are returned");
        // Each DocumentReader is one row; with the single row id1 the loop body runs once.
        Iterator<DocumentReader> iterOK = table4.find().documentReaders().iterator();
        while (iterOK.hasNext()) {
            DocumentReader reader = iterOK.next();
            validateScanOk(table4, reader);
        }
        // The handle is closed before the policy change and a new one is opened after the wait, so
        // each phase reads through a fresh table object.
        table4.close();

        // Attaches NOTALLOWED only to mycf2, the family holding the c subtree, leaving the
        // table-level OK policy in place.
        String spCf2Command = "maprcli table cf securitypolicy add -securitypolicy " + SECURITY_POLICY_ENFORCE_NOTALLOWED + " -path " + tablePath4_in_voluntagged + " -cfname mycf2";
        _logger.info("Running command " + spCf2Command);
        exitCode = TestCluster.runCommand(spCf2Command).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait for table updates
        Thread.sleep(45000);

        table4 = MapRDBImpl.getTable(tablePath4_in_voluntagged);

        // scan should not return mycf2
        _logger.info("Verifying that denied CF is not returned");
        Iterator<DocumentReader> iterCfDenied = table4.find().documentReaders().iterator();
        while (iterCfDenied.hasNext()) {
            DocumentReader reader = iterCfDenied.next();
            validateScanCf3Denied(table4, reader);
        }
        table4.close();

        // Attaches NOTALLOWED to the table itself; from here on the whole table is expected to be
        // unreadable for root.
        String spTableCommand = "maprcli table securitypolicy add -securitypolicy " + SECURITY_POLICY_ENFORCE_NOTALLOWED + " -path " + tablePath4_in_voluntagged;
        _logger.info("Running command " + spTableCommand);
        exitCode = TestCluster.runCommand(spTableCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait for table updates
        Thread.sleep(45000);
        _logger.info("Verifying that access to table is denied");
        table4 = MapRDBImpl.getTable(tablePath4_in_voluntagged);

        // exitCode is reused as an outcome code: 0 if iteration completes, 1 on
        // AccessDeniedException, 2 on another DBException, and only 1 passes. find() is called
        // before the try, so only exceptions raised while iterating are classified here.
        exitCode = 0;
        Iterator<DocumentReader> iterTableDenied = table4.find().documentReaders().iterator();
        try {
            while (iterTableDenied.hasNext()) {
                DocumentReader reader = iterTableDenied.next();
            }
        } catch (AccessDeniedException a){
            _logger.info("Obtained Access Denied Exception");
            exitCode = 1;
        } catch (DBException e) {
            _logger.info("Obtained DB Exception");
            exitCode = 2;
        }
        Assert.assertEquals(1, exitCode);
        table4.close();

        deleteTable(tablePath4_in_voluntagged);
    }

    // Point-get version of the scan test. findById on id1 first returns a.x, b.y and c.x1. Once
    // mycf2 carries NOTALLOWED, it returns null for c.x1 while a.x and b.y remain. Once the table
    // carries NOTALLOWED, it throws AccessDeniedException.
    @Test
    public void testGetTableAndCfLevelEnforcement() throws Exception{
        int exitCode = 0;

        String TABLE_NAME5_IN_VOLUNTAGGED = "t5-voluntagged";
        String tablePath5_in_voluntagged = VOLUME_UNTAGGED_PATH + "/" + TABLE_NAME5_IN_VOLUNTAGGED;

        // Create table with default policy (allow at table level)
        // Then create column families - deny specific cf for specific user
        String tableCreateCommand = "maprcli table create -path " + tablePath5_in_voluntagged + " -tabletype json -securitypolicy " + SECURITY_POLICY_ENFORCE_OK;
        _logger.info("Running command " + tableCreateCommand);
        exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // create CF1 and CF2
        String tableCf1CreateCommand = "maprcli table cf create -path " + tablePath5_in_voluntagged + " -cfname mycf -jsonpath b -force true";
        _logger.info("Running command " + tableCf1CreateCommand);
        exitCode = TestCluster.runCommand(tableCf1CreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);
        String tableCf2CreateCommand = "maprcli table cf create -path " + tablePath5_in_voluntagged + " -cfname mycf2 -jsonpath c -force true";
        _logger.info("Running command " + tableCf2CreateCommand);
        exitCode = TestCluster.runCommand(tableCf2CreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait
        Thread.sleep(45000);

        _logger.info("Inserting row 1  into the table");
        Document d = MapRDBImpl.newDocument();
        d.set("a.x", true);
        d.set("b.y", "hello");
        d.set("c.x1", "aaa");

        JsonTable table5 = MapRDBImpl.getTable(tablePath5_in_voluntagged);

        insertDocumentContents(tablePath5_in_voluntagged, table5, "id1", d, 0, OpType.OP_INSERTORREPLACE);

        // can select all from mycf and mycf2
        _logger.info("Verifying that all CF's are returned by GET");
        // The returned Document is named reader but is a plain document; its getters take dotted
        // paths into the nested maps.
        Document reader = table5.findById("id1");
        Assert.assertTrue(reader.getBoolean("a.x"));
        Assert.assertEquals("hello", reader.getString("b.y"));
        Assert.assertEquals("aaa", reader.getString("c.x1"));
        table5.close();

        // add denying policy to mycf2
        String spCf2Command = "maprcli table cf securitypolicy add -securitypolicy " + SECURITY_POLICY_ENFORCE_NOTALLOWED + " -path " + tablePath5_in_voluntagged + " -cfname mycf2";
        _logger.info("Running command " + spCf2Command);
        exitCode = TestCluster.runCommand(spCf2Command).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait
        Thread.sleep(45000);

        table5 = MapRDBImpl.getTable(tablePath5_in_voluntagged);

        // get on row must fail to return mycf2
        _logger.info("Verifying that denied CF is not returned");
        reader = table5.findById("id1");
        Assert.assertTrue(reader.getBoolean("a.x"));
        Assert.assertEquals("hello", reader.getString("b.y"));
        // A field from a denied column family is left out of the returned document rather than
        // raising an error, so getString yields null.
        Assert.assertNull(reader.getString("c.x1"));
        table5.close();

        // Add security policy disallowing access to the table
        String spTableCommand = "maprcli table securitypolicy add -securitypolicy " + SECURITY_POLICY_ENFORCE_NOTALLOWED + " -path " + tablePath5_in_voluntagged;
        _logger.info("Running command " + spTableCommand);
        exitCode = TestCluster.runCommand(spTableCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait
        Thread.sleep(45000);

        _logger.info("Verifying that access to table is denied");
        table5 = MapRDBImpl.getTable(tablePath5_in_voluntagged);

        // Get on row must fail due to the table level policy

        exitCode = 0;
        // Same outcome-code pattern as the scan test: 1 for AccessDeniedException, 2 for another
        // DBException, 0 if findById returns normally; only 1 passes.
        try{
            reader = table5.findById("id1");
        } catch(AccessDeniedException a){
            _logger.info("Obtained Access Denied Exception");
            exitCode = 1;
        } catch (DBException e) {
            _logger.info("Obtained DB Exception");
            exitCode = 2;
        }

        Assert.assertEquals(1, exitCode);
        table5.close();

        deleteTable(tablePath5_in_voluntagged);
    }

    // A table tagged with the OK policy sits in the volume created with wire security off, and
    // network encryption is also turned off on the table itself. It must still report
    // wireencryptionfrompolicies as "true" in table info and accept an insert.
    @Test
    public void testResourceLevelWireEncryption() throws Exception{
        String TABLE_NAME11 = "t11-ResourceWireEncryption";
        String tablePath11_in_volnowire = VOLUME_NOWIREENCRYPTION_PATH + "/" + TABLE_NAME11;

        int exitCode = 0;
        String tableCreateCommand = "maprcli table create -path " + tablePath11_in_volnowire + " -tabletype json -securitypolicy " + SECURITY_POLICY_ENFORCE_OK;
        _logger.info("Running command " + tableCreateCommand);
        exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Turns off network encryption at the level of the table path itself, on top of the
        // volume-level setting from prep; this wait is 60 s instead of the usual 45 s.
        String setNoWireEncryptCommand = "hadoop mfs -setnetworkencryption off " + tablePath11_in_volnowire;
        _logger.info("Running command " + setNoWireEncryptCommand);
        exitCode = TestCluster.runCommand(setNoWireEncryptCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait
        Thread.sleep(60000);

        String tableListCommand = "maprcli table info -path " + tablePath11_in_volnowire + " -json";
        _logger.info("Running command " + tableListCommand);
        String tableListOutput = TestCluster.runCommand(tableListCommand).getStdOut();
        // Double quotes become single quotes before parsing; org.json also reads single-quoted
        // names and strings, so the text still parses as long as no value contains a single quote
        // of its own.
        String tableListOutputJSONString = tableListOutput.replace("\"", "'");
        JSONObject tableListOutputJSONObject = new JSONObject(tableListOutputJSONString);
        // The data array holds one object per entry reported by table info. Each must have
        // wireencryptionfrompolicies equal to the string "true"; an empty array runs no assertion
        // in the loop.
        JSONArray tableList = tableListOutputJSONObject.getJSONArray("data");
        for (int i =0; i < tableList.length(); i++)
        {
            JSONObject tableProperty = tableList.getJSONObject(i);
            String policyTag = tableProperty.getString("wireencryptionfrompolicies");
            _logger.info("Comparing expected value of tag wireencryptionfrompolicies (true) with actual");
            Assert.assertEquals("true", policyTag);
        }

        insertDocumentId(tablePath11_in_volnowire, "id1", 0, OpType.OP_INSERTORREPLACE);

        deleteTable(tablePath11_in_volnowire);
    }

    // Column-level write checks on a table in the untagged volume. After field a.x of the default
    // family is tagged NOTALLOWED, every write whose document contains a.x is refused:
    // insertOrReplace and replace of id1, insert of id1a. Writes without a.x succeed (id2, id2a),
    // and deleting id1 and id2 succeeds. Setting a.x back to the OK policy then lets a write
    // containing a.x through.
    @Test
    public void testPutColumnLevelEnforcement() throws Exception {
        int exitCode = 0;
        String TABLE_NAME5_IN_VOLUNTAGGED = "t5a-voluntagged";
        String tablePath5_in_voluntagged = VOLUME_UNTAGGED_PATH + "/" + TABLE_NAME5_IN_VOLUNTAGGED;

        String tableCreateCommand = "maprcli table create -path " + tablePath5_in_voluntagged + " -tabletype json -securitypolicy " + SECURITY_POLICY_ENFORCE_OK;
        _logger.info("Running command " + tableCreateCommand);
        exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait
        Thread.sleep(45000);

        _logger.info("Inserting row 1  into the table");
        JsonTable table5 = MapRDBImpl.getTable(tablePath5_in_voluntagged);

        Document d = MapRDBImpl.newDocument();
        d.set("a.x", true);
        d.set("b.y", "hello");
        d.set("c.x1","aaa");

        insertDocumentContents(tablePath5_in_voluntagged, table5, "id1", d, 0, OpType.OP_INSERTORREPLACE);
        table5.close();

        // Attaches NOTALLOWED to the single field a.x in the default column family; the table's
        // own OK policy stays attached.
        String tableColumnCfCommand = "maprcli table cf column securitypolicy set -path " + tablePath5_in_voluntagged + " -cfname " + defaultCFName + " -name a.x -securitypolicy " + SECURITY_POLICY_ENFORCE_NOTALLOWED;
        _logger.info("Running command " + tableColumnCfCommand);
        exitCode = TestCluster.runCommand(tableColumnCfCommand).getExitCode();
        Assert.assertEquals(0,exitCode);

        // Need to wait
        Thread.sleep(45000);

        table5 = MapRDBImpl.getTable(tablePath5_in_voluntagged);

        // writes that touch a.x are denied
        Document d2 = MapRDBImpl.newDocument();
        d2.set("a.x", false);
        d2.set("b.y", "hello2");
        d2.set("c.x1","aaa2");

        // The expected 1 means the write as a whole raises AccessDeniedException because its
        // document carries a.x, even though b.y and c.x1 are untagged.
        insertDocumentContents(tablePath5_in_voluntagged, table5, "id1", d2, 1, OpType.OP_INSERTORREPLACE);

        Document d2a = MapRDBImpl.newDocument();
        d2a.set("a.x", true);
        d2a.set("b.y", "hello3");
        d2a.set("c.x1","aaa3");

        insertDocumentContents(tablePath5_in_voluntagged, table5, "id1a", d2a,1, OpType.OP_INSERT);

        Document d2b = MapRDBImpl.newDocument();
        d2b.set("a.x", true);
        d2b.set("b.y", "hello4");
        d2b.set("c.x1","aaa4");

        insertDocumentContents(tablePath5_in_voluntagged, table5, "id1", d2b, 1, OpType.OP_REPLACE);

        Document d3 = MapRDBImpl.newDocument();
        d3.set("b.y", "hello3");
        d3.set("c.x1","aaa3");

        // Same fields minus a.x, so the write never touches the tagged column and is expected to
        // succeed with 0.
        insertDocumentContents(tablePath5_in_voluntagged, table5, "id2", d3, 0, OpType.OP_INSERTORREPLACE);

        Document d3a = MapRDBImpl.newDocument();
        d3a.set("b.y", "hello4");
        d3a.set("c.x1","aaa4");

        insertDocumentContents(tablePath5_in_voluntagged, table5, "id2a", d3a, 0, OpType.OP_INSERT);

        Document d3b = MapRDBImpl.newDocument();
        d3b.set("b.y", "hello5");
        d3b.set("c.x1", "aaa5");

        insertDocumentContents(tablePath5_in_voluntagged, table5, "id2", d3b, 0, OpType.OP_REPLACE);

        // Both deletes are expected to succeed, including id1, which holds a.x; the tests only
        // expect column tags to refuse writes that carry the field.
        deleteRow(tablePath5_in_voluntagged, table5, "id1", 0);
        deleteRow(tablePath5_in_voluntagged, table5, "id2", 0);

        table5.close();

        // Re-tags a.x with the OK policy, so after the wait the same kind of write that failed
        // before is expected to succeed.
        String tableColumnCfCommand2 = "maprcli table cf column securitypolicy set -path " + tablePath5_in_voluntagged + " -cfname " + defaultCFName + " -name a.x -securitypolicy " + SECURITY_POLICY_ENFORCE_OK;
        _logger.info("Running command " + tableColumnCfCommand2);
        exitCode = TestCluster.runCommand(tableColumnCfCommand2).getExitCode();
        Assert.assertEquals(0,exitCode);

        // Need to wait
        Thread.sleep(45000);

        table5 = MapRDBImpl.getTable(tablePath5_in_voluntagged);

        Document d4 = MapRDBImpl.newDocument();
        d4.set("a.x", false);
        d4.set("b.y", "hello2");
        d4.set("c.x1","aaa2");

        insertDocumentContents(tablePath5_in_voluntagged, table5, "id1", d4, 0, OpType.OP_INSERTORREPLACE);

        table5.close();

        deleteTable(tablePath5_in_voluntagged);
    }

    // Column-level read checks on a table created without a policy. After c.x1 of the default
    // family is tagged NOTALLOWED, a point get returns null for c.x1. A scan then yields rows with
    // no c map at all, since x1 was that map's only field.
    @Test
    public void testScanNGetColumnLevelEnforcement() throws Exception{
        int exitCode = 0;

        String TABLE_NAME6_IN_VOLUNTAGGED = "t6-voluntagged";
        String tablePath6_in_voluntagged = VOLUME_UNTAGGED_PATH + "/" + TABLE_NAME6_IN_VOLUNTAGGED;

        // Unlike most tables here it gets no -securitypolicy, so the column tag set later is the
        // only policy attached directly to this table.
        String tableCreateCommand = "maprcli table create -path " + tablePath6_in_voluntagged + " -tabletype json";
        _logger.info("Running command " + tableCreateCommand);
        exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait
        Thread.sleep(45000);

        _logger.info("Inserting row 1  into the table");
        Document d = MapRDBImpl.newDocument();
        d.set("a.x", true);
        d.set("b.y", "hello");
        d.set("c.x1","aaa");

        JsonTable table6 = MapRDBImpl.getTable(tablePath6_in_voluntagged);

        insertDocumentContents(tablePath6_in_voluntagged, table6, "id1", d, 0, OpType.OP_INSERTORREPLACE);

        _logger.info("Verifying that all columns are returned using SCAN");
        Iterator<DocumentReader> iterOK = table6.find().documentReaders().iterator();
        while (iterOK.hasNext()) {
            DocumentReader r = iterOK.next();
            validateScanOk(table6, r);
        }

        // Closing and reopening between scan and get gives each read path its own handle.
        table6.close();
        table6 = MapRDBImpl.getTable(tablePath6_in_voluntagged);

        _logger.info("Verifying that all columns are returned using GET");
        Document reader = table6.findById("id1");
        Assert.assertTrue(reader.getBoolean("a.x"));
        Assert.assertEquals("hello",reader.getString("b.y"));
        Assert.assertEquals("aaa",reader.getString("c.x1"));

        // Tags c.x1, a field of the default family rather than of a separate column family as in
        // the earlier scan test.
        String tableColumnCfCommand = "maprcli table cf column securitypolicy set -path " + tablePath6_in_voluntagged + " -cfname " + defaultCFName + " -name c.x1 -securitypolicy " + SECURITY_POLICY_ENFORCE_NOTALLOWED;
        _logger.info("Running command " + tableColumnCfCommand);
        exitCode = TestCluster.runCommand(tableColumnCfCommand).getExitCode();
        Assert.assertEquals(0,exitCode);

        // Need to wait
        Thread.sleep(45000);

        table6.close();
        table6 = MapRDBImpl.getTable(tablePath6_in_voluntagged);

        _logger.info("Verifying that denied columns are not returned using GET");
        reader = table6.findById("id1");

        Assert.assertTrue(reader.getBoolean("a.x"));
        Assert.assertEquals("hello",reader.getString("b.y"));
        Assert.assertNull(reader.getString("c.x1"));

        table6.close();
        table6 = MapRDBImpl.getTable(tablePath6_in_voluntagged);

        _logger.info("Verifying that denied columns are not returned using SCAN");
        // The same validator as the column-family case is used, because hiding the only field
        // under c leaves no c map in the row.
        iterOK = table6.find().documentReaders().iterator();
        while (iterOK.hasNext()) {
            DocumentReader r = iterOK.next();
            validateScanCf3Denied(table6, r);
        }

        table6.close();

        deleteTable(tablePath6_in_voluntagged);
    }

    // Index checks with a column-family policy. The index descriptor list is captured while access
    // is allowed, because once the default family carries NOTALLOWED, getTableIndexes returns an
    // empty list and the index can only be opened through the captured descriptor. Setting the
    // family back to the OK policy restores the full index scan that verifyIndexTableReadOk
    // checks.
    @Test
    public void testIndexCFScanEnforcement() throws Exception{
        int exitCode = 0;

        String TABLE_NAME7 = "t7-IndexCFScan";
        String INDEX_NAME7 = "i7-IndexCFScan";

        JsonTable table = createTableForIndex(TABLE_NAME7, INDEX_NAME7);
        Collection<IndexDesc> tableIndexList = DBTests.admin().getTableIndexes(table.getPath(), true);

        String spCfCommand = "maprcli table cf securitypolicy add -securitypolicy " + SECURITY_POLICY_ENFORCE_NOTALLOWED + " -path " + table.getPath() + " -cfname default";

        _logger.info("Running command " + spCfCommand);
        exitCode = TestCluster.runCommand(spCfCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait
        Thread.sleep(45000);

        verifyIndexTableReadDenied(tableIndexList);
        Collection<IndexDesc> tableIndexList2 = DBTests.admin().getTableIndexes(table.getPath(), true);
        // This is a Java assert statement, so it is evaluated only when the JVM runs with
        // assertions enabled; the other checks use JUnit's Assert.
        assert(tableIndexList2.isEmpty());

        // The set command is used here to put the OK policy on the default family before the index
        // is read again.
        String spCfCommand2 = "maprcli table cf securitypolicy set -securitypolicy " + SECURITY_POLICY_ENFORCE_OK + " -path " + table.getPath() + " -cfname default";

        _logger.info("Running command " + spCfCommand2);
        exitCode = TestCluster.runCommand(spCfCommand2).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait
        Thread.sleep(45000);

        verifyIndexTableReadOk(table.getPath());

        table.close();


        DBTests.deleteTables(TABLE_NAME7);
    }

    // Same flow with NOTALLOWED set on the whole table. The index scan is refused, and
    // getTableIndexes itself now throws DBException, recorded as status 1. Setting the OK policy
    // restores the index scan.
    @Test
    public void testIndexTableScanEnforcement() throws Exception {
        int exitCode = 0;

        String TABLE_NAME8 = "t8-IndexTableScan";
        String INDEX_NAME8 = "i8-IndexTableScan";

        JsonTable table = createTableForIndex(TABLE_NAME8, INDEX_NAME8);
        Collection<IndexDesc> tableIndexList = DBTests.admin().getTableIndexes(table.getPath(), true);

        String spTableCommand = "maprcli table securitypolicy set -securitypolicy " + SECURITY_POLICY_ENFORCE_NOTALLOWED + " -path " + table.getPath();

        _logger.info("Running command " + spTableCommand);
        exitCode = TestCluster.runCommand(spTableCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait
        Thread.sleep(45000);

        verifyIndexTableReadDenied(tableIndexList);
        int status = 0;
        // status stays 0 if the index listing returns normally; only a DBException turns it into
        // the expected 1.
        try {
            DBTests.admin().getTableIndexes(table.getPath(), true);
        } catch (DBException e) {
            status = 1;
        }

        Assert.assertEquals(status, 1);

        String spTableCommand2 = "maprcli table securitypolicy set -securitypolicy " + SECURITY_POLICY_ENFORCE_OK + " -path " + table.getPath();

        _logger.info("Running command " + spTableCommand2);
        exitCode = TestCluster.runCommand(spTableCommand2).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait
        Thread.sleep(45000);

        verifyIndexTableReadOk(table.getPath());
        table.close();


        DBTests.deleteTables(TABLE_NAME8);
    }

    // Same flow with NOTALLOWED on name.first, one of the index's indexed fields. The index scan
    // is refused and getTableIndexes returns an empty list. Putting the OK policy back on that
    // column makes the index readable again.
    @Test
    public void testIndexColumnScanEnforcement() throws Exception {
        // deny access to name.first for table
        int exitCode = 0;

        String TABLE_NAME10 = "t10-IndexColumnScanEnforcement";
        String INDEX_NAME10 = "i10-IndexColumnScanEnforcement";

        JsonTable table = createTableForIndex(TABLE_NAME10, INDEX_NAME10);
        Collection<IndexDesc> tableIndexList = DBTests.admin().getTableIndexes(table.getPath(), true);

        String tableColumnCfCommand = "maprcli table cf column securitypolicy set -path " + table.getPath() + " -cfname " + defaultCFName + " -name name.first -securitypolicy " + SECURITY_POLICY_ENFORCE_NOTALLOWED;
        _logger.info("Running command " + tableColumnCfCommand);
        exitCode = TestCluster.runCommand(tableColumnCfCommand).getExitCode();
        Assert.assertEquals(0,exitCode);

        // Need to wait - can take some time for column tags to be refreshed
        Thread.sleep(45000);

        verifyIndexTableReadDenied(tableIndexList);
        Collection<IndexDesc> tableIndexList2 = DBTests.admin().getTableIndexes(table.getPath(), true);
        // Java assert again, active only with assertions enabled.
        assert(tableIndexList2.isEmpty());

        String tableColumnCfCommand2 = "maprcli table cf column securitypolicy set -path " + table.getPath() + " -cfname " + defaultCFName + " -name name.first -securitypolicy " + SECURITY_POLICY_ENFORCE_OK;
        _logger.info("Running command " + tableColumnCfCommand2);
        exitCode = TestCluster.runCommand(tableColumnCfCommand2).getExitCode();
        Assert.assertEquals(0,exitCode);

        // Need to wait
        Thread.sleep(45000);

        verifyIndexTableReadOk(table.getPath());
        table.close();

        DBTests.deleteTables(TABLE_NAME10);
    }
    // A table with no policy in the untagged PolicyAceOnly volume. The insert of id1 succeeds.
    // After the volume's write ACE is set to exclude root, inserting id2 fails with 1, and the
    // same kind of insert made as the proxy user m7user1 also fails with 1.
    @Test
    public void testPutTableLevelPolicyAceOnlyFallback() throws Exception {
        int exitCode = 0;
        String TABLE_NAME12_IN_VOLUNTAGGEDPOLACE = "t12-voluntaggedpolicyace";
        String tablePath12_in_voluntagged = VOLUME_UNTAGGED_POLICYACEONLY_PATH + "/" + TABLE_NAME12_IN_VOLUNTAGGEDPOLACE;

        String volumeModifyCommand = "maprcli volume modify -name " + VOLUME_UNTAGGED_POLICYACEONLY + " -enforcementmode PolicyAceOnly";
        _logger.info("Running command " + volumeModifyCommand);
        exitCode = TestCluster.runCommand(volumeModifyCommand).getExitCode();
        Assert.assertEquals(0,exitCode);

        // Need to wait
        Thread.sleep(45000);

        // No -securitypolicy here, so the table carries no policy of its own and the outcomes
        // below follow the volume's ACEs.
        String tableCreateCommand = "maprcli table create -path " + tablePath12_in_voluntagged + " -tabletype json";
        _logger.info("Running command " + tableCreateCommand);
        exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        _logger.info("Verifying that inserting to "+tablePath12_in_voluntagged+" initially succeeds");
        insertDocumentId(tablePath12_in_voluntagged, "id1", 0, OpType.OP_INSERTORREPLACE);

        // Changes only the volume's write ACE; later writes are expected to be refused even though
        // the volume's enforcement mode is PolicyAceOnly.
        String volumeModifyCommand2 = "maprcli volume modify -name " + VOLUME_UNTAGGED_POLICYACEONLY + " -writeAce '!u:root'";
        _logger.info("Running command " + volumeModifyCommand2);
        exitCode = TestCluster.runCommand(volumeModifyCommand2).getExitCode();
        Assert.assertEquals(0,exitCode);

        // Need to wait
        Thread.sleep(45000);

        _logger.info("Verifying that inserting a row into "+tablePath12_in_voluntagged+" is now denied");
        insertDocumentId(tablePath12_in_voluntagged, "id2", 1, OpType.OP_INSERTORREPLACE);

        // createUser builds a proxy identity for m7user1 backed by the login user, and doAs runs
        // the action with that identity as the current Hadoop user.
        final String m7user1 = "m7user1";
        UserGroupInformation ugi = createUser(m7user1);
        ugi.doAs(new PrivilegedExceptionAction<Void>() {
            @Override
            public Void run() throws Exception {
                // insertDocumentId opens its own handle inside the action, so this separate handle
                // only gets flushed and closed.
                JsonTable table12a = MapRDBImpl.getTable(tablePath12_in_voluntagged);
                insertDocumentId(tablePath12_in_voluntagged, "id3", 1, OpType.OP_INSERTORREPLACE);
                table12a.flush();
                table12a.close();
                return null;
            }
        });

        deleteTable(tablePath12_in_voluntagged);
    }

    // Read-side fallback for a table with no policy, after the untagged PolicyAceOnly volume is
    // reset to read and write ACE p. With mycf and mycf2 defined, a scan first returns all three
    // maps. Denying root in mycf2's permissions removes the c map even in this mode. Setting the
    // volume's read ACE to exclude root makes scanning the table fail with DBException.
    @Test
    public void testScanGetTableLevelPolicyAceOnlyFallback() throws Exception{
        int exitCode = 0;

        String TABLE_NAME13_IN_VOLUNTAGGEDPOLACE = "t13-voltaggedok";
        String tablePath13_in_voluntagged = VOLUME_UNTAGGED_POLICYACEONLY_PATH + "/" + TABLE_NAME13_IN_VOLUNTAGGEDPOLACE;

        // Create table with default policy (allow at table level)
        // Then create column families - deny specific cf for specific user
        String volumeModifyCommand = "maprcli volume modify -name " + VOLUME_UNTAGGED_POLICYACEONLY + " -readAce p -writeAce p -enforcementmode PolicyAceOnly";
        _logger.info("Running command " + volumeModifyCommand);
        exitCode = TestCluster.runCommand(volumeModifyCommand).getExitCode();
        Assert.assertEquals(0,exitCode);

        Thread.sleep(45000);

        String tableCreateCommand = "maprcli table create -path " + tablePath13_in_voluntagged + " -tabletype json";
        _logger.info("Running command " + tableCreateCommand);
        exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // create CF1 and CF2
        String tableCf1CreateCommand = "maprcli table cf create -path " + tablePath13_in_voluntagged + " -cfname mycf -jsonpath b -force true";
        _logger.info("Running command " + tableCf1CreateCommand);
        exitCode = TestCluster.runCommand(tableCf1CreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);
        String tableCf2CreateCommand = "maprcli table cf create -path " + tablePath13_in_voluntagged + " -cfname mycf2 -jsonpath c -force true";
        _logger.info("Running command " + tableCf2CreateCommand);
        exitCode = TestCluster.runCommand(tableCf2CreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        _logger.info("Inserting row 1 into the table");
        JsonTable table13 = MapRDBImpl.getTable(tablePath13_in_voluntagged);
        Document d = MapRDBImpl.newDocument();
        d.set("a.x", true);
        d.set("b.y", "hello");
        d.set("c.x1","aaa");

        insertDocumentContents(tablePath13_in_voluntagged, table13, "id1", d, 0, OpType.OP_INSERTORREPLACE);

        // scan should return all cfs
        _logger.info("Verifying that all CF's are returned");
        Iterator<DocumentReader> iterOK = table13.find().documentReaders().iterator();
        while (iterOK.hasNext()) {
            DocumentReader reader = iterOK.next();
            validateScanOk(table13, reader);
        }

        table13.close();

        // Excludes root from read, write and traverse on mycf2 only; a and b must still come back
        // from the scan.
        String tableCfEditCommand = "maprcli table cf edit -path " + tablePath13_in_voluntagged + " -cfname mycf2 -readperm '!u:root'  -writeperm '!u:root' -traverseperm '!u:root'";
        _logger.info("Running command " + tableCfEditCommand);
        exitCode = TestCluster.runCommand(tableCfEditCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Need to wait
        Thread.sleep(45000);

        table13 = MapRDBImpl.getTable(tablePath13_in_voluntagged);

        // scan should not return mycf2
        _logger.info("Verifying that denied CF is not returned");
        Iterator<DocumentReader> iterCfDenied = table13.find().documentReaders().iterator();
        while (iterCfDenied.hasNext()) {
            DocumentReader reader = iterCfDenied.next();
            validateScanCf3Denied(table13, reader);
        }

        table13.close();

        // The volume read ACE change follows the column family change, so this final check expects
        // the whole table scan to fail, not only the c map to disappear.
        String volumeModifyCommand2 = "maprcli volume modify -name " + VOLUME_UNTAGGED_POLICYACEONLY + " -readAce '!u:root'";
        _logger.info("Running command " + volumeModifyCommand2);
        exitCode = TestCluster.runCommand(volumeModifyCommand2).getExitCode();
        Assert.assertEquals(0,exitCode);

        // Need to wait
        Thread.sleep(45000);

        validateScanTableDenied(tablePath13_in_voluntagged);

        deleteTable(tablePath13_in_voluntagged);
    }

    // Audit-only variant of the volume audit check. The cluster setting goes to 1 for this test
    // and back to 0 in finally, so a failing assertion does not leave later tests in audit-only
    // mode.
    @Test
    public void testVolumeLevelAuditGlobal() throws Exception {
        _logger.info("Running command setting Audit Only Policy Check");
        TestCluster.runCommand("maprcli config save -values {\"cldb.pbs.audit.only.policy.check\":\"1\"}");
        _logger.info("Running Tests...");
        try {
            volumeLevelAudit("PolicyAceOnly");
        } finally {
            TestCluster.runCommand("maprcli config save -values {\"cldb.pbs.audit.only.policy.check\":\"0\"}");
        }
    }

    // Runs the same volume audit body in PolicyAceAuditAndDataAce mode with the cluster setting
    // left at 0; operations are still expected to succeed and leave denial records.
    @Test
    public void testVolumeLevelAuditEnforcement() throws Exception {
        volumeLevelAudit("PolicyAceAuditAndDataAce");
    }

    // Shared body of the two volume audit tests: the volume is tagged NOTALLOWED and the table
    // PUBLIC. The insert, get and delete of id1 are all expected to succeed, and after each,
    // checkAuditLogs must find an access-denied record naming NOTALLOWED stamped after the current
    // window start. Each new window starts after the previous operation, so an older record cannot
    // satisfy a later check. The volume is set back to PolicyAceAndDataAce at the end.
    private void volumeLevelAudit(String enforcementMode) throws Exception{
        String TABLE_NAME14_INVOLTAGGED_NOACCESS = "t14-voltaggednoallowed";
        String tablePath14InVolTaggedNoAccess = VOLUME_TAGGED_NOACCESS_PATH + "/t14-voltaggednoallowed";

        _logger.info("Starting time");
        // The first window opens before the mode change and the 45 s wait, so records from table
        // creation also fall inside it.
        Instant beginning = Clock.systemUTC().instant();

        int exitCode = 0;
        TestCluster.runCommand("maprcli volume modify -name " + VOLUME_TAGGED_NOACCESS + " -enforcementmode " + enforcementMode);

        // Need to wait
        Thread.sleep(45000);

        String tableCreateCommand = "maprcli table create -path " + tablePath14InVolTaggedNoAccess + " -tabletype json -securitypolicy " + SECURITY_POLICY_ENFORCE_PUBLIC;
        _logger.info("Running command " + tableCreateCommand);
        exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // Code 0 is expected: in these modes the NOTALLOWED tag is recorded in the audit log
        // rather than refusing root.
        insertDocumentId(tablePath14InVolTaggedNoAccess, "id1", 0, OpType.OP_INSERTORREPLACE);
        Assert.assertTrue(checkAuditLogs(beginning));

        beginning = Clock.systemUTC().instant();
        // The 1 s sleep keeps the get's record strictly after the new start, since checkAuditLogs
        // uses a strict isAfter; the insert's record falls before it and no longer counts.
        Thread.sleep(1000);
        JsonTable table14 = MapRDBImpl.getTable(tablePath14InVolTaggedNoAccess);
        table14.findById("id1");
        Assert.assertTrue(checkAuditLogs(beginning));


        // This window opens 50 ms before now, so records stamped up to 50 ms earlier also qualify;
        // the 5 s sleep then separates the start from the delete.
        beginning = Clock.systemUTC().instant().minus(50, ChronoUnit.MILLIS);
        Thread.sleep(5000);
        // Uses the open handle from the get, then closes it before the log check.
        deleteRow(tablePath14InVolTaggedNoAccess, table14, "id1", 0);
        table14.close();
        Assert.assertTrue(checkAuditLogs(beginning));

        deleteTable(tablePath14InVolTaggedNoAccess);
        TestCluster.runCommand("maprcli volume modify -name " + VOLUME_TAGGED_NOACCESS + " -enforcementmode PolicyAceAndDataAce");
    }

    // Audit-only variant of the table audit check, with the same switch to 1 and reset to 0 in
    // finally.
    @Test
    public void testTableLevelAuditGlobal() throws Exception {
        _logger.info("Running command setting Audit Only Policy Check");
        TestCluster.runCommand("maprcli config save -values {\"cldb.pbs.audit.only.policy.check\":\"1\"}");
        _logger.info("Running Tests...");
        try {
            tableLevelAudit("PolicyAceOnly");
        } finally {
            TestCluster.runCommand("maprcli config save -values {\"cldb.pbs.audit.only.policy.check\":\"0\"}");
        }
    }

    // Runs the table audit body in PolicyAceAuditAndDataAce mode with the cluster setting at 0.
    @Test
    public void testTableLevelAuditEnforcement() throws Exception {
        tableLevelAudit("PolicyAceAuditAndDataAce");
    }

    // Shared body of the two table audit tests: the table itself carries NOTALLOWED inside the OK
    // volume. The insert, get and delete of id1 must succeed in both modes, each followed by a
    // matching denial record in the audit log.
    private void tableLevelAudit(String enforcementMode) throws Exception{
        String TABLE_NAME15_INVOLTAGGED_OK = "t15-voltaggedok";
        String tablePath15InVolTaggedOk = VOLUME_TAGGED_OK_PATH + "/t15-voltaggedok";

        Instant beginning = Clock.systemUTC().instant();

        int exitCode = 0;
        TestCluster.runCommand("maprcli volume modify -name " + VOLUME_TAGGED_OK + " -enforcementmode " + enforcementMode);

        // Need to wait
        Thread.sleep(45000);

        // The denying policy goes directly on the table here, unlike the volume audit body, where
        // it sits on the volume and the table carries PUBLIC.
        String tableCreateCommand = "maprcli table create -path " + tablePath15InVolTaggedOk + " -tabletype json -securitypolicy " + SECURITY_POLICY_ENFORCE_NOTALLOWED;
        _logger.info("Running command " + tableCreateCommand);
        exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        insertDocumentId(tablePath15InVolTaggedOk, "id1", 0, OpType.OP_INSERTORREPLACE);
        Assert.assertTrue(checkAuditLogs(beginning));

        beginning = Clock.systemUTC().instant();
        Thread.sleep(1000);
        JsonTable table15 = MapRDBImpl.getTable(tablePath15InVolTaggedOk);
        table15.findById("id1");
        Assert.assertTrue(checkAuditLogs(beginning));

        beginning = Clock.systemUTC().instant().minus(50, ChronoUnit.MILLIS);
        // This delete window waits 1 s after its start instead of the 5 s used in
        // volumeLevelAudit.
        Thread.sleep(1000);
        deleteRow(tablePath15InVolTaggedOk, table15, "id1", 0);
        table15.close();
        Assert.assertTrue(checkAuditLogs(beginning));

        deleteTable(tablePath15InVolTaggedOk);
        TestCluster.runCommand("maprcli volume modify -name " + VOLUME_TAGGED_OK + " -enforcementmode PolicyAceAndDataAce");
    }

    // Audit-only variant of the column-family audit check, with the same setting switch and
    // finally reset.
    @Test
    public void testCFLevelAuditGlobal() throws Exception {
        _logger.info("Running command setting Audit Only Policy Check");
        TestCluster.runCommand("maprcli config save -values {\"cldb.pbs.audit.only.policy.check\":\"1\"}");
        _logger.info("Running Tests...");
        try {
            cFLevelAudit("PolicyAceOnly");
        } finally {
            TestCluster.runCommand("maprcli config save -values {\"cldb.pbs.audit.only.policy.check\":\"0\"}");
        }
    }

    // Runs the column-family audit body in PolicyAceAuditAndDataAce mode.
    @Test
    public void testCFLevelAuditEnforcement() throws Exception {
        cFLevelAudit("PolicyAceAuditAndDataAce");
    }

    // Shared body of the two column-family audit tests: the table carries PUBLIC, and the mycf
    // family, holding the b subtree, carries NOTALLOWED. The default contents written include b.y,
    // so the insert, get and delete all involve the tagged family and must each leave a denial
    // record while still succeeding.
    private void cFLevelAudit(String enforcementMode) throws Exception{
        String TABLE_NAME16_INVOLTAGGED_OK = "t16-voltaggedok";
        String tablePath16InVolTaggedOk = VOLUME_TAGGED_OK_PATH + "/t16-voltaggedok";

        Instant beginning = Clock.systemUTC().instant();

        int exitCode = 0;
        TestCluster.runCommand("maprcli volume modify -name " + VOLUME_TAGGED_OK + " -enforcementmode " + enforcementMode);

        // Need to wait
        Thread.sleep(45000);

        String tableCreateCommand = "maprcli table create -path " + tablePath16InVolTaggedOk + " -tabletype json -securitypolicy " + SECURITY_POLICY_ENFORCE_PUBLIC;
        _logger.info("Running command " + tableCreateCommand);
        exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        // The policy is attached when the family is created, through the -securitypolicy option of
        // cf create, rather than by a later command.
        String tableCf1CreateCommand = "maprcli table cf create -path " + tablePath16InVolTaggedOk + " -cfname mycf -jsonpath b -force true -securitypolicy " + SECURITY_POLICY_ENFORCE_NOTALLOWED;
        _logger.info("Running command " + tableCf1CreateCommand);
        exitCode = TestCluster.runCommand(tableCf1CreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        insertDocumentDefaultContents(tablePath16InVolTaggedOk, "id1", 0, OpType.OP_INSERTORREPLACE);
        Assert.assertTrue(checkAuditLogs(beginning));

        beginning = Clock.systemUTC().instant();
        Thread.sleep(1000);
        JsonTable table16 = MapRDBImpl.getTable(tablePath16InVolTaggedOk);
        table16.findById("id1");
        Assert.assertTrue(checkAuditLogs(beginning));

        beginning = Clock.systemUTC().instant().minus(50, ChronoUnit.MILLIS);
        Thread.sleep(1000);
        deleteRow(tablePath16InVolTaggedOk, table16, "id1", 0);
        table16.close();
        Assert.assertTrue(checkAuditLogs(beginning));

        deleteTable(tablePath16InVolTaggedOk);
        TestCluster.runCommand("maprcli volume modify -name " + VOLUME_TAGGED_OK + " -enforcementmode PolicyAceAndDataAce");
    }

    // Audit-only variant of the column audit check, with the same setting switch and finally
    // reset.
    @Test
    public void testColLevelAuditGlobal() throws Exception {
        _logger.info("Running command setting Audit Only Policy Check");
        TestCluster.runCommand("maprcli config save -values {\"cldb.pbs.audit.only.policy.check\":\"1\"}");
        _logger.info("Running Tests...");
        try {
            colLevelAudit("PolicyAceOnly");
        } finally {
            TestCluster.runCommand("maprcli config save -values {\"cldb.pbs.audit.only.policy.check\":\"0\"}");
        }
    }

    // Runs the column audit body in PolicyAceAuditAndDataAce mode.
    @Test
    public void testColLevelAuditEnforcement() throws Exception {
        colLevelAudit("PolicyAceAuditAndDataAce");
    }

    // Shared body of the two column audit tests: field b of the default family is tagged
    // NOTALLOWED in a PUBLIC table. Only the insert and the get are checked, with no delete step,
    // and each must succeed and leave a denial record.
    private void colLevelAudit(String enforcementMode) throws Exception{
        String TABLE_NAME17_INVOLTAGGED_OK = "t17-voltaggedok";
        String tablePath17InVolTaggedOk = VOLUME_TAGGED_OK_PATH + "/t17-voltaggedok";

        Instant beginning = Clock.systemUTC().instant();

        int exitCode = 0;
        TestCluster.runCommand("maprcli volume modify -name " + VOLUME_TAGGED_OK + " -enforcementmode " + enforcementMode);

        // Need to wait
        Thread.sleep(45000);

        String tableCreateCommand = "maprcli table create -path " + tablePath17InVolTaggedOk + " -tabletype json -securitypolicy " + SECURITY_POLICY_ENFORCE_PUBLIC;
        _logger.info("Running command " + tableCreateCommand);
        exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        String tableColCreateCommand = "maprcli table cf column securitypolicy set -path " + tablePath17InVolTaggedOk + " -cfname " + defaultCFName + " -name b -securitypolicy " + SECURITY_POLICY_ENFORCE_NOTALLOWED;
        _logger.info("Running command " + tableColCreateCommand);
        exitCode = TestCluster.runCommand(tableColCreateCommand).getExitCode();
        Assert.assertEquals(0, exitCode);

        insertDocumentDefaultContents(tablePath17InVolTaggedOk, "id1", 0, OpType.OP_INSERTORREPLACE);
        Assert.assertTrue(checkAuditLogs(beginning));

        beginning = Clock.systemUTC().instant();
        Thread.sleep(1000);
        JsonTable table17 = MapRDBImpl.getTable(tablePath17InVolTaggedOk);
        table17.findById("id1");
        // The handle is closed before the log check here, whereas the other audit bodies keep it
        // open for the delete.
        table17.close();
        Assert.assertTrue(checkAuditLogs(beginning));
        deleteTable(tablePath17InVolTaggedOk);
        TestCluster.runCommand("maprcli volume modify -name " + VOLUME_TAGGED_OK + " -enforcementmode PolicyAceAndDataAce");
    }

    // Waits 2 s for records to be written, then reads the last ten lines of all DB audit JSON logs
    // concatenated across the nodes' local audit directories. It returns true at the first line
    // stamped strictly after beginning that also matches REGEX_AUDIT_MATCH, and false if none
    // does. Only those ten lines are examined, so a matching record must be among the last ten of
    // the concatenated output.
    private static boolean checkAuditLogs(Instant beginning) throws Exception {
        Thread.sleep(2000);
        RunCommand rc = TestCluster.runCommand("hadoop fs -cat /var/mapr/local/*/audit/*/DBAudit.log*.json | tail -n 10");
        if (DEBUG_AUDIT_TIME) {
            System.err.println("Beginning: " + beginning);
        }

        // A failing cat or glob fails the test here instead of returning false.
        Assert.assertEquals(0, rc.getExitCode());
        String response = rc.getStdOut();
        // Each line is treated as one JSON record; lines without a $date key are skipped.
        String[] logs = response.split("\n");
        for (String log : logs) {
            if (DEBUG_AUDIT_TIME) {
                System.err.println(log);
            }

            // indexOf returns -1 when the key is missing, making begin 8. The searched text,
            // quote, $date, quote, colon, quote, is 9 characters, so begin >= 9 holds exactly when
            // the key was found. For a key found at index 40, begin is 49, the first character of
            // the value, and end is the value's closing quote.
            int begin = log.indexOf("\"$date\":\"") + 9;
            int end = log.indexOf('"', begin);
            if (begin >= 9 && end >= 0) {
                String date = log.substring(begin, end);
                // Instant.parse accepts only ISO-8601 instant text ending in Z; any other format
                // throws DateTimeParseException and fails the test.
                Instant inst = Instant.parse(date);
                if (DEBUG_AUDIT_TIME) {
                    System.err.println("Log time: " + inst);
                }
                // isAfter is strict, so a record stamped exactly at beginning does not count;
                // callers sleep after taking the instant so their own operation lands strictly
                // after it.
                if (inst.isAfter(beginning) && log.matches(REGEX_AUDIT_MATCH)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Returns a proxy identity for user that authenticates through the current login user, so no
    // credentials for user itself are needed; creating the login user can throw IOException.
    private static UserGroupInformation createUser(String user) throws IOException {
        return UserGroupInformation.createProxyUser(user, UserGroupInformation.getLoginUser());
    }

    // Deletes a table through the command line and fails the test unless the command exits 0.
    private static void deleteTable(String strTablePath) throws Exception {
        int exitCode = 0;

        String tableDeleteCommand = "maprcli table delete -path " + strTablePath;
        _logger.info("Running command " + tableDeleteCommand);
        exitCode = TestCluster.runCommand(tableDeleteCommand).getExitCode();
        Assert.assertEquals(0, exitCode);
    }

    // Opens its own handle and writes id with the fixed contents {a:{x:true}, b:{y:"hello"},
    // c:{x1:"aaa"}}, then closes the handle. The outcome check is done by insertDocumentContents;
    // if that assertion fails, close is not reached.
    private void insertDocumentDefaultContents(String tablePath, String id, int expectedCode, OpType op) {
        int exitCode = 0;

        JsonTable table = MapRDBImpl.getTable(tablePath);
        Document d = MapRDBImpl.newDocument();
        d.set("a.x", true);
        d.set("b.y", "hello");
        d.set("c.x1", "aaa");

        insertDocumentContents(tablePath, table, id, d, expectedCode, op);
        table.close();
    }

    // Performs op for id with document d on the caller's table and compares the outcome with
    // expectedCode: 0 on success, 1 on AccessDeniedException, 2 on any other DBException. The
    // caller owns table and must close it.
    private void insertDocumentContents(String tablePath, JsonTable table, String id, Document d, int expectedCode, OpType op) {
        int exitCode = 0;

        try {
            switch (op) {
                case OP_INSERT:
                    table.insert(id, d);
                    break;
                case OP_REPLACE:
                    table.replace(id, d);
                    break;
                case OP_INSERTORREPLACE:
                    table.insertOrReplace(id, d);
                    break;
                // All three OpType values have cases, so this branch runs only for a value added
                // later without a case; it writes nothing, and the flush alone decides the
                // outcome.
                default:
                    break;
            }
            // The flush is inside the try, so a refusal reported when buffered writes are sent is
            // classified like one thrown by the write call.
            table.flush();
        } catch (AccessDeniedException a) {
            _logger.info("Obtained Access Denied Exception when inserting into table " + tablePath);
            exitCode = 1;
        } catch (DBException d_ex) {
            _logger.info("Obtained DB Exception when inserting into table " + tablePath);
            exitCode = 2;
        }
        Assert.assertEquals(expectedCode, exitCode);
    }

    // Writes a document holding only its _id, through a handle it opens and closes itself, then
    // checks the outcome: 0 success, 1 AccessDeniedException, 3 DocumentExistsException, 2 other
    // DBException. For example, OP_INSERT of an id that already exists under an allowing policy
    // gives 3, as testUpdateGetTableLevelEnforcement expects.
    private void insertDocumentId(String tablePath, String id, int expectedCode, OpType op){
        int exitCode = 0;

        JsonTable jsonTable = MapRDBImpl.getTable(tablePath);

        // The id travels inside the document as _id, so the single-argument insert, replace and
        // insertOrReplace are used, unlike insertDocumentContents, which passes the id separately.
        Document d = MapRDBImpl.newDocument().set("_id", id);

        try {
            switch (op) {
                case OP_INSERT:
                    jsonTable.insert(d);
                    break;
                case OP_REPLACE:
                    jsonTable.replace(d);
                    break;
                case OP_INSERTORREPLACE:
                    jsonTable.insertOrReplace(d);
                    break;
                default:
                    break;
            }
            jsonTable.flush();
        } catch (AccessDeniedException a) {
            _logger.info("Obtained Access Denied Exception when inserting into table " + tablePath);
            exitCode = 1;
        }
        catch (DocumentExistsException d_ex) {
            _logger.info("Obtained DocumentExistsException when inserting into table " + tablePath);
            exitCode = 3;
        }
        catch (DBException d_ex) {
            _logger.info("Obtained DB Exception when inserting into table " + tablePath);
            exitCode = 2;
        }

        // close runs after the handlers and before the assertion, so the handle is released
        // whatever the classified outcome; an exception of an uncaught type skips it.
        jsonTable.close();

        Assert.assertEquals(expectedCode, exitCode);
    }

    // Opens its own handle for the delete and closes it in finally, so the handle is released even
    // when the inner assertion fails.
    private void deleteRow(String tablePath, String id, int expectedCode) {
        JsonTable jsonTable = MapRDBImpl.getTable(tablePath);
        try {
            deleteRow(tablePath, jsonTable, id, expectedCode);
        } finally {
            jsonTable.close();
        }
    }

    // Deletes id and flushes, classifying the outcome like the insert helpers: 0 on success, 1 for
    // AccessDeniedException, 2 for any other DBException. It asserts that code equals
    // expectedCode; the caller owns table.
    private void deleteRow(String tablePath, JsonTable table, String id, int expectedCode) {
        int exitCode = 0;
        try {
            table.delete(id);
            table.flush();
        } catch (AccessDeniedException a) {
            _logger.info("Obtained Access Denied Exception when deleting row with ID "+id+" from table " + tablePath);
            exitCode = 1;
        }
        catch (DBException d_ex) {
            _logger.info("Obtained DB Exception when deleting row with ID "+id+" from table " + tablePath);
            exitCode = 2;
        }
        Assert.assertEquals(expectedCode, exitCode);
    }

    // Parses mutationString with MutationParser into a DocumentMutation and applies it to row id,
    // flushing so the update is sent before returning; parse and update errors propagate to the
    // caller.
    private void applyMutation(Table tab, String id, String mutationString) {
        MutationParser mParser = new MutationParser();
        DocumentMutation m = mParser.parseMutation(mutationString);
        tab.update(id, m);
        tab.flush();
    }

    // Delegates with an empty extra-argument string, so the create command gets no options beyond
    // name and path.
    private static void createUntaggedVolume(String volumeName, String volumePath) throws Exception {
        createUntaggedVolume(volumeName, volumePath, new String());
    }

    // The exit code of volume info decides whether a same-named volume exists; if so it is removed
    // first, so the create starts from an empty volume. extraArgs is appended to the create
    // command exactly as given, after a space.
    private static void createUntaggedVolume(String volumeName, String volumePath, String extraArgs) throws Exception {
        int exitCode = 0;

        _logger.info("Checking if volume " + volumeName + " exists");
        exitCode = TestCluster.runCommand("maprcli volume info -name " + volumeName).getExitCode();
        if (exitCode == 0) {
            _logger.info("Volume " + volumeName + " exists, deleting first");
            TestCluster.runCommand("maprcli volume remove -name " + volumeName);
        }
        TestCluster.runCommand("maprcli volume create -name " + volumeName + " -path " + volumePath + " " + extraArgs);
    }

    // Same remove-then-create as createUntaggedVolume, with the policy, enforcement mode and
    // auditing added to the create. Afterwards it turns auditing on for the volume's mount path
    // with hadoop mfs -setaudit on.
    private static void createTaggedVolume(String volumeName, String volumePath, String securityPolicy, String enforcementMode) throws Exception {
        int exitCode = 0;

        _logger.info("Checking if volume " + volumeName + " exists");
        exitCode = TestCluster.runCommand("maprcli volume info -name " + volumeName).getExitCode();
        if (exitCode == 0) {
            _logger.info("Volume " + volumeName + " exists, deleting first");
            TestCluster.runCommand("maprcli volume remove -name " + volumeName);
        }
        TestCluster.runCommand("maprcli volume create -name " + volumeName + " -path " + volumePath + " -securitypolicy " + securityPolicy + " -enforcementmode " + enforcementMode + " -auditenabled true");
        TestCluster.runCommand("hadoop mfs -setaudit on " + volumePath);
    }

    // Removes a volume by name; called only from cleanup.
    private static void removeVolume(String volumeName) throws Exception {
        TestCluster.runCommand("maprcli volume remove -name " + volumeName);
    }

    // Walks one scan row event by event and fails unless it is exactly: the row map, an _id
    // string, and three nested maps a, b and c in any order, each holding one value. The values
    // must be a boolean true, b.y "hello" and c.x1 "aaa", followed by the row's END_MAP and no
    // further event. The reader must already report inMap before the first next call.
    private void validateScanOk(Table tab, DocumentReader r) {
        Assert.assertTrue(r.inMap());
        Assert.assertEquals(DocumentReader.EventType.START_MAP, r.next());
        Assert.assertEquals(DocumentReader.EventType.STRING,r.next());
        Assert.assertEquals("_id",r.getFieldName());
        // validate all 3 CFs for cf
        for (int nCFs = 3; nCFs > 0; nCFs--) {
            Assert.assertEquals(DocumentReader.EventType.START_MAP, r.next());
            switch (r.getFieldName()) {
                case "a":
                    // For a only the value is checked, not the inner field name x.
                    Assert.assertEquals(DocumentReader.EventType.BOOLEAN, r.next());
                    Assert.assertEquals(true, r.getBoolean());
                    Assert.assertEquals(DocumentReader.EventType.END_MAP, r.next());
                    break;
                case "b":
                    Assert.assertEquals(DocumentReader.EventType.STRING, r.next());
                    Assert.assertEquals("y",r.getFieldName());
                    Assert.assertEquals("hello",r.getString());
                    Assert.assertEquals(DocumentReader.EventType.END_MAP, r.next());
                    break;
                case "c":
                    Assert.assertEquals(DocumentReader.EventType.STRING, r.next());
                    Assert.assertEquals("x1",r.getFieldName());
                    Assert.assertEquals("aaa",r.getString());
                    Assert.assertEquals(DocumentReader.EventType.END_MAP, r.next());
                    break;
                // An unexpected map name trips a Java assert statement, which acts only when
                // assertions are enabled in the JVM.
                default:
                    assert false;
            }
        }
        Assert.assertEquals(DocumentReader.EventType.END_MAP, r.next());
        // After the row's closing END_MAP the reader is expected to return null, confirming
        // nothing follows.
        Assert.assertNull(r.next());
    }

    // Same walk as validateScanOk for rows whose c map is withheld. Exactly two nested maps, a and
    // b, must come before the row's END_MAP; a c map would reach the default branch or leave an
    // extra event where END_MAP is expected.
    private void validateScanCf3Denied(Table tab, DocumentReader r) {
        Assert.assertTrue(r.inMap());
        Assert.assertEquals(DocumentReader.EventType.START_MAP, r.next());
        Assert.assertEquals(DocumentReader.EventType.STRING,r.next());
        Assert.assertEquals("_id",r.getFieldName());
        // validate only 2 CFs
        for (int nCFs = 2; nCFs > 0; nCFs--) {
            Assert.assertEquals(DocumentReader.EventType.START_MAP, r.next());
            switch (r.getFieldName()) {
                case "a":
                    Assert.assertEquals(DocumentReader.EventType.BOOLEAN, r.next());
                    Assert.assertEquals(true, r.getBoolean());
                    Assert.assertEquals(DocumentReader.EventType.END_MAP, r.next());
                    break;
                case "b":
                    Assert.assertEquals(DocumentReader.EventType.STRING, r.next());
                    Assert.assertEquals("y",r.getFieldName());
                    Assert.assertEquals("hello",r.getString());
                    Assert.assertEquals(DocumentReader.EventType.END_MAP, r.next());
                    break;
                default:
                    assert false;
            }
        }
        Assert.assertEquals(DocumentReader.EventType.END_MAP, r.next());
        Assert.assertNull(r.next());
    }

    // Opens the table, reads every scan row and closes the handle in finally if it was opened. It
    // passes only if a DBException is thrown while opening, starting the scan or iterating, since
    // that is the only way denied becomes true; a scan that completes fails the test.
    private void validateScanTableDenied(String tablePath){
        boolean denied = false;
        JsonTable table = null;
        try{
            table = MapRDBImpl.getTable(tablePath);
            Iterator<DocumentReader> iter = table.find().documentReaders().iterator();
            while (iter.hasNext()) {
                iter.next();
            }
        } catch (DBException e) {
            denied = true;
        } finally {
            if (table != null) {
                table.close();
            }
        }
        Assert.assertTrue(denied);
    }

    // Builds the fixture for the index tests: a table with three extra column families and five
    // split keys, and an index on name.last, name.first and salary that also includes age. It then
    // writes five user rows, whose index order verifyIndexTableReadOk checks before the still-open
    // table is returned for the caller to close.
    private JsonTable createTableForIndex(String tableName, String indexName) throws Exception {
        HashMap<String, String> cfMap = new HashMap<>();
        // Column family name mapped to the JSON path it stores; cf3 holds x.y.z, a path nested
        // inside cf2's x.y.
        cfMap.put("cf1", "a.b");
        cfMap.put("cf2", "x.y");
        cfMap.put("cf3", "x.y.z");
        // Split points equal the five _id values written below.
        String[] splitKeys = {"user001", "user002", "user003", "user004", "user005"};
        JsonTable table = DBTests.createOrReplaceTable(tableName, cfMap, splitKeys);
        // Create a JSON table and inserts some records
        table.setOption(Table.TableOption.BUFFERWRITE, false);

        // Indexed fields are name.last ascending (given as 1), then name.first and salary
        // ascending; age is stored in the index as an included field.
        TestCluster.runCommand("maprcli table index add -path " + table.getPath() + " -index "+indexName+" -indexedfields name.last:1,name.first:ASC,salary:asc -includedfields age");

        // Wait for index to be built.
        DBTests.waitForSchemaUpdate();

        // Turning BUFFERWRITE off above makes these writes go out without client-side buffering;
        // the flush below is still called.
        table.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user001\", \"age\":43, \"salary\":43000, \"name\": {\"first\":\"Sam\", \"last\":\"Harris\"}}"));
        table.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user002\", \"age\":32, \"salary\":340000, \"name\": {\"first\":\"Leon\", \"last\":\"Russel\"}}"));
        table.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user003\", \"age\":47, \"salary\":25000, \"name\": {\"first\":\"David\", \"last\":\"Bowie\"}}"));
        table.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user004\", \"age\":56, \"salary\":7500, \"name\": {\"first\":\"Bob\", \"last\":\"Dylan\"}}"));
        table.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user005\", \"age\":54, \"salary\":12300, \"name\": {\"first\":\"Dara\", \"last\":\"Aldane\"}}"));
        table.flush();
        // Any exception from the index flush wait is discarded; if the index is incomplete, the
        // verification that follows fails instead.
        try {
            DBTests.waitForIndexFlush(table.getPath());
        }
        catch (Exception e){

        }
        verifyIndexTableReadOk(table.getPath());
        return table;
    }

    // Scans the first index listed for tablePath and requires exactly five entries in index order,
    // which here follows last name: Aldane (user005), Bowie (user003), Dylan (user004), Harris
    // (user001), Russel (user002). An empty index list makes iterator().next() throw
    // NoSuchElementException. Try-with-resources closes the stream and then the index table.
    private void verifyIndexTableReadOk(Path tablePath) throws Exception {
        Document doc = null;
        Collection<IndexDesc> tableIndexList = DBTests.admin().getTableIndexes(tablePath, true);
        IndexDesc indexTableDesc = tableIndexList.iterator().next();
        // Verify index
        try (JsonTable indexTable = MapRDBImpl.getIndexTable(indexTableDesc); DocumentStream stream = indexTable.find()) {
            Iterator<Document> itr = stream.iterator();
            Assert.assertNotNull(doc = itr.next());
            Assert.assertEquals("user005", doc.getIdString());
            Assert.assertNotNull(doc = itr.next());
            Assert.assertEquals("user003", doc.getIdString());
            Assert.assertNotNull(doc = itr.next());
            Assert.assertEquals("user004", doc.getIdString());
            Assert.assertNotNull(doc = itr.next());
            Assert.assertEquals("user001", doc.getIdString());
            Assert.assertNotNull(doc = itr.next());
            Assert.assertEquals("user002", doc.getIdString());
            Assert.assertFalse(itr.hasNext());
        }
    }

    // Opens the index table from a descriptor captured before access was revoked and expects
    // reading the first entry to throw AccessDeniedException. If a row comes back,
    // assertNotNull(null) fails the test. Any other exception, including one from getIndexTable or
    // find, propagates and fails it too.
    private void verifyIndexTableReadDenied(Collection<IndexDesc> tableIndexList) throws Exception {
        IndexDesc indexTableDesc = tableIndexList.iterator().next();
        try (JsonTable indexTable = MapRDBImpl.getIndexTable(indexTableDesc); DocumentStream stream = indexTable.find()) {
            Iterator<Document> itr = stream.iterator();
            // assertNotNull(null) always throws AssertionError, which the AccessDeniedException
            // handler does not catch, so reaching it fails the test.
            try { itr.next().getIdString(); Assert.assertNotNull(null); }
            catch (AccessDeniedException e) { _logger.debug("SUCCESS: Index scan failed with an exception as expected: " + e.getMessage());}
        }
    }
}
