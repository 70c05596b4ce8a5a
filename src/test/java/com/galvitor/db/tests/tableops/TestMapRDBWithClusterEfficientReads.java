/*
 * Cluster tests that check what row scans, full-row point lookups and projected lookups return
 * when the current user is denied read access to a whole column family or to a single field. A
 * one-time setup creates six tables. They differ in family layout (everything in the default
 * family, or cf1 mapped to personal and cf2 to professional) and in the access entry applied.
 * Setup then writes the same five documents to each table and flushes. Each test reads one table
 * and passes the results to checkFields, whose boolean flags say which of fourteen fields must be
 * present and which must be null. One test builds its own table and changes access entries between
 * rounds of reads; every other test depends on the class setup having run first.
 */
package com.galvitor.db.tests.tableops;

import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.proto.Dbserver.DBAccessType;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;

/**
 * Tagged with the ClusterTest JUnit category, so build filters can include or exclude it together
 * with other tests of that category.
 */
@Category(ClusterTest.class)
public class TestMapRDBWithClusterEfficientReads extends BaseTest {
  /**
   * The six shared tables, as set up below: the 1CF tables are created without a family map, and
   * the MCF tables get cf1 and cf2. CFACE tables get a family-level deny, COLACE tables get
   * field-level denies, and NOACE tables get no entry.
   */
  private static final String T_1CF_CFACE = "testtable-TMWCER-1CF-CFACE";
  private static final String T_1CF_COLACE = "testtable-TMWCER-1CF-COLACE";
  private static final String T_1CF_NOACE = "testtable-TMWCER-1CF-NOACE";
  private static final String T_MCF_CFACE = "testtable-TMWCER-MCF-CFACE";
  private static final String T_MCF_COLACE = "testtable-TMWCER-MCF-COLACE";
  private static final String T_MCF_NOACE = "testtable-TMWCER-MCF-NOACE";

  /**
   * Dotted paths used both to build the documents and to check them. personal and professional are
   * the roots that the MCF tables map to cf1 and cf2; the default.* paths fall under neither root.
   */
  private static String PATH_PERSONAL = "personal";
  private static String PATH_PER_ADDR = PATH_PERSONAL + ".address";
  private static String PATH_PER_NAME = PATH_PERSONAL + ".name";
  private static String PATH_PROFESSIONAL = "professional";
  private static String PATH_PROF_SAL = PATH_PROFESSIONAL + ".salary";
  private static String PATH_PROF_POS = PATH_PROFESSIONAL + ".position";
  /**
   * The two large-array constants are prefixes that get a digit appended, so PATH_DEF_LARGE_ARRAY
   * + "2" names the separate field default.largeArray2, not an element of an array.
   */
  private static String PATH_PROF_LARGE_ARRAY = PATH_PROFESSIONAL + ".largeArray";
  private static String PATH_DEF_HELLO = "default.hello";
  private static String PATH_DEF_LARGE_ARRAY = "default.largeArray";

