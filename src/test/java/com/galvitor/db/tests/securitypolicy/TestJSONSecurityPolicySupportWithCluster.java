/*
 * Checks, against a live cluster, that security policy tags set through the maprcli command line
 * land at table, column-family and column level and read back as expected. prep runs once before
 * the tests and makes the shared policies pci, hipaa and general taggable and nottaggable not
 * taggable. Each test then creates its own table, runs create, add, set or remove commands, and
 * reads the result back through one of three check helpers. The helpers run a list or info command
 * with -json, turn double quotes into single quotes, parse the text with org.json and compare the
 * securitypolicy string exactly. Four tests expect exit code 1 and a given error text whenever
 * nottaggable is used, and cleanup drops the tables once all tests are done.
 */
package com.galvitor.db.tests.securitypolicy;

import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.utils.ssh.RunCommand;
import com.galvitor.fs.utils.ssh.TestCluster;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import org.apache.hadoop.fs.Path;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ClusterTest category lets JUnit category filters select or skip these tests as one group,
 * since each of them runs commands against a cluster.
 */
@Category(ClusterTest.class)
public class TestJSONSecurityPolicySupportWithCluster extends BaseTest {

  private static final Logger _logger = LoggerFactory.getLogger(TestJSONSecurityPolicySupportWithCluster.class);

  private static String TABLE_NAME1;
  private static String TABLE_NAME2;
  private static String TABLE_NAME3;
  private static String TABLE_NAME4;
  private static String TABLE_NAME5;
  private static String TABLE_NAME6;
  private static String TABLE_NAME7;
  private static String TABLE_NAME8;
  private static String TABLE_NAME9;
  private static String TABLE_NAME10;
  private static String TABLE_NAME11;
  private static String TABLE_NAME12;
  private static String TABLE_NAME13;
  private static String TABLE_NAME14;
  private static String TABLE_NAME15;
  private static String TABLE_NAME16;
  private static String TABLE_NAME17;
  private static String TABLE_NAME18;
  private static String TABLE_NAME19;
  private static String TABLE_NAME20;

  /**
   * These are the resolved paths for tables 5 to 20, built in prep by DBTests.getTablePath. Each
   * command string embeds them through string concatenation, which calls Path.toString.
   */
  private static Path tablePath5;
  private static Path tablePath6;
  private static Path tablePath7;
  private static Path tablePath8;
  private static Path tablePath9;
  private static Path tablePath10;
  private static Path tablePath11;
  private static Path tablePath12;
  private static Path tablePath13;
  private static Path tablePath14;
  private static Path tablePath15;
  private static Path tablePath16;
  private static Path tablePath17;
  private static Path tablePath18;
  private static Path tablePath19;
  private static Path tablePath20;


