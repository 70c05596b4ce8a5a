/*
 * Runs query conditions against a live cluster table and checks which documents each one matches.
 * setUpBeforeClass fills one shared table from the Datasets fixtures. The findById tests expect a
 * document when the condition holds and null when it fails. The find tests count what the stream
 * returns. The last four tests each build, fill and delete a table of their own to cover
 * single-clause filters, column families, array elements and null-typed fields. The shared table
 * is only read after setup, so test order does not change the results.
 */
package com.galvitor.db.tests.condition;

import static com.galvitor.db.tests.utils.DBTests.getAllDocumentsAndCloseStream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.galvitor.db.Table;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.db.tests.utils.Datasets;
import com.galvitor.db.util.ByteBufs;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.store.QueryCondition;
import org.ojai.util.Documents;
import org.ojai.util.Values;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MapR cluster tests of condition expressions.
 */
@Category(ClusterTest.class)
public class TestConditionWithCluster extends BaseTest implements Datasets {
  private static final Logger _logger = LoggerFactory.getLogger(TestConditionWithCluster.class);
  /**
   * Base name of the shared table; the tests that need their own table add a suffix to it, so
   * every table has its own name and is deleted separately.
   */
  private static final String TABLE_NAME = "testtable-TestConditionWithCluster";

  /**
   * Shared by all tests and set once in setUpBeforeClass; the tests only read it with findById and
   * find.
   */
  static Table table;

  @BeforeClass
  public static void setUpBeforeClass() throws IOException {
    // Replaces any table left by an earlier run, so the expected counts depend only on the rows
    // inserted below.
    table = DBTests.createOrReplaceTable(TABLE_NAME);

    // Declared outside the loop so that after it ends i equals ENGINEERS.length-1, the index of
    // the last engineer, which is then inserted with a binary id.
    int i = 0;
    // Every engineer except the last is stored under its string id; an empty ENGINEERS array would
    // make the index below -1 and fail.
    for (; i < ENGINEERS.length-1; i++) {
      table.insertOrReplace(IDS[i], ENGINEERS[i]);
    }
    //insert a Document with byte buffer
    table.insertOrReplace(ByteBufs.wrap(IDS[i].getBytes()), ENGINEERS[i]);
    // Flushes buffered writes so the tests see every inserted row.
    table.flush();
    _logger.info("{} documents inserted.", ENGINEERS.length);
  }

  @AfterClass
  public static void cleanupAfterClass() throws Exception {
    // Skips cleanup when setup failed before the table was created, which avoids a
    // NullPointerException hiding the real failure.
    if (table != null) {
      table.close();
      DBTests.deleteTables(TABLE_NAME);
    }
  }

  @Test
  public void testGetWithPositiveCondition() throws Exception {
    // All four clauses must hold on the same document, and the array element at index 1 is
    // compared with a long literal because 5556667777 is above the int maximum of 2147483647.
    QueryCondition cond = MapRDBImpl.newCondition()
        .and()
        .equals("name", NAMES[0])
        .typeOf("address.phones", Value.Type.ARRAY)
        .exists("address.phones[1]")
        .is("address.phones[1]", QueryCondition.Op.EQUAL, 5556667777L)
        .close()
        .build();

    _logger.info("Executing get() with " + cond.toString());
    Document result = table.findById(IDS[0], cond);
    assertNotNull(result);
    _logger.info("Using matching condition, returned document: " + result);
  }

