/*
 * Static helpers that let cluster tests set up and inspect JSON tables: they build table paths
 * under a test root, create or replace tables with column families and split keys, set column and
 * family ACEs, and drive cluster CLI commands for auditing, security policies, indexes and
 * replicas. Shared state is one lazily built admin, one ObjectMapper and the login user name, all
 * set up once per class load. Most waits are deadline loops that poll cluster state and throw
 * IOException when time runs out. Row-count waits flush the table and wait for bucket flushes
 * before they count, and the first index helpers sleep for a schema update after issuing their
 * command.
 */
package com.galvitor.db.tests.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.galvitor.baseutils.utils.AceHelper;
import com.galvitor.db.JsonTable;
import com.galvitor.db.MapRDB;
import com.galvitor.db.MetaTable;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.scan.ScanStats;
import com.galvitor.fs.FSTests;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.tables.CFPermissions;
import com.galvitor.fs.utils.ssh.RunCommand;
import com.galvitor.fs.utils.ssh.TestCluster;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.Assert;
import org.ojai.Document;
import org.ojai.DocumentReader;
import org.ojai.DocumentStream;
import org.ojai.store.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DBTests is a collection of utilities for testing DB
 * functionality on a cluster.
 */

public class DBTests extends FSTests {

  /**
   * Single logger for the class; command text and command output from the shell and CLI helpers
   * are written here.
   */
  private static final Logger _logger = LoggerFactory.getLogger(DBTests.class);
  /**
   * Base timeout of 60 s for the row-count and index-flush waits; waitForBucketFlush uses twice
   * this, 120 s.
   */
  private static final long DEFAULT_WAIT_MILLIS = 60000;
  // The stand-in applies an index add at once; its runs set the wait with this property.
  private static final long DEFAULT_WAIT_FOR_SCHEMA_UPDATE_MILLIS =
      Long.getLong("db.tests.schemaUpdateWaitMillis", 12000);
  /**
   * One mapper for the whole test process, set in the static block and handed out by mapper().
   */
  private static final ObjectMapper objectMapper;
  private static final String USER_NAME;
  /**
   * Built on first use by admin() and reused afterwards; every read and write here happens inside
   * the synchronized admin() method.
   */
  private static volatile AdminImpl admin_;
  /**
   * Set to true only after a successful run of the public updatePolicyServiceMasterStatus().
   */
  private static boolean policyServiceMasterStatusSet = false;

