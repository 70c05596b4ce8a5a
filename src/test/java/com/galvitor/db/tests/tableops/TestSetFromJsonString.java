/*
 * Writes one document holding a nested array into a fresh table, reads it back by key and checks
 * that an element addressed by a two-level array path keeps its value.
 */
package com.galvitor.db.tests.tableops;

import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;

@Category(ClusterTest.class)
public class TestSetFromJsonString extends BaseTest {

  @Test
  public void setFromJsonStringTest() throws Exception {

    String key = "setFromJsonStringTest";
    String jsonString = "{ \"f1\" :[[30, 40, 50]]}";

    Document r = MapRDBImpl.newDocument(jsonString);
    MapRDBTableImpl table = (MapRDBTableImpl) DBTests.createOrReplaceTable("/tab1");
    try {
      table.insertOrReplace(key, r);
      table.flush();

      Document d = table.findById(key);
      // The path f1[0][1] selects the first inner array [30, 40, 50] and then its second element,
      // 40; the delta of 0 demands an exact match.
      Assert.assertEquals(40.00, d.getDouble("f1[0][1]"), 0);
    } finally {
      table.close();
    }

  }
}
