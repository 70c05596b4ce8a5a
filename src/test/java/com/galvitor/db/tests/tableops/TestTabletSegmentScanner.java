/*
 * Checks that a pre-split table and its two indexes, one regular and one hashed, are cut into scan
 * ranges, and that querying each range separately still yields the expected total. Class setup
 * fills one table with 10,000 copies of a large JSON document, waits for rows and index updates to
 * land, and stores the table, the two index tables and their meta tables in static fields shared
 * by all three tests. Each test asks for ranges with no condition, then with a condition, checks a
 * minimum range count through assertScanRangesSize, and then runs one find per range with the
 * range's own condition ANDed to the query, summing the hits.
 */
package com.galvitor.db.tests.tableops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.JsonTable;
import com.galvitor.db.MetaTable;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.FlakyTest;

import java.io.IOException;
import java.io.InputStream;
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
import org.ojai.json.Json;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryCondition.Op;
import org.ojai.store.SortOrder;

/**
 * Tagged with the FlakyTest category so test runs can include or exclude it by category.
 */
@Category(FlakyTest.class)
public class TestTabletSegmentScanner extends BaseTest {
  private static final FieldPath ABC_FIELD = FieldPath.parseFrom("abc");
  /**
   * documentId holds the row's number within its letter (0 to 499), so each value occurs in 20
   * rows, one per letter.
   */
  private static final FieldPath DOCUMENT_ID = FieldPath.parseFrom("documentId");
  private static final String TABLE_NAME     = "test_TestTabletSegmentScanner";
  private static JsonTable  table;
  private static JsonTable  regularIndexTable;
  private static JsonTable  hashedIndexTable;
  private static MetaTable  metaTable;
  private static MetaTable  regularIndexMetaTable;
  private static MetaTable  hashedIndexMetaTable;

  @BeforeClass
  public static void setup_TestTabletSegmentScanner() throws Exception {
    // Both pool sizes are set to the same value at the very start of setup, before any table is
    // created or scanned in this class.
    System.setProperty("com.galvitor.db.tabletsegmentscanner.core-pool-size", "2");
    System.setProperty("com.galvitor.db.tabletsegmentscanner.max-pool-size", "2");
    
    try (InputStream testJson = TestTabletSegmentScanner.class.getResourceAsStream("/com/galvitor/db/tests/json/large_document.json");
        DocumentStream stream = Json.newDocumentStream(testJson);) {
      // The eight split keys pre-split the table into nine key spans; rows starting with "L" fall
      // between the adjacent splits "L" and "M".
      table = DBTests.createOrReplaceTable(TABLE_NAME, new String[] {"B", "E", "G", "J", "L", "M", "P", "R"});

      // Both indexes are keyed on documentId ascending and also carry a.b and abc; the second flag
      // and number differ only for the hashed one.
      DBTests.createIndex(table, "regularIndex", false, 0,          new String[] {DOCUMENT_ID.asPathString()}, new SortOrder[] {SortOrder.ASC}, new String[] { "a.b", ABC_FIELD.asPathString() });
      DBTests.createIndex(table, "hashedIndex" , true , 16,         new String[] {DOCUMENT_ID.asPathString()}, new SortOrder[] {SortOrder.ASC}, new String[] { "a.b", ABC_FIELD.asPathString() });

      // One converted document is reused for every insert, and its two fields are overwritten
      // before each write.
      Document largeDocument = RowcolCodec.getDBDocument((Document) stream.iterator().next());

      for (char ch='A'; ch <= 'T'; ch++) {
        for (int rowIndex = 0; rowIndex < 500; rowIndex++) {
          // Ids are a letter followed by a zero-padded 10-digit number, so "C" and 7 give
          // "C0000000007"; abc is set to the same string.
          String id = ch + String.format("%010d", rowIndex);
          largeDocument.set(DOCUMENT_ID, rowIndex);
          largeDocument.set(ABC_FIELD, id);
          table.insertOrReplace(id, largeDocument);
        }
      }
      table.flush();
      metaTable  = table.getMetaTable();

      // 20 letters times 500 rows gives the 10,000 rows waited for here; the index flush wait
      // comes next so index scans see every entry.
      DBTests.waitForRowCount(table.getPath(), 10000L);
      DBTests.waitForIndexFlush(table.getPath());

      // The first index returned is treated as the regular one and the second as the hashed one,
      // so this relies on the order of the returned list.
      Iterator<IndexDesc> allIndexes = DBTests.admin().getTableIndexes(table.getPath()).iterator();

      regularIndexTable  = MapRDBImpl.getIndexTable(allIndexes.next());
      regularIndexMetaTable  = regularIndexTable.getMetaTable();

      hashedIndexTable  = MapRDBImpl.getIndexTable(allIndexes.next());
      hashedIndexMetaTable  = hashedIndexTable.getMetaTable();
    }
  }

