/*
 * Builds one document with fields in a default family and in families at "k" and "n", splits it
 * into per-family buffers with RowcolCodec, and reads it back in several ways. families() and
 * encodeRow() build new objects on each call, and every test passes the same family map to both
 * encode and decode. The mutation tests serialize a MutationImpl to its rowcol form and decode it
 * again. They then check that field types, the read-on-server flag and the exact bytes survive.
 */
package com.galvitor.db.tests.rowcol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.ojai.DBDocumentReader;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.db.rowcol.MutationImpl;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.rowcol.SequenceFileRowColCodec;
import com.galvitor.db.rowcol.SerializedFamilyInfo;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.SimpleTest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentReader;
import org.ojai.DocumentReader.EventType;
import org.ojai.FieldPath;
import org.ojai.Value;

/**
 * Rows split over a default family and a family at "k", read back through DBDocumentReader and
 * through the sequence-file framing; and the types mutations keep through their encoding.
 */
@Category(SimpleTest.class)
public class TestRowcolFamilies extends BaseTest {

  /**
   * LinkedHashMap keeps insertion order. The empty path is the default family, id 1, which the
   * reader test shows holding every field that is not under "k" or "n".
   */
  private static Map<FieldPath, Integer> families() {
    Map<FieldPath, Integer> m = new LinkedHashMap<FieldPath, Integer>();
    m.put(FieldPath.EMPTY, 1);
    m.put(FieldPath.parseFrom("k"), 2);
    m.put(FieldPath.parseFrom("n"), 3);
    return m;
  }

  private static Map<Integer, ByteBuffer> encodeRow() {
    // Fields "a.d" and "c" fall in the default family, "k.x2" in family 2 and "n.y" in family 3.
    Document doc = new DBDocumentImpl().set("a.d", false).set("c", "x").set("k.x2", "abcd")
        .set("n.y", 5);
    Map<Integer, ByteBuffer> bufs = new LinkedHashMap<Integer, ByteBuffer>();
    // Each returned family buffer is keyed by its family id, the form the reader and decode take.
    for (SerializedFamilyInfo f : RowcolCodec.encode(doc, families())) {
      bufs.put(f.getFamilyId(), f.getByteBuffer());
    }
    return bufs;
  }

  @Test
  public void testReaderOverFamilies() {
    // The key value "r1" is reported by the reader as the first field, _id, before any family's
    // fields.
    DocumentReader r = new DBDocumentReader(encodeRow(), families(),
        DBValueBuilderImpl.KeyValueBuilder.initFrom("r1"), false);
    // Expected walk: root start, _id, map a holding boolean d, string c, map k holding string x2,
    // map n holding int y, root end.
    EventType[] events = {EventType.START_MAP, EventType.STRING, EventType.START_MAP,
        EventType.BOOLEAN, EventType.END_MAP, EventType.STRING, EventType.START_MAP,
        EventType.STRING, EventType.END_MAP, EventType.START_MAP, EventType.INT, EventType.END_MAP,
        EventType.END_MAP};
    // The families at "k" and "n" follow the fields of the default family.
    String[] names = {null, "_id", "a", "d", "a", "c", "k", "x2", "k", "n", "y", "n", null};
    // An END_MAP event reports the name of the map it closes, so "a", "k" and "n" each appear
    // twice. A null entry skips the name check for the root map's start and end, which have no
    // name.
    for (int i = 0; i < events.length; i++) {
      assertEquals(events[i], r.next());
      if (names[i] != null) {
        assertEquals(names[i], r.getFieldName());
      }
    }
    // Null after the root END_MAP shows the reader emits no extra events.
    assertNull(r.next());
  }

  @Test
  public void testSequenceFileRoundTrip() throws IOException {
    // The keys match the family ids in families(), so each family buffer gets a name.
    Map<Integer, String> names = new HashMap<Integer, String>();
    names.put(1, "default");
    names.put(2, "cf2");
    names.put(3, "cf3");
    // The row key goes in through IdCodec.encode, yet getIdString on the result gives back plain
    // "r1".
    Document doc = RowcolCodec.decode(encodeRow(), families(), names,
        IdCodec.encode(DBValueBuilderImpl.KeyValueBuilder.initFrom("r1")), false, true, false,
        false, null, null);
    // Each field is checked at its full dotted path, so fields from families "k" and "n" must come
    // back nested under those paths.
    Document back = SequenceFileRowColCodec.decode(SequenceFileRowColCodec.encode(doc));
    assertEquals("r1", back.getIdString());
    assertEquals(false, back.getBoolean("a.d"));
    assertEquals("x", back.getString("c"));
    assertEquals("abcd", back.getString("k.x2"));
    assertEquals(5, back.getInt("n.y"));
    // The same bytes read back from a file come in a buffer of default byte order.
    ByteBuffer encoded = SequenceFileRowColCodec.encode(doc);
    // get(bytes) moves encoded's position to its limit. ByteBuffer.wrap then gives a big-endian
    // buffer at position 0, whatever order encode's buffer had.
    byte[] bytes = new byte[encoded.remaining()];
    encoded.get(bytes);
    assertEquals("x", SequenceFileRowColCodec.decode(ByteBuffer.wrap(bytes)).getString("c"));
  }

  @Test
  public void testDecrementKeepsType() {
    // The cast is needed because rowcolSerialize is not on the DocumentMutation interface.
    MutationImpl m = (MutationImpl) MapRDBImpl.newMutation();
    // The assertions below require a byte decrement of 3 to decode as the byte -3 and a short
    // decrement of 300 as the short -300, with neither widened to int.
    m.decrement("b", (byte) 3).decrement("s", (short) 300);
    Document rec = RowcolCodec.decode(m.rowcolSerialize(), null, true, false, true);
    assertEquals(Value.Type.BYTE, rec.getValue("b").getType());
    assertEquals(-3, rec.getByte("b"));
    assertEquals(Value.Type.SHORT, rec.getValue("s").getType());
    assertEquals(-300, rec.getShort("s"));
  }

  @Test
  public void testDecodeMutation() {
    MutationImpl m = (MutationImpl) MapRDBImpl.newMutation();
    m.set("a.b", 10).delete("c").append("d", "x");
    ByteBuffer buf = m.rowcolSerialize();
    MutationImpl back =
        (MutationImpl) RowcolCodec.decodeMutation(buf.duplicate().order(buf.order()), true);
    assertTrue(back.needsReadOnServer());
    // ByteBuffer.equals compares only the remaining bytes, so this needs buf still unread and the
    // re-serialized mutation byte-identical from there on.
    assertEquals(buf, back.rowcolSerialize());
  }
}
