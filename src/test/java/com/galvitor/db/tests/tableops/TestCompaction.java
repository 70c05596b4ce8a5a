/*
 * Stress tests that update the same 100 keys over several rounds, pausing 15 seconds after each
 * round, then read every key back and check that each round's fields survived. Each test first
 * drops any table at the shared path, ignoring errors, then creates it fresh. Two tests use a
 * table with only the default family. The other two add six families mapped to a through f. The
 * "full" variants write values of about 5 KB over 7 rounds instead of short values over 10.
 */
package com.galvitor.db.tests.tableops;

import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.StressTest;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.store.DocumentMutation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test Compaction
 *
 */
@Category(StressTest.class)
public class TestCompaction extends BaseTest {
    private static final Logger _logger = LoggerFactory.getLogger(TestCompaction.class);
    /**
     * All four tests use this one path; each test drops and recreates it.
     */
    private static final String TABLE_NAME = "/tmp/testtable-TTLTest";

    @Test
    public void testCompaction() throws Exception{

        try {
            // The exception is swallowed so that setup still proceeds when no table exists yet.
            DBTests.admin().deleteTable(TABLE_NAME);
        } catch (Exception e) {

        }
        JsonTable myTab = DBTests.admin().createTable(MapRDBImpl.newTableDescriptor(TABLE_NAME));
        // 10 rounds × 100 keys gives 1000 updates. Round iter adds field<iter> to every key, so
        // after round 9 each key holds field0 to field9. The round-0 updates target absent keys,
        // and the check below expects field0, so the test relies on update creating the document.
        for (int iter = 0; iter < 10; iter++) {
            for (int i = 0; i < 100; i++) {
                DocumentMutation m = MapRDBImpl.newMutation();
                m.setOrReplace("field"+iter, "value"+iter);
                myTab.update("key"+i, m);
            }
            // After running num iteration the below need to provision for the compaction to
            // happen
            Thread.sleep(15000);
        }

        // Every key must hold all 10 fields with value<iter>; a field missing from any round fails
        // the test.
        for(int i=0;i<100;i++) {
            Document d = myTab.findById("key"+i);
            _logger.trace("record is {}", d);
            for (int iter = 0; iter < 10; iter++) {
                Assert.assertEquals("value"+iter, d.getString("field"+iter));
            }
        }

        DBTests.deleteTables(TABLE_NAME);
    }

    @Test
    public void testCompactionWithMultiCF() throws Exception {

        try {
            DBTests.admin().deleteTable(TABLE_NAME);
        } catch (Exception e) {

        }
        // Only families CF3 (c) and CF5 (e) receive data below; the remaining families stay empty.
        JsonTable myTab =  DBTests.admin().createTable(MapRDBImpl.newTableDescriptor(TABLE_NAME)
                .addFamily(MapRDBImpl.newDefaultFamilyDescriptor())
                .addFamily(MapRDBImpl.newFamilyDescriptor("CF1", "a"))
                .addFamily(MapRDBImpl.newFamilyDescriptor("CF2", "b"))
                .addFamily(MapRDBImpl.newFamilyDescriptor("CF3", "c"))
                .addFamily(MapRDBImpl.newFamilyDescriptor("CF4", "d"))
                .addFamily(MapRDBImpl.newFamilyDescriptor("CF5", "e"))
                .addFamily(MapRDBImpl.newFamilyDescriptor("CF6", "f"))


        );

        for (int iter = 0; iter < 10; iter++) {
            for (int i = 0; i < 100; i++) {
                DocumentMutation m = MapRDBImpl.newMutation();
                // Each mutation writes one field into CF3 and one into CF5, so each update spans
                // two families.
                m.setOrReplace("c.field"+iter, "c.value"+iter);
                m.setOrReplace("e.field"+iter, "e.value"+iter);
                myTab.update("key"+i, m);
            }
            // After running num iteration the below need to provision for the compaction to
            // happen
            Thread.sleep(15000);
        }

        for(int i=0;i<100;i++) {
            Document d = myTab.findById("key"+i);
            _logger.trace("record is {}", d);
            for (int iter = 0; iter < 10; iter++) {
                Assert.assertEquals("c.value"+iter, d.getString("c.field"+iter));
                Assert.assertEquals("e.value"+iter, d.getString("e.field"+iter));
            }
        }
        DBTests.deleteTables(TABLE_NAME);
    }

