/*
 * Exercises conditional mutation, insert, replace and condition splitting on a table whose fields
 * are spread over eight column families. Several family paths nest inside one another: f4 to f8
 * form a chain from n.e down to n.e.s.t.e.d, and f1 and f3 share the prefix a.b. Each test builds
 * a fresh table through createOrReplaceTable, works on it inside try-with-resources, and deletes
 * it in finally. testConditionDescriptor checks how a condition's field paths are grouped by
 * family. The other tests check that conditional writes and existence rules still hold when one
 * document spans several families.
 */
package com.galvitor.db.tests.tableops;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableMap;
import com.galvitor.db.JsonTable;
import com.galvitor.db.Table;
import com.galvitor.db.impl.ConditionDescriptor;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.db.tests.utils.Datasets;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;
import org.ojai.store.exceptions.DocumentExistsException;
import org.ojai.store.exceptions.DocumentNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * These test cases test checkAndXXX operations on Tables that have
 * more than 1 Column Family.
 *
 */
@Category(ClusterTest.class)
public class TestCheckAndXXX_MultiFamilies extends BaseTest {
    private static final Logger _logger = LoggerFactory.getLogger(TestCheckAndXXX_MultiFamilies.class);

    private static final String TABLE_NAME = "testtable-TestCheckAndXXX_MultiFamilies";
    private static final Map<String, String> FAMILY_MAP;
    static {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        // Maps each family name to the document path it stores. Paths that no family covers, such
        // as x.y.z or o.m.g, fall to the default family.
        FAMILY_MAP = builder.put("f1", "a.b.c")
                .put("f2", "p.q.r")
                .put("f3", "a.b.e")
                .put("f4", "n.e")
                .put("f5", "n.e.s")
                .put("f6", "n.e.s.t")
                .put("f7", "n.e.s.t.e")
                .put("f8", "n.e.s.t.e.d")
                .build();
    }

    private JsonTable createOrReplaceTable() throws IOException {
        // Every handle these tests use has BUFFERWRITE switched off. TestBaseJsonTable, by
        // contrast, switches it on for its reading handle.
        return (JsonTable) DBTests.createOrReplaceTable(TABLE_NAME, FAMILY_MAP).setOption(Table.TableOption.BUFFERWRITE, false);
    }