  static {
    // Sets a JVM-wide property when the class loads, so it affects every later reader of this
    // property in the test process, not only this class.
    System.setProperty("line.separator", "\n");
    objectMapper = new ObjectMapper();
    String userName = null;
    try {
      // The login user is looked up once. An IOException is rethrown unchecked, so class
      // initialization fails with ExceptionInInitializerError and every later use of the class
      // fails too.
      userName = UserGroupInformation.getLoginUser().getUserName();
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
    USER_NAME = userName;
  }

  public static String getUserName() {
    return USER_NAME;
  }

  public static ObjectMapper mapper() { return objectMapper; }

  /**
   * Class-level synchronization means only one thread can build the admin, and later calls return
   * that same instance built from getConf().
   */
  public synchronized static AdminImpl admin() throws IOException {
    if (admin_ == null) {
      admin_ = (AdminImpl)MapRDBImpl.newAdmin(getConf());
    }
    return admin_;
  }

  /**
   * Checks the filesystem path, so any entry at the resolved path counts as an existing table.
   */
  public static boolean tableExists(String table) throws IOException {
    Path tablePath = getTablePath(table);
    return maprfs().exists(tablePath);
  }

  public static String getFullPath(String tableName) {
    Path tablePath = getTablePath(tableName);
    String fullPath = tablePath.toString();
    return fullPath;
  }

  /**
   * Opens a table that must already exist at the path resolved under the test root.
   */
  public static JsonTable getTable(String table) throws IOException {
    Path tablePath = getTablePath(table);
    return MapRDBImpl.getTable(tablePath);
  }

  /**
   * Has no existence check; compare createOrGetTable and createOrReplaceTable.
   */
  public static JsonTable createTable(String table) throws IOException {
    Path tablePath = getTablePath(table);
    return admin().createTable(tablePath);
  }

  /**
   * Any entry already at the path is deleted first, so the returned table starts empty. The exists
   * check keeps delete from being called on a path that isn't there.
   */
  public static JsonTable createOrReplaceTable(String table) throws IOException {
    Path tablePath = getTablePath(table);

    if (maprfs().exists(tablePath)) {
      _logger.info("Table {} exists, deleting.", tablePath);
      maprfs().delete(tablePath);
    }

    _logger.info("Creating table {}.", tablePath);
    return admin().createTable(tablePath);
  }

  public static JsonTable createOrReplaceTable(String tableName, boolean autoSplit) throws IOException {
    Path tablePath = getTablePath(tableName);

    if (maprfs().exists(tablePath)) {
      _logger.info("Table {} exists, deleting.", tablePath);
      maprfs().delete(tablePath);
    }

    _logger.info("Creating table {}.", tablePath);
    // The descriptor carries only the path and the auto-split flag, and is otherwise left as the
    // factory built it.
    final TableDescriptor tableDescriptor = MapRDBImpl.newTableDescriptor(tablePath).setAutoSplit(autoSplit);
    return admin().createTable(tableDescriptor);
  }

  /**
   * Same replace step, then the default descriptor and the given split keys are passed to the
   * admin together.
   */
  public static JsonTable createOrReplaceTable(String table, String[] splitKeys) throws IOException {
    Path tablePath = getTablePath(table);

    if (maprfs().exists(tablePath)) {
      _logger.info("Table {} exists, deleting.", tablePath);
      maprfs().delete(tablePath);
    }

    _logger.info("Creating table {}.", tablePath);
    return admin().createTable(MapRDBImpl.newTableDescriptor(tablePath), splitKeys);
  }

  /**
   * Combines the replace step, the column-family descriptor built from cfPath and the split keys
   * in a single createTable call.
   */
  public static JsonTable createOrReplaceTable(String table, Map<String, String> cfPath, String[] splitKeys) throws IOException
  {
      Path tablePath = getTablePath(table);

      if (maprfs().exists(tablePath)) {
          _logger.info("Table {} exists, deleting.", tablePath);
          maprfs().delete(tablePath);
      }
      _logger.info("Creating table {}.)", tablePath);

      TableDescriptor desc = MapRDBImpl.newTableDescriptor(tablePath);

      int familyCount = 0;
      for (Map.Entry<String, String> cf : cfPath.entrySet()) {

          // Only the first map entry, in the map's own iteration order, is tested. If its key
          // isn't "default", a default family is added ahead of it. Example: {cf1:/a, cf2:/b}
          // iterated as cf1, cf2 gives families default, cf1, cf2. A map whose first entry is
          // "default" gets only the families listed.
          if (familyCount ++ == 0 && (!cf.getKey().equals("default"))) {
              desc.addFamily(MapRDBImpl.newDefaultFamilyDescriptor());
              ++ familyCount;
          }

          desc.addFamily(MapRDBImpl.newFamilyDescriptor(cf.getKey(), cf.getValue()));
      }
      _logger.info("Creating table {}.", tablePath);
      return admin().createTable(desc, splitKeys);
  }

  /**
   * Places the table under the test root derived from a given cluster path instead of the default
   * test root, and creates it without split keys.
   */
  public static JsonTable createOrReplaceTable(String clusterPath, String table, Map<String, String> cfPathMap) throws IOException {

    // One trailing slash is dropped, e.g. "/cl/" becomes "/cl", before the test root is resolved
    // from it.
    String clusterPrefix = clusterPath.endsWith("/") ? clusterPath.substring(0, clusterPath.length() - 1) : clusterPath;
    clusterPrefix = getTestRoot(clusterPrefix).toString();

    // The root and table name are joined as plain strings, with no fixTableName step. The table
    // name must start with "/" to become a child of the root: root "/r" plus "/t" gives "/r/t".
    Path tablePath = new Path(clusterPrefix + table);

    if (maprfs().exists(tablePath)) {
      _logger.info("Table {} exists, deleting.", tablePath);
      maprfs().delete(tablePath);
    }

    TableDescriptor desc = MapRDBImpl.newTableDescriptor(tablePath);

    int familyCount = 0;
    for (Map.Entry<String, String> cf : cfPathMap.entrySet()) {

      if (familyCount ++ == 0 && (!cf.getKey().equals("default"))) {
        desc.addFamily(MapRDBImpl.newDefaultFamilyDescriptor());
        ++ familyCount;
      }

      desc.addFamily(MapRDBImpl.newFamilyDescriptor(cf.getKey(), cf.getValue()));
    }
    _logger.info("Creating table {}.", tablePath);
    return admin().createTable(desc);
  }


  /**
   * Same family rule as the overloads above, but the table is not pre-split.
   */
  public static JsonTable createOrReplaceTable(String table, Map<String, String> cfPath) throws IOException {
    Path tablePath = getTablePath(table);

    if (maprfs().exists(tablePath)) {
      _logger.info("Table {} exists, deleting.", tablePath);
      maprfs().delete(tablePath);
    }

    TableDescriptor desc = MapRDBImpl.newTableDescriptor(tablePath);

    int familyCount = 0;
    for (Map.Entry<String, String> cf : cfPath.entrySet()) {

      if (familyCount ++ == 0 && (!cf.getKey().equals("default"))) {
        desc.addFamily(MapRDBImpl.newDefaultFamilyDescriptor());
        ++ familyCount;
      }

      desc.addFamily(MapRDBImpl.newFamilyDescriptor(cf.getKey(), cf.getValue()));
    }
    _logger.info("Creating table {}.", tablePath);
    return admin().createTable(desc);
  }


  /**
   * Deletes recursively, and only if the path exists; a missing path is a no-op.
   */
  public static void rmdir(Path path) throws IOException {
      if (maprfs().exists(path)) {
          maprfs().delete(path, true);
      }
  }

  /**
   * Missing tables are skipped, so this can run in cleanup whether or not the test created each
   * table.
   */
  public static void deleteTables(String... tables) throws IOException {
    for (String table : tables) {
      Path tablePath = getTablePath(table);
      if (maprfs().exists(tablePath)) {
          _logger.info("Deleting table {}.", tablePath);
        maprfs().delete(tablePath);
      }
    }
  }

  //When we use wrong table name (does not meet the requires), there is no need to check the table existence
  public static void justDeleteTables(String... tables) throws IOException {
    // Unlike deleteTables, the delete is tried on every name without checking that it exists
    // first.
    for (String table : tables) {
      Path tablePath = getTablePath(table);
        _logger.info("Deleting table {}.", tablePath);
      maprfs().delete(tablePath);
    }
  }

  /**
   * fixTableName turns an absolute name into one relative to the root, so every table lands under
   * getTestRoot().
   */
  public static Path getTablePath(String table) {
    return new Path(getTestRoot(), fixTableName(table));
  }

  /**
   * Trims one trailing slash from the cluster path, then resolves the name under that cluster's
   * test root the same way as the one-argument form.
   */
  public static Path getTablePath(String clusterPath, String table) {

    String clusterPrefix = clusterPath.endsWith("/") ? clusterPath.substring(0, clusterPath.length() - 1) : clusterPath;

    return new Path(getTestRoot(clusterPrefix), fixTableName(table));
  }

  // Returns the portion of the string after the last '/', if any.
  // Otherwise returns the string itself.
  public static String getNameWithoutPath(String tableName) {
    // Examples: "/a/b/t1" gives "t1", "t1" gives "t1", and "a/" gives "".
    int pos = tableName.lastIndexOf('/');
    if ( pos < 0 ) {
      return tableName;
    } else {
      return tableName.substring(pos + 1);
    }
  }
  /**
   * Example: "/x/t" becomes "./x/t", which Path then resolves under the test root instead of the
   * filesystem root.
   */
  private static String fixTableName(String table) {
    // if name starts with "/", make it relative to the test root
    return table.startsWith("/") ? "." + table : table;
  }

    /**
     * The access type is mapped to a column permission name through AceHelper.colPermissionMap. A
     * CFPermissions holding just that one column entry is then applied to the family.
     */
    public static void setFieldAce(Path tablePath, String family,  String fieldName, Dbserver.DBAccessType accessType,
                                   String ace) throws IOException {

      CFPermissions cfPermissions = new CFPermissions(family);
      String permission = (String) AceHelper.colPermissionMap.get(accessType);
      cfPermissions.addColPermission(fieldName, permission, ace);
      mapradmin().setFamilyPermissions(tablePath, family, cfPermissions);
    }


  /**
   * Same flow as setFieldAce, but the permission comes from cfPermissionMap and applies to the
   * whole family.
   */
  public static void setCFAce(Path tablePath, String family, Dbserver.DBAccessType accessType, String ace) throws IOException {

      CFPermissions cfPermissions = new CFPermissions(family);
      String permission = (String) AceHelper.cfPermissionMap.get(accessType);
      cfPermissions.addCFPermission(permission, ace);
      mapradmin().setFamilyPermissions(tablePath, family, cfPermissions);

  }

  /**
   * Lists the table's families and returns true on the first exact name match; an empty list gives
   * false.
   */
  public static boolean cfExists(Path tablePath, String familyName) throws IOException {

    final List<Dbserver.ColumnFamilyAttr> cfAttrList = maprfs().listColumnFamily(tablePath, false, true);

    for (Dbserver.ColumnFamilyAttr cfAttr : cfAttrList) {
      if (cfAttr.getSchFamily().getName().equals(familyName))
      {
        return true;
      }
    }

    return false;

  }


  /**
   * Runtime.exec(String) splits the command on whitespace with no shell parsing, so no argument
   * may contain spaces or rely on quotes. Only stdout is read, after the process exits. Each line
   * is echoed and stored with a trailing "\n", and any failure is logged and rethrown.
   */
  public static String ExecuteShellCmd(String cmd) throws Exception {
    StringBuffer output = new StringBuffer();
    try {
      Process p = Runtime.getRuntime().exec(cmd);
      // Blocks until the process ends, before any output is read.
      p.waitFor();
      BufferedReader reader =
          new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line;
      while ((line = reader.readLine()) != null) {
        System.out.println(line + "\n");
        output.append(line + "\n");
      }
    } catch (Exception e) {
        _logger.error("Executing shell command " + cmd + " failed: " + e.getMessage());
        throw e;
    }

    return output.toString();

  }

  /**
   * Same process handling as ExecuteShellCmd. The exit status is read right after waitFor, stdout
   * is echoed to the console, and the status is returned.
   */
  public static int ExecuteShellCmdAndGetReturnCode(String cmd) throws Exception {
    StringBuffer output = new StringBuffer();
    try {
      Process p = Runtime.getRuntime().exec(cmd);
      p.waitFor();
      int exitStatus = p.exitValue();
      BufferedReader reader =
          new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line;
      while ((line = reader.readLine()) != null) {
        System.out.println(line + "\n");
        output.append(line + "\n");
      }
      return exitStatus;
    } catch (Exception e) {
      _logger.error("Executing shell command " + cmd + " failed: " + e.getMessage());
      throw e;
    }
  }

  /**
   * The volume name is appended without quoting and goes through ExecuteShellCmd's whitespace
   * splitting.
   */
  public static void EnableVolumeAuditing(String volume) throws Exception{
    String cmd = "maprcli volume audit -name " + volume + " -enabled true";
    _logger.info(cmd);
    String output = ExecuteShellCmd(cmd);
    if (!output.isEmpty()) {
      _logger.info("Output: " + output);
    }
  }

  public static void DisableVolumeAuditing(String volume) throws Exception{
    String cmd = "maprcli volume audit -name " + volume + " -enabled false";
    _logger.info(cmd);
    String output = ExecuteShellCmd(cmd);
    if (!output.isEmpty()) {
      _logger.info("Output: " + output);
    }
  }

  /**
   * Turns on auditing for two fixed volumes, then cluster-level and data-level audit, and then
   * sets the audit flag on every directory prefix of the table path, from the root down.
   */
  public static void EnableJSONTableAuditing(String tablePath) throws Exception {
    assert(tablePath != null && !tablePath.isEmpty());
    // String.split drops trailing empty strings, so "/a/b/t" gives ["", "a", "b", "t"] and a
    // trailing slash adds no extra step.
    String[] tablePathDirs = tablePath.split("/");
    EnableVolumeAuditing("mapr.cluster.root");
    EnableVolumeAuditing("mapr.tmp");

    String cmd = "maprcli audit cluster -enabled true";
    _logger.info(cmd);
    String output = ExecuteShellCmd(cmd);
    if (!output.isEmpty()) {
      _logger.info("Output: " + output);
    }

    cmd = "maprcli audit data -enabled true";
    _logger.info(cmd);
    output = ExecuteShellCmd(cmd);
    if (!output.isEmpty()) {
      _logger.info("Output: " + output);
    }

    String volPath = "";
    // For "/a/b/t" the loop sets audit on "/", "/a/", "/a/b/" and "/a/b/t". A separator follows
    // every element except the last.
    for (int i=0; i< tablePathDirs.length; i++) {
      volPath += tablePathDirs[i];
      if (i < tablePathDirs.length - 1) {
        volPath += "/";
      }
      cmd = "hadoop mfs -setaudit on " + volPath;
      _logger.info(cmd);
      output = ExecuteShellCmd(cmd);
      if (!output.isEmpty()) {
        _logger.info("Output: " + output);
      }
    }
  }

  /**
   * Mirror of EnableJSONTableAuditing: it turns off the same volumes, cluster and data audit, and
   * the same path prefixes, in the same order.
   */
  public static void DisableJSONTableAuditing(String tablePath) throws Exception {
    assert(tablePath != null && !tablePath.isEmpty());
    String[] tablePathDirs = tablePath.split("/");
    DisableVolumeAuditing("mapr.cluster.root");
    DisableVolumeAuditing("mapr.tmp");

    String cmd = "maprcli audit cluster -enabled false";
    _logger.info(cmd);
    String output = ExecuteShellCmd(cmd);
    if (!output.isEmpty()) {
      _logger.info("Output: " + output);
    }

    cmd = "maprcli audit data -enabled false";
    _logger.info(cmd);
    output = ExecuteShellCmd(cmd);
    if (!output.isEmpty()) {
      _logger.info("Output: " + output);
    }

    String volPath = "";
    for (int i=0; i< tablePathDirs.length; i++) {
      volPath += tablePathDirs[i];
      if (i < tablePathDirs.length - 1) {
        volPath += "/";
      }
      cmd = "hadoop mfs -setaudit off " + volPath;
      _logger.info(cmd);
      output = ExecuteShellCmd(cmd);
      if (!output.isEmpty()) {
        _logger.info("Output: " + output);
      }
    }
  }

  /**
   * Sets the global master key to 1. A non-zero exit code fails the current test through
   * Assert.fail with the command's stdout.
   */
  public static void updatePolicyServiceMasterStatus() throws Exception{
    // Run maprcli to set cluster to master ms
    String enablePolicyCreation = "maprcli config save -values {\"cldb.pbs.global.master\":\"1\"}";
    RunCommand enablePolicyCreationRC = TestCluster.runCommand(enablePolicyCreation);
    if (enablePolicyCreationRC.getExitCode() != 0) {
      _logger.error(enablePolicyCreationRC.getStdOut());
      Assert.fail("Unable to Set the current cluster as Global Master: " + enablePolicyCreationRC.getStdOut());
    }
    policyServiceMasterStatusSet = true;
  }

  /**
   * Unlike the public version, it judges success by output rather than exit code. Any stdout at
   * all is logged and reported as false.
   */
  private static boolean updatePolicyServiceMasterStatus(boolean makeMaster) throws Exception{
    // Run maprcli to set cluster to master ms
    String enablePolicyCreation = "maprcli config save -values {\"cldb.pbs.global.master\":\"1\"}";
    RunCommand enablePolicyCreationRC = TestCluster.runCommand(enablePolicyCreation);
    String policyMasterEnableOut = enablePolicyCreationRC.getStdOut();
    if (policyMasterEnableOut.length() > 0) {
      _logger.error(policyMasterEnableOut);
      return false;
    }
    return true;
  }

  /**
   * Reads the master key as JSON. The backticks make the dotted key a single field name inside
   * data[0] rather than a nested path.
   */
  public static boolean ensurePolicyServiceMasterStatus() throws Exception {
    // Run maprcli to view master ms
    String policyMasterStatus = "maprcli config load -keys \"cldb.pbs.global.master\" -json";
    RunCommand policyMasterStatusRC = TestCluster.runCommand(policyMasterStatus);
    Document response = MapRDBImpl.newDocument(policyMasterStatusRC.getStdOut());
    // Only the exact string "0" triggers the update.
    if (response.getString("data[0].`cldb.pbs.global.master`").equals("0")) {
      // Force this cluster to be the master ms
      assert(updatePolicyServiceMasterStatus(true));
    }

    return true;
  }


  /**
   * Tagging is passed as "true"/"false" and enforcement as "Armed"/"Disarmed". The named user gets
   * both the read and write DB ACE.
   */
  public static boolean createClusterSecurityPolicy(String policyName, boolean allowTagging, boolean allowEnforcement, String user) throws Exception {
    if (ensurePolicyServiceMasterStatus()) {
      String createPolicyCmd = "maprcli security policy create -allowtagging " + Boolean.toString(allowTagging) + " -accesscontrol " + (allowEnforcement? "Armed" : "Disarmed") +
              " -readdbace u:" + user + " -writedbace u:" + user + " -name " + policyName;

      RunCommand createPolicyRC = TestCluster.runCommand(createPolicyCmd);
      String policyCreateOut = createPolicyRC.getStdOut();
      // Empty stdout counts as success, and so does the "already exists" message, so repeated runs
      // with the same policy name still return true.
      if (policyCreateOut.length() == 0 || policyCreateOut.indexOf("Security policy " + policyName + " already exists") != -1) {
        return true;
      } else {
        System.err.println(policyCreateOut);
        _logger.error(policyCreateOut);
        return false;
      }

    } else {
      System.err.println("ensurePolicyServiceMasterStatus failed");
      return false;
    }
  }



  /**
   * Requests JSON output and treats the change as done only when status is "OK" and the first
   * message exactly matches the success text for this policy name.
   */
  public static boolean modifyClusterSecurityPolicy(String policyName, boolean allowTagging, boolean accessControl) throws Exception {
    if (ensurePolicyServiceMasterStatus()) {
      String modifyPolicyCmd = "maprcli security policy modify -name " + policyName + " -allowtagging " + allowTagging + " -accesscontrol " + accessControl + " -json";
      RunCommand modifyPolicyRC = TestCluster.runCommand(modifyPolicyCmd);
      String policyModifyOut = modifyPolicyRC.getStdOut();
      Document response = MapRDBImpl.newDocument(policyModifyOut);
      if (response.getString("status").equals("OK") &&
              response.getString("messages[0]").equals("Successfully updated security policy '" + policyName + "'")) {
        return true;
      } else {
        _logger.error(policyModifyOut);
        return false;
      }
    } else {
      _logger.error("ensurePolicyServiceMasterStatus failed");
      return false;
    }
  }

  /**
   * Maps each policy name to its id from the JSON list output. A later entry with the same name
   * overwrites an earlier one.
   */
  public static Map<String, Integer> getClusterPolicyIDList() throws Exception {
    Map<String, Integer> policyIdMap = new HashMap<>();
    String listPolicyInfo = "maprcli security policy list -json";
    RunCommand listPolicyRC = TestCluster.runCommand(listPolicyInfo);
    String listPolicyOut = listPolicyRC.getStdOut();
    // Put the policies into a map of policy name to policy id

    Map<String, Object> policyDocMap = MapRDB.newDocument(listPolicyOut).asMap();
    assert(policyDocMap.get("data") instanceof List);

    List<Object> policyList = (List<Object>)policyDocMap.get("data");
    for (Object policyInfo : policyList) {
      assert (policyInfo instanceof Map);
      Map<String, Object> policyInfoMap = (Map<String, Object>)policyInfo;
      // The id is read as a Double and truncated to int through intValue(), e.g. 3.0 gives 3.
      policyIdMap.put(
              (String)policyInfoMap.get("policyname"),
              ((Double)policyInfoMap.get("policyid")).intValue());
    }
    return policyIdMap;
  }

  /**
   * Returns true only when the memory dbinfo output contains both zero counters. A failed command
   * or null output gives false, so callers simply poll again.
   */
  private static boolean isBucketFlushComplete () {
    String cmd = "/opt/mapr/server/mrconfig dbinfo mem";
    String local = null;
    RunCommand rc;
    try {
      rc = TestCluster.runCommand(cmd);
      local = rc.getStdOut();
    } catch (Exception e) {
      return false;
    }

    if (local == null) {
      return false;
    }

    local = local.trim();
    if ((local.contains("pendingBucketFlushes 0")) &&
        (local.contains("numActiveBuckets 0")))  {
      return true;
    }

    return false;
  }

  /**
   * Waits up to 2 × 60000 = 120000 ms.
   */
  public static void waitForBucketFlush() throws IOException {
    waitForBucketFlush(2 * DEFAULT_WAIT_MILLIS);
  }

  /**
   * The do-while checks at least once even when waitMillis is zero or negative. It then polls once
   * a second, ignores interrupts, and throws once the deadline has passed.
   */
  public static void waitForBucketFlush(long waitMillis) throws IOException {
    long endWaitMillis = System.currentTimeMillis() + waitMillis;
    do {
      if (isBucketFlushComplete()) {
        return;
      }
      try {
        Thread.sleep(1 * 1000);
      } catch (InterruptedException e) {
        // ignore interruptions, just keep polling
      }
    } while (endWaitMillis >= System.currentTimeMillis());
    throw new IOException(
        "waitForBucketFlush() did not succeed in the specified time: " + waitMillis);
  }

  public static void waitForRowCount(String tableName, long minRowCount) throws IOException {

    waitForRowCount(getTablePath(tableName), minRowCount);
  }

  public static void waitForRowCount(Path tablePath, long minRowCount) throws IOException {
    waitForRowCount(tablePath, minRowCount, DEFAULT_WAIT_MILLIS);
  }

  /**
   * Flushes the table and waits for bucket flushes first, so getNumRows sees the written rows. The
   * flush wait has its own 120 s limit on top of waitMillis. Polling is every 100 ms, and a
   * minRowCount of 0 returns on the first check.
   */
  public static void waitForRowCount(Path tablePath, long minRowCount, long waitMillis) throws IOException {

    //Flush the table first to make sure all changes have been flushed to disk
    try (JsonTable table = MapRDBImpl.getTable(tablePath)) {
      table.flush();
      waitForBucketFlush();
    }

    long endWaitMillis = System.currentTimeMillis() + waitMillis;
    do {
      long numRow = mapradmin().getNumRows(tablePath);

      if (numRow >= minRowCount) {
        return;
      }

      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // ignore interruptions, just keep polling
      }

    } while (endWaitMillis >= System.currentTimeMillis());
    throw new IOException(
        "waitForRowCount() did not succeed in the specified time: " + waitMillis);
  }

