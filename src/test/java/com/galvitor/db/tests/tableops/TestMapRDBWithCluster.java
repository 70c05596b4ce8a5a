/*
 * Runs admin, row and JSON-import operations against a live cluster, each test naming its own
 * table and deleting it through DBTests before or after use so reruns start clean. testAdmin walks
 * one table through create, list, describe, alter, family changes and delete, then checks that the
 * Configuration given to an admin reaches a table it creates. testRows writes rows through each
 * insertOrReplace form, then checks buffered visibility, projections, id exclusion, tablet
 * estimates and a flush that fails on close. testImportJson runs the import tool as a separate
 * process and then in-process, and the helper ids turns any scan into its ordered id list.
 */
package com.galvitor.db.tests.tableops;

import com.galvitor.db.Admin;
import com.galvitor.db.JsonTable;
import com.galvitor.db.MapRDB;
import com.galvitor.db.Table;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.TabletInfoImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.db.tools.ImportJson;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.json.Json;

/**
 * Admin, row and import jobs on a table server.
 */
@Category(ClusterTest.class)
public class TestMapRDBWithCluster extends BaseTest {

  /**
   * Keeps ids in the order the scan yields them, so comparing the result with a list also checks
   * the row order.
   */
  private static List<String> ids(Iterable<Document> docs) {
    List<String> ids = new ArrayList<>();
    for (Document d : docs) {
      ids.add(d.getIdString());
    }
    return ids;
  }

  @Test
  public void testAdmin() throws Exception {
    Path path = DBTests.getTablePath("testAdmin");
    DBTests.deleteTables("testAdmin");
    try (Admin admin = MapRDB.newAdmin()) {
      // Only the admin is exercised here, so the table handle that createTable returns is closed
      // at once.
      admin.createTable(path).close();
      Assert.assertTrue(admin.tableExists(path));
      Assert.assertTrue(admin.listTables(DBTests.getTestRoot()).contains(path));
      // The pattern "testAdm*" in the test root must match this table and nothing else, since the
      // result is compared with a one-element list.
      Assert.assertEquals(Arrays.asList(path), admin.listTables(path.getParent() + "/testAdm*"));

      TableDescriptor desc = admin.getTableDescriptor(path);
      // A newly created table starts with auto split off; setAutoSplit returns the descriptor,
      // which alterTable then applies.
      Assert.assertFalse(desc.isAutoSplit());
      admin.alterTable(desc.setAutoSplit(true));
      Assert.assertTrue(admin.getTableDescriptor(path).isAutoSplit());

      ((AdminImpl) admin).addFamily(path, MapRDB.newFamilyDescriptor("cf1", "a"));
      // an unnamed descriptor alters the family without renaming it
      admin.alterFamily(path, "cf1", MapRDB.newFamilyDescriptor().setJsonFieldPath("a").setInMemory(true));
      Assert.assertTrue(admin.getTableDescriptor(path).getFamily("cf1").isInMemory());
      // The first delete removes the family and returns true; the second finds nothing to remove
      // and returns false.
      Assert.assertTrue(admin.deleteFamily(path, "cf1"));
      Assert.assertFalse(admin.deleteFamily(path, "cf1"));

      // The same true-then-false pattern holds for deleting the table itself.
      Assert.assertTrue(admin.deleteTable(path));
      Assert.assertFalse(admin.tableExists(path));
      Assert.assertFalse(admin.deleteTable(path));
    }

    // the admin's Configuration reaches the tables it opens
    Configuration conf = new Configuration();
    conf.setBoolean("BUFFERWRITE", false);
    try (Admin admin = MapRDB.newAdmin(conf); Table table = admin.createTable(path)) {
      Assert.assertFalse(table.getOption(Table.TableOption.BUFFERWRITE).getBoolean());
    } finally {
      // The table is deleted in finally so that a failed assertion does not leave it behind for
      // the next run.
      DBTests.deleteTables("testAdmin");
    }
  }

