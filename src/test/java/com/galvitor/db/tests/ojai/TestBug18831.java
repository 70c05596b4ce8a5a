/*
 * Stores dates at the extreme ends of the four-digit year range in a document, writes it to a
 * table and reads it back to confirm the first date is unchanged. The document also carries a
 * boolean field, and the date is compared through both generic and typed getters before storage.
 */
package com.galvitor.db.tests.ojai;

import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.types.ODate;

@Category(ClusterTest.class)
public class TestBug18831 extends BaseTest {

  @Test
  public void test() throws IOException {
    Document doc = MapRDBImpl.newDocument();
    // The smallest date a four-digit year allows, used to test the lower boundary.
    ODate d = ODate.parse("0001-01-01");
    doc.set("date", d);
    doc.set("boolean", false);

    // The largest date a four-digit year allows, so both ends of the range sit in the same row.
    ODate d2 = ODate.parse("9999-12-31");
    doc.set("seconddate", d2);

    // Checks before any storage that the generic getter and the typed date getter agree on the
    // in-memory document.
    Assert.assertEquals (doc.getValue("date"), doc.getDate("date"));

    Table tab1 = DBTests.createOrReplaceTable("t1");

    tab1.insertOrReplace("k1", doc);

    tab1.flush();
    Document newDoc = tab1.findById("k1");

    // Compares the value read back from the table with the original in-memory date, so a change in
    // storage encoding would fail here.
    Assert.assertEquals(true, newDoc.getValue("date").equals(doc.getDate("date")));

    tab1.close();

  }
}