  @Test
  public void testGetWithConditionWhenRowExistOrNotExist() throws Exception{
    // Every stored row has an _id, so exists on it holds for any row that is present and notExists
    // holds for none.
    QueryCondition cond = MapRDBImpl.newCondition()
        .exists(DocumentConstants.ID_FIELD)
        .build();

    _logger.info("Executing get() with " + cond.toString());
    Document result = table.findById(IDS[7], cond);
    assertNotNull(result);
    _logger.info("Using positive condition with existing row, returned document: " + result);

    cond = MapRDBImpl.newCondition()
        .notExists(DocumentConstants.ID_FIELD)
        .build();

    _logger.info("Executing get() with " + cond.toString());
    result = table.findById(IDS[7], cond);
    assertNull(result);
    _logger.info("Using negetive condition with existing row, returned document: " + result);

    // For IDS[9] both exists and notExists are expected to return null, so the test treats that
    // key as having no stored row, where no condition can produce a document.
    cond = MapRDBImpl.newCondition()
        .exists(DocumentConstants.ID_FIELD)
        .build();

    _logger.info("Executing get() with " + cond.toString());
    result = table.findById(IDS[9], cond);
    assertNull(result);
    _logger.info("Using negetive condition with existing row, returned document: " + result);

    cond = MapRDBImpl.newCondition()
        .notExists(DocumentConstants.ID_FIELD)
        .build();

    _logger.info("Executing get() with " + cond.toString());
    result = table.findById(IDS[9], cond);
    assertNull(result);
    _logger.info("Using positive condition with existing row, returned document: " + result);
  }

  @Test
  public void testGetWithPositiveMatchesCondition() throws Exception {
    // The pattern has .* on both sides, so it matches a street that contains the phrase anywhere.
    QueryCondition cond = MapRDBImpl.newCondition()
        .and()
        .equals("name", NAMES[0])
        .matches("address.street", ".*Pennsylvania Avenue.*")
        .close()
        .build();
    _logger.info("Exeuting get() with " + cond.toString());
    Document result = table.findById(IDS[0], cond);
    assertNotNull(result);
    _logger.info("Using matching condition, returned document: " + result);

  }

  @Test
  public void testGetWithSumOfProductCondition() throws Exception {
    // An OR of two branches: the name pair, or age above 100. testGetWithNegativeCondition shows
    // the name pair alone fails on IDS[0], so the non-null result here must come from the age
    // branch.
    QueryCondition cond = MapRDBImpl.newCondition()
        .or()
        .and()
        .is("name.first", QueryCondition.Op.EQUAL, "Michael")
        .is("name.last", QueryCondition.Op.EQUAL, "Corleone")
        .close()
        .is("age", QueryCondition.Op.GREATER, 100)
        .close()
        .build();
    _logger.info("Exeuting get() with " + cond.toString());
    Document result = table.findById(IDS[0], cond);
    assertNotNull(result);
    _logger.info("Using matching condition, returned document: " + result);
  }

  @Test
  public void testGetWithNegativeCondition() throws Exception {
    // Only the AND branch of the previous test; for IDS[0] it is expected to fail, so findById
    // returns null and not the row.
    QueryCondition cond = MapRDBImpl.newCondition()
        .and()
        .is("name.first", QueryCondition.Op.EQUAL, "Michael")
        .is("name.last", QueryCondition.Op.EQUAL, "Corleone")
        .close()
        .build();
    _logger.info("Exeuting get() with " + cond.toString());
    Document result = table.findById(IDS[0], cond);
    assertNull(result);
    _logger.info("Using non-matching condition, returned document: " + result);
  }