  /**
   * Runs once before all tests. The names must be assigned before their paths are resolved, and
   * the four policies must be in place before any test names pci, hipaa, general or nottaggable in
   * a command.
   */
  @BeforeClass
  public static void prep() throws Exception {
    int exitCode = 0;
    TABLE_NAME1 = "testtable-TestJSONSecurityPolicySupport1";
    TABLE_NAME2 = "testtable-TestJSONSecurityPolicySupport2";
    TABLE_NAME3 = "testtable-TestJSONSecurityPolicySupport3";
    TABLE_NAME4 = "testtable-TestJSONSecurityPolicySupport4";
    TABLE_NAME5 = "testtable-TestJSONSecurityPolicySupport5";
    TABLE_NAME6 = "testtable-TestJSONSecurityPolicySupport6";
    TABLE_NAME7 = "testtable-TestJSONSecurityPolicySupport7";
    TABLE_NAME8 = "testtable-TestJSONSecurityPolicySupport8";
    TABLE_NAME9 = "testtable-TestJSONSecurityPolicySupport9";
    TABLE_NAME10 = "testtable-TestJSONSecurityPolicySupport10";
    TABLE_NAME11 = "testtable-TestJSONSecurityPolicySupport11";
    TABLE_NAME12 = "testtable-TestJSONSecurityPolicySupport12";
    TABLE_NAME13 = "testtable-TestJSONSecurityPolicySupport13";
    TABLE_NAME14 = "testtable-TestJSONSecurityPolicySupport14";
    TABLE_NAME15 = "testtable-TestJSONSecurityPolicySupport15";
    TABLE_NAME16 = "testtable-TestJSONSecurityPolicySupport16";
    TABLE_NAME17 = "testtable-TestJSONSecurityPolicySupport17";
    TABLE_NAME18 = "testtable-TestJSONSecurityPolicySupport18";
    TABLE_NAME19 = "testtable-TestJSONSecurityPolicySupport19";
    TABLE_NAME20 = "testtable-TestJSONSecurityPolicySupport20";

    tablePath5 = DBTests.getTablePath(TABLE_NAME5);
    tablePath6 = DBTests.getTablePath(TABLE_NAME6);
    tablePath7 = DBTests.getTablePath(TABLE_NAME7);
    tablePath8 = DBTests.getTablePath(TABLE_NAME8);
    tablePath9 = DBTests.getTablePath(TABLE_NAME9);
    tablePath10 = DBTests.getTablePath(TABLE_NAME10);
    tablePath11 = DBTests.getTablePath(TABLE_NAME11);
    tablePath12 = DBTests.getTablePath(TABLE_NAME12);
    tablePath13 = DBTests.getTablePath(TABLE_NAME13);
    tablePath14 = DBTests.getTablePath(TABLE_NAME14);
    tablePath15 = DBTests.getTablePath(TABLE_NAME15);
    tablePath16 = DBTests.getTablePath(TABLE_NAME16);
    tablePath17 = DBTests.getTablePath(TABLE_NAME17);
    tablePath18 = DBTests.getTablePath(TABLE_NAME18);
    tablePath19 = DBTests.getTablePath(TABLE_NAME19);
    tablePath20 = DBTests.getTablePath(TABLE_NAME20);

    // This step runs before any policy info, create or modify command in this class.
    _logger.info("Setting CLDB to global PBS master");
    DBTests.updatePolicyServiceMasterStatus();

    // Check if security policy pci exists.  If not, create it.  Otherwise, set allowtagging to true.
    _logger.info("Checking if security policy pci exists");
    // Any non-zero exit code from the info command is read as "policy missing", so any other
    // failure of that command also leads to a create attempt. The exit codes of the create and
    // modify calls are never read; their effect shows only through the tests that use the policy.
    exitCode = TestCluster.runCommand("maprcli security policy info -columns policyname -name pci").getExitCode();
    if (exitCode != 0) {
      _logger.info("Security policy pci does not exist, creating");
      TestCluster.runCommand("maprcli security policy create -name pci -allowtagging true");
    } else {
      _logger.info("Security policy pci already exists, setting allowtagging to true");
      // An existing policy is modified rather than left alone, so allowtagging ends up true
      // whatever state the cluster was in before the run.
      TestCluster.runCommand("maprcli security policy modify -name pci -allowtagging true");
    }

    // Check if security policy hipaa exists.  If not, create it.  Otherwise, set allowtagging to true.
    _logger.info("Checking if security policy hipaa exists");
    exitCode = TestCluster.runCommand("maprcli security policy info -columns policyname -name hipaa").getExitCode();
    if (exitCode != 0) {
      _logger.info("Security policy hipaa does not exist, creating");
      TestCluster.runCommand("maprcli security policy create -name hipaa -allowtagging true");
    } else {
      _logger.info("Security policy hipaa already exists, setting allowtagging to true");
      TestCluster.runCommand("maprcli security policy modify -name hipaa -allowtagging true");
    }

    // Check if security policy general exists.  If not, create it.  Otherwise, set allowtagging to true.
    _logger.info("Checking if security policy general exists");
    exitCode = TestCluster.runCommand("maprcli security policy info -columns policyname -name general").getExitCode();
    if (exitCode != 0) {
      _logger.info("Security policy general does not exist, creating");
      TestCluster.runCommand("maprcli security policy create -name general -allowtagging true");
    } else {
      _logger.info("Security policy general already exists, setting allowtagging to true");
      TestCluster.runCommand("maprcli security policy modify -name general -allowtagging true");
    }

    // Check if security policy nottaggable exists.  If not, create it.  Otherwise, set allowtagging to false.
    _logger.info("Checking if security policy nottaggable exists");
    // nottaggable is the one policy forced to allowtagging false. The four NotTaggable tests rely
    // on that to get exit code 1 and their error text.
    exitCode = TestCluster.runCommand("maprcli security policy info -columns policyname -name nottaggable").getExitCode();
    if (exitCode != 0) {
      _logger.info("Security policy nottaggable does not exist, creating");
      TestCluster.runCommand("maprcli security policy create -name nottaggable -allowtagging false");
    } else {
      _logger.info("Security policy nottaggable already exists, setting allowtagging to false");
      TestCluster.runCommand("maprcli security policy modify -name nottaggable -allowtagging false");
    }
  }

