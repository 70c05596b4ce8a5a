/*
 * Exercises tables whose reads return deletion markers, through the private GET_DELETES and
 * DECODE_TIMESTAMP options, with some tables also given a delete TTL. Each test drops and
 * recreates the same table path, writes rows, flushes, deletes whole rows or single fields,
 * flushes again, and reads back with find or findById. testKeepDeletes checks that deleted rows
 * come back empty and deleted fields come back as NULL until the TTL has passed, after which the
 * field markers are gone. The other tests log rows with their timestamps or compare records with
 * KeyValueWithTS.equals.
 */
package com.galvitor.db.tests.tableops;

import com.galvitor.db.Admin;
import com.galvitor.db.Table;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.impl.TableDescriptorImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.KeyValueWithTS;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.StressTest;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Ignore(value="http://203.0.113.25/show_bug.cgi?id=27415")
@Category({StressTest.class})
public class TestKeepDeletes extends BaseTest
{
   private static final Logger _logger = LoggerFactory.getLogger(TestKeepDeletes.class) ;
   // Every test uses this path and deletes it first, so state left by an earlier run or test does
   // not reach the next one.
   private static final String TABLE_NAME = "/tmp/testtable-KeepDeletesTest" ; 

   public TestKeepDeletes() {
   }
   
   @Test
   public void testKeepDeletes() throws Exception
   {
      // Drop any table left from a previous run so the descriptor below, with its TTL, is the one
      // in effect.
      DBTests.admin().deleteTable(TABLE_NAME) ;
      Admin admin = MapRDBImpl.newAdmin();
      TableDescriptorImpl td = (TableDescriptorImpl)MapRDBImpl.newTableDescriptor(TABLE_NAME);
      // The 25000 ms sleep further down is set to outlast this TTL of 20, so the scan after it
      // expects the field delete markers to have expired.
      td.setDeleteTTL( 20 ) ;
      MapRDBTableImpl t = (MapRDBTableImpl)admin.createTable(td) ;
      try {
      // With the id excluded, a row that was deleted whole iterates with no fields at all, which
      // the first check loop relies on; GET_DELETES is what keeps deleted rows and fields visible
      // in the scans.
      t.setOption(Table.TableOption.EXCLUDEID, true);
      t.setPrivateOption(BaseJsonTable.TablePrivateOption.GET_DELETES, true);
      t.setPrivateOption(BaseJsonTable.TablePrivateOption.DECODE_TIMESTAMP, true);
      
      Document r;
      
      int numRows = 10 ; 
      for (int i = 0; i < numRows; i++) {
         r = MapRDBImpl.newDocument();
         r.set("K1", "V1");
         r.set("K2", "V2");
         r.set("K3[0]", 100).set("K3[1]", "Hello").set("K3[2]", 5000);

         t.insertOrReplace("Key"+i, r) ;
      }      

      // Flushing here makes the inserts land before the deletes, so the deletes act on stored
      // rows.
      t.flush();

      // With numRows 10 the split is at 5: Key0..Key4 are deleted whole, and Key5..Key9 lose only
      // K1 in the next loop.
      for (int i = 0; i < numRows/2 ; i++) {
         t.delete("Key"+i);
      }

      for (int i = numRows/2; i < numRows; i++) {
         DocumentMutation m = MapRDBImpl.newMutation() ;
         m.delete("K1") ;
         t.update("Key"+i, m);
      }
     
      t.flush(); 
      // The checks assume rows come back in key order Key0..Key9; this holds for single-digit
      // suffixes, but with numRows above 10, "Key10" would sort before "Key2".
      DocumentStream s = t.find();
      Iterator<Document> iter = s.iterator() ;

      for (int i = 0 ; i < numRows/2; i++) {
         DBDocumentImpl rd = (DBDocumentImpl)iter.next();
         _logger.info("KEY '{}', value '{}]", rd.getIdAsString(), rd); 
         _logger.info("KEY '{}' value '{}'", rd.getIdAsString(), rd.toStringWithTimestamp()); 
         Assert.assertEquals("Key"+i, rd.getIdAsString());
         // A whole-row delete leaves the key visible with no fields, so the iterator must be
         // empty.
         Iterator<Map.Entry<String, Value>> fIter = rd.iterator(); 
         Assert.assertEquals(false, fIter.hasNext());
      }

      for (int i = numRows/2; i < numRows; i++) {
         DBDocumentImpl rd = (DBDocumentImpl)iter.next();
         _logger.info("KEY '{}', value '{}]", rd.getIdAsString(), rd); 
         _logger.info("KEY '{}' value '{}'", rd.getIdAsString(), rd.toStringWithTimestamp()); 
         Assert.assertEquals("Key"+i, rd.getIdAsString());
         // While GET_DELETES is on, a deleted field shows up as a value of type NULL rather than
         // being absent.
         Assert.assertEquals(Value.Type.NULL, rd.getValue("K1").getType());
         Assert.assertEquals("V2", rd.getString("K2"));
      }

      // Wait past the delete TTL of 20 so that the markers expire before the table is read again.
      Thread.sleep(25000) ;

      s.close();
      // A new scan is needed to see the state after the wait; the old stream is closed first.
      s = t.find();
      iter = s.iterator() ;

      // The new scan's first row is expected to be Key5, so the fully deleted rows Key0..Key4 must
      // no longer appear at all.
      for (int i = numRows/2; i < numRows; i++) {
         DBDocumentImpl rd = (DBDocumentImpl)iter.next();
         _logger.info("KEY '{}', value '{}]", rd.getIdAsString(), rd); 
         _logger.info("KEY '{}' value '{}'", rd.getIdAsString(), rd.toStringWithTimestamp()); 
         Assert.assertEquals("Key"+i, rd.getIdAsString());
         // Once the marker has expired, getValue returns null instead of a NULL-typed value.
         Assert.assertNull(rd.getValue("K1"));
         Assert.assertEquals("V2", rd.getString("K2"));
      }
      } finally {
         t.close();
      }
   }
   