  @AfterClass
  public static void cleanup_TestTabletSegmentScanner() throws IOException, Exception {
    // Everything is closed only when setup got far enough to create the table.
    if (table != null) {
      table.close();
      regularIndexTable.close();
      hashedIndexTable.close();
      DBTests.deleteTables(TABLE_NAME);
    }
  }
  
  @Test
  public void test_TestTabletSegmentScanner_multi_tablets_primary_table() throws Exception {
    // With no condition, the whole primary table must yield at least 40 ranges.
    List<ScanRange> scanRanges = metaTable.getScanRanges(32);
    assertScanRangesSize(40, scanRanges);
    
    // Apply condition on split boundaries on primary table range
    QueryCondition conditionOnAdjecentTabletBoundries = MapRDBImpl.newCondition()
                                                   .and()
                                                   .is(DocumentConstants.ID_FIELD, Op.GREATER_OR_EQUAL    , "L")
                                                   .is(DocumentConstants.ID_FIELD, Op.LESS_OR_EQUAL    , "M")
                                                   .is(DOCUMENT_ID               , Op.GREATER_OR_EQUAL        , 250)
                                                   .close()
                                                   .build();
    
    // Only "L..." ids satisfy _id >= "L" and <= "M", because "M0000000000" sorts after "M"; so the
    // ranges narrow to that span, and at least 3 are required.
    scanRanges = metaTable.getScanRanges(conditionOnAdjecentTabletBoundries, 32);
    assertScanRangesSize(3, scanRanges);
    
    int docCount = 0;
    for (ScanRange scanRange : scanRanges) {
      // ANDing the range's condition with the query limits each find to its own segment, so the
      // summed count exposes any rows lost or repeated across ranges.
      ConditionImpl findCondition = MapRDBImpl.newCondition()
                                              .and()
                                              .condition(scanRange.getCondition())
                                              .condition(conditionOnAdjecentTabletBoundries)
                                              .close()
                                              .build();
      try (DocumentStream stream = table.find(findCondition, new FieldPath[] {DocumentConstants.ID_FIELD, DOCUMENT_ID})) {
        for (Document document : stream) {
          docCount++;
          assertTrue(document.getInt(DOCUMENT_ID) >= 250);
        }
      }
    }
    // The 500 "L" rows with documentId 250..499 give 250.
    assertEquals(250, docCount);
    
    // Apply condition on a non-row-key field of the primary table
    QueryCondition conditionOnNonRowKeyField = MapRDBImpl.newCondition()
        .and()
        .is(ABC_FIELD                , Op.GREATER_OR_EQUAL    , "L")
        .is(ABC_FIELD                , Op.LESS_OR_EQUAL       , "M")
        .close()
        .build();
    
    // abc is not the row key, so no range can be dropped and the count stays at the unconditioned
    // minimum of 40.
    scanRanges = metaTable.getScanRanges(conditionOnNonRowKeyField, 32);
    assertScanRangesSize(40, scanRanges);
    
    docCount = 0;
    for (ScanRange scanRange : scanRanges) {
      ConditionImpl findCondition = MapRDBImpl.newCondition()
          .and()
          .condition(scanRange.getCondition())
          .condition(conditionOnNonRowKeyField)
          .close()
          .build();
      try (DocumentStream stream = table.find(findCondition, new FieldPath[] {DocumentConstants.ID_FIELD, ABC_FIELD})) {
        for (Document document : stream) {
          docCount++;
          assertTrue(document.getString(ABC_FIELD).compareTo("L") >= 0);
          assertTrue(document.getString(ABC_FIELD).compareTo("M") <= 0);
        }
      }
    }
    // abc equals the id, so again only the 500 "L" rows match, none filtered by documentId.
    assertEquals(500, docCount);
  }
  