  /**
   * Builds and fills the shared tables before any test runs. For each table the steps are create,
   * apply its access entry, then open the handle, so the entry is already present when the first
   * test reads.
   */
  @BeforeClass
  public static void startupBeforeClass() throws IOException, Exception {
    // The deny expressions are built from the JVM's user.name, and every expected result in the
    // tests assumes reads are made as that same user.
    String user = System.getProperty("user.name");
    // Maps family cf1 to the personal subtree and cf2 to professional. Only the MCF tables get
    // this map, so only on them do personal.* and professional.* live outside the default family.
    Map<String, String> cfPaths = new HashMap<String,String>();
    cfPaths.put("cf1", PATH_PERSONAL);
    cfPaths.put("cf2", PATH_PROFESSIONAL);

    // 1. Create the tables
    DBTests.createOrReplaceTable(T_1CF_CFACE);
    // Disable read access for user
    DBTests.setCFAce(DBTests.getTablePath(T_1CF_CFACE), "default",
        DBAccessType.FamilyReadData, "!u:" + user);
    // With all data in the default family, denying that family leaves only _id readable;
    // test1CFCFAce expects exactly that for every kind of read.
    JsonTable t1cfcface = DBTests.getTable(T_1CF_CFACE);

    DBTests.createOrReplaceTable(T_1CF_COLACE);
    // This table has no cf1, so the field entry sits on the default family and names the full path
    // personal.address.
    DBTests.setFieldAce(DBTests.getTablePath(T_1CF_COLACE), "default",
      PATH_PER_ADDR, DBAccessType.ColumnReadData, "!u:" + user);
    JsonTable t1cfcolace = DBTests.getTable(T_1CF_COLACE);

    DBTests.createOrReplaceTable(T_1CF_NOACE);
    JsonTable t1cfnoace = DBTests.getTable(T_1CF_NOACE);

    DBTests.createOrReplaceTable(T_MCF_CFACE, cfPaths);
    // Denying cf1 is expected to hide personal.name and personal.address only, while default and
    // cf2 data stay readable, as testMCFCFAce asserts.
    DBTests.setCFAce(DBTests.getTablePath(T_MCF_CFACE), "cf1",
            DBAccessType.FamilyReadData, "!u:" + user);
    JsonTable tmcfcface = DBTests.getTable(T_MCF_CFACE);

    DBTests.createOrReplaceTable(T_MCF_COLACE, cfPaths);
    // On this table the field entries name the field within its family: "address" in cf1 and
    // "salary" in cf2. testMCFColAce expects personal.address and professional.salary to be the
    // fields hidden.
    DBTests.setFieldAce(DBTests.getTablePath(T_MCF_COLACE), "cf1",
      "address", DBAccessType.ColumnReadData, "!u:" + user);
    DBTests.setFieldAce(DBTests.getTablePath(T_MCF_COLACE), "cf2",
      "salary", DBAccessType.ColumnReadData, "!u:" + user);
    JsonTable tmcfcolace = DBTests.getTable(T_MCF_COLACE);

    DBTests.createOrReplaceTable(T_MCF_NOACE, cfPaths);
    JsonTable tmcfnoace = DBTests.getTable(T_MCF_NOACE);

    // 2. Insert 5 json docs
    final byte[] largeArray = new byte[45536];
    // Writes ids id0 to id4, each with the same five small string fields; large binary fields,
    // each holding the same 45536-byte array, are added only to some rows. Resulting shapes: id0
    // and id4 carry both large groups, id2 only the default group, and id1 and id3 neither.
    for (int i = 0; i < 5; ++i) {
      Document d = MapRDBImpl.newDocument()
        .set("_id", "id" + i)
        .set(PATH_DEF_HELLO, "hello" + i)
        .set(PATH_PER_NAME, "name" + i)
        .set(PATH_PER_ADDR, "addr" + i)
        .set(PATH_PROF_POS, "pos" + i)
        .set(PATH_PROF_SAL, "sal" + i);
      // Even i receives default.largeArray1 to default.largeArray3. The list overload of
      // checkFields mirrors this parity rule by document position.
      if (i % 2 == 0) {
        d.set(PATH_DEF_LARGE_ARRAY + "1", largeArray)
         .set(PATH_DEF_LARGE_ARRAY + "2", largeArray)
         .set(PATH_DEF_LARGE_ARRAY + "3", largeArray);
      }
      // True for i = 0 and i = 4 only. Those rows get six more large fields, so id0 carries 9 ×
      // 45536 = 409,824 bytes of binary data.
      if (i % 4 == 0) {
        d.set(PATH_PROF_LARGE_ARRAY + "1", largeArray)
         .set(PATH_PROF_LARGE_ARRAY + "2", largeArray)
         .set(PATH_PROF_LARGE_ARRAY + "3", largeArray)
         .set(PATH_PROF_LARGE_ARRAY + "4", largeArray)
         .set(PATH_PROF_LARGE_ARRAY + "5", largeArray)
         .set(PATH_PROF_LARGE_ARRAY + "6", largeArray);
      }
      // The same Document is written to all six tables, so the rows match everywhere and only the
      // access entries account for differences in expected results.
      t1cfcface.insertOrReplace(d);
      t1cfcolace.insertOrReplace(d);
      t1cfnoace.insertOrReplace(d);
      tmcfcface.insertOrReplace(d);
      tmcfcolace.insertOrReplace(d);
      tmcfnoace.insertOrReplace(d);
    }
    // Each table is flushed after its last insert so the writes are sent before any test reads
    // them.
    t1cfcface.flush();
    t1cfcolace.flush();
    t1cfnoace.flush();
    tmcfcface.flush();
    tmcfcolace.flush();
    tmcfnoace.flush();
    // A fixed 15-second pause before the tests start reading; nothing polls for the rows being
    // readable.
    Thread.sleep(15 * 1000L);
  }

  /**
   * Deletes only the six shared tables. testMCFFlipPerm deletes its own table in its finally
   * block.
   */
  @AfterClass
  public static void cleanupAfterClass() throws IOException, Exception {
    DBTests.deleteTables(T_1CF_CFACE);
    DBTests.deleteTables(T_1CF_COLACE);
    DBTests.deleteTables(T_1CF_NOACE);
    DBTests.deleteTables(T_MCF_CFACE);
    DBTests.deleteTables(T_MCF_COLACE);
    DBTests.deleteTables(T_MCF_NOACE);
  }