   // Same setup without a delete TTL and with deeper nesting; it only logs each row with its
   // timestamps and asserts nothing, so it fails only if a call throws.
   @Test
   public void testGetTimestamp() throws Exception
   {
      DBTests.admin().deleteTable(TABLE_NAME) ;
      Admin admin = MapRDBImpl.newAdmin();
      TableDescriptorImpl td = (TableDescriptorImpl)MapRDBImpl.newTableDescriptor(TABLE_NAME);
      MapRDBTableImpl t = (MapRDBTableImpl)admin.createTable(td) ;
      try {
      t.setOption(Table.TableOption.EXCLUDEID, true);
      t.setPrivateOption(BaseJsonTable.TablePrivateOption.GET_DELETES, true);
      t.setPrivateOption(BaseJsonTable.TablePrivateOption.DECODE_TIMESTAMP, true);
      
      Document r;
      
      int numRows = 10 ; 
      for (int i = 0; i < numRows; i++) {
         r = MapRDBImpl.newDocument();
         r.set("K1", "V1");
         r.set("K2", "V2");
         r.set("Map1.Map2.Field1", 10);
         // Index 3 of K3 holds a nested map, so the logged timestamps also cover a map inside an
         // array.
         r.set("K3[0]", 100).set("K3[1]", "Hello").set("K3[2]", 5000).set("K3[3].field1.field2", 15000);

         t.insertOrReplace("Key"+i, r) ;
      }      

      t.flush();

      for (int i = 0; i < numRows/2 ; i++) {
         t.delete("Key"+i);
      }

      for (int i = numRows/2; i < numRows; i++) {
         DocumentMutation m = MapRDBImpl.newMutation() ;
         m.delete("K1") ;
         t.update("Key"+i, m);
      }
     
      t.flush(); 
      DocumentStream s = t.find();
      Iterator<Document> iter = s.iterator() ;

      while (iter.hasNext()) {
         DBDocumentImpl rd = (DBDocumentImpl)iter.next();
         _logger.info("KEY '{}', value '{}]", rd.getIdAsString(), rd); 
         _logger.info("KEY '{}' value '{}'", rd.getIdAsString(), rd.toStringWithTimestamp()); 
      }
      s.close();
      } finally {
         t.close();
      }
   }
   
