/*
 * Writes a document through one table handle and reads it back through a second handle opened on
 * the same path with the BUFFERWRITE option turned on. The test expects that once the writing
 * handle is closed, the second handle's scan returns exactly that document.
 */
package com.galvitor.db.tests.tableops;

import com.galvitor.db.JsonTable;
import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.util.Iterator;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;

@Category(ClusterTest.class)
public class TestBaseJsonTable extends BaseTest {
    @Test
    public void testFlushOnClose() throws Exception {
        String tableName = "testFlushOnClose_table";
        try{
            JsonTable table = DBTests.createOrReplaceTable(tableName);
            JsonTable table2 = (JsonTable) DBTests.getTable(tableName).setOption(Table.TableOption.BUFFERWRITE, true);

            // The current time makes field1 differ from run to run, so a match cannot come from an
            // earlier run's leftover row.
            Document originalDocument = MapRDBImpl.newDocument(String.format("{\"_id\": \"row1\", \"field1\": %d}", System.currentTimeMillis()));
            table.insertOrReplace(originalDocument);
            // The first handle is closed before the second handle reads; the test depends on this
            // order.
            table.close();

            DocumentStream stream = table2.find();
            Iterator<Document> itr = stream.iterator();

            Assert.assertTrue(itr.hasNext());
            Document fetchedDocument = itr.next();

            Assert.assertNotNull(fetchedDocument);
            Assert.assertEquals(originalDocument, fetchedDocument);
            table2.close();
        }finally{
            // Runs even when an assertion fails, so the table never outlives the test.
            DBTests.deleteTables(tableName);
        }
    }
}
