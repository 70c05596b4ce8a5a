/*
 * Checks that a document read from one table and written into another keeps its field values when
 * the two tables map JSON paths to column families differently. Each test creates a source table
 * and turns on the PRESERVE_TIMESTAMP private option. It then inserts and flushes a document and
 * reads it back from the source. That read document is written into a destination table with a
 * different family-to-path map, and the test asserts the values read from the destination. Tables
 * are created or replaced at fixed paths, so each run starts from empty tables.
 */
package com.galvitor.db.tests.rowcol;

import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;

@Category(ClusterTest.class)
public class TestMCFOrder extends BaseTest {
  private static MapRDBTableImpl srcTable = null;
  private static MapRDBTableImpl dstTable = null;

  @Test
  public void testMCFEncodingWithDifferentFamilyOrder() throws IOException {
    String SRC_PATH = "/testtable-TestMCFEncodingWithDifferentFamilyOrderSrc";
    String DST_PATH = "/testtable-TestMCFEncodingWithDifferentFamilyOrderDst";
    // A LinkedHashMap keeps insertion order, so the source puts a.b in CF1 and c.d in CF2; the
    // destination map below swaps them.
    Map<String, String> cfPath = new LinkedHashMap<String, String>();
    cfPath.put("CF1", "a.b");
    cfPath.put("CF2", "c.d");
    MapRDBTableImpl srcTab = (MapRDBTableImpl) DBTests.createOrReplaceTable(SRC_PATH, cfPath);
    // The same option is set on the destination before its write, so both sides of the copy run
    // with it enabled.
    srcTab.setPrivateOption(BaseJsonTable.TablePrivateOption.PRESERVE_TIMESTAMP, true);
    // The fields cover both mapped families: a.b.p lies under the CF1 path a.b, c.d is the CF2
    // path itself, and x lies under neither mapped path.
    Document d = MapRDBImpl.newDocument()
            .set("x", 123)
            .set("a.b.p", "xyz")
            .set("c.d", false)
            ;

    srcTab.insertOrReplace("k1", d);
    srcTab.flush();

    Map<String, String> cfPath2 = new LinkedHashMap<String, String>();
    cfPath2.put("CF1", "c.d");
    cfPath2.put("CF2", "a.b");
    MapRDBTableImpl destTab = (MapRDBTableImpl) DBTests.createOrReplaceTable(DST_PATH, cfPath2);
    destTab.setPrivateOption(BaseJsonTable.TablePrivateOption.PRESERVE_TIMESTAMP, true);
    // The document comes from a scan of the source rather than being built again, so the
    // destination receives what the source table returns; the stream is closed after its one row
    // is read.
    DocumentStream srcStream = srcTab.find();
    Document srcDoc = srcStream.iterator().next();
    srcStream.close();
    destTab.insertOrReplace("k1", srcDoc);
    destTab.flush();
    DocumentStream destStream = destTab.find();
    Document destDoc = destStream.iterator().next();
    destStream.close();
    // Each assert reads a field whose family changed in the copy: a.b.p moves from CF1 to CF2 and
    // c.d moves from CF2 to CF1.
    Assert.assertEquals(123, destDoc.getInt("x"));
    Assert.assertEquals("xyz", destDoc.getString("a.b.p"));
    Assert.assertEquals(false, destDoc.getBoolean("c.d"));
  }