  @AfterClass
  public static void cleanup() throws Exception {
    // Runs once after all tests. The replica table made by testReplicaSecurityPolicy is also
    // deleted here, in case that test failed before deleting it itself.
    DBTests.deleteTables(TABLE_NAME1);
    DBTests.deleteTables(TABLE_NAME2);
    DBTests.deleteTables(TABLE_NAME3);
    DBTests.deleteTables(TABLE_NAME4);
    DBTests.deleteTables(TABLE_NAME5);
    DBTests.deleteTables(TABLE_NAME6);
    DBTests.deleteTables(TABLE_NAME7);
    DBTests.deleteTables(TABLE_NAME8);
    DBTests.deleteTables(TABLE_NAME9);
    DBTests.deleteTables(TABLE_NAME10);
    DBTests.deleteTables(TABLE_NAME11);
    DBTests.deleteTables(TABLE_NAME11);
    DBTests.deleteTables(TABLE_NAME12);
    DBTests.deleteTables(TABLE_NAME13);
    DBTests.deleteTables(TABLE_NAME14);
    DBTests.deleteTables(TABLE_NAME15);
    DBTests.deleteTables(TABLE_NAME16);
    DBTests.deleteTables(TABLE_NAME17);
    DBTests.deleteTables(TABLE_NAME18);
    DBTests.deleteTables(TABLE_NAME19);
    // This literal must match TABLE_NAME20_REPLICA in testReplicaSecurityPolicy, because that
    // local variable is not visible to this method.
    DBTests.deleteTables("testtable-TestJSONSecurityPolicySupport20-Replica");
    DBTests.deleteTables(TABLE_NAME20);

  }

  /**
   * The exit codes of the create and add commands are not asserted here. A failed step shows up
   * only when the read-back of the default CF tag does not match.
   */
  @Test
  public void testExistingTableCfAddPBS() throws Exception {
    // Create the table
    String tableCreateCommand = "maprcli table create -path " + tablePath5 + " -tabletype json";
    _logger.info("Running command " + tableCreateCommand);
    TestCluster.runCommand(tableCreateCommand);

    // Add security policy to CF default
    String tableCfAddCommand = "maprcli table cf securitypolicy add -path " + tablePath5 + " -cfname default " + "-securitypolicy pci";
    _logger.info("Running command " + tableCfAddCommand);
    TestCluster.runCommand(tableCfAddCommand);

    // The default CF's policy string must read exactly [pci], brackets included.
    checkCfTagExistence(tablePath5, "[pci]");
  }

  @Test
  public void testExistingTableCfRemovePBS() throws Exception {
    // Create the table
    String tableCreateCommand = "maprcli table create -path " + tablePath6 + " -tabletype json";
    _logger.info("Running command " + tableCreateCommand);
    TestCluster.runCommand(tableCreateCommand);

    // Add security policy to CF default
    String tableCfRemoveCommand = "maprcli table cf securitypolicy add -path " + tablePath6 + " -cfname default " +
        "-securitypolicy pci";
    _logger.info("Running command " + tableCfRemoveCommand);
    TestCluster.runCommand(tableCfRemoveCommand);

    // Remove security policy from CF default
    String tableCfAddCommand = "maprcli table cf securitypolicy remove -path " + tablePath6 + " -cfname default" +
        " -securitypolicy pci";
    _logger.info("Running command " + tableCfAddCommand);
    TestCluster.runCommand(tableCfAddCommand);

    // After adding and then removing the only policy, the default CF must report the empty-list
    // string [] rather than a missing key. A missing key would make getString throw instead.
    checkCfTagExistence(tablePath6, "[]");
  }