  @Test
  public void testScanWithPositiveCondition() throws Exception {
    // The _id bounds compare strings, so they select ids sorting strictly between dev0 and dev4.
    // The age limit then narrows this to the 2 documents expected below.
    QueryCondition cond = MapRDBImpl.newCondition()
        .and()
        .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER, "dev0")
        .is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, "dev4")
        .is("age", QueryCondition.Op.LESS_OR_EQUAL, 23)
        .close()
        .build();
    _logger.info("Exeuting scan() with " + cond.toString());
    try (DocumentStream stream = table.find(cond)) {
      assertNotNull(stream);
      int documentCount = 0;
      for (Document document : stream) {
        documentCount++;
        // Reads age through Values.asDouble so the comparison works whatever numeric type age was
        // stored with.
        double age = Values.asDouble(document.getValue("age"));
        assertTrue(age <= 23.0);
        _logger.info("Returned document: id='" + IdCodec.asString(document.getId()) + "', age=" + age);
      }
      assertEquals(2, documentCount);
    }
  }

  @Test
  public void testScanWithEmptyByteBuffer() throws Exception {
    // Compares against a zero-length buffer, so only documents whose image is an empty binary
    // value match.
    QueryCondition cond = MapRDBImpl.newCondition()
        .is("image", QueryCondition.Op.EQUAL, ByteBuffer.allocate(0))
        .build();
    _logger.info("Exeuting scan() with " + cond.toString());
    try (DocumentStream stream = table.find(cond)) {
      assertNotNull(stream);
      int documentCount = 0;
      for (Document document : stream) {
        documentCount++;
        String firstName = document.getString("name.first");
        assertEquals("Aditya",firstName);  //This is only one who has empty byte buffer.
        _logger.info("Returned document: " + document);
      }
      assertEquals(1, documentCount);
    }
  }

  @Test
  public void testScanWithRowkeyMatchesCondition() throws Exception {
    String regex = "dev.*";
    // Runs the regex against the row key; every id returned must also pass the same regex in Java.
    QueryCondition cond = MapRDBImpl.newCondition()
        .matches(DocumentConstants.ID_FIELD, regex)
        .build();
    _logger.info("Exeuting scan() with " + cond.toString());
    try (DocumentStream stream = table.find(cond)) {
      assertNotNull(stream);
      int documentCount = 0;
      for (Document document : stream) {
        documentCount++;
        String id = IdCodec.asString(document.getId());
        assertTrue(id.matches(regex));
        _logger.info("Returned document: id='" + id + "', name='" + document.getMap("name") + "', age=" + document.getValue("age"));
      }
      assertEquals(5, documentCount);
    }
  }

  @Test
  public void testScanWithRowkeyLikeCondition() throws Exception {
    String like = "%ev%";
    // In a LIKE pattern % stands for any run of characters, so %ev% selects ids containing ev; the
    // expected count of 5 is the same as for the dev.* regex.
    QueryCondition cond = MapRDBImpl.newCondition()
        .like(DocumentConstants.ID_FIELD, like)
        .build();
    _logger.info("Exeuting scan() with " + cond.toString());
    try (DocumentStream stream = table.find(cond)) {
      assertNotNull(stream);
      int documentCount = 0;
      for (Document document : stream) {
        documentCount++;
        String id = IdCodec.asString(document.getId());
        _logger.info("Returned document: id='" + id + "', name='" + document.getMap("name") + "', age=" + document.getValue("age"));
      }
      assertEquals(5, documentCount);
    }
  }

  @Test
  public void testScanWithInCondition() throws Exception {
    // The list mixes double, float, int and long values; 3 documents are expected to have an age
    // equal to one of them.
    QueryCondition cond = MapRDBImpl.newCondition()
        .in("age", ImmutableList.<Object>of(1001.82, 17.5f, 23, 25.56, 95))
        .build();
    _logger.info("Exeuting scan() with " + cond.toString());
    try (DocumentStream stream = table.find(cond)) {
      assertNotNull(stream);
      int documentCount = 0;
      for (Document document : stream) {
        documentCount++;
        _logger.info("Returned document: id='" + IdCodec.asString(document.getId())
            + "', name='" + document.getMap("name") + "', age=" + document.getValue("age"));
      }
      assertEquals(3, documentCount);
    }
  }

  @Test
  public void testScanWithNotInCondition() throws Exception {
    // The excluded ages are again of mixed numeric types; 5 documents are expected to have an age
    // outside the list.
    QueryCondition cond = MapRDBImpl.newCondition()
        .notIn("age", ImmutableList.<Object>of(23, 71L, 91, 54.7))
        .build();
    _logger.info("Exeuting scan() with " + cond.toString());
    try (DocumentStream stream = table.find(cond)) {
      assertNotNull(stream);
      int documentCount = 0;
      for (Document document : stream) {
        documentCount++;
        _logger.info("Returned document: id='" + IdCodec.asString(document.getId())
            + "', name='" + document.getMap("name") + "', age=" + document.getValue("age"));
      }
      assertEquals(5, documentCount);
    }
  }

  @Test
  public void testScanWithSizeOfConditionWithArray() throws Exception {
    // On an array, size is its element count, so only documents with three or more phones match.
    QueryCondition cond = MapRDBImpl.newCondition()
        .sizeOf("address.phones", QueryCondition.Op.GREATER, 2)
        .build();
    _logger.info("Exeuting scan() with " + cond.toString());
    try (DocumentStream stream = table.find(cond)) {
      assertNotNull(stream);
      int documentCount = 0;
      for (Document document : stream) {
        documentCount++;
        _logger.info("Returned document: " + document);
      }
      assertEquals(1, documentCount);
    }
  }

  @Test
  public void testScanWithSizeOfConditionWithMap() throws Exception {
    QueryCondition cond = MapRDBImpl.newCondition()
        .sizeOf(FieldPath.EMPTY,
            QueryCondition.Op.GREATER_OR_EQUAL, 4)
        .build();
    _logger.info("Exeuting scan() with " + cond.toString());
    try (DocumentStream stream = table.find(cond)) {
      assertNotNull(stream);
      int documentCount = 0;
      for (Document document : stream) {
        documentCount++;
        _logger.info("Returned document: " + document);
      }
      assertEquals(4, documentCount);
    }
  }

  @Test
  public void testScanWithSizeOfConditionWithString() throws Exception {
    QueryCondition cond = MapRDBImpl.newCondition()
        .sizeOf("name.second", QueryCondition.Op.GREATER_OR_EQUAL, 8)
        .build();
    _logger.info("Exeuting scan() with " + cond.toString());
    try (DocumentStream stream = table.find(cond)) {
      assertNotNull(stream);
      int documentCount = 0;
      for (Document document : stream) {
        documentCount++;
        _logger.info("Returned document: " + document);
      }
      assertEquals(3, documentCount);
    }
  }

  @Test
  public void testScanWithSizeOfConditionWithNullValues() throws Exception {
    QueryCondition cond = MapRDBImpl.newCondition()
        .sizeOf("image", QueryCondition.Op.LESS_OR_EQUAL, 9)
        .build();
    _logger.info("Exeuting scan() with " + cond.toString());
    try (DocumentStream stream = table.find(cond)) {
      assertNotNull(stream);
      int documentCount = 0;
      for (Document document : stream) {
        documentCount++;
        _logger.info("Returned document: " + document);
      }
      //Two documents have an image size of at most 9.
      assertEquals(2, documentCount);
    }
  }

  @Test
  public void testScanWithSizeOfConditionWithId() throws Exception {
    QueryCondition cond = MapRDBImpl.newCondition()
        .sizeOf(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, 19)
        .build();
    _logger.info("Exeuting scan() with " + cond.toString());
    try (DocumentStream stream = table.find(cond)) {
      assertNotNull(stream);
      int documentCount = 0;
      for (Document document : stream) {
        documentCount++;
        _logger.info("Returned document: " + document);
      }
      assertEquals(2, documentCount);
    }
  }

  @Test
  public void testScanWithSizeOfConditionWithBinary() throws Exception {
    // Both bounds must hold, so image size must be 7, 8 or 9. Of the 2 documents with size at most
    // 9 in the previous test, only 1 is expected to also be larger than 6.
    QueryCondition cond = MapRDBImpl.newCondition()
        .and()
        .sizeOf("image", QueryCondition.Op.LESS_OR_EQUAL, 9)
        .sizeOf("image", QueryCondition.Op.GREATER, 6)
        .close()
        .build();
    _logger.info("Exeuting scan() with " + cond.toString());
    try (DocumentStream stream = table.find(cond)) {
      assertNotNull(stream);
      int documentCount = 0;
      for (Document document : stream) {
        documentCount++;
        _logger.info("Returned document: " + document);
      }
      assertEquals(1, documentCount);
    }
  }
  @Test
  public void testScanWithTypeOfConditionWithId() throws Exception {
    // Only the last engineer was inserted with a ByteBuffer id in setUpBeforeClass, so exactly one
    // row has a BINARY _id.
    QueryCondition cond = MapRDBImpl.newCondition()
        .typeOf(DocumentConstants.ID_FIELD, Value.Type.BINARY)
        .build();
    _logger.info("Exeuting scan() with " + cond.toString());
    try (DocumentStream stream = table.find(cond)) {
      assertNotNull(stream);
      int documentCount = 0;
      for (Document document : stream) {
        documentCount++;
        _logger.info("Returned document: " + document);
      }
      assertEquals(1, documentCount);
    }
  }

  @Test
  public void testFilterSingleCondition() throws Exception {
    final String tableName = TABLE_NAME + "-testSingleCondition";
    final String[] prefixes = {"a", "b", "c", "d", "e"};
    try (Table t = DBTests.createOrReplaceTable(tableName)) {
      // Prefixes cycle every 5 keys, giving a-0, b-1, c-2, d-3, e-4, a-5, b-6, c-7, d-8, e-9.
      for (int i = 0; i < 10; i += 1) {
        String key = prefixes[i % 5] + "-" + Integer.toString(i);
        Document d = MapRDBImpl.newDocument();
        d.set("first", key + "-first");
        t.insertOrReplace(key, d);
      }
      t.flush();

      // String comparison puts e-4 and e-9 at or after "e", so 2 rows are expected here.
      QueryCondition c1 = MapRDBImpl
          .newCondition()
          .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, "e")
          .build();

      try (DocumentStream s1 = t.find(c1)) {
        Iterator<Document> it1 = s1.iterator();

        // The same single clause wrapped in an AND block; it must filter exactly like the bare
        // clause.
        QueryCondition c2 = MapRDBImpl
            .newCondition()
            .and()
            .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, "e")
            .close()
            .build();
        try (DocumentStream s2 = t.find(c2)) {
          Iterator<Document> it2 = s2.iterator();

          // Compares the two streams document by document in order; the assertion after the loop
          // then requires both to end together, so neither returns extra rows.
          while(it1.hasNext() && it2.hasNext()) {
            Document d1 = it1.next();
            Document d2 = it2.next();
            assertTrue(Documents.equals(d1, d2));
          }
          assertTrue(!it1.hasNext() && !it2.hasNext());
        }
      }

    } finally {
      DBTests.deleteTables(tableName);
    }
  }

  @Test
  public void testFilterWithMultiFamilies() throws Exception {
    final String tableName = TABLE_NAME + "-multiFamilies";
    // The three fields are split across column families f1, f2 and f3. Write buffering is turned
    // off, and the reads below run without a flush.
    try (Table multiCFTable =
                 DBTests.createOrReplaceTable(tableName,
                         ImmutableMap.of("f1", "a.b.c", "f2", "p.q.r", "f3", "a.b.e"))
                         .setOption(Table.TableOption.BUFFERWRITE, false)) {
      // One document object is reused: after the first insert only p.q.r.s changes, to 104, so the
      // two rows differ in that field alone.
      Document developer = MapRDBImpl.newDocument();
      developer.set("a.b.c.d", NAMES[0]);
      developer.set("a.b.e", ADDRESSES[0]);
      developer.set("p.q.r.s", 105);

      multiCFTable.insertOrReplace(IDS[0], developer);

      developer.set("p.q.r.s", 104);
      multiCFTable.insertOrReplace(IDS[1], developer);

      // The clauses read fields in two different families, f3 and f2, so the filter has to combine
      // values from both.
      QueryCondition condition = MapRDBImpl.newCondition()
              .and()
              .equals("a.b.e", ADDRESSES[0])
              .is("p.q.r.s", QueryCondition.Op.EQUAL, 105)
              .close()
              .build();

      DocumentStream stream = multiCFTable.find(condition);
      assertNotNull(stream);
      int documentCount = 0;
      for (Document document : stream) {
        documentCount++;
        assertEquals(IDS[0], IdCodec.asString(document.getId()));
      }
      stream.close();

      assertEquals(1, documentCount);

      // The same condition through findById: IDS[0] has 105 and is returned, while IDS[1] has 104
      // and gives null.
      Document row = multiCFTable.findById(IDS[0], condition);
      assertNotNull(row);

      row = multiCFTable.findById(IDS[1], condition);
      assertNull(row);

    } finally {
      DBTests.deleteTables(tableName);
    }
  }

  @Test
  public void test_bug_28378_array_field_on_a_column_family() throws Exception {
    final String tableName = TABLE_NAME + "-array-field-on-a-column-family";
    // The versions array is placed in a column family of its own.
    try (Table table =
                 DBTests.createOrReplaceTable(tableName, ImmutableMap.of("versions", "versions"))
                         .setOption(Table.TableOption.BUFFERWRITE, false)) {

      table.insertOrReplace(MapRDBImpl.newDocument(
              "{\"_id\":\"1500a821-f9d3-46de-a603-e6e6b0db5822\",\"versions\":[{\"data\":{\"firstName\":\"first\",\"lastName\":\"last\"}}]}"));

      // This document's versions array has a second element that is null.
      table.insertOrReplace(MapRDBImpl.newDocument(
              "{\"_id\":\"2500a821-f9d3-46de-a603-e6e6b0db5822\",\"versions\":[{\"data\":{\"firstName\":\"first\",\"lastName\":\"middle\"}}, null]}"));

      List<Document> docs = getAllDocumentsAndCloseStream(table.find(MapRDBImpl.newCondition().exists("versions").build()));
      assertEquals(2, docs.size());

      docs = getAllDocumentsAndCloseStream(table.find(MapRDBImpl.newCondition().exists("versions[0]").build()));
      assertEquals(2, docs.size());

      // Only the second document has an element at index 1, and that element is null, so a null
      // array element counts as existing here.
      docs = getAllDocumentsAndCloseStream(table.find(MapRDBImpl.newCondition().exists("versions[1]").build()));
      assertEquals(1, docs.size());

      docs = getAllDocumentsAndCloseStream(table.find(
              MapRDBImpl.newCondition()
                      .is("versions[0].data.firstName", QueryCondition.Op.EQUAL, "first")
                      .build()));
      assertEquals(2, docs.size());

      // Both documents share firstName first, but only the second has lastName middle, so the
      // first query returns 2 and this one returns 1.
      docs = getAllDocumentsAndCloseStream(table.find(
              MapRDBImpl.newCondition()
                      .is("versions[0].data.lastName", QueryCondition.Op.EQUAL, "middle")
                      .build()));
      assertEquals(1, docs.size());

    } finally {
      DBTests.deleteTables(tableName);
    }
  }

  @Test
  public void testFindWithTypeOfNull() throws Exception {
    final String tableName = TABLE_NAME + "-" + "testFindWithTypeOfNull";
    try (Table table = DBTests.createOrReplaceTable(tableName)) {
      // lastName is an explicit JSON null here and a string in the next document, so typeOf NULL
      // must match only this row.
      table.insertOrReplace(MapRDBImpl.newDocument(
          "{\"_id\":\"1500a821-f9d3-46de-a603-e6e6b0db5822\",\"data\":{\"firstName\":\"first\",\"lastName\":null}}"));
      table.insertOrReplace(MapRDBImpl.newDocument(
          "{\"_id\":\"2500a821-f9d3-46de-a603-e6e6b0db5822\",\"data\":{\"firstName\":\"first\",\"lastName\":\"middle\"}}"));
      table.flush();

      List<Document> docs =
          getAllDocumentsAndCloseStream(table.find(MapRDBImpl.newCondition().typeOf("data.lastName", Value.Type.NULL).build()));
      assertEquals(1, docs.size());

    } finally {
      DBTests.deleteTables(tableName);
    }
  }

}