  /**
   * Asserts presence or absence of fourteen fields in one document. Flags in order: default.hello,
   * personal.name, personal.address, professional.position, professional.salary, then
   * default.largeArray1 to 3, then professional.largeArray1 to 6. The document and its _id string
   * must be non-null whatever the flags, so even a read that hides every requested field must
   * return a row with _id. Fields outside these fourteen are not checked.
   */
  private void checkFields(Document d, boolean dhE, boolean pnE, boolean paE, boolean ppE, boolean psE,
                           boolean dl1E, boolean dl2E, boolean dl3E,
                           boolean pl1E, boolean pl2E, boolean pl3E,
                           boolean pl4E, boolean pl5E, boolean pl6E) {
    Assert.assertNotNull(d);
    Assert.assertNotNull(d.getString("_id"));
    // Small fields are read with getString and large fields with getBinary; a null from either
    // counts as absent.
    if (dhE) {
      Assert.assertNotNull(d.getString(PATH_DEF_HELLO));
    } else {
      Assert.assertNull(d.getString(PATH_DEF_HELLO));
    }
    if (pnE) {
      Assert.assertNotNull(d.getString(PATH_PER_NAME));
    } else {
      Assert.assertNull(d.getString(PATH_PER_NAME));
    }
    if (paE) {
      Assert.assertNotNull(d.getString(PATH_PER_ADDR));
    } else {
      Assert.assertNull(d.getString(PATH_PER_ADDR));
    }
    if (ppE) {
      Assert.assertNotNull(d.getString(PATH_PROF_POS));
    } else {
      Assert.assertNull(d.getString(PATH_PROF_POS));
    }
    if (psE) {
      Assert.assertNotNull(d.getString(PATH_PROF_SAL));
    } else {
      Assert.assertNull(d.getString(PATH_PROF_SAL));
    }
    if (dl1E) {
      Assert.assertNotNull(d.getBinary(PATH_DEF_LARGE_ARRAY + "1"));
    } else {
      Assert.assertNull(d.getBinary(PATH_DEF_LARGE_ARRAY + "1"));
    }
    if (dl2E) {
      Assert.assertNotNull(d.getBinary(PATH_DEF_LARGE_ARRAY + "2"));
    } else {
      Assert.assertNull(d.getBinary(PATH_DEF_LARGE_ARRAY + "2"));
    }
    if (dl3E) {
      Assert.assertNotNull(d.getBinary(PATH_DEF_LARGE_ARRAY + "3"));
    } else {
      Assert.assertNull(d.getBinary(PATH_DEF_LARGE_ARRAY + "3"));
    }
    if (pl1E) {
      Assert.assertNotNull(d.getBinary(PATH_PROF_LARGE_ARRAY + "1"));
    } else {
      Assert.assertNull(d.getBinary(PATH_PROF_LARGE_ARRAY + "1"));
    }
    if (pl2E) {
      Assert.assertNotNull(d.getBinary(PATH_PROF_LARGE_ARRAY + "2"));
    } else {
      Assert.assertNull(d.getBinary(PATH_PROF_LARGE_ARRAY + "2"));
    }
    if (pl3E) {
      Assert.assertNotNull(d.getBinary(PATH_PROF_LARGE_ARRAY + "3"));
    } else {
      Assert.assertNull(d.getBinary(PATH_PROF_LARGE_ARRAY + "3"));
    }
    if (pl4E) {
      Assert.assertNotNull(d.getBinary(PATH_PROF_LARGE_ARRAY + "4"));
    } else {
      Assert.assertNull(d.getBinary(PATH_PROF_LARGE_ARRAY + "4"));
    }
    if (pl5E) {
      Assert.assertNotNull(d.getBinary(PATH_PROF_LARGE_ARRAY + "5"));
    } else {
      Assert.assertNull(d.getBinary(PATH_PROF_LARGE_ARRAY + "5"));
    }
    if (pl6E) {
      Assert.assertNotNull(d.getBinary(PATH_PROF_LARGE_ARRAY + "6"));
    } else {
      Assert.assertNull(d.getBinary(PATH_PROF_LARGE_ARRAY + "6"));
    }
  }

  /**
   * Checks a list whose i-th entry is taken to be id<i>, in the order the writer loop produced
   * them. The small-field flags apply to every document unchanged.
   */
  private void checkFields(List<Document> docs, boolean dhE, boolean pnE, boolean paE, boolean ppE,
                           boolean psE, boolean dl1E, boolean dl2E, boolean dl3E,
                           boolean pl1E, boolean pl2E, boolean pl3E,
                           boolean pl4E, boolean pl5E, boolean pl6E) {
    int i = 0;
    for (Document d : docs) {
      // Large-array flags pass through only where the writer set those fields and are forced false
      // elsewhere. With all flags true: index 1 expects no large fields, index 2 expects only
      // default.largeArray1 to 3, and indexes 0 and 4 expect all nine. A scan returning rows in
      // another order, or an extra row between them, would therefore fail. An empty list asserts
      // nothing.
      checkFields(d, dhE, pnE, paE, ppE, psE,
                  (i % 2 == 0) ? dl1E : false, (i % 2 == 0) ? dl2E : false,
                  (i % 2 == 0) ? dl3E : false, (i % 4 == 0) ? pl1E : false,
                  (i % 4 == 0) ? pl2E : false, (i % 4 ==0) ? pl3E : false,
                  (i % 4 == 0) ? pl4E : false, (i % 4 == 0) ? pl5E : false, 
                  (i % 4 == 0) ? pl6E : false);
      ++i;
    }
  }

