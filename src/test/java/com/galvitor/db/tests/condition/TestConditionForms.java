/*
 * Tests three forms a built condition takes. The first is the nested flatten SQL made from array
 * paths. The second is the regex that a LIKE with an escape character becomes. The third is the
 * clone made for index queries, which compares equal but cannot build its filter descriptor.
 */
package com.galvitor.db.tests.condition;

import static com.galvitor.db.impl.MapRDBImpl.newCondition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galvitor.db.impl.AefTransformer;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.SqlTransformer;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.SimpleTest;
import com.galvitor.utils.IndentingStringBuilder;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryCondition.Op;

@Category(SimpleTest.class)
public class TestConditionForms extends BaseTest {

  @Test
  public void testArrayConditionSql() {
    ConditionImpl cond = newCondition()
        .and()
          .is("a[].b[].c", Op.LESS, 5)
          .exists("a[].d")
        .close().build();
    // toServer gives the server form of the condition tree. Its appendSqlInSubquery writes the SQL
    // using the two names given to SqlTransformer.
    AefTransformer aef = cond.getRoot().createAefTransformer(null).toServer();
    IndentingStringBuilder sb = new IndentingStringBuilder();
    aef.appendSqlInSubquery(sb, new SqlTransformer("dfs", "/tbl"));
    // One flatten subquery per array level; the outer level flattens b out of the inner one's a.
    assertEquals("\n  select _id"
        + "\n    from ("
        + "\n      select _id, flatten(t2.f3.`b`) f4"
        + "\n        from ("
        + "\n          select _id, flatten(t2.`a`) f3"
        + "\n            from dfs.`/tbl` t2"
        + "\n        ) as t2"
        + "\n        where ((t2.f3.`d` is not null))"
        + "\n    ) as t1"
        + "\n    where ((t1.f4.`c` < 5))"
        + "\n", sb.toString());
  }

  @Test
  public void testLikeWithEscape() {
    // The escaped % is literal; the other % and the _ stay wildcards.
    QueryCondition like = newCondition().like("a", "50!%_off%", '!').build();
    // Traced through LikeToRegexConvertor: 50 and the escaped % join one literal run, which _
    // closes as a dot. Then off is the next run and the final % becomes .*, all between ^ and $.
    assertEquals(newCondition().matches("a", "^\\Q50%\\E.\\Qoff\\E.*$").build(), like);
  }

  @Test
  public void testCloneForIndexQuery() {
    ConditionImpl cond = (ConditionImpl) newCondition()
        .and()
          .is("a", Op.GREATER, 5)
          .elementAnd("b[]").is("c", Op.EQUAL, "x").sizeOf("d", Op.LESS, 3).close()
          .notExists("e")
        .close().build();
    ConditionImpl clone = (ConditionImpl) cond.cloneForIndexQuery();
    // The clone equals the original, yet getDescriptor on it must throw NullPointerException;
    // reaching fail means a descriptor was built for it.
    assertEquals(cond, clone);
    try {
      clone.getDescriptor();
      fail("an index condition needs an index for its filter");
    } catch (NullPointerException e) {
    }
  }
}