  @Test
  public void testRows() throws Exception {
    // The split key "m" gives two tablets: ids a and c land in the first, n and z in the second.
    try (JsonTable table = DBTests.createOrReplaceTable("testRows", new String[] {"m"})) {
      table.insertOrReplace(MapRDB.newDocument("{\"_id\":\"a\",\"x\":1,\"y\":{\"z\":2,\"w\":3}}"));
      table.insertOrReplace("b", MapRDB.newDocument("{\"x\":2}"));
      // The id is taken from field k, so this row is stored as "z".
      table.insertOrReplace(MapRDB.newDocument("{\"k\":\"z\",\"x\":3}"), "k");
      table.insertOrReplace(Json.newDocumentStream(new ByteArrayInputStream(
          "{\"_id\":\"n\",\"x\":4} {\"_id\":\"c\",\"x\":5}".getBytes(StandardCharsets.UTF_8))));
      table.delete("b");

      // buffered writes are seen by another handle once flushed
      try (Table other = DBTests.getTable("testRows")) {
        // The writes are still buffered in table, so a second handle sees none of them until the
        // flush.
        Assert.assertNull(other.findById("a"));
        table.flush();
        // Row b was deleted, and the rest come back sorted by id.
        Assert.assertEquals(Arrays.asList("a", "c", "n", "z"), ids(other.find()));
      }

      // Projecting "y.z" keeps only that nested field, dropping x and y.w, plus the _id.
      Assert.assertEquals(MapRDB.newDocument("{\"_id\":\"a\",\"y\":{\"z\":2}}"), table.findById("a", "y.z"));
      List<Document> projected = new ArrayList<>();
      table.find("x").forEach(projected::add);
      Assert.assertEquals(Arrays.asList(MapRDB.newDocument("{\"_id\":\"a\",\"x\":1}"),
          MapRDB.newDocument("{\"_id\":\"c\",\"x\":5}"), MapRDB.newDocument("{\"_id\":\"n\",\"x\":4}"),
          MapRDB.newDocument("{\"_id\":\"z\",\"x\":3}")), projected);
      // an id-only projection reads no family, yet the document prints its id
      Assert.assertEquals("{\"_id\":\"a\"}", table.find("_id").iterator().next().asJsonString());
      table.setOption(Table.TableOption.EXCLUDEID, true);
      // With EXCLUDEID set, the document read back prints no _id, so parsing it gives a null id.
      Assert.assertNull(Json.newDocument(table.findById("a").asJsonString()).getId());

      TabletInfo[] tablets = table.getTabletInfos();
      Assert.assertEquals(2, tablets.length);
      // The second tablet holds n and z, which is why its estimated count is 2.
      Assert.assertEquals(2, ((TabletInfoImpl) table.getTabletInfo("n")).getInternalEstimatedNumRows());
    }

    // a write that fails when close() flushes it is reported
    Table table = DBTests.getTable("testRows");
    // This write is buffered and has not reached the server when the table is deleted on the next
    // line.
    table.insertOrReplace("d", MapRDB.newDocument("{}"));
    DBTests.deleteTables("testRows");
    try {
      table.close();
      // Reached only if close flushed the pending write without error.
      Assert.fail();
    } catch (TableNotFoundException e) {
    }
  }

  @Test
  public void testImportJson() throws Exception {
    Path path = DBTests.getTablePath("testImportJson");
    DBTests.deleteTables("testImportJson");
    File json = new File("target/testImportJson.json");
    // Three records that carry their own _id values 1, 2 and 3.
    Files.write(json.toPath(), ("{\"_id\":\"1\",\"k\":\"c\",\"v\":1}\n{\"_id\":\"2\",\"k\":\"d\",\"v\":2}\n"
        + "{\"_id\":\"3\",\"k\":\"e\",\"v\":3}\n").getBytes(StandardCharsets.UTF_8));

    // the command line, in a process of its own
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"),
        "-D" + MapRFileSystem.ROOT_PROPERTY + "=" + System.getProperty(MapRFileSystem.ROOT_PROPERTY),
        ImportJson.class.getName(), path.toString(), json.getAbsolutePath())
        .redirectErrorStream(true).start();
    // The whole output is read before waitFor, so the child never blocks on a full pipe; stderr is
    // merged into it.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The process output is the assertion message, so a failure shows what the tool printed.
    Assert.assertEquals(out, 0, p.waitFor());
    Assert.assertTrue(out, out.contains("3 records imported."));
    try (Table table = MapRDB.getTable(path)) {
      Assert.assertEquals(Arrays.asList("1", "2", "3"), ids(table.find()));
      Assert.assertEquals(MapRDB.newDocument("{\"_id\":\"2\",\"k\":\"d\",\"v\":2}"), table.findById("2"));
    }

    // into the existing table, with ids from field k: row 2 is replaced, row 9 added
    Files.write(json.toPath(), "{\"k\":\"2\",\"v\":20}\n{\"k\":\"9\",\"v\":90}\n".getBytes(StandardCharsets.UTF_8));
    // ToolRunner moves the -D option into the Configuration, so the tool takes each row's id from
    // field k.
    Assert.assertEquals(0, ToolRunner.run(new ImportJson(),
        new String[] {"-Dimport.id.fieldpath=k", path.toString(), json.getAbsolutePath()}));
    try (Table table = MapRDB.getTable(path)) {
      Assert.assertEquals(Arrays.asList("1", "2", "3", "9"), ids(table.find()));
      // Row 2 is replaced, not merged: its old "k":"d" and v 1 are gone.
      Assert.assertEquals(MapRDB.newDocument("{\"_id\":\"2\",\"k\":\"2\",\"v\":20}"), table.findById("2"));
    }

    try {
      // Only the table path is given, without an input file, so the tool must reject the
      // arguments.
      ToolRunner.run(new ImportJson(), new String[] {path.toString()});
      Assert.fail();
    } catch (IllegalArgumentException e) {
    } finally {
      DBTests.deleteTables("testImportJson");
    }
  }
}