  /**
   * Scans with an _id-only projection and asserts that each returned row has _id and none of the
   * fourteen fields. Rows are not counted, so an empty scan passes.
   */
  private void verifyIdOnlyProjection(JsonTable t) {
    DocumentStream rs = t.find("_id");
    Iterator<Document> itrs = rs.iterator();
    List<Document> docs = new ArrayList<Document>();
    while(itrs.hasNext()) {
      Document d = itrs.next();
      checkFields(d, false, false, false, false, false,
                  false, false, false, false, false, false,
                  false, false, false);
    }
    rs.close();
  }

  /**
   * Because checkFields requires a non-null document, this also asserts that the row exists and is
   * returned with its _id even when all its other data is unreadable.
   */
  private void verifyIdOnlyProjection(JsonTable t, String id) {
    Document d = t.findById(id, "_id");
    checkFields(d, false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false);
  }

  /**
   * With the default family denied, every read is expected to yield documents that are non-null
   * but hold nothing except _id. This covers projected scans, full scans, full lookups and
   * projected lookups.
   */
  @Test
  public void test1CFCFAce() throws IOException {
    JsonTable t = DBTests.getTable(T_1CF_CFACE);
    verifyIdOnlyProjection(t);

    // full document scans should return _id only columns
    DocumentStream rs = t.find();
    Iterator<Document> itrs = rs.iterator();
    List<Document> docs = new ArrayList<Document>();
    while(itrs.hasNext()) {
      docs.add(itrs.next());
    }
    rs.close();
    // All flags are false, so the list overload expects even id0's large fields to be absent.
    checkFields(docs, false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false);

    // check point lookups
    verifyIdOnlyProjection(t, "id0");
    verifyIdOnlyProjection(t, "id1");
    verifyIdOnlyProjection(t, "id2");

    checkFields(t.findById("id0"), false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id1"), false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id2"), false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false);

    // Even when the projection names only denied fields, the lookup yields a document with just
    // _id rather than null.
    checkFields(t.findById("id0", PATH_DEF_HELLO), false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id1", PATH_DEF_HELLO, PATH_PER_NAME, PATH_PROF_POS), false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false);
    // id2 never had professional.largeArray4, and the lookup still returns a non-null _id-only
    // document.
    checkFields(t.findById("id2", PATH_PROF_LARGE_ARRAY + "4"), false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false);
  }

  /**
   * With only personal.address denied, every other field is expected in scans and lookups, with
   * large fields following each row's shape.
   */
  @Test
  public void test1CFColAce() throws IOException {
    JsonTable t = DBTests.getTable(T_1CF_COLACE);
    verifyIdOnlyProjection(t);

    DocumentStream rs = t.find();
    Iterator<Document> itrs = rs.iterator();
    List<Document> docs = new ArrayList<Document>();
    while(itrs.hasNext()) {
      docs.add(itrs.next());
    }
    rs.close();
    checkFields(docs, true, true, false, true, true,
                true, true, true, true, true, true,
                true, true, true);

    // check point lookups
    verifyIdOnlyProjection(t, "id0");
    verifyIdOnlyProjection(t, "id1");
    verifyIdOnlyProjection(t, "id2");

    checkFields(t.findById("id0"), true, true, false, true, true,
                true, true, true, true, true, true,
                true, true, true);
    checkFields(t.findById("id1"), true, true, false, true, true,
                false, false, false, false, false, false,
                false, false, false);
    // id2 expects default.largeArray1 to 3 but no professional large fields, matching i = 2 in the
    // writer, where 2 % 2 == 0 and 2 % 4 != 0.
    checkFields(t.findById("id2"), true, true, false, true, true,
                true, true, true, false, false, false,
                false, false, false);

    checkFields(t.findById("id0", PATH_DEF_HELLO), true, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false);
    // Only listed fields come back. personal.address is absent here both because it is unlisted
    // and because it is denied; id1 returns hello, name and position.
    checkFields(t.findById("id1", PATH_DEF_HELLO, PATH_PER_NAME, PATH_PROF_POS), true, true, false, true, false,
                false, false, false, false, false, false,
                false, false, false);
    // A projection naming only a field the row never had still returns a document holding _id.
    checkFields(t.findById("id2", PATH_PROF_LARGE_ARRAY + "4"), false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false);
  }