  public static void waitForRowCount(String tableName, String indexFid, long minRowCount) throws IOException {
    waitForRowCount(getTablePath(tableName), indexFid, minRowCount);
  }

  public static void waitForRowCount(Path tablePath, String indexFid, long minRowCount) throws IOException {
    waitForRowCount(tablePath, indexFid, minRowCount, DEFAULT_WAIT_MILLIS);
  }

  /**
   * Same steps as the table form, but counts rows in the index named by indexFid.
   */
  public static void waitForRowCount(Path tablePath, String indexFid, long minRowCount, long waitMillis) throws IOException {

    //Flush the table first to make sure all changes have been flushed to disk
    try (JsonTable table = MapRDBImpl.getTable(tablePath)) {
      table.flush();
      waitForBucketFlush();
    }

    long endWaitMillis = System.currentTimeMillis() + waitMillis;
    do {
      // Reads the row count of the given index instead of the primary table.
      long numRow = mapradmin().getNumRows(tablePath, indexFid);

      if (numRow >= minRowCount) {
        return;
      }

      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // ignore interruptions, just keep polling
      }

    } while (endWaitMillis >= System.currentTimeMillis());
    throw new IOException(
        "waitForRowCount() did not succeed in the specified time: " + waitMillis);
  }

  // Set the time interval at which the dbserver sends table stats
  // This will be set in memory so no need to reset at the end of the test.
  // Note that setting a new time interval does not take effect until
  // the current time interval expires.  So this has to be called
  // at least "sendMinutes" mins before the actual test.
  public static void setTableStatsSendInterval(long sendMinutes) throws Exception {
    // Accepts 1 to 60 inclusive; 0 or 61 throws. Command output is only printed by checkResult,
    // never turned into an exception.
    if (sendMinutes < 1 || sendMinutes > 60) {
      throw new IllegalArgumentException("send interval has to be between 1 and 60 minutes");
    }
    String cmd = "/opt/mapr/server/mrconfig set config enable.db.tablestats.sendinterval " + sendMinutes;
    RunCommand rc = TestCluster.runCommand(cmd);
    checkResult(rc);
  }

  /**
   * Uses the estimated row count from the table's scan stats rather than getNumRows. It polls once
   * a second until the estimate reaches minRowCount or the deadline passes.
   */
  public static void waitForRowCountFromNC(Path tablePath, long minRowCount, long waitMillis) throws Exception {

    //Flush the table first to make sure all changes have been flushed to disk
    try (JsonTable table = MapRDBImpl.getTable(tablePath)) {
      table.flush();
      waitForBucketFlush();
    }

    long endWaitMillis = System.currentTimeMillis() + waitMillis;
    do {
      // A fresh table handle is opened on each pass, so the meta table and its stats are read anew
      // every time.
      JsonTable table = MapRDBImpl.getTable(tablePath);
      MetaTable metaTable = table.getMetaTable();
      ScanStats stats = metaTable.getScanStats();

      if (stats.getEstimatedNumRows() >= minRowCount) {
        return;
      }

      table.close();
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        // ignore interruptions, just keep polling
      }

    } while (endWaitMillis >= System.currentTimeMillis());
    throw new IOException(
        "waitForRowCountFromNC() did not succeed in the specified time: " + waitMillis);
  }

  public static void waitForIndexFlush(String tableName) throws IOException {
    waitForIndexFlush(getTablePath(tableName));
  }

  public static void waitForIndexFlush(Path tablePath) throws IOException {
    waitForIndexFlush(tablePath, DEFAULT_WAIT_MILLIS);
  }

  /**
   * Only flushes the table, with no bucket-flush wait. It then polls the index replica list every
   * 100 ms until getReplicaPending reports nothing left.
   */
  public static void waitForIndexFlush(Path tablePath, long waitMillis) throws IOException {

    //Flush the table first to make sure all changes have been flushed to disk
    try (JsonTable table = MapRDBImpl.getTable(tablePath)) {
      table.flush();
    }

    long endWaitMillis = System.currentTimeMillis() + waitMillis;
    do {
      Dbserver.TableReplicaListResponse response = maprfs().listTableIndexes(tablePath, true, true, true);
      // Zero pending across all index replicas means propagation is done; an index list with no
      // statuses also sums to zero.
      if (getReplicaPending(response) <= 0) {
        return;
      }

      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // ignore interruptions, just keep polling
      }

    } while (endWaitMillis >= System.currentTimeMillis());
    throw new IOException("waitForIndexFlush() did not succeed in the specified time: " + waitMillis);
  }

  // If you alter the table/index schema, calling this will wait for some time for the update to be propagated
  public static void waitForSchemaUpdate() throws InterruptedException {
    // Sleeps a fixed time (12000 ms unless set); nothing is polled.
    Thread.sleep(DEFAULT_WAIT_FOR_SCHEMA_UPDATE_MILLIS);
  }

  /**
   * Adds bytes, buckets and puts pending over all replica statuses. The units are mixed because
   * only zero versus non-zero matters: 0 bytes, 1 bucket and 0 puts sum to 1, so the wait goes on.
   */
  private static long getReplicaPending(Dbserver.TableReplicaListResponse response) {
    long replicationPending = 0;
    for (Dbserver.TableReplicaStatus status : response.getReplicaStatusList()) {
      replicationPending += status.getBytesPending() + status.getBucketsPending() + status.getPutsPending();
    }
    return replicationPending;
  }

  /**
   * Keeps any existing table and its data, unlike createOrReplaceTable, and creates one only when
   * the path is absent.
   */
  public static JsonTable createOrGetTable(String tableName) throws IOException {
    JsonTable table;
    Path tablePath = getTablePath(tableName);

    if(!maprfs().exists(tablePath)) {
      table = admin().createTable(tablePath);
    } else {
      table = MapRDBImpl.getTable(tablePath);
    }

    return table;
  }


  /**
   * With covering fields null, the command gets no included-fields option.
   */
  public static void createIndex(String tableName, String indexName, String[] indexFields) throws Exception {
    createIndex(tableName, indexName, indexFields, null);
  }

  public static void createIndex (
      String tableName,
      String indexName,
      String[] indexFields,
      String[] coveringFields) throws Exception {
    createIndex(tableName, indexName, indexFields, coveringFields, false, 0);
  }

  /**
   * Builds an index add command with every field ascending, runs it, then sleeps for the schema
   * wait instead of polling index state.
   */
  @Deprecated
  public static void createIndex (String tableName, String indexName,
      String[] indexFields, String[] coveringFields, boolean isHashedIndex, int numHashPartitions) throws Exception {
    // Indexed fields are passed as 'field:1,field:1,...'
    StringBuilder indexedFieldsDfn = new StringBuilder("'");
    for (String indexField : Preconditions.checkNotNull(indexFields)) {
      indexedFieldsDfn.append(indexField).append(":1,");
    }
    // Example: ["a","b"] first builds "'a:1,b:1," and the final comma becomes a quote, giving
    // "'a:1,b:1'".
    indexedFieldsDfn.setCharAt(indexedFieldsDfn.length() - 1, '\'');

    StringBuilder coveringFieldsDfn = new StringBuilder();
    if (coveringFields != null && coveringFields.length > 0) {
      // Covering fields should be String without brackets [ ]
      coveringFieldsDfn.append("'");
      for (String indexField : coveringFields) {
        coveringFieldsDfn.append(indexField).append(",");
      }
      // Same trailing-comma swap: ["x","y"] gives "'x,y'".
      coveringFieldsDfn.setCharAt(coveringFieldsDfn.length() - 1, '\'');
    }

    // When coveringFields is non-null, the ternary picks the included-fields branch, so the hashed
    // options are left out even if isHashedIndex is true.
    TestCluster.runCommand(
        "maprcli table index add -path " +
            DBTests.getTablePath(Preconditions.checkNotNull(tableName)).toString()+
            " -index " + Preconditions.checkNotNull(indexName) +
            " -indexedfields " + indexedFieldsDfn.toString() +
            (coveringFields != null ? " -includedfields " + coveringFieldsDfn.toString() : (
            "" + (isHashedIndex ? " -hashed true -numhashpartitions " + Integer.toString(numHashPartitions) : ""))));

    // Throws InterruptedException out to the caller if the sleep is interrupted.
    waitForSchemaUpdate();

  }

  /**
   * Returns the first index whose name matches exactly, or null when the table has none by that
   * name.
   */
  public static IndexDesc getIndex(JsonTable table, String indexName) throws DBException, IOException {

    Collection<IndexDesc> indexList = admin().getTableIndexes(table.getPath(), true);
    for (IndexDesc idx : indexList) {
      if (idx.getIndexName().equals(indexName)) {
        return idx;
      }
    }
    return null;
  }


  public static void waitForReplicaSync (String tablePath, String replicaPath) throws Exception  {
    // Poll the replica state a few times, one second apart, until it reports that it is replicating.

    StringBuilder listRepl = new StringBuilder( "maprcli table replica list -json " +
            " -path " + tablePath + " -replica " + replicaPath);
    boolean replInSync = false;
    // Five tries with a 1 s sleep after each miss, so the wait ends after about five seconds.
    int retryCount = 5;
    Document outDoc = null;
    do {
      RunCommand cmdOut = TestCluster.runCommand(listRepl.toString());
      DBTests.handleCommandResponse(listRepl.toString(), cmdOut);
      outDoc = MapRDBImpl.newDocument(cmdOut.getStdOut());
      String state = outDoc.getString("data[0].replicaState");
      // Only this exact state counts as in sync; a missing state leads to another try.
      if (state != null && state.equals("REPLICA_STATE_REPLICATING")) {
        replInSync = true;
      } else {
        System.out.println("Waiting for replica sync to complete..");
        Thread.sleep(1000);
        retryCount --;
      }
    } while (replInSync == false && retryCount > 0);
    // The error text comes from the last output that was read; it is null if that output has no
    // error message.
    if (replInSync == false) {
      String errString = outDoc.getString("data[0].errors.Msg");
      throw new IOException("waitForReplicaSync timed out for table: " + tablePath +
      ", replica: " + replicaPath + " error:" + errString);
    }
  }


  /**
   * Reports only. A non-zero exit prints stderr and success prints stdout, and it never throws, so
   * callers carry on after a failed command.
   */
  private static void handleCommandResponse(String cmd, RunCommand cmdOut) {
      if (cmdOut.getExitCode() != 0) {
          System.err.println("Command '" + cmd + "' failed:\n" + cmdOut.getStdErr());
      } else {
          System.out.println("Command output for "+cmd+": \n" + cmdOut.getStdOut());
      }
  }


  /**
   * Adds a replica either by autosetup or by a plain add. It then waits for sync in the first
   * case, or registers the source as upstream in the second, and returns the opened replica table.
   */
  public static MapRDBTableImpl createReplica(String tablePath, String replicaPath, boolean autosetup,
                                              String columns, boolean paused, boolean multimaster) throws Exception  {
    StringBuilder replCmd = new StringBuilder("maprcli table replica ");
    if (autosetup) {
        replCmd.append("autosetup ");
    } else {
        replCmd.append("add ");
    }
    replCmd.append("-path " + tablePath + " -replica " + replicaPath +
      (columns != null? " -columns " + columns : ""));
    // Multimaster applies only with autosetup and paused only with add. Example: autosetup=false,
    // paused=true gives "... replica add -path T -replica R -paused true".
    replCmd.append(autosetup? " -multimaster " + multimaster : " -paused " + paused);
    RunCommand cmdOut = TestCluster.runCommand(replCmd.toString());
    DBTests.handleCommandResponse(replCmd.toString(), cmdOut);
    // Autosetup is followed by a sync wait. A plain add needs the upstream link set on the replica
    // so changes from the source table can flow to it.
    if (autosetup){
      waitForReplicaSync(tablePath, replicaPath);
    } else {
      StringBuilder upstreamCmd = new StringBuilder( "maprcli table upstream add" +
      " -path " + replicaPath + " -upstream " + tablePath);
      cmdOut = TestCluster.runCommand(upstreamCmd.toString());
      System.out.println(cmdOut.getOutput());
    }

    // The replica path is opened directly, not through getTablePath, so callers pass full paths.
    return (MapRDBTableImpl) MapRDBImpl.getTable(replicaPath);
  }

  public static void printDocumentEventsAsserts(Document document) {
    printDocumentEventsAsserts(document, false);
  }

  /**
   * Prints to stderr, as Java test source, an assertEquals line for each reader event and field
   * name or array index, and with includeValues also a value line for scalar events.
   */
  public static void printDocumentEventsAsserts(Document document, boolean includeValues) {
    DocumentReader reader = document.asReader();
    System.err.println();
    // The first event is consumed and printed as START_MAP without checking its type.
    DocumentReader.EventType evt = reader.next();
    System.err.println(
        String.format(
            "    assertEquals(EventType.START_MAP, reader.next());  // beginning of the document\n"));
    System.err.println(
        "    /*\n" +
        "     * The following field order is assumed because the RowCol\n" +
        "     * format encodes data in alphabetical order of field names.\n" +
        "     */");
    while ((evt = reader.next()) != null) {
      // Inside a map the label is the field name; inside an array it is the index, e.g. "[2]".
      String evtName = reader.inMap() ? reader.getFieldName() : "[" + reader.getArrayIndex() + "]";
      // Stops at the first event with no field name. The closing END_MAP and null assertions are
      // printed after the loop either way.
      if (evtName == null) {
        break;
      }
      System.err.println(String.format("    assertEquals(EventType.%s, reader.next());  // %s",
          evt, evtName));
      if (reader.inMap()) {
        System.err.println(String.format("    assertEquals(\"%s\", reader.getFieldName());",
            reader.getFieldName()));
      } else {
        System.err.println(String.format("    assertEquals(%s, reader.getArrayIndex());",
            reader.getArrayIndex()));
      }

      // Only the listed scalar types get a value line; maps, arrays and other types fall through
      // the switch and print nothing.
      if (includeValues) {
        switch (evt) {
        case BOOLEAN:
          System.err.println(String.format("    assertEquals(%s, reader.getBoolean());",
              reader.getBoolean()));
          break;

        case BYTE:
          System.err.println(String.format("    assertEquals(%s, reader.getByte());",
              reader.getByte()));
          break;

        case SHORT:
          System.err.println(String.format("    assertEquals(%s, reader.getShort());",
              reader.getShort()));
          break;

        case INT:
          System.err.println(String.format("    assertEquals(%s, reader.getInt());",
              reader.getInt()));
          break;

        case LONG:
          System.err.println(String.format("    assertEquals(%s, reader.getLong());",
              reader.getLong()));
          break;

        case FLOAT:
          System.err.println(String.format("    assertEquals(%s, reader.getFloat(), 0);",
              reader.getFloat()));
          break;

        case DOUBLE:
          System.err.println(String.format("    assertEquals(%s, reader.getDouble(), 0);",
              reader.getDouble()));
          break;

        case STRING:
          System.err.println(String.format("    assertEquals(\"%s\", reader.getString());",
              reader.getString()));
          break;

        case DATE:
          System.err.println(String.format("    assertEquals(ODate.parse(\"%s\"), reader.getDate());",
              reader.getDate().toDateStr()));
          break;

        case TIME:
          System.err.println(String.format("    assertEquals(OTime.parse(\"%s\"), reader.getTime());",
              reader.getTime().toTimeStr()));
          break;

        case TIMESTAMP:
          System.err.println(String.format("    assertEquals(OTimestamp.parse(\"%s\"), reader.getTimestamp());",
              reader.getTimestamp().toUTCString()));
          break;
        }
      }
    }
    System.err.println(String.format("\n    assertEquals(EventType.END_MAP, reader.next());  // end of the document"));
    System.err.println("\n    assertNull(reader.next());");
  }

  /**
   * Checks the arguments, builds an index add command with optional hash partitions, per-field
   * sort order and included fields, runs it, prints any output, then waits for the index to flush.
   */
  public static void createIndex (JsonTable tab, String indexName,
                                  boolean isHashed, int nHashPartitions,
                                  String[] indexedFields,
                                  SortOrder[] sortOrders,
                                  String[] nonIndexedFields) throws Exception {
    Preconditions.checkArgument(tab != null, "the table must be non-null");
    Preconditions.checkArgument(indexName != null && indexName.length() > 0,
        "the index name must be a non-empty string");
    Preconditions.checkArgument(indexedFields != null && indexedFields.length > 0,
        "the indexed fields must be a non-empty array of field names");
    // Covering fields should be String without brackets [ ]
    final StringBuilder sb = new StringBuilder("maprcli table index add ");

    sb.append("-path ");
    sb.append(tab.getPath());
    sb.append(" -index ");
    sb.append(indexName);

    // Hash options are added only for hashed indexes, so nHashPartitions is neither checked nor
    // used otherwise.
    if (isHashed) {
      sb.append(" -hashed true ");
      // Zero partitions is allowed and leaves the partition option off.
      Preconditions.checkArgument(nHashPartitions >= 0, "the number of hash partitions must be non-negative");
      if (nHashPartitions > 0) {
        //E.g. " -numhashpartitions 5 "
        sb.append(" -numhashpartitions ");
        sb.append(nHashPartitions);
        sb.append(' ');
      }
    }

    if (indexedFields != null && indexedFields.length != 0) {
      sb.append(" -indexedfields '");
      boolean isFirst = true;
      int fieldIndex = 0;
      for (String indexedField : indexedFields) {
        if (isFirst) {
          isFirst = false;
        } else {
          sb.append(',');
        }
        sb.append(indexedField);
        sb.append(':');
        // Missing or null sort orders default to ASC. Example: fields [a,b] with orders [DESC]
        // give "'a:-1,b:1'".
        SortOrder sortOrder = getSortOrder(sortOrders, fieldIndex);
        switch (sortOrder) {
        case ASC:
          sb.append('1');
          break;
        case DESC:
          sb.append("-1");
          break;
        default:
          break;  // never happens
        }
        ++fieldIndex;
      }
      sb.append('\'');
    } else {
      throw new IllegalArgumentException("index must have at least one indexed field");
    }

    // Example: ["x","y"] gives " -includedfields 'x,y'". A null or empty array leaves the option
    // off.
    if (nonIndexedFields != null && nonIndexedFields.length > 0) {
      // e.g. -includedfields 'x,y'
      sb.append(" -includedfields '");
      boolean isFirst = true;
      for (String nonIndexedField : nonIndexedFields) {
        if (isFirst) {
          isFirst = false;
        } else {
          sb.append(',');
        }
        sb.append(nonIndexedField);
      }
      sb.append('\'');
    }

    String indexAdd = sb.toString();

    RunCommand rc = TestCluster.runCommand(indexAdd);
    // checkResult only prints non-empty stdout or stderr; it does not throw on a failed add.
    checkResult(rc);
    Path tablePath = tab.getPath();
    // Waits for the index replicas to report nothing pending rather than sleeping for a fixed
    // time.
    DBTests.waitForIndexFlush(tablePath);
  }

  /**
   * Prints the trimmed text tagged with the stream name, and only when it is non-empty. Null or
   * blank output is ignored.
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
   * Drains the stream in iteration order into a new list, then closes it. An empty stream gives an
   * empty list.
   */
  public static List<Document> getAllDocumentsAndCloseStream(DocumentStream stream) {
    final List<Document> documents = Lists.newArrayList();
    for (Document document : stream) {
      documents.add(document);
    }
    stream.close();
    return documents;
  }

  /**
   * Checks both streams of a finished command; any text on either one is printed as an error.
   */
  private static void checkResult(RunCommand runCommand) {
    checkResult("stdout", runCommand.getStdOut());
    checkResult("stderr", runCommand.getStdErr());
  }

  /**
   * Falls back to ASC when the array is null, shorter than i+1, or holds null at i. Example:
   * [DESC] with i=1 gives ASC.
   */
  public static SortOrder getSortOrder(SortOrder[] sortOrders, final int i) {
    if (sortOrders != null && sortOrders.length > i) {
      SortOrder theOrder = sortOrders[i];
      if (theOrder == null) {
        return SortOrder.ASC;
      } else {
        return theOrder;
      }
    } else {
      return SortOrder.ASC;
    }
  }

  /**
   * Requires exactly one document. Zero or two or more throw IllegalStateException.
   */
  public static Document getSingleDocument(DocumentStream docStream) {
    try {
      Iterator<Document> docIter = docStream.iterator();
      if (!docIter.hasNext()) {
        throw new IllegalStateException("expected at least one document");
      }
      Document resultDoc = docIter.next();
      // A second document is treated as an error even though the first one was read.
      if (docIter.hasNext()) {
        throw new IllegalStateException("did not expect more than one document");
      }
      return resultDoc;

    } finally {
      // The stream is closed on every path, including both exceptions.
      docStream.close();
    }
  }
}
