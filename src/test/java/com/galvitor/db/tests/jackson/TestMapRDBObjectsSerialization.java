/*
 * Checks that an index description read from a live table survives a round trip through the test
 * JSON mapper. The test creates or replaces a table, adds one index keyed on "name.last" with
 * "age" as a second field, reads the table's index descriptions back from the admin API, then
 * serializes the first one and parses it again. The two objects must compare equal, and the table
 * is deleted in the finally block even when an assertion fails.
 */
package com.galvitor.db.tests.jackson;

import com.galvitor.db.Table;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(ClusterTest.class)
public class TestMapRDBObjectsSerialization extends BaseTest
{
    @Test
    public void testIndexDescSerialization() throws Exception
    {
        final String tableName  = "testIndexDesc_table";
        // Create a new table
        try (Table table = DBTests.createOrReplaceTable(tableName)) {

            //Create a new index
            DBTests.createIndex(tableName, "testindex", new String[] {"name.last"}, new String[] {"age"});

            // Get the list of IndexDesc
            Collection<IndexDesc> tableIndexes = DBTests.admin().getTableIndexes(table.getPath(), true);

            // Only one index was created, so the first element is expected to be "testindex"; an
            // empty collection would throw here instead of failing an assertion.
            IndexDesc originalIndexDesc = tableIndexes.iterator().next();

            String serializedString = DBTests.mapper().writeValueAsString(originalIndexDesc);

            // Deserializing into IndexDesc.class means the class must be constructible by the
            // mapper from the JSON fields written just above.
            IndexDesc newIndexDesc = DBTests.mapper().readValue(serializedString, IndexDesc.class);

            Assert.assertEquals(originalIndexDesc, newIndexDesc);
        } finally {
            // Runs after the try-with-resources has closed the table, so the delete happens on a
            // closed handle whether or not the test passed.
            DBTests.deleteTables(tableName);
        }

    }

}