  @Test
  public void test_TestTabletSegmentScanner_multi_tablets_index_table() throws Exception {
    List<ScanRange> scanRanges = regularIndexMetaTable.getScanRanges(32);
    // The regular index table must yield at least 8 ranges without a condition.
    assertScanRangesSize(8, scanRanges);
    
    // Apply condition on split boundaries on index table range
    QueryCondition conditionOnAdjecentTabletBoundries = MapRDBImpl.newCondition()
                                                   .and()
                                                   .is(DOCUMENT_ID, Op.GREATER_OR_EQUAL        , 200)
                                                   .is(DOCUMENT_ID, Op.LESS_OR_EQUAL        , 400)
                                                   .close()
                                                   .build();
    
    // A documentId range is a range on this index's key, so fewer ranges are needed here (at least
    // 4).
    scanRanges = regularIndexMetaTable.getScanRanges(conditionOnAdjecentTabletBoundries, 32);
    assertScanRangesSize(4, scanRanges);
    
    int docCount = 0;
    for (ScanRange scanRange : scanRanges) {
      ConditionImpl findCondition = MapRDBImpl.newCondition()
                                              .and()
                                              .condition(scanRange.getCondition())
                                              .condition(conditionOnAdjecentTabletBoundries)
                                              .close()
                                              .build();
      try (DocumentStream stream = regularIndexTable.find(findCondition, new FieldPath[] {DocumentConstants.ID_FIELD, DOCUMENT_ID})) {
        for (Document document : stream) {
          docCount++;
          assertTrue(document.getInt(DOCUMENT_ID) >= 200);
          assertTrue(document.getInt(DOCUMENT_ID) <= 400);
        }
      }
    }
    // documentId 200..400 inclusive is 201 values, times 20 letters, giving 4020 index entries.
    assertEquals(4020, docCount);
    
    // Apply condition on a non-indexed field of the index table
    QueryCondition conditionOnNonIndexedField = MapRDBImpl.newCondition()
        .and()
        .is(ABC_FIELD                , Op.GREATER_OR_EQUAL    , "L")
        .is(ABC_FIELD                , Op.LESS_OR_EQUAL       , "M")
        .close()
        .build();
    
    // abc is only carried in the index, not part of its key, so all 8 ranges remain.
    scanRanges = regularIndexMetaTable.getScanRanges(conditionOnNonIndexedField, 32);
    assertScanRangesSize(8, scanRanges);
    
    docCount = 0;
    for (ScanRange scanRange : scanRanges) {
      ConditionImpl findCondition = MapRDBImpl.newCondition()
          .and()
          .condition(scanRange.getCondition())
          .condition(conditionOnNonIndexedField)
          .close()
          .build();
      DocumentStream stream = regularIndexTable.find(findCondition, new FieldPath[] {DocumentConstants.ID_FIELD, ABC_FIELD});
      for (Document document : stream) {
        docCount++;
        assertTrue(document.getString(ABC_FIELD).compareTo("L") >= 0);
        assertTrue(document.getString(ABC_FIELD).compareTo("M") <= 0);
      }
    }
    assertEquals(500, docCount);
  }
  
