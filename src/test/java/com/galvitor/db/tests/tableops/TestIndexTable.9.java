package com.galvitor.db.tests.tableops;

import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.IntegrationTest;
import java.util.Iterator;
import java.util.List;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;
import org.ojai.types.OTime;

import static org.junit.Assert.assertFalse;
import static org.ojai.Value.Type.INT;
import static org.ojai.Value.Type.STRING;
import static org.ojai.store.QueryCondition.Op.EQUAL;
import static org.ojai.store.QueryCondition.Op.GREATER;
import static org.ojai.store.QueryCondition.Op.GREATER_OR_EQUAL;
import static org.ojai.store.QueryCondition.Op.LESS;
import static org.ojai.store.QueryCondition.Op.LESS_OR_EQUAL;

/**
 * Integration tests that query index tables directly. Conditions on the indexed fields must return
 * the same rows whether the first field is ascending or descending.
 */
@Category(IntegrationTest.class)
public class TestIndexTable extends BaseTest {

  /**
   * Shared by every test in the class. Each test adds its own index to it and writes rows under
   * keys that other tests also use.
   */
  private static JsonTable table;

  /**
   * Builds a two-field index whose first field is optionally descending. It checks each comparison
   * operator on the first field against OTime values. The expected ids must be the same in both
   * sort orders.
   */
  private void testQueryConditionOnTime(String indexedField0,
                                        String indexedField1, boolean firstIndexedFieldIsDescending)
    throws Exception {

    // The index name carries the current time so that the descending and ascending calls each
    // create their own index on the shared table.
    String i1 = "TestIndexTable-testQueryConditionOnTime-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, getIndexAddFieldSpecification(indexedField0, firstIndexedFieldIsDescending),
                                   getIndexAddFieldSpecification(indexedField1, false));
    List<IndexFieldDesc> fieldDescList = i1Desc.getIndexedFields();

