/*
 * Checks time-to-live expiry on JSON tables by creating a table whose column families carry TTLs,
 * writing rows, sleeping past chosen deadlines and asserting which rows or fields remain visible
 * through both findById and full scans. Each test deletes and recreates the same table path first,
 * so a leftover table from an earlier run does not affect the results. The timings assume the TTL
 * values are in seconds, matching the millisecond sleeps.
 */
package com.galvitor.db.tests.tableops;

import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.StressTest;

import java.util.Iterator;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.DocumentMutation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(StressTest.class)
public class TTLTest extends BaseTest {
	private static final Logger _logger = LoggerFactory.getLogger(TTLTest.class);
	private static final String TABLE_NAME = "/tmp/testtable-TTLTest";

	@Ignore
	public void loopTTL() throws Exception {
		for (int i = 0; i < 100; ++i) {
			System.out.println("ITER "+i);
			testTTL();
			testTTLWithMultiCF();
		}
	}

	/**
	 * With a 30-second TTL, K1 and K2 are written at about t=0. At about t=25 only K1 is updated.
	 * At about t=35 K2 must be gone while K1 keeps both field1 and field2, so the update is
	 * expected to keep the whole row alive. At about t=61, past 25 + 30, K1 must be gone too, and
	 * a scan must return nothing.
	 */
	@Test
	public void testTTL() throws Exception {
		DBTests.admin().deleteTable(TABLE_NAME);

		final Table myTab = DBTests
				.admin()
				.createTable(
						MapRDBImpl
								.newTableDescriptor(TABLE_NAME)
			  .addFamily(
												
												MapRDBImpl
														.newDefaultFamilyDescriptor().setTTL(30L)));
		Document r = MapRDBImpl.newDocument();
		r.set("field1", 100);
		myTab.insertOrReplace("K1", r);
		Document r2 = MapRDBImpl.newDocument();
		r2.set("field3", 10000);
		myTab.insertOrReplace("K2", r2);
		myTab.flush();
		r = myTab.findById("K1");
		Assert.assertEquals(100, r.getInt("field1"));
		r2 = myTab.findById("K2");
		Assert.assertEquals(10000, r2.getInt("field3"));
		Thread.sleep(25000);

		DocumentMutation m = MapRDBImpl.newMutation();
		m.setOrReplace("field2", 5000);
		myTab.update("K1", m);
		myTab.flush();

		Thread.sleep(10000);
		r = myTab.findById("K1");
		_logger.trace("K1 record is {}", r);
		Assert.assertEquals(100, r.getInt("field1"));
		Assert.assertEquals(5000, r.getInt("field2"));
		r2 = myTab.findById("K2");
		Assert.assertNull(r2);

		// The scan must return exactly one row, K1, because K2 has expired; the stream is closed
		// in finally even if an assertion fails.
		DocumentStream s = myTab.find();
		try {
			Iterator<Document> i = s.iterator();
			r = i.next();
			Assert.assertEquals(100, r.getInt("field1"));
			Assert.assertEquals(5000, r.getInt("field2"));
			Assert.assertFalse(i.hasNext());
		} finally {
			s.close();
		}

		Thread.sleep(26000);
		r = myTab.findById("K1");
		Assert.assertNull(r);
		r2 = myTab.findById("K2");
		Assert.assertNull(r2);
		s = myTab.find();
		try {
			Assert.assertFalse(s.iterator().hasNext());
		} finally {
			s.close();
		}

		DBTests.deleteTables(TABLE_NAME);
	}

	/**
	 * With a 10-second TTL and a 15-second sleep, the original K1 has expired, so a plain insert
	 * of the same key must succeed as if the row were absent. The follow-up mutation adds 5 to
	 * field1 and appends "Last" to field2.
	 */
	@Test
	public void testCheckAndPutAfterTTLExpiry() throws Exception {
		boolean checkAndPutFailed = false;
		DBTests.admin().deleteTable(TABLE_NAME);

		final Table myTab = DBTests
				.admin()
				.createTable(
						MapRDBImpl
								.newTableDescriptor(TABLE_NAME)
								.addFamily(
									 
									 MapRDBImpl
														.newDefaultFamilyDescriptor().setTTL(10L)));
		Document r = MapRDBImpl.newDocument();
		r.set("field1", 100);
		myTab.insertOrReplace("K1", r);
		myTab.flush();
		Thread.sleep(15000);

		// Populate field again
		r = MapRDBImpl.newDocument();
		r.set("field1", 200);
		r.set("field2", "First");
		DocumentMutation mutation = MapRDBImpl.newMutation();
		mutation.increment("field1", 5).append("field2", "Last");
		
		try {
			myTab.insert("K1", r);
			myTab.flush();
			myTab.update("K1", mutation);
			myTab.flush();
		} catch (Exception e) {
			Assert.fail("Insert or update after TTL expiry unexpectedly failed");
			checkAndPutFailed = true;
		}
		Assert.assertFalse(checkAndPutFailed);

		DBTests.deleteTables(TABLE_NAME);
	}
	