    @Test
    public void testConditionDescriptor() throws Exception {
        // The cast to the implementation class is needed to reach idPathMap. try-with-resources
        // closes the handle before finally deletes the table.
        try (MapRDBTableImpl table = (MapRDBTableImpl) createOrReplaceTable()) {
            ConditionImpl condition = (ConditionImpl) MapRDBImpl.newCondition()
                    .and()
                    .equals("a.b.c", Datasets.ADDRESSES[0])
                    .equals("a.b.c.d", Datasets.ADDRESSES[0])
                    .equals("a.b.c.d.e", Datasets.ADDRESSES[0])
                    .is("p.q.r.s", QueryCondition.Op.EQUAL, 105)
                    .exists("o.m.g")
                    .notExists("a.b.e")
                    .notExists("a.b.e.p")
                    .exists("n.e.s.t.e.d")
                    .exists("n.e.s.t.e")
                    .exists("n.e.s.t")
                    .exists("n.e.s")
                    .exists("n.e")
                    .exists("n")
                    .exists("n.e.x.t")
                    .close()
                    .build();

            // Maps each family's root path to the family's integer id. FieldPath.EMPTY stands for
            // the default family.
            BiMap<FieldPath, Integer> idPathMap = table.idPathMap();
            ConditionDescriptor condDesc = condition.getDescriptor(idPathMap, null);

            Map<Integer, ? extends Set<FieldPath>> familyFieldPathsMap = condDesc.getFamilyFieldPathsMap();
            // 9 means the eight named families plus the default family. Every family ends up with
            // at least one path from this condition.
            Assert.assertEquals(9l, familyFieldPathsMap.size());

            // Only n and o.m.g land in the default family. n is a parent of n.e rather than inside
            // it, and o.m.g matches no family path. The assertions fix each set's iteration order,
            // which here matches ascending path order.
            Set<FieldPath> fieldPathsInDefault = familyFieldPathsMap.get(idPathMap.get(FieldPath.EMPTY));
            Assert.assertEquals(2l, fieldPathsInDefault.size());
            Iterator<FieldPath> itr = fieldPathsInDefault.iterator();
            Assert.assertEquals(FieldPath.parseFrom("n"), itr.next());
            Assert.assertEquals(FieldPath.parseFrom("o.m.g"), itr.next());

            // Paths under a family are rewritten relative to that family's root, under a leading
            // segment v. For example, a.b.c.d becomes v.d.
            Set<FieldPath> fieldPathsInF1 = familyFieldPathsMap.get(idPathMap.get(FieldPath.parseFrom("a.b.c")));
            Assert.assertEquals(3l, fieldPathsInF1.size());
            itr = fieldPathsInF1.iterator();
            Assert.assertEquals(FieldPath.parseFrom("v"), itr.next());
            Assert.assertEquals(FieldPath.parseFrom("v.d"), itr.next());
            Assert.assertEquals(FieldPath.parseFrom("v.d.e"), itr.next());

            // p.q.r.s lies under f2's root p.q.r, so it is stored as v.s.
            Set<FieldPath> fieldPathsInF2 = familyFieldPathsMap.get(idPathMap.get(FieldPath.parseFrom("p.q.r")));
            Assert.assertEquals(1l, fieldPathsInF2.size());
            itr = fieldPathsInF2.iterator();
            Assert.assertEquals(FieldPath.parseFrom("v.s"), itr.next());

            // Both notExists paths go to f3: a.b.e becomes v and a.b.e.p becomes v.p. Nothing goes
            // to f1, even though it shares the a.b prefix.
            Set<FieldPath> fieldPathsInF3 = familyFieldPathsMap.get(idPathMap.get(FieldPath.parseFrom("a.b.e")));
            Assert.assertEquals(2l, fieldPathsInF3.size());
            itr = fieldPathsInF3.iterator();
            Assert.assertEquals(FieldPath.parseFrom("v"), itr.next());
            Assert.assertEquals(FieldPath.parseFrom("v.p"), itr.next());

            // n.e.x.t is assigned to f4 (n.e) as v.x.t because n.e.s does not prefix it. Each path
            // goes to the deepest family root that prefixes it.
            Set<FieldPath> fieldPathsInF4 = familyFieldPathsMap.get(idPathMap.get(FieldPath.parseFrom("n.e")));
            Assert.assertEquals(2l, fieldPathsInF4.size());
            itr = fieldPathsInF4.iterator();
            Assert.assertEquals(FieldPath.parseFrom("v"), itr.next());
            Assert.assertEquals(FieldPath.parseFrom("v.x.t"), itr.next());

            // Because the deepest root wins, each of f5 to f8 receives only its own exists path as
            // v. For example, n.e.s.t.e.d goes to f8, not to f7.
            Set<FieldPath> fieldPathsInF5 = familyFieldPathsMap.get(idPathMap.get(FieldPath.parseFrom("n.e.s")));
            Assert.assertEquals(1l, fieldPathsInF5.size());
            itr = fieldPathsInF5.iterator();
            Assert.assertEquals(FieldPath.parseFrom("v"), itr.next());

            Set<FieldPath> fieldPathsInF6 = familyFieldPathsMap.get(idPathMap.get(FieldPath.parseFrom("n.e.s.t")));
            Assert.assertEquals(1l, fieldPathsInF6.size());
            itr = fieldPathsInF6.iterator();
            Assert.assertEquals(FieldPath.parseFrom("v"), itr.next());

            Set<FieldPath> fieldPathsInF7 = familyFieldPathsMap.get(idPathMap.get(FieldPath.parseFrom("n.e.s.t.e")));
            Assert.assertEquals(1l, fieldPathsInF7.size());
            itr = fieldPathsInF7.iterator();
            Assert.assertEquals(FieldPath.parseFrom("v"), itr.next());

            Set<FieldPath> fieldPathsInF8 = familyFieldPathsMap.get(idPathMap.get(FieldPath.parseFrom("n.e.s.t.e.d")));
            Assert.assertEquals(1l, fieldPathsInF8.size());
            itr = fieldPathsInF8.iterator();
            Assert.assertEquals(FieldPath.parseFrom("v"), itr.next());
        } finally {
            DBTests.deleteTables(TABLE_NAME);
        }
    }

