/*
 * Creates a table with one index built through DBTests.createIndex on name.last, passing age as
 * the second array, then reads the index descriptor back through the admin API. The test expects
 * MissingAndNullLast ordering, since no ordering argument is passed when the index is created.
 */
package com.galvitor.db.tests.tableops;

import com.galvitor.db.JsonTable;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(ClusterTest.class)
public class TestIndexDesc extends BaseTest {
    @Test
    public void test_null_order() throws Exception {
        String tableName = "test_null_order_table";

        try (JsonTable table = DBTests.createOrReplaceTable(tableName)){
            DBTests.createIndex(tableName, "test_index", new String[]{"name.last"},new String[]{"age"});
            Collection<IndexDesc> tableIndexes = DBTests.admin().getTableIndexes(table.getPath(), true);
            // The table was just created with this single index, so the first descriptor returned
            // is that index.
            IndexDesc indexDesc = tableIndexes.iterator().next();

            Assert.assertEquals(IndexDesc.MissingAndNullOrdering.MissingAndNullLast, indexDesc.getMissingAndNullOrdering());

        }finally{
           DBTests.deleteTables(tableName);
        }
    }
}