  @Test
  public void testExistingTableCfSetPBS() throws Exception {
    // Create the table
    String tableCreateCommand = "maprcli table create -path " + tablePath7 + " -tabletype json";
    _logger.info("Running command " + tableCreateCommand);
    TestCluster.runCommand(tableCreateCommand);

    // Add security policy to CF default
    String tableCfSetCommand = "maprcli table cf securitypolicy add -path " + tablePath7 + " -cfname default " + "-securitypolicy pci";
    _logger.info("Running command " + tableCfSetCommand);
    TestCluster.runCommand(tableCfSetCommand);

    // Set security policy of CF default to hipaa, from pci
    String tableCfAddCommand = "maprcli table cf securitypolicy set -path " + tablePath7 + " -cfname default" + " -securitypolicy hipaa";
    _logger.info("Running command " + tableCfAddCommand);
    TestCluster.runCommand(tableCfAddCommand);

    // set replaces the CF's whole policy list, so pci is gone and only [hipaa] is expected. An add
    // of hipaa would have left [pci, hipaa].
    checkCfTagExistence(tablePath7, "[hipaa]");
  }

  @Test
  public void testCreateTableWithSecurityPolicy() throws Exception {
    int exitCode = 0;
    String tableCreateCommand = "maprcli table create -path " + tablePath8 + " -tabletype json -securitypolicy pci";
    _logger.info("Running command " + tableCreateCommand);
    exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
    // The int exit code is widened to long for assertEquals(long, long), so only an exact 0
    // passes.
    Assert.assertEquals(0L, exitCode);

    // A policy given at create time is read from table info, not from the CF list, so this checks
    // the table-level tag.
    checkTableTagExistence(tablePath8, "[pci]");
  }

  @Test
  public void testModifyTableSecurityPolicySet() throws Exception {
    int exitCode = 0;
    String tableCreateCommand = "maprcli table create -path " + tablePath9 + " -tabletype json -securitypolicy pci";
    _logger.info("Running command " + tableCreateCommand);
    exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);

    // set at table level replaces the pci given at create, so pci must not remain in the result.
    String tableSecurityPolicySetCommand = "maprcli table securitypolicy set -path " + tablePath9 + " -securitypolicy hipaa";
    exitCode = TestCluster.runCommand(tableSecurityPolicySetCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);