  /**
   * Baseline with no access entry on a single-family table: every field and large array the writer
   * set is expected back.
   */
  @Test
  public void test1CFNoAce() throws IOException {
    JsonTable t = DBTests.getTable(T_1CF_NOACE);
    verifyIdOnlyProjection(t);

    DocumentStream rs = t.find();
    Iterator<Document> itrs = rs.iterator();
    List<Document> docs = new ArrayList<Document>();
    while(itrs.hasNext()) {
      docs.add(itrs.next());
    }
    rs.close();
    checkFields(docs, true, true, true, true, true,
                true, true, true, true, true, true,
                true, true, true);

    // check point lookups
    verifyIdOnlyProjection(t, "id0");
    verifyIdOnlyProjection(t, "id1");
    verifyIdOnlyProjection(t, "id2");

    checkFields(t.findById("id0"), true, true, true, true, true,
                true, true, true, true, true, true,
                true, true, true);
    checkFields(t.findById("id1"), true, true, true, true, true,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id2"), true, true, true, true, true,
                true, true, true, false, false, false,
                false, false, false);

    checkFields(t.findById("id0", PATH_DEF_HELLO), true, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false);
    // The projection mixes a small default field with a large professional one; id0 returns
    // exactly those two.
    checkFields(t.findById("id0", PATH_DEF_HELLO, PATH_PROF_LARGE_ARRAY + "4"), true, false, false, false, false,
                false, false, false, false, false, false,
                true, false, false);
    checkFields(t.findById("id1", PATH_DEF_HELLO, PATH_PER_NAME, PATH_PROF_POS, PATH_PROF_LARGE_ARRAY + "4"), true, true, false, true, false,
                false, false, false, false, false, false,
                false, false, false);
    // id2 lacks professional.largeArray4, so only default.hello and default.largeArray2 come back
    // from the three listed fields.
    checkFields(t.findById("id2", PATH_DEF_HELLO, PATH_DEF_LARGE_ARRAY + "2",
                PATH_PROF_LARGE_ARRAY + "4"), true, false, false, false, false,
                false, true, false, false, false, false,
                false, false, false);
  }