  @Test
  public void testMCFEncodingOneToManyFamily() throws IOException {
    String SRC_PATH = "/Testtable-testMCFEncodingOneToManyFamilySrc";
    String DST_PATH = "/Testtable-testMCFEncodingOneToManyFamilyDst";
    // No family map is passed here, unlike the destination, so the copy goes from this table's
    // layout without named families into a table with CF1 and CF2.
    MapRDBTableImpl srcTab = (MapRDBTableImpl) DBTests.createOrReplaceTable(SRC_PATH);
    srcTab.setPrivateOption(BaseJsonTable.TablePrivateOption.PRESERVE_TIMESTAMP, true);
    Document d = MapRDBImpl.newDocument()
            .set("x", 456)
            .set("a.b.p", "abc")
            .set("c.d", true)
            ;

    srcTab.insertOrReplace("k1", d);
    srcTab.flush();

    Map<String, String> cfPath2 = new LinkedHashMap<String, String>();
    cfPath2.put("CF1", "c.d");
    cfPath2.put("CF2", "a.b");
    MapRDBTableImpl destTab = (MapRDBTableImpl) DBTests.createOrReplaceTable(DST_PATH, cfPath2);
    destTab.setPrivateOption(BaseJsonTable.TablePrivateOption.PRESERVE_TIMESTAMP, true);
    DocumentStream srcStream = srcTab.find();
    Document srcDoc = srcStream.iterator().next();
    srcStream.close();
    destTab.insertOrReplace("k1", srcDoc);
    destTab.flush();
    DocumentStream destStream = destTab.find();
    Document destDoc = destStream.iterator().next();
    destStream.close();
    Assert.assertEquals(456, destDoc.getInt("x"));
    Assert.assertEquals("abc", destDoc.getString("a.b.p"));
    Assert.assertEquals(true, destDoc.getBoolean("c.d"));
  }

  /**
   * This test verifies that if source table has more column families than
   * destination table, the columns in SRC that belong to the families in DST are moved, and
   * columns in SRC that belong to families not in DST are still copied to DST.
   * */
  @Test
  public void testMCFEncodingSrcHasMoreFamily() throws IOException {
    String SRC_PATH = "/Testtable-TestMCFEncodingSrcHasMoreFamilySrc";
    String DST_PATH = "/Testtable-TestMCFEncodingSrcHasMoreFamilyDst";

    //SRC table create.
    Map<String, String> cfPath = new LinkedHashMap<String, String>();
    // CFA and CFB are absent from the destination map; row k1 fills used and row k2 fills
    // not.used, so each row carries a field from one of those families.
    cfPath.put("CFA", "used");
    cfPath.put("CF1", "a.b");
    cfPath.put("CF2", "c.d");
    cfPath.put("CFB", "not.used");// dst does not have this family
    MapRDBTableImpl srcTab = (MapRDBTableImpl) DBTests.createOrReplaceTable(SRC_PATH, cfPath);
    srcTab.setPrivateOption(BaseJsonTable.TablePrivateOption.PRESERVE_TIMESTAMP, true);
    Document d = MapRDBImpl.newDocument()
            .set("x", 111)
            .set("used", "dsthasthisfamilyid")
            .set("a.b.p", "aaa");
    ;
    srcTab.insertOrReplace("k1", d);
    srcTab.flush();


    //Dst table create.
    Map<String, String> cfPath2 = new LinkedHashMap<String, String>();
    cfPath2.put("CF1", "c.d");
    cfPath2.put("CF2", "a.b");
    MapRDBTableImpl destTab = (MapRDBTableImpl) DBTests.createOrReplaceTable(DST_PATH, cfPath2);
    destTab.setPrivateOption(BaseJsonTable.TablePrivateOption.PRESERVE_TIMESTAMP, true);

    // findById is used instead of a scan because the source holds two rows by the end of this
    // test.
    Document srcDoc = srcTab.findById("k1");
    destTab.insertOrReplace("k1", srcDoc);
    destTab.flush();
    Document destDoc = destTab.findById("k1");
    Assert.assertEquals(111, destDoc.getInt("x"));
    Assert.assertEquals("aaa", destDoc.getString("a.b.p"));
    Assert.assertEquals("dsthasthisfamilyid", destDoc.getString("used"));

    // The second row fills not.used instead of used and leaves c.d unset.
    d = MapRDBImpl.newDocument()
            .set("x", 222)
            .set("a.b.p", "bbb")
            .set("not.used", "dstdosNOThasthisfamilyid");
    ;
    srcTab.insertOrReplace("k2", d);
    srcTab.flush();
    srcDoc = srcTab.findById("k2");
    destTab.insertOrReplace("k2", srcDoc);
    destTab.flush();

    destDoc = destTab.findById("k2");
    Assert.assertEquals(222, destDoc.getInt("x"));
    Assert.assertEquals("bbb", destDoc.getString("a.b.p"));
    Assert.assertEquals("dstdosNOThasthisfamilyid", destDoc.getString("not.used"));

  }

}