  /**
   * The count passed in is a lower bound, not an exact value; every range is printed first so the
   * split can be inspected when the assertion fails.
   */
  private void assertScanRangesSize(int minExpectedScanSize,  List<ScanRange> scanRanges) {
    System.out.println("Scan Ranges:");
    for (ScanRange scanRange : scanRanges) {
      System.out.println(scanRange);
    }
    assertTrue(String.format("Number of scan ranges (%s) are less than expected (%s).", scanRanges.size(),  minExpectedScanSize), scanRanges.size() >= minExpectedScanSize);
  }
  
  @Test
  public void test_TestTabletSegmentScanner_multi_tablets_hashed_index_table() throws Exception {
    List<ScanRange> scanRanges = hashedIndexMetaTable.getScanRanges(32);
    assertScanRangesSize(8, scanRanges);
    
    // Apply condition on split boundaries on hashed index table range
    QueryCondition conditionOnAdjecentTabletBoundries = MapRDBImpl.newCondition()
                                                   .and()
                                                   .is(DOCUMENT_ID, Op.GREATER_OR_EQUAL        , 200)
                                                   .is(DOCUMENT_ID, Op.LESS_OR_EQUAL        , 400)
                                                   .close()
                                                   .build();
    
    // On the hashed index the same documentId range must give at least 16 ranges, against 4 on the
    // regular index.
    scanRanges = hashedIndexMetaTable.getScanRanges(conditionOnAdjecentTabletBoundries, 32);
    assertScanRangesSize(16, scanRanges);
    
    int docCount = 0;
    for (ScanRange scanRange : scanRanges) {
      ConditionImpl findCondition = MapRDBImpl.newCondition()
                                              .and()
                                              .condition(scanRange.getCondition())
                                              .condition(conditionOnAdjecentTabletBoundries)
                                              .close()
                                              .build();
      try (DocumentStream stream = hashedIndexTable.find(findCondition, new FieldPath[] {DocumentConstants.ID_FIELD, DOCUMENT_ID})) {
        for (Document document : stream) {
          docCount++;
          assertTrue(document.getInt(DOCUMENT_ID) >= 200);
          assertTrue(document.getInt(DOCUMENT_ID) <= 400);
        }
      }
    }
    // Same 201 values times 20 letters as on the regular index: 4020.
    assertEquals(4020, docCount);
    
    // Apply condition on a non-indexed field of the hashed index table
    QueryCondition conditionOnNonIndexedField = MapRDBImpl.newCondition()
        .and()
        .is(ABC_FIELD                , Op.GREATER_OR_EQUAL    , "L")
        .is(ABC_FIELD                , Op.LESS_OR_EQUAL       , "M")
        .close()
        .build();
    
    scanRanges = hashedIndexMetaTable.getScanRanges(conditionOnNonIndexedField, 32);
    // abc again leaves nothing to prune, so the unconditioned minimum of 8 applies.
    assertScanRangesSize(8, scanRanges);
    
    docCount = 0;
    for (ScanRange scanRange : scanRanges) {
      ConditionImpl findCondition = MapRDBImpl.newCondition()
          .and()
          .condition(scanRange.getCondition())
          .condition(conditionOnNonIndexedField)
          .close()
          .build();
      DocumentStream stream = hashedIndexTable.find(findCondition, new FieldPath[] {DocumentConstants.ID_FIELD, ABC_FIELD});
      for (Document document : stream) {
        docCount++;
        assertTrue(document.getString(ABC_FIELD).compareTo("L") >= 0);
        assertTrue(document.getString(ABC_FIELD).compareTo("M") <= 0);
      }
    }
    // Only the 500 "L" rows have abc between "L" and "M", matching the other two tables.
    assertEquals(500, docCount);
  }

}