   // Two reads of an unchanged row must compare equal under KeyValueWithTS.equals, and a read
   // taken before a later update must compare unequal to one taken after it.
   @Test
   public void testComprateKeyValueWithTimestamp() throws IOException {
      DBTests.admin().deleteTable(TABLE_NAME) ;
      Admin admin = MapRDBImpl.newAdmin();
      TableDescriptorImpl td = (TableDescriptorImpl)MapRDBImpl.newTableDescriptor(TABLE_NAME);
      td.setDeleteTTL( 100 ) ;
      MapRDBTableImpl t = (MapRDBTableImpl)admin.createTable(td) ;
      try {
      t.setOption(Table.TableOption.EXCLUDEID, true);
      t.setPrivateOption(BaseJsonTable.TablePrivateOption.GET_DELETES, true);
      t.setPrivateOption(BaseJsonTable.TablePrivateOption.DECODE_TIMESTAMP, true);

      Document r;
      r = MapRDBImpl.newDocument();
      r.set("K1", "V1");
      r.set("K2", "V2");
      r.set("Map1.Map2.Field1", 10);
      r.set("K3[0]", 100).set("K3[1]", "Hello").set("K3[2]", 5000).set("K3[3].field1.field2", 15000);
      t.insertOrReplace("Key", r);
      t.flush();

      DocumentMutation m = MapRDBImpl.newMutation() ;
      m.delete("K1") ;
      t.update("Key", m);
      t.flush();

      // Both reads follow the same flush with no write in between, so they must see identical
      // values and timestamps.
      DBDocumentImpl rec1 = (DBDocumentImpl) t.findById("Key");
      DBDocumentImpl rec2 = (DBDocumentImpl) t.findById("Key");

      boolean matched = KeyValueWithTS.equals(rec1, rec2, true, true, null, null);
      Assert.assertTrue(matched);

      // rec1 is taken again just before the next mutation, so it differs from rec2 only by the K1
      // overwrite and the K3[2] delete.
      rec1 = (DBDocumentImpl) t.findById("Key");
      m = MapRDBImpl.newMutation() ;
      m.setOrReplace("K1", 500) ;
      m.delete("K3[2]");
      t.update("Key", m);
      t.flush();

      rec2 = (DBDocumentImpl) t.findById("Key");

      _logger.info("rec1 '{}'", rec1.toStringWithTimestamp());
      _logger.info("rec2 '{}'", rec2.toStringWithTimestamp());
      matched = KeyValueWithTS.equals(rec1, rec2, true, true, null, null);
      Assert.assertFalse(matched);

      _logger.info("rec1 '{}'", rec1.toStringWithTimestamp());
      _logger.info("rec2 '{}'", rec2.toStringWithTimestamp());
      } finally {
         t.close();
      }
   }

   // r1 and r3 come from the same doc1 written under different keys, and r2 comes from doc2 with
   // other fields; the test expects r1 to match r3 and not r2.
   @Test
   public void testStaticEqualsInKeyValueWithTS() throws Exception {
      DBTests.admin().deleteTable(TABLE_NAME) ;
      Admin admin = MapRDBImpl.newAdmin();
      TableDescriptorImpl td = (TableDescriptorImpl)MapRDBImpl.newTableDescriptor(TABLE_NAME);
      td.setDeleteTTL( 100 ) ;
      MapRDBTableImpl t = (MapRDBTableImpl)admin.createTable(td) ;
      try {
      t.setOption(Table.TableOption.EXCLUDEID, true);
      t.setPrivateOption(BaseJsonTable.TablePrivateOption.GET_DELETES, true);
      t.setPrivateOption(BaseJsonTable.TablePrivateOption.DECODE_TIMESTAMP, true);

      Document doc1 = MapRDBImpl.newDocument();
      doc1.set("map.a.b", "San Jose")
              .set("map.a.c", false)
              .set("map.a.d.x", 11.22);

      Document doc2 = MapRDBImpl.newDocument();
      doc2.set("map.a.p", 12345)
              .set("map.a.x", 255)
              .set("map.b.y", "SFO");

      t.insertOrReplace("K1", doc1);
      t.insertOrReplace("K2", doc2);
      t.insertOrReplace("K3", doc1);
      t.flush();

      DBDocumentImpl r1 = (DBDocumentImpl) t.findById("K1");
      DBDocumentImpl r2 = (DBDocumentImpl) t.findById("K2");
      DBDocumentImpl r3 = (DBDocumentImpl) t.findById("K3");

      boolean matched = KeyValueWithTS.equals(r1, r2, true, false, null, null);
      Assert.assertFalse(matched);

      matched = KeyValueWithTS.equals(r1, r3, true, false, null, null);
      Assert.assertTrue(matched);
      } finally {
         t.close();
      }
   }
   
}