	/**
	 * Each family expires on its own schedule: default 8 s (c, d), CF1 20 s (a.b), CF2 10 s
	 * (a.b.c.d) and CF3 10 s (b). The checks at about 5, 9, 14 and 24 seconds match those
	 * deadlines.
	 */
	@Ignore("Cannot set TTL in multi CF cases")
	public void testTTLWithMultiCF() throws Exception {
		DBTests.admin().deleteTable(TABLE_NAME);

		System.out.println("Slower test -- will sleep for TTL expiry!");

		// CF1 holds the fields under "a.b"
		final Table myTab = DBTests
				.admin()
				.createTable(
						MapRDBImpl
								.newTableDescriptor(TABLE_NAME)
								.addFamily(
									 
									 MapRDBImpl
														.newDefaultFamilyDescriptor().setTTL(8L))
								.addFamily(
                    MapRDBImpl
								.newFamilyDescriptor("CF1", "a.b").setTTL(20L))
								.addFamily(
                   MapRDBImpl
								.newFamilyDescriptor("CF2", "a.b.c.d").setTTL(10L))
							  .addFamily(
               MapRDBImpl.newFamilyDescriptor("CF3", "b").setTTL(10L)));

		Document r = MapRDBImpl.newDocument();
		r.set("c", "F1");
		r.set("d", "F2");
		r.set("a.b.f1", "f1");
		r.set("a.b.f2", "f2");
		r.set("a.b.c.d.f1", 100);
		r.set("a.b.c.d.f2", 200);
		r.set("b.f1", 100);
		r.set("b.f2", 300);

		myTab.insertOrReplace("K1", r);
		myTab.flush();
		Thread.sleep(5000);

		// First, everything should be visible for 5 seconds.
		r = myTab.findById("K1");
		Assert.assertEquals("F1", r.getString("c"));
		Assert.assertEquals("F2", r.getString("d"));
		Assert.assertEquals("f1", r.getString("a.b.f1"));
		Assert.assertEquals("f2", r.getString("a.b.f2"));
		Assert.assertEquals(100, r.getInt("a.b.c.d.f1"));
		Assert.assertEquals(200, r.getInt("a.b.c.d.f2"));
		Assert.assertEquals(100, r.getInt("b.f1"));
		Assert.assertEquals(300, r.getInt("b.f2"));

		DocumentStream s = myTab.find();
		Iterator<Document> i = s.iterator();
		r = i.next();
		Assert.assertEquals("F1", r.getString("c"));
		Assert.assertEquals("F2", r.getString("d"));
		Assert.assertEquals("f1", r.getString("a.b.f1"));
		Assert.assertEquals("f2", r.getString("a.b.f2"));
		Assert.assertEquals(100, r.getInt("a.b.c.d.f1"));
		Assert.assertEquals(200, r.getInt("a.b.c.d.f2"));
		Assert.assertEquals(100, r.getInt("b.f1"));
		Assert.assertEquals(300, r.getInt("b.f2"));
		Assert.assertFalse(i.hasNext());

		// At about 9 seconds, past the 8-second default TTL, only the top-level fields have
		// expired.
		Thread.sleep(4000);

		// Fields "c" and "d" disappear after 8 seconds.
		r = myTab.findById("K1");
		Assert.assertNull(r.getValue("c"));
		Assert.assertNull(r.getValue("d"));
		Assert.assertEquals("f1", r.getString("a.b.f1"));
		Assert.assertEquals("f2", r.getString("a.b.f2"));
		Assert.assertEquals(100, r.getInt("a.b.c.d.f1"));
		Assert.assertEquals(200, r.getInt("a.b.c.d.f2"));
		Assert.assertEquals(100, r.getInt("b.f1"));
		Assert.assertEquals(300, r.getInt("b.f2"));

		s = myTab.find();
		i = s.iterator();
		r = i.next();
		Assert.assertNull(r.getValue("c"));
		Assert.assertNull(r.getValue("d"));
		Assert.assertEquals("f1", r.getString("a.b.f1"));
		Assert.assertEquals("f2", r.getString("a.b.f2"));
		Assert.assertEquals(100, r.getInt("a.b.c.d.f1"));
		Assert.assertEquals(200, r.getInt("a.b.c.d.f2"));
		Assert.assertEquals(100, r.getInt("b.f1"));
		Assert.assertEquals(300, r.getInt("b.f2"));

		// At about 14 seconds, CF2 and CF3 have passed their 10-second TTL, while CF1 still has 6
		// seconds left.
		Thread.sleep(5000);

		// Fields under "a.b.c.d" and "b" disappear after 10 seconds.
		r = myTab.findById("K1");
		Assert.assertNull(r.getValue("c"));
		Assert.assertNull(r.getValue("d"));
		Assert.assertEquals("f1", r.getString("a.b.f1"));
		Assert.assertEquals("f2", r.getString("a.b.f2"));
		Assert.assertNull(r.getValue("a.b.c.d.f1"));
		Assert.assertNull(r.getValue("a.b.c.d.f2"));
		Assert.assertNull(r.getValue("b.f1"));
		Assert.assertNull(r.getValue("b.f2"));

		s = myTab.find();
		i = s.iterator();
		r = i.next();
		Assert.assertNull(r.getValue("c"));
		Assert.assertNull(r.getValue("d"));
		Assert.assertEquals("f1", r.getString("a.b.f1"));
		Assert.assertEquals("f2", r.getString("a.b.f2"));
		Assert.assertNull(r.getValue("a.b.c.d.f1"));
		Assert.assertNull(r.getValue("a.b.c.d.f2"));
		Assert.assertNull(r.getValue("b.f1"));
		Assert.assertNull(r.getValue("b.f2"));

		// At about 24 seconds CF1 expires as well, leaving no live field, so the whole row is
		// expected to vanish.
		Thread.sleep(10000);

		// And finally the entire record disappears after 20 seconds
		r = myTab.findById("K1");
		Assert.assertNull(r);

		s = myTab.find();
		i = s.iterator();
		Assert.assertFalse(i.hasNext());

		DBTests.deleteTables(TABLE_NAME);
	}

}