  /**
   * With cf1 denied, personal.name and personal.address are expected to be missing on every read.
   * Default and professional fields, including every large array, stay visible.
   */
  @Test
  public void testMCFCFAce() throws IOException {
    JsonTable t = DBTests.getTable(T_MCF_CFACE);
    verifyIdOnlyProjection(t);

    DocumentStream rs = t.find();
    Iterator<Document> itrs = rs.iterator();
    List<Document> docs = new ArrayList<Document>();
    while(itrs.hasNext()) {
      docs.add(itrs.next());
    }
    rs.close();
    // Flags: default.hello true, both personal fields false, and both professional small fields
    // true.
    checkFields(docs, true, false, false, true, true,
                true, true, true, true, true, true,
                true, true, true);

    // check point lookups
    verifyIdOnlyProjection(t, "id0");
    verifyIdOnlyProjection(t, "id1");
    verifyIdOnlyProjection(t, "id2");

    checkFields(t.findById("id0"), true, false, false, true, true,
                true, true, true, true, true, true,
                true, true, true);
    checkFields(t.findById("id1"), true, false, false, true, true,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id2"), true, false, false, true, true,
                true, true, true, false, false, false,
                false, false, false);

    checkFields(t.findById("id0", PATH_DEF_HELLO), true, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false);
    // A projection touching only the readable default and cf2 families returns both listed fields
    // for id0.
    checkFields(t.findById("id0", PATH_DEF_HELLO, PATH_PROF_LARGE_ARRAY + "4"), true, false, false, false, false,
                false, false, false, false, false, false,
                true, false, false);
    // The projection includes the denied personal.name; the result omits it while keeping
    // default.hello and professional.position.
    checkFields(t.findById("id1", PATH_DEF_HELLO, PATH_PER_NAME, PATH_PROF_POS, PATH_PROF_LARGE_ARRAY + "4"), true, false, false, true, false,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id2",PATH_DEF_HELLO, PATH_DEF_LARGE_ARRAY + "2",
                PATH_PROF_LARGE_ARRAY + "4"), true, false, false, false, false,
                false, true, false, false, false, false,
                false, false, false);
  }

  /**
   * With personal.address and professional.salary denied at field level, scans and lookups keep
   * the other fields of cf1 and cf2 and all large arrays.
   */
  @Test
  public void testMCFColAce() throws IOException {
    JsonTable t = DBTests.getTable(T_MCF_COLACE);
    verifyIdOnlyProjection(t);

    DocumentStream rs = t.find();
    Iterator<Document> itrs = rs.iterator();
    List<Document> docs = new ArrayList<Document>();
    while(itrs.hasNext()) {
      docs.add(itrs.next());
    }
    rs.close();
    checkFields(docs, true, true, false, true, false,
                true, true, true, true, true, true,
                true, true, true);

    // check point lookups
    verifyIdOnlyProjection(t, "id0");
    verifyIdOnlyProjection(t, "id1");
    verifyIdOnlyProjection(t, "id2");

    checkFields(t.findById("id0"), true, true, false, true, false,
                true, true, true, true, true, true,
                true, true, true);
    checkFields(t.findById("id1"), true, true, false, true, false,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id2"), true, true, false, true, false,
                true, true, true, false, false, false,
                false, false, false);

    // Two of the three listed fields are denied, so only default.hello comes back for id0.
    checkFields(t.findById("id0", PATH_DEF_HELLO, PATH_PER_ADDR, PATH_PROF_SAL), true, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id0", PATH_DEF_HELLO, PATH_PROF_LARGE_ARRAY + "4"), true, false, false, false, false,
                false, false, false, false, false, false,
                true, false, false);
    // For id1, hello and name come back, salary is withheld by its deny, and largeArray4 does not
    // exist in that row.
    checkFields(t.findById("id1", PATH_DEF_HELLO, PATH_PER_NAME, PATH_PROF_SAL, PATH_PROF_LARGE_ARRAY + "4"), true, true, false, false, false,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id2",PATH_DEF_HELLO, PATH_PER_ADDR, PATH_DEF_LARGE_ARRAY + "2",
                PATH_PROF_LARGE_ARRAY + "4"), true, false, false, false, false,
                false, true, false, false, false, false,
                false, false, false);
  }

  /**
   * A missing id on the table whose default family is denied gives null. This separates an absent
   * row from a present but hidden one, which verifyIdOnlyProjection expects to be non-null.
   */
  @Test
  public void testReadNonExistantRowIdOnly() throws IOException {
    JsonTable t = DBTests.getTable(T_1CF_CFACE);
    Document d = t.findById("xyzabc", "_id");
    Assert.assertNull(d);
  }

  /**
   * The same missing-row check on a multi-family table that has no access entries.
   */
  @Test
  public void testMCFReadNonExistantRowIdOnly() throws IOException {
    JsonTable t = DBTests.getTable(T_MCF_NOACE);
    Document d = t.findById("xyzabc", "_id");
    Assert.assertNull(d);
  }

  /**
   * Baseline for the multi-family layout. Projections that span default, cf1 and cf2 are expected
   * to return exactly the listed fields that exist in the row.
   */
  @Test
  public void testMCFNoAce() throws IOException {
    JsonTable t = DBTests.getTable(T_MCF_NOACE);
    verifyIdOnlyProjection(t);

    DocumentStream rs = t.find();
    Iterator<Document> itrs = rs.iterator();
    List<Document> docs = new ArrayList<Document>();
    while(itrs.hasNext()) {
      docs.add(itrs.next());
    }
    rs.close();
    checkFields(docs, true, true, true, true, true,
                true, true, true, true, true, true,
                true, true, true);

    // check point lookups
    verifyIdOnlyProjection(t, "id0");
    verifyIdOnlyProjection(t, "id1");
    verifyIdOnlyProjection(t, "id2");

    checkFields(t.findById("id0"), true, true, true, true, true,
                true, true, true, true, true, true,
                true, true, true);
    checkFields(t.findById("id1"), true, true, true, true, true,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id2"), true, true, true, true, true,
                true, true, true, false, false, false,
                false, false, false);

    // A single projection drawing one field from each of default, cf1 and cf2 returns all three
    // for id0.
    checkFields(t.findById("id0", PATH_DEF_HELLO, PATH_PER_ADDR, PATH_PROF_SAL), true, false, true, false, true,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id0", PATH_DEF_HELLO, PATH_PROF_LARGE_ARRAY + "4"), true, false, false, false, false,
                false, false, false, false, false, false,
                true, false, false);
    // Both professional fields are listed, so position staying false here is expected from
    // projection alone, not from access control.
    checkFields(t.findById("id1", PATH_DEF_HELLO, PATH_PER_NAME, PATH_PROF_SAL, PATH_PROF_LARGE_ARRAY + "4"), true, true, false, false, true,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id2", PATH_DEF_HELLO, PATH_PER_ADDR, PATH_DEF_LARGE_ARRAY + "2",
                PATH_PROF_LARGE_ARRAY + "4"), true, false, true, false, false,
                false, true, false, false, false, false,
                false, false, false);
  }

  /**
   * Uses a table of its own so that access changes leave the shared tables untouched. It runs four
   * phases on the same rows: no entries, cf1 denied, cf1 plus default.hello plus cf2 salary
   * denied, and all three granted. Each phase scans and looks rows up again, and the checks expect
   * every change to apply to the very next read.
   */
  @Test
  public void testMCFFlipPerm() throws IOException, Exception {
    final String T_MCF_FLIP_PERM = "testtable-TMWCER-MCF-CP";
    String user = System.getProperty("user.name");
    Map<String, String> cfPaths = new HashMap<String,String>();
    cfPaths.put("cf1", PATH_PERSONAL);
    cfPaths.put("cf2", PATH_PROFESSIONAL);

    // 1. Create the tables
    DBTests.createOrReplaceTable(T_MCF_FLIP_PERM, cfPaths);
    // The finally block deletes the table even when an assertion fails. Creation happens before
    // the try, so a failed create skips the delete.
    try {
    JsonTable t = DBTests.getTable(T_MCF_FLIP_PERM);

    // 2. Insert 3 json docs
    final byte[] largeArray = new byte[45536];
    // Three rows, id0 to id2, cover the three row shapes: all large fields, none, and default
    // only. The same parity rules are used, so the list overload's position mapping still holds.
    for (int i = 0; i < 3; ++i) {
      Document d = MapRDBImpl.newDocument()
        .set("_id", "id" + i)
        .set(PATH_DEF_HELLO, "hello" + i)
        .set(PATH_PER_NAME, "name" + i)
        .set(PATH_PER_ADDR, "addr" + i)
        .set(PATH_PROF_POS, "pos" + i)
        .set(PATH_PROF_SAL, "sal" + i);
      if (i % 2 == 0) {
        d.set(PATH_DEF_LARGE_ARRAY + "1", largeArray)
         .set(PATH_DEF_LARGE_ARRAY + "2", largeArray)
         .set(PATH_DEF_LARGE_ARRAY + "3", largeArray);
      }
      if (i % 4 == 0) {
        d.set(PATH_PROF_LARGE_ARRAY + "1", largeArray)
         .set(PATH_PROF_LARGE_ARRAY + "2", largeArray)
         .set(PATH_PROF_LARGE_ARRAY + "3", largeArray)
         .set(PATH_PROF_LARGE_ARRAY + "4", largeArray)
         .set(PATH_PROF_LARGE_ARRAY + "5", largeArray)
         .set(PATH_PROF_LARGE_ARRAY + "6", largeArray);
      }
      t.insertOrReplace(d);
    }
    t.flush();
    // The pause follows only the initial writes; later access changes are followed by reads at
    // once.
    Thread.sleep(15 * 1000L);

    DocumentStream rs = t.find();
    Iterator<Document> itrs = rs.iterator();
    List<Document> docs = new ArrayList<Document>();
    while(itrs.hasNext()) {
      docs.add(itrs.next());
    }
    rs.close();
    // Phase one: no entries yet, so every field the writer set is expected.
    checkFields(docs, true, true, true, true, true,
                true, true, true, true, true, true,
                true, true, true);
    // check point lookups
    verifyIdOnlyProjection(t, "id0");
    verifyIdOnlyProjection(t, "id1");
    verifyIdOnlyProjection(t, "id2");

    checkFields(t.findById("id0"), true, true, true, true, true,
                true, true, true, true, true, true,
                true, true, true);
    checkFields(t.findById("id1"), true, true, true, true, true,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id2"), true, true, true, true, true,
                true, true, true, false, false, false,
                false, false, false);

    checkFields(t.findById("id0", PATH_DEF_HELLO, PATH_PER_ADDR, PATH_PROF_SAL), true, false, true, false, true,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id0", PATH_DEF_HELLO, PATH_PROF_LARGE_ARRAY + "4"), true, false, false, false, false,
                false, false, false, false, false, false,
                true, false, false);
    checkFields(t.findById("id1", PATH_DEF_HELLO, PATH_PER_NAME, PATH_PROF_SAL, PATH_PROF_LARGE_ARRAY + "4"), true, true, false, false, true,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id2",PATH_DEF_HELLO, PATH_PER_ADDR, PATH_DEF_LARGE_ARRAY + "2",
                PATH_PROF_LARGE_ARRAY + "4"), true, false, true, false, false,
                false, true, false, false, false, false,
                false, false, false);

    // Disable read access for user to column family 1
    DBTests.setCFAce(DBTests.getTablePath(T_MCF_FLIP_PERM), "cf1",
        DBAccessType.FamilyReadData, "!u:" + user);
    // Phase two reads right after cf1 is denied, with no pause.
    rs = t.find();
    itrs = rs.iterator();
    // Clearing the reused list keeps positions 0 to 2 aligned with id0 to id2 for the list
    // overload.
    docs.clear();
    while(itrs.hasNext()) {
      docs.add(itrs.next());
    }
    rs.close();
    // check partial result
    checkFields(docs, true, false, false, true, true,
                true, true, true, true, true, true,
                true, true, true);
    checkFields(t.findById("id0"), true, false, false, true, true,
                true, true, true, true, true, true,
                true, true, true);
    checkFields(t.findById("id1"), true, false, false, true, true,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id2"), true, false, false, true, true,
                true, true, true, false, false, false,
                false, false, false);
    checkFields(t.findById("id0", PATH_DEF_HELLO), true, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id0", PATH_DEF_HELLO, PATH_PROF_LARGE_ARRAY + "4"), true, false, false, false, false,
                false, false, false, false, false, false,
                true, false, false);
    // personal.name is listed but cf1 is denied, so only default.hello and professional.position
    // remain for id1.
    checkFields(t.findById("id1", PATH_DEF_HELLO, PATH_PER_NAME, PATH_PROF_POS, PATH_PROF_LARGE_ARRAY + "4"), true, false, false, true, false,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id2",PATH_DEF_HELLO, PATH_DEF_LARGE_ARRAY + "2",
                PATH_PROF_LARGE_ARRAY + "4"), true, false, false, false, false,
                false, true, false, false, false, false,
                false, false, false);
    // Disable read access for user on default.hello
    DBTests.setFieldAce(DBTests.getTablePath(T_MCF_FLIP_PERM), "default",
        "default.hello", DBAccessType.ColumnReadData,
        "!u:" + user);
    // Disable read access for user on column family2.salary
    DBTests.setFieldAce(DBTests.getTablePath(T_MCF_FLIP_PERM), "cf2",
        "salary", DBAccessType.ColumnReadData,
        "!u:" + user);
    // Phase three: cf1 is still denied, and default.hello and cf2 salary are now denied too. Only
    // professional.position among the small fields remains. default.largeArray1 to 3 stay
    // readable, so the field entry on default.hello leaves the rest of the default family alone.
    rs = t.find();
    itrs = rs.iterator();
    docs.clear();
    while(itrs.hasNext()) {
      docs.add(itrs.next());
    }
    rs.close();
    // check partial result
    checkFields(docs, false, false, false, true, false,
                true, true, true, true, true, true,
                true, true, true);
    checkFields(t.findById("id0"), false, false, false, true, false,
                true, true, true, true, true, true,
                true, true, true);
    checkFields(t.findById("id1"), false, false, false, true, false,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id2"), false, false, false, true, false,
                true, true, true, false, false, false,
                false, false, false);
    // A projection naming only the denied default.hello returns an _id-only document.
    checkFields(t.findById("id0", PATH_DEF_HELLO), false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id0", PATH_DEF_HELLO, PATH_PROF_LARGE_ARRAY + "4"), false, false, false, false, false,
                false, false, false, false, false, false,
                true, false, false);
    checkFields(t.findById("id1", PATH_DEF_HELLO, PATH_PER_NAME, PATH_PROF_POS, PATH_PROF_LARGE_ARRAY + "4"), false, false, false, true, false,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id2",PATH_DEF_HELLO, PATH_DEF_LARGE_ARRAY + "2",
                PATH_PROF_LARGE_ARRAY + "4"), false, false, false, false, false,
                false, true, false, false, false, false,
                false, false, false);

    // Enable read access for user to column families 1 and default.hello,
    // family 2.salary
    DBTests.setCFAce(DBTests.getTablePath(T_MCF_FLIP_PERM), "cf1",
        DBAccessType.FamilyReadData, "u:" + user);
    // Phase four sets all three entries again with the expression lacking the leading "!". The
    // following checks expect this to make every field readable again, including the cf1 fields
    // first hidden in phase two.
    DBTests.setFieldAce(DBTests.getTablePath(T_MCF_FLIP_PERM), "default",
        "default.hello", DBAccessType.ColumnReadData,
        "u:" + user);
    DBTests.setFieldAce(DBTests.getTablePath(T_MCF_FLIP_PERM), "cf2",
        "salary", DBAccessType.ColumnReadData,
        "u:" + user);
    rs = t.find();
    itrs = rs.iterator();
    docs.clear();
    while(itrs.hasNext()) {
      docs.add(itrs.next());
    }
    rs.close();
    // Expectations match phase one exactly, so nothing from the earlier denies may linger.
    checkFields(docs, true, true, true, true, true,
                true, true, true, true, true, true,
                true, true, true);
    // check point lookups
    verifyIdOnlyProjection(t, "id0");
    verifyIdOnlyProjection(t, "id1");
    verifyIdOnlyProjection(t, "id2");

    checkFields(t.findById("id0"), true, true, true, true, true,
                true, true, true, true, true, true,
                true, true, true);
    checkFields(t.findById("id1"), true, true, true, true, true,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id2"), true, true, true, true, true,
                true, true, true, false, false, false,
                false, false, false);
    checkFields(t.findById("id0", PATH_DEF_HELLO, PATH_PER_ADDR, PATH_PROF_SAL), true, false, true, false, true,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id0", PATH_DEF_HELLO, PATH_PROF_LARGE_ARRAY + "4"), true, false, false, false, false,
                false, false, false, false, false, false,
                true, false, false);
    checkFields(t.findById("id1", PATH_DEF_HELLO, PATH_PER_NAME, PATH_PROF_SAL, PATH_PROF_LARGE_ARRAY + "4"), true, true, false, false, true,
                false, false, false, false, false, false,
                false, false, false);
    checkFields(t.findById("id2",PATH_DEF_HELLO, PATH_PER_ADDR, PATH_DEF_LARGE_ARRAY + "2",
                PATH_PROF_LARGE_ARRAY + "4"), true, false, true, false, false,
                false, true, false, false, false, false,
                false, false, false);
    } finally {
      // Cleanup for the table created inside this test; the class teardown does not know its name.
      DBTests.deleteTables(T_MCF_FLIP_PERM);
    }
  }
}