    @Test
    public void testCheckAndMutateMultiFamilies() throws Exception {
        // The condition below reads fields from two families, f3 (a.b.e) and f2 (p.q.r.s), so the
        // check must combine both.
        try (JsonTable table = createOrReplaceTable()) {
            // ids[0] and ids[1] have an address field. And, that's the only field that
            // both of them have in common. Value of the age field for
            // ids[0] is 105.
            // And for ids[1] it's 104.
            Document developer = MapRDBImpl.newDocument();
            developer.set("a.b.c.d", Datasets.NAMES[0]);
            developer.set("a.b.e", Datasets.ADDRESSES[0]);
            developer.set("p.q.r.s", 105);
            table.insertOrReplace(Datasets.IDS[0], developer);

            // The same document object is reused, so both records carry identical a.b.c.d and
            // a.b.e values. Only p.q.r.s differs: 105 for IDS[0] and 104 for IDS[1].
            developer.set("p.q.r.s", 104);
            table.insertOrReplace(Datasets.IDS[1], developer);

            QueryCondition condition =
                    MapRDBImpl.newCondition()
                            .and()
                            .equals("a.b.e", Datasets.ADDRESSES[0])
                            .is("p.q.r.s", QueryCondition.Op.EQUAL, 105)
                            .close()
                            .build();

            DocumentMutation rm = MapRDBImpl.newMutation();
            // x.y.z is under no family path, so it goes to the default family. The increment
            // changes f2, so one mutation touches two families.
            rm.set("x.y.z", 42);
            rm.increment("p.q.r.s", 10);
            Assert.assertTrue(table.checkAndMutate(Datasets.IDS[0], condition, rm));
            Document newRec = table.findById(Datasets.IDS[0]);
            Assert.assertNotNull(newRec);
            Assert.assertEquals(42l, newRec.getInt("x.y.z"));
            // 105 plus the increment of 10 gives 115.
            Assert.assertEquals(115l, newRec.getInt("p.q.r.s"));

            // The update should fail on this record because the age is 104
            // and not 105
            Assert.assertFalse(table.checkAndMutate(Datasets.IDS[1], condition, rm));
            // The failed check on IDS[1] must leave that record untouched. x.y.z must be absent,
            // and p.q.r.s must stay at 104 rather than 114.
            newRec = table.findById(Datasets.IDS[1]);
            Assert.assertNotNull(newRec);
            try {
                // Reading a missing field throws NoSuchElementException. The catch below treats
                // that as a pass.
                newRec.getInt("x.y.z");
                Assert.fail("DocumentMutation succeeded when it shouldn't have.");
            } catch (NoSuchElementException e) {
                // Ignore.
            }
            Assert.assertEquals(104l, newRec.getInt("p.q.r.s"));
        } finally {
            DBTests.deleteTables(TABLE_NAME);
        }
    }

    @Test
    public void testInsertMultiFamily() throws Exception {

        try (JsonTable table = createOrReplaceTable()) {
            Document developer = MapRDBImpl.newDocument();
            developer.set("a.b.c.d", Datasets.NAMES[0]);
            developer.set("a.b.e", Datasets.ADDRESSES[0]);
            developer.set("p.q.r.s", 105);
            table.insert(Datasets.IDS[0], developer);

            try {
                // Insert must reject an existing id with DocumentExistsException, even when the
                // document spans several families.
                table.insert(Datasets.IDS[0], developer);
                Assert.fail("Shouldn't be able to insert same record twice");
            } catch (DocumentExistsException e) {
                // Ignore.
            }
        } finally {
            DBTests.deleteTables(TABLE_NAME);
        }
    }

    @Test
    public void testReplaceMultiFamily() throws Exception {

        try (JsonTable table = createOrReplaceTable()) {
            Document developer = MapRDBImpl.newDocument();
            developer.set("a.b.c.d", Datasets.NAMES[0]);
            developer.set("a.b.e", Datasets.ADDRESSES[0]);
            developer.set("p.q.r.s", 105);

            try {
                // Replace on an id that does not exist must throw DocumentNotFoundException. After
                // the insert, the same replace must succeed.
                table.replace(Datasets.IDS[0], developer);
                Assert.fail("Shouldn't be able to replace a non-existent record");
            } catch (DocumentNotFoundException e) {
                // Ignore.
            }
            table.insert(Datasets.IDS[0], developer);
            table.replace(Datasets.IDS[0], developer);
        } finally {
            DBTests.deleteTables(TABLE_NAME);
        }
    }
}