    int numberOfDocs = 10;
    // One mutation is reused for every row. Whether earlier operations are kept or replaced, the
    // last setOrReplace for a field carries the current i, so row "id"+i gets its own value.
    DocumentMutation mut = MapRDBImpl.newMutation();
    for (int i = 0; i < numberOfDocs; i++) {
      // The time string is built by appending one digit, so numberOfDocs must stay at most 10: i =
      // 5 gives "20:12:05", but i = 10 would give "20:12:010". The expected id lists below assume
      // the values 20:12:00 to 20:12:09.
      mut.setOrReplace(indexedField0, OTime.parse("20:12:0" + i))
              .setOrReplace(indexedField1, 100)
              .setOrReplace("e", 1000);
      table.update("id" + i, mut);
    }
    // Both flushes must finish before reading the index table, or the queries may run before the
    // index holds the new rows.
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());
    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
    //Check with equal
    runQueries(indexTable, MapRDBImpl.newCondition().is(indexedField0,
            EQUAL, OTime.parse("20:12:05")).build(),
            new String[]{"id5"}, fieldDescList);

    // 20:12:55 is past the largest stored value, 20:12:09, so equality finds nothing.
    runQueries(indexTable, MapRDBImpl.newCondition().is(indexedField0,
            EQUAL, OTime.parse("20:12:55")).build(),
            new String[]{}, fieldDescList);
    //Check with less or equal
    runQueries(indexTable, MapRDBImpl.newCondition().is(indexedField0,
            LESS_OR_EQUAL, OTime.parse("20:12:05")).build(),
            new String[]{"id0", "id1", "id2", "id3", "id4", "id5"},
            fieldDescList);

    //Check with less
    runQueries(indexTable, MapRDBImpl.newCondition().is(indexedField0,
            LESS, OTime.parse("20:12:05")).build(),
            new String[]{"id0", "id1", "id2", "id3", "id4"},
            fieldDescList);
    //Check with greater or equal
    runQueries(indexTable, MapRDBImpl.newCondition().is(indexedField0,
            GREATER_OR_EQUAL, OTime.parse("20:12:05")).build(),
            new String[]{"id5", "id6", "id7", "id8", "id9"},
            fieldDescList);

    //Check with greater
    runQueries(indexTable, MapRDBImpl.newCondition().is(indexedField0,
            GREATER, OTime.parse("20:12:05")).build(),
            new String[]{"id6", "id7", "id8", "id9"},
            fieldDescList);
    //Check with greater or equal but no result
    runQueries(indexTable, MapRDBImpl.newCondition().is(indexedField0,
            GREATER_OR_EQUAL, OTime.parse("20:12:55")).build(),
            new String[]{}, fieldDescList);

    //Check with equal from and and
    runQueries(indexTable, MapRDBImpl.newCondition().and().is(indexedField0,
            EQUAL, OTime.parse("20:12:05")).is(indexedField0, EQUAL, OTime.parse("20:12:05")).close().build(),
            new String[]{"id5"},
            fieldDescList);

    // The two EQUAL terms on the same field cannot both hold, so the AND must return no rows.
    runQueryAndCheckResults(indexTable, MapRDBImpl.newCondition().and().is(indexedField0,
            EQUAL, OTime.parse("20:12:05")).is(indexedField0, EQUAL, OTime.parse("20:12:07")).close().build(),
            new String[]{});

  }

  @Test
  public void testConditionOnTime() throws Exception {
    // Each typed test runs twice, first with a descending and then with an ascending first field,
    // so results are checked under both key orders.
    boolean firstIndexedFieldIsDescending = true;
    testQueryConditionOnTime("a.b.c", "a.c.d", firstIndexedFieldIsDescending);

    firstIndexedFieldIsDescending = false;
    testQueryConditionOnTime("a.b.c", "a.c.d", firstIndexedFieldIsDescending);

  }

  /**
   * Same checks as the time case, but on string values "id0".."id9" in the first indexed field.
   */
  private void testQueryConditionOnString(String indexedField0,
                                        String indexedField1, boolean firstIndexedFieldIsDescending)
          throws Exception {

    String i1 = "TestIndexTable-testQueryConditionOnString-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, getIndexAddFieldSpecification(indexedField0, firstIndexedFieldIsDescending),
            getIndexAddFieldSpecification(indexedField1, false));
    List<IndexFieldDesc> fieldDescList = i1Desc.getIndexedFields();

    int numberOfDocs = 10;
    DocumentMutation mut = MapRDBImpl.newMutation();
    // Stored values "id0".."id9" have one digit, so string order matches numeric order and the
    // expected arrays hold. A tenth row, "id10", would sort between "id1" and "id2".
    for (int i = 0; i < numberOfDocs; i++) {
      mut.setOrReplace(indexedField0, "id" + i)
              .setOrReplace(indexedField1, 100)
              .setOrReplace("e", 1000);
      table.update("id" + i, mut);
    }
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());
    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
    //Check with equal
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    EQUAL, "id5").build(),
            new String[]{"id5"}, fieldDescList);

    // "id99" is not stored. It also sorts after "id9", which is why the GREATER_OR_EQUAL "id99"
    // query below expects no rows.
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    EQUAL, "id99").build(),
            new String[]{}, fieldDescList);
    //Check with less or equal
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    LESS_OR_EQUAL, "id5").build(),
            new String[]{"id0", "id1", "id2", "id3", "id4", "id5"}, fieldDescList);

    //Check with less
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    LESS, "id5").build(),
            new String[]{"id0", "id1", "id2", "id3", "id4"}, fieldDescList);

    //Check with greater or equal
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    GREATER_OR_EQUAL, "id5").build(),
            new String[]{"id5", "id6", "id7", "id8", "id9"}, fieldDescList);

    //Check with greater
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    GREATER, "id5").build(),
            new String[]{"id6", "id7", "id8", "id9"}, fieldDescList);

    //Check with greater or equal but no result
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    GREATER_OR_EQUAL, "id99").build(),
            new String[]{}, fieldDescList);

    //Check with equal from and and
    runQueries(indexTable,
            MapRDBImpl.newCondition().and()
                    .is(indexedField0, EQUAL, "id5")
                    .is(indexedField0, EQUAL, "id5")
                    .close().build(),
            new String[]{"id5"}, fieldDescList);

    runQueryAndCheckResults(indexTable,
            MapRDBImpl.newCondition().and()
                    .is(indexedField0, EQUAL, "id5")
                    .is(indexedField0, EQUAL, "id7")
                    .close().build(),
            new String[]{});
  }

  @Test
  public void testConditionOnString() throws Exception {
    boolean firstIndexedFieldIsDescending = true;
    testQueryConditionOnString("a.b.c", "a.c.d", firstIndexedFieldIsDescending);

    firstIndexedFieldIsDescending = false;
    testQueryConditionOnString("a.b.c", "a.c.d", firstIndexedFieldIsDescending);
  }

  /**
   * Exercises operators that do not compare ordered values: exists, typeOf, sizeOf and matches.
   * Half the rows carry indexedField0 = "xyz" and half omit it.
   */
  private void testQueryConditionOnNoneBinaryComparator(String indexedField0,
                                        String indexedField1, boolean firstIndexedFieldIsDescending)
          throws Exception {

    String i1 = "TestIndexTable-testQueryConditionOnInt-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, getIndexAddFieldSpecification(indexedField0, firstIndexedFieldIsDescending),
              getIndexAddFieldSpecification(indexedField1, false));
    List<IndexFieldDesc> fieldDescList = i1Desc.getIndexedFields();

    int numberOfDocs = 5;
    DocumentMutation mut = MapRDBImpl.newMutation();
    for (int i = 0; i < numberOfDocs; i++) {
      mut.setOrReplace(indexedField0, "xyz")
                .setOrReplace(indexedField1, 100)
                .setOrReplace("e", 1000);
      table.update("id" + i, mut);
    }

    // A fresh mutation is needed here. Reusing the first one could carry its "xyz" write for
    // indexedField0 into id5..id9, and the notExists and notTypeOf expectations depend on those
    // rows lacking that field.
    mut = MapRDBImpl.newMutation();
    for (int i = 5; i < 5+numberOfDocs; i++) {
      // indexedField1 gets i, from 5 to 9, so these rows still differ in the second indexed field.
      mut.setOrReplace(indexedField1, i)
              .setOrReplace("e", 1000);
      table.update("id" + i, mut);
    }
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());
    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
    // exists with xyz
    runQueries(indexTable,
            MapRDBImpl.newCondition().exists(indexedField0).build(),
            new String[] {"id0", "id1", "id2", "id3", "id4"}, fieldDescList);
    // not exists
    runQueries(indexTable,
            MapRDBImpl.newCondition().notExists(indexedField0).build(),
            new String[] {"id5", "id6", "id7", "id8", "id9"}, fieldDescList);
    // typeof With String
    runQueries(indexTable,
            MapRDBImpl.newCondition().typeOf(indexedField0, STRING).build(),
            new String[] {"id0", "id1", "id2", "id3", "id4"}, fieldDescList);
    // not Type of with string
    runQueries(indexTable,
            MapRDBImpl.newCondition().notTypeOf(indexedField0, STRING).build(),
            new String[] {"id5", "id6", "id7", "id8", "id9"}, fieldDescList);
    // typeof With int
    runQueries(indexTable,
            MapRDBImpl.newCondition().typeOf(indexedField0, INT).build(),
            new String[] {}, fieldDescList);
    // not Type of with int
    runQueries(indexTable,
            MapRDBImpl.newCondition().notTypeOf(indexedField0, INT).build(),
            new String[] {"id0", "id1", "id2", "id3", "id4", "id5", "id6", "id7", "id8", "id9"}, fieldDescList);

    // size of
    runQueries(indexTable,
            MapRDBImpl.newCondition().sizeOf(indexedField0, EQUAL, 3).build(),
            new String[] {"id0", "id1", "id2", "id3", "id4"}, fieldDescList);
    runQueries(indexTable,
            MapRDBImpl.newCondition().sizeOf(indexedField0, EQUAL, 5).build(),
            new String[] {}, fieldDescList);
    runQueries(indexTable,
            MapRDBImpl.newCondition().sizeOf(indexedField0, LESS, 5).build(),
            new String[] {"id0", "id1", "id2", "id3", "id4"}, fieldDescList);

    // matches
    runQueries(indexTable,
            MapRDBImpl.newCondition().matches(indexedField0, ".*m.*").build(),
            new String[] {}, fieldDescList);
    // Unlike notTypeOf, notMatches does not return the rows that lack the field. Only the five
    // "xyz" rows are expected.
    runQueries(indexTable,
            MapRDBImpl.newCondition().notMatches(indexedField0, ".*m.*").build(),
            new String[] {"id0", "id1", "id2", "id3", "id4"}, fieldDescList);
  }

  /**
   * Same checks as the time case, but on int values 0..9 in the first indexed field.
   */
  private void testQueryConditionOnInt(String indexedField0,
                                          String indexedField1, boolean firstIndexedFieldIsDescending)
          throws Exception {

    String i1 = "TestIndexTable-testQueryConditionOnInt-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, getIndexAddFieldSpecification(indexedField0, firstIndexedFieldIsDescending),
            getIndexAddFieldSpecification(indexedField1, false));
    List<IndexFieldDesc> fieldDescList = i1Desc.getIndexedFields();

    int numberOfDocs = 10;
    DocumentMutation mut = MapRDBImpl.newMutation();
    for (int i = 0; i < numberOfDocs; i++) {
      mut.setOrReplace(indexedField0, i)
              .setOrReplace(indexedField1, 100)
              .setOrReplace("e", 1000);
      table.update("id" + i, mut);
    }
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());
    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);

    //Check with equal
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    EQUAL, 5).build(),
            new String[]{"id5"}, fieldDescList);

    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    EQUAL, 99).build(),
            new String[]{}, fieldDescList);
    //Check with less or equal
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    LESS_OR_EQUAL, 5).build(),
            new String[]{"id0", "id1", "id2", "id3", "id4", "id5"}, fieldDescList);

    //Check with less
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    LESS, 5).build(),
            new String[]{"id0", "id1", "id2", "id3", "id4"}, fieldDescList);

    //Check with greater or equal
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    GREATER_OR_EQUAL, 5).build(),
            new String[]{"id5", "id6", "id7", "id8", "id9"}, fieldDescList);

    //Check with greater
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    GREATER, 5).build(),
            new String[]{"id6", "id7", "id8", "id9"}, fieldDescList);

    //Check with greater or equal but no result
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    GREATER_OR_EQUAL, 99).build(),
            new String[]{}, fieldDescList);

    //Check with equal from and and
    runQueries(indexTable,
            MapRDBImpl.newCondition().and()
                    .is(indexedField0, EQUAL, 5)
                    .is(indexedField0, EQUAL, 5)
                    .close().build(),
            new String[]{"id5"}, fieldDescList);

    runQueryAndCheckResults(indexTable,
            MapRDBImpl.newCondition().and()
                    .is(indexedField0, EQUAL, 5)
                    .is(indexedField0, EQUAL, 7)
                    .close().build(),
            new String[]{});
  }

  @Test
  public void testConditionOnInt() throws Exception {
    boolean firstIndexedFieldIsDescending = true;
    testQueryConditionOnInt("a.b.c", "a.c.d", firstIndexedFieldIsDescending);

    firstIndexedFieldIsDescending = false;
    testQueryConditionOnInt("a.b.c", "a.c.d", firstIndexedFieldIsDescending);
  }

  @Ignore("https://tracker.example/browse/DB-2133")
  @Test
  public void testConditionOnNoneBinaryComparator() throws Exception {
    // Must run before the helper, whose expectations need id5..id9 to lack indexedField0. Other
    // tests in this class write those same keys into the shared table.
    removeUnneededRow();
    boolean firstIndexedFieldIsDescending = true;
    testQueryConditionOnNoneBinaryComparator("a.b.c", "a.c.d", firstIndexedFieldIsDescending);

    firstIndexedFieldIsDescending = false;
    testQueryConditionOnNoneBinaryComparator("a.b.c", "a.c.d", firstIndexedFieldIsDescending);
  }

  @Test
  public void testConditionFilterIntegerDesc() throws Exception{
    String i1 = "TestIndexTable-testConditionFilterIntegerDesc-"+Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c:-1", "a.c.d");
    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.b.c", 5).setOrReplace("a.c.d", 100).setOrReplace("e", 1000);
    table.update("key", mut);
    table.flush();
    DBTests.waitForIndexFlush( table.getPath());

    JsonTable indexTable= MapRDBImpl.getIndexTable(i1Desc);
    //Check with equal
    QueryCondition qc = MapRDBImpl.newCondition().is("a.b.c", EQUAL, 5).build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    // next() throws when the stream is empty, so this line also asserts that at least one document
    // matched. Together with the assertFalse below, it checks that exactly one came back.
    Document doc = itr.next();
    System.out.println(doc);
    assertFalse(itr.hasNext());

    // 7 was never written to a.b.c, so equality finds no row.
    qc = MapRDBImpl.newCondition().is("a.b.c", EQUAL, 7).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    assertFalse(itr.hasNext());

    //Check with greater or equal
    qc = MapRDBImpl.newCondition().is("a.b.c", GREATER_OR_EQUAL, 5).build();
    stream = indexTable.find(qc);
    itr= stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().is("a.b.c", GREATER_OR_EQUAL, 7).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    assertFalse(itr.hasNext());

    //Check with equal from and
    qc = MapRDBImpl.newCondition().and().is("a.b.c", EQUAL, 5).is("a.b.c", EQUAL, 5).close().build();
    stream = indexTable.find(qc);
    itr= stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    assertFalse(itr.hasNext());

    // 5 and 7 on the same field cannot both hold, so the stream must be empty.
    qc = MapRDBImpl.newCondition().and().is("a.b.c", EQUAL, 5).is("a.b.c", EQUAL, 7).close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    assertFalse(itr.hasNext());
  }

  @Test
  public void testConditionFilterNonIndexed() throws Exception{
    String i1 = "TestIndexTable-testConditionNonindexed-"+Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c", "a.c.d");
    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.b.c", 5).setOrReplace("a.c.d", 100).setOrReplace("e", 1000);
    table.update("key", mut);
    table.flush();
    DBTests.waitForIndexFlush( table.getPath());

    JsonTable indexTable= MapRDBImpl.getIndexTable(i1Desc);
    // Filters on a.c.d, the second field of the index, with no condition on the leading a.b.c.
    QueryCondition qc = MapRDBImpl.newCondition().is("a.c.d", EQUAL, 100).build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    Document doc = itr.next();
    System.out.println(doc);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().is("a.c.d", EQUAL, 7).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    assertFalse(itr.hasNext());

    //Check with equal from and
    qc = MapRDBImpl.newCondition().and().is("a.c.d", EQUAL, 100).is("a.b.c", EQUAL, 5).close().build();
    stream = indexTable.find(qc);
    itr= stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    assertFalse(itr.hasNext());

    // a.c.d matches, but a.b.c is 5, not 7, so the AND must exclude the row.
    qc = MapRDBImpl.newCondition().and().is("a.c.d", EQUAL, 100).is("a.b.c", EQUAL, 7).close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    assertFalse(itr.hasNext());
  }

  @Test
  public void testConditionFilterNonIndexedDesc() throws Exception{
    String i1 = "TestIndexTable-testConditionNonindexedDesc-"+Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c:DESC", "a.c.d");
    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.b.c", 5).setOrReplace("a.c.d", 100).setOrReplace("e", 1000);
    table.update("key", mut);
    // Reuses the mutation to write key1 with a.c.d = 12. The EQUAL 100 queries below must still
    // return exactly one document.
    mut.setOrReplace("a.b.c", 11).setOrReplace("a.c.d", 12).setOrReplace("e", 13);
    table.update("key1", mut);
    table.flush();
    DBTests.waitForIndexFlush( table.getPath());

    JsonTable indexTable= MapRDBImpl.getIndexTable(i1Desc);
    QueryCondition qc = MapRDBImpl.newCondition().is("a.c.d", EQUAL, 100).build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    Document doc = itr.next();
    System.out.println(doc);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().is("a.c.d", EQUAL, 7).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    assertFalse(itr.hasNext());

    //Check with equal from and
    qc = MapRDBImpl.newCondition().and().is("a.c.d", EQUAL, 100).is("a.b.c", EQUAL, 5).close().build();
    stream = indexTable.find(qc);
    itr= stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().and().is("a.c.d", EQUAL, 100).is("a.b.c", EQUAL, 7).close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    assertFalse(itr.hasNext());
  }

}