    checkTableTagExistence(tablePath9, "[hipaa]");
  }

  @Test
  public void testModifyTableSecurityPolicyAdd() throws Exception {
    int exitCode = 0;
    String tableCreateCommand = "maprcli table create -path " + tablePath10 + " -tabletype json -securitypolicy pci";
    _logger.info("Running command " + tableCreateCommand);
    exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);

    String tableSecurityPolicyAddCommand = "maprcli table securitypolicy add -path " + tablePath10 + " -securitypolicy hipaa";
    exitCode = TestCluster.runCommand(tableSecurityPolicyAddCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);

    // add appends. The expected string keeps the order in which the policies were applied: pci
    // from create first, then hipaa. The match is exact, so [hipaa, pci] would fail.
    checkTableTagExistence(tablePath10, "[pci, hipaa]");
  }

  @Test
  public void testModifyTableSecurityPolicyRemove() throws Exception {
    int exitCode = 0;
    // Two policies are given in one comma-separated flag. Removing hipaa must leave only pci, so
    // the list shrinks from two entries to one.
    String tableCreateCommand = "maprcli table create -path " + tablePath11 + " -tabletype json -securitypolicy pci,hipaa";
    _logger.info("Running command " + tableCreateCommand);
    exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);

    String tableSecurityPolicyRemoveCommand = "maprcli table securitypolicy remove -path " + tablePath11 + " -securitypolicy hipaa";
    exitCode = TestCluster.runCommand(tableSecurityPolicyRemoveCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);

    checkTableTagExistence(tablePath11, "[pci]");
  }

  @Test
  public void testCreateTableWithDuplicateSecurityPolicy() throws Exception {
    int exitCode = 0;
    // Five entries but only two distinct names. The expected [pci, hipaa] needs the duplicates
    // dropped and the first-seen order kept.
    String tableCreateCommand = "maprcli table create -path " + tablePath12 + " -tabletype json -securitypolicy pci,pci,hipaa,pci,hipaa";
    _logger.info("Running command " + tableCreateCommand);
    exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);

    checkTableTagExistence(tablePath12, "[pci, hipaa]");
  }

  @Test
  public void testModifyColumnSecurityPolicySet() throws Exception {
    int exitCode = 0;
    String tableCreateCommand = "maprcli table create -path " + tablePath13 + " -tabletype json";
    _logger.info("Running command " + tableCreateCommand);
    exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);

    // test13col is named only in this command, and no document is written. The policy is set on a
    // column that holds no data yet.
    String columnSecurityPolicySetCommand = "maprcli table cf column securitypolicy set -path " + tablePath13 + " -cfname default " +
        "-name test13col -securitypolicy pci,hipaa";
    exitCode = TestCluster.runCommand(columnSecurityPolicySetCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);

    // The column helper narrows the listing to CF default and column test13col before it compares
    // the tag.
    checkColumnTagExistence(tablePath13, "default", "test13col", "[pci, hipaa]");
  }

  @Test
  public void testModifyColumnSecurityPolicyAdd() throws Exception {
    int exitCode = 0;
    String tableCreateCommand = "maprcli table create -path " + tablePath14 + " -tabletype json";
    _logger.info("Running command " + tableCreateCommand);
    exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);

    String columnSecurityPolicySetCommand = "maprcli table cf column securitypolicy set -path " + tablePath14 + " -cfname default " +
        "-name test14col -securitypolicy pci";
    exitCode = TestCluster.runCommand(columnSecurityPolicySetCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);

    // This intermediate check fixes the baseline [pci], so a later mismatch points at the add step
    // rather than the set step.
    checkColumnTagExistence(tablePath14, "default", "test14col", "[pci]");

    String columnSecurityPolicyAddCommand = "maprcli table cf column securitypolicy add -path " + tablePath14 + " -cfname default " +
        "-name test14col -securitypolicy hipaa";
    exitCode = TestCluster.runCommand(columnSecurityPolicyAddCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);

    checkColumnTagExistence(tablePath14, "default", "test14col", "[pci, hipaa]");
  }

  @Test
  public void testModifyColumnSecurityPolicyRemove() throws Exception {
    int exitCode = 0;
    String tableCreateCommand = "maprcli table create -path " + tablePath15 + " -tabletype json";
    _logger.info("Running command " + tableCreateCommand);
    exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);

    String columnSecurityPolicySetCommand = "maprcli table cf column securitypolicy set -path " + tablePath15 + " -cfname default " +
        "-name test15col -securitypolicy pci,hipaa,general";
    exitCode = TestCluster.runCommand(columnSecurityPolicySetCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);

    // All three policies from one set command must come back in the order given.
    checkColumnTagExistence(tablePath15, "default", "test15col", "[pci, hipaa, general]");

    String columnSecurityPolicyRemoveCommand = "maprcli table cf column securitypolicy remove -path " + tablePath15 + " -cfname default " +
        "-name test15col -securitypolicy hipaa";
    exitCode = TestCluster.runCommand(columnSecurityPolicyRemoveCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);

    // Removing the middle entry must leave the other two in their original order: [pci, hipaa,
    // general] becomes [pci, general].
    checkColumnTagExistence(tablePath15, "default", "test15col", "[pci, general]");
  }

  @Test
  public void testCreateTableSecurityPolicyNotTaggable() throws Exception {
    int exitCode = 0;
    String tableCreateCommand = "maprcli table create -path " + tablePath16 + " -tabletype json -securitypolicy nottaggable";
    _logger.info("Running command " + tableCreateCommand);
    // The full result is kept, not just its exit code, because the error text is read from its
    // standard output below.
    RunCommand rc = TestCluster.runCommand(tableCreateCommand);

    _logger.info("Verifying that status code is non-zero");
    exitCode = rc.getExitCode();
    // The exit code must be exactly 1. Any other non-zero code also fails the test.
    Assert.assertEquals(1L, exitCode);

    // Verify error message
    String actualErrMsg = rc.getStdOut();
    // A null stdout becomes an empty string. indexOf then returns -1 and the assertion fails,
    // instead of a NullPointerException being thrown.
    if (null == actualErrMsg) {
      actualErrMsg = "";
    }
    // This is a substring match, so stdout may hold other text around it. The table path and the
    // policy name inside the message must still match character for character.
    String expectedErrorMsg = "Failed to create table: " + tablePath16 + ". Tagging not allowed for security policy nottaggable";
    _logger.info("Comparing expected error message " + expectedErrorMsg + " with actual " + actualErrMsg);
    int indexOfString = actualErrMsg.indexOf(expectedErrorMsg);
    // indexOf gives -1 when the message is absent, and that value is widened to long for this
    // comparison.
    Assert.assertNotEquals(indexOfString, -1L);
  }

  @Test
  public void testCreateTableCfSecurityPolicyNotTaggable() throws Exception {
    int exitCode = 0;
    // Create table
    String tableCreateCommand = "maprcli table create -path " + tablePath17 + " -tabletype json";
    _logger.info("Running command " + tableCreateCommand);
    exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);

    // Add a CF with nottaggable policy
    String tableCfCreateCommand = "maprcli table cf create -path " + tablePath17 + " -cfname testcf -securitypolicy nottaggable -force true -jsonpath a.b.c";
    _logger.info("Running command " + tableCfCreateCommand);
    RunCommand rc = TestCluster.runCommand(tableCfCreateCommand);

    _logger.info("Verifying that status code is non-zero");
    exitCode = rc.getExitCode();
    // Only the CF command is expected to fail. The table create above must still return 0.
    Assert.assertEquals(1L, exitCode);

    // Verify error message
    String actualErrMsg = rc.getStdOut();
    if (null == actualErrMsg) {
      actualErrMsg = "";
    }
    String expectedErrorMsg = "Failed to create column family on table: " + tablePath17 + " with name testcf. Tagging not allowed for security policy nottaggable";
    _logger.info("Comparing expected error message " + expectedErrorMsg + " with actual " + actualErrMsg);
    int indexOfString = actualErrMsg.indexOf(expectedErrorMsg);
    Assert.assertNotEquals(indexOfString, -1L);
  }

  @Test
  public void testModifyTableCfSecurityPolicyNotTaggable() throws Exception {
    int exitCode = 0;
    // Create table
    String tableCreateCommand = "maprcli table create -path " + tablePath18 + " -tabletype json";
    _logger.info("Running command " + tableCreateCommand);
    exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);

    // Modify CF default to nottaggable policy
    String tableCfAddCommand = "maprcli table cf securitypolicy add -path " + tablePath18 + " -cfname default -securitypolicy nottaggable";
    _logger.info("Running command " + tableCfAddCommand);
    RunCommand rc = TestCluster.runCommand(tableCfAddCommand);

    _logger.info("Verifying that status code is non-zero");
    exitCode = rc.getExitCode();
    Assert.assertEquals(1L, exitCode);

    // Verify error message
    String actualErrMsg = rc.getStdOut();
    if (null == actualErrMsg) {
      actualErrMsg = "";
    }
    // The message names the default CF, because the add targets that existing CF rather than
    // creating one.
    String expectedErrorMsg = "Failed to modify column family on table: " + tablePath18 + " with name default. Tagging not allowed for security policy nottaggable";
    _logger.info("Comparing expected error message " + expectedErrorMsg + " with actual " + actualErrMsg);
    int indexOfString = actualErrMsg.indexOf(expectedErrorMsg);
    Assert.assertNotEquals(indexOfString, -1L);
  }

  @Test
  public void testModifyColumnSecurityPolicyNotTaggable() throws Exception {
    int exitCode = 0;

    // Create table
    String tableCreateCommand = "maprcli table create -path " + tablePath19 + " -tabletype json";
    _logger.info("Running command " + tableCreateCommand);
    exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);

    // Modify column test19col with nottaggable policy
    String columnSecurityPolicySetCommand = "maprcli table cf column securitypolicy set -path " + tablePath19 + " -cfname default " +
        "-name test19col -securitypolicy pci" + "," + "nottaggable";
    RunCommand rc = TestCluster.runCommand(columnSecurityPolicySetCommand);

    _logger.info("Verifying that status code is non-zero");
    exitCode = rc.getExitCode();
    Assert.assertEquals(1L, exitCode);

    // Verify error message
    String actualErrMsg = rc.getStdOut();
    if (null == actualErrMsg) {
      actualErrMsg = "";
    }
    // Although the command targets a column, the expected text reports a failure to modify column
    // family default, with the table path embedded.
    String expectedErrorMsg = "Failed to modify column family on table: " + tablePath19 + " with name default. Tagging not allowed for security policy nottaggable";
    _logger.info("Comparing expected error message " + expectedErrorMsg + " with actual " + actualErrMsg);
    int indexOfString = actualErrMsg.indexOf(expectedErrorMsg);
    Assert.assertNotEquals(indexOfString, -1L);
  }

  @Test
  public void testReplicaSecurityPolicy() throws Exception {
    int exitCode = 0;
    // Built locally rather than in prep. cleanup repeats the same literal so the replica can be
    // deleted after a failure.
    String TABLE_NAME20_REPLICA = "testtable-TestJSONSecurityPolicySupport20-Replica";
    Path tablePath20Replica = DBTests.getTablePath(TABLE_NAME20_REPLICA);

    // Create the table
    String tableCreateCommand = "maprcli table create -path " + tablePath20 + " -tabletype json";
    _logger.info("Running command " + tableCreateCommand);
    exitCode = TestCluster.runCommand(tableCreateCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);

    // Add security policy to table
    String tableSecurityPolicySetCommand = "maprcli table securitypolicy set -path " + tablePath20 + " -securitypolicy hipaa";
    exitCode = TestCluster.runCommand(tableSecurityPolicySetCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);
    // Each level is checked right after it is set, so a mismatch on the replica later can only
    // come from the replica setup.
    checkTableTagExistence(tablePath20, "[hipaa]");

    // Add security policy to CF default
    String tableCfSetCommand = "maprcli table cf securitypolicy set -path " + tablePath20 + " -cfname default " + "-securitypolicy hipaa";
    _logger.info("Running command " + tableCfSetCommand);
    // Unlike the other steps in this test, this command's exit code is not asserted. The CF check
    // that follows stands in for it.
    TestCluster.runCommand(tableCfSetCommand);
    checkCfTagExistence(tablePath20, "[hipaa]");

    // Add security policy to test20col
    String columnSecurityPolicySetCommand = "maprcli table cf column securitypolicy set -path " + tablePath20 + " -cfname default " +
        "-name test20col -securitypolicy hipaa";
    exitCode = TestCluster.runCommand(columnSecurityPolicySetCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);
    checkColumnTagExistence(tablePath20, "default", "test20col", "[hipaa]");

    // Create replica table and check that the policies were carried over
    String replicaCreateCommand = "maprcli table replica autosetup -path " + tablePath20 + " -replica " + tablePath20Replica;
    exitCode = TestCluster.runCommand(replicaCreateCommand).getExitCode();
    Assert.assertEquals(0L, exitCode);

    // All three levels are read from the replica, which was never tagged directly. Each [hipaa]
    // must therefore have been carried over from tablePath20.
    checkTableTagExistence(tablePath20Replica, "[hipaa]");
    checkCfTagExistence(tablePath20Replica, "[hipaa]");
    checkColumnTagExistence(tablePath20Replica, "default", "test20col", "[hipaa]");

    // This line is reached only if every assertion above passed. After an earlier failure the
    // class cleanup deletes the replica table.
    DBTests.deleteTables(TABLE_NAME20_REPLICA);
  }

  /**
   * Lists the table's CFs as JSON and asserts the securitypolicy string of the CF named default.
   * Only that CF is checked; if no entry is named default, the method returns without asserting. A
   * null stdout makes the quote conversion throw NullPointerException.
   */
  private void checkCfTagExistence(Path tablePath, String expectedTag) throws Exception {
    // Get list of CFs
    String cfListCommand = "maprcli table cf list -path " + tablePath + " -json";
    _logger.info("Running command " + cfListCommand);
    String cfListOutput = TestCluster.runCommand(cfListCommand).getStdOut();

    // For JSON parsing, convert the output to single-quoted JSON
    String cfListOutputJSONString = convertToJSONReadableString(cfListOutput);

    // data must be an array of objects with cfname and securitypolicy keys. org.json's getString
    // throws JSONException when a key is missing.
    JSONObject cfListOutputJSONObject = new JSONObject(cfListOutputJSONString);
    JSONArray cfList = cfListOutputJSONObject.getJSONArray("data");

    for (int i = 0; i < cfList.length(); i++) {
      JSONObject columnFamily = cfList.getJSONObject(i);
      String cfName = columnFamily.getString("cfname");
      if (cfName.equals("default")) {
        String policyTag = columnFamily.getString("securitypolicy");
        // The comparison is exact: [pci, hipaa] and [pci,hipaa] are different strings.
        Assert.assertEquals(expectedTag, policyTag);
      }
    }
  }

  /**
   * Reads table info as JSON and asserts securitypolicy on every element of data, so each element
   * must carry the expected string. An empty data array passes with no assertion.
   */
  private void checkTableTagExistence(Path tablePath, String expectedTag) throws
      Exception {
    // Get metadata for table
    String tableListCommand = "maprcli table info -path " + tablePath + " -json";
    _logger.info("Running command " + tableListCommand);
    String tableListOutput = TestCluster.runCommand(tableListCommand).getStdOut();

    // For JSON parsing, convert the output to single-quoted JSON
    String tableListOutputJSONString = convertToJSONReadableString(tableListOutput);

    JSONObject tableListOutputJSONObject = new JSONObject(tableListOutputJSONString);
    JSONArray tableList = tableListOutputJSONObject.getJSONArray("data");

    for (int i = 0; i < tableList.length(); i++) {
      JSONObject tableProperty = tableList.getJSONObject(i);
      String policyTag = tableProperty.getString("securitypolicy");
      // The log line shows both strings, which helps when the two differ only in order or spacing.
      _logger.info("Comparing expected tag " + expectedTag + " with actual " + policyTag);
      Assert.assertEquals(expectedTag, policyTag);
    }
  }

  /**
   * The list command is already narrowed by -cfname and -name. The loop still asserts only entries
   * whose name equals columnName exactly, so an entry without a name key throws JSONException.
   */
  private void checkColumnTagExistence
      (Path tablePath, String cfName, String columnName, String expectedTag) throws
      Exception {
    _logger.info("Verifying column-level tag for table " + tablePath.toString() + ", CF " +
        cfName + ", column " + columnName);
    String columnListCommand = "maprcli table cf column securitypolicy list -path " + tablePath + " -cfname" +
        " " + cfName + " -name " + columnName + " -json";
    _logger.info("Running command " + columnListCommand);
    // stdout is parsed as-is. The exit code is not read, so a failed command surfaces as a parse
    // error or a missing data key.
    String columnListOutput = TestCluster.runCommand(columnListCommand).getStdOut();

    // For JSON parsing, convert the output to single-quoted JSON
    String columnListOutputJSONString = convertToJSONReadableString(columnListOutput);

    JSONObject columnListOutputJSONObject = new JSONObject(columnListOutputJSONString);
    JSONArray columnList = columnListOutputJSONObject.getJSONArray("data");

    for (int i = 0; i < columnList.length(); i++) {
      JSONObject column = columnList.getJSONObject(i);
      String colName = column.getString("name");
      if (colName.equals(columnName)) {
        String policyTag = column.getString("securitypolicy");
        Assert.assertEquals(expectedTag, policyTag);
      }
    }
  }

  /**
   * @param input - input string in JSON format with double-quotes
   * @return Return the same string, with double-quotes converted to single-quotes
   */
  private String convertToJSONReadableString(String input) {
    // org.json's parser accepts single-quoted strings, so the converted text still parses. Any
    // double quote inside a value is also turned into a single quote, and a null input makes
    // replace throw NullPointerException.
    return input.replace("\"", "\'");
  }
}