    @Test
    public void testFullCompactionWithSingleCF() throws Exception{

        try {
            DBTests.admin().deleteTable(TABLE_NAME);
        } catch (Exception e) {

        }
        JsonTable myTab = DBTests.admin().createTable(MapRDBImpl.newTableDescriptor(TABLE_NAME));
        String value5K = (String)null;
        StringBuilder b = new StringBuilder();
        // 5 × 1024 = 5120 characters. Appending iter gives 5121-character values such as 5120 a's
        // followed by 3. One round writes 100 keys × 2 fields × 5121 characters, roughly 1 MB.
        for (int i = 0; i < 5*1024; i++) {
            b.append("a");
        }
        value5K = b.toString();
        for (int iter = 0; iter < 7; iter++) {
            for (int i = 0; i < 100; i++) {
                DocumentMutation m = MapRDBImpl.newMutation();
                // In this single-family table, c and e are ordinary nested paths in the default
                // family.
                m.setOrReplace("c.field"+iter, value5K+iter);
                m.setOrReplace("e.field"+iter, value5K+iter);
                myTab.update("key"+i, m);
            }
            // After running num iteration the below need to provision for the compaction to
            // happen
            Thread.sleep(15000);
        }

        // The comparisons cover all 7 rounds, so each key must hold 14 large fields.
        for(int i=0;i<100;i++) {
            Document d = myTab.findById("key"+i);
            _logger.trace("record is {}", d);
            for (int iter = 0; iter < 7; iter++) {
                Assert.assertEquals(value5K+iter, d.getString("c.field"+iter));
                Assert.assertEquals(value5K+iter, d.getString("e.field"+iter));
            }
        }

        DBTests.deleteTables(TABLE_NAME);
    }

    @Test
    public void testFullCompactionWithMultiCF() throws Exception {

        try {
            DBTests.admin().deleteTable(TABLE_NAME);
        } catch (Exception e) {

        }
        JsonTable myTab =  DBTests.admin().createTable(MapRDBImpl.newTableDescriptor(TABLE_NAME)
                .addFamily(MapRDBImpl.newDefaultFamilyDescriptor())
                .addFamily(MapRDBImpl.newFamilyDescriptor("CF1", "a"))
                .addFamily(MapRDBImpl.newFamilyDescriptor("CF2", "b"))
                .addFamily(MapRDBImpl.newFamilyDescriptor("CF3", "c"))
                .addFamily(MapRDBImpl.newFamilyDescriptor("CF4", "d"))
                .addFamily(MapRDBImpl.newFamilyDescriptor("CF5", "e"))
                .addFamily(MapRDBImpl.newFamilyDescriptor("CF6", "f"))


        );
        // Same 5120-character base value as the single-family test, but here the c and e fields go
        // to CF3 and CF5.
        String value5K = (String)null;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 5*1024; i++) {
            b.append("a");
        }
        value5K = b.toString();
        for (int iter = 0; iter < 7; iter++) {
            for (int i = 0; i < 100; i++) {
                DocumentMutation m = MapRDBImpl.newMutation();
                m.setOrReplace("c.field"+iter, value5K+iter);
                m.setOrReplace("e.field"+iter, value5K+iter);
                myTab.update("key"+i, m);
            }
            // After running num iteration the below need to provision for the compaction to
            // happen
            Thread.sleep(15000);
        }

        for(int i=0;i<100;i++) {
            Document d = myTab.findById("key"+i);
            _logger.trace("record is {}", d);
            for (int iter = 0; iter < 7; iter++) {
                Assert.assertEquals(value5K+iter, d.getString("c.field"+iter));
                Assert.assertEquals(value5K+iter, d.getString("e.field"+iter));
            }
        }
        DBTests.deleteTables(TABLE_NAME);
    }
}
