/*
 * Runs the library end to end against one table path: it removes any old table there, creates a
 * new one, inserts three documents, then prints a read by id, a two-part query and the document
 * after an update.
 */
import com.galvitor.db.MapRDB;

import org.ojai.Document;
import org.ojai.store.DocumentStore;
import org.ojai.store.QueryCondition;

/**
 * The library's example, run against the built classes:
 * java -cp "target/classes:target/lib/*" example/Example.java
 */
public class Example {
  @SuppressWarnings("deprecation") // OJAI deprecates find(QueryCondition), the library's query call
  public static void main(String[] args) {
    String path = "/example/people";
    // Removing an old table first means each run starts from the same three documents.
    if (MapRDB.tableExists(path)) {
      MapRDB.deleteTable(path);
    }
    // Try-with-resources closes the store when the block ends, also when a call inside throws.
    try (DocumentStore table = MapRDB.createTable(path)) {
      table.insert(MapRDB.newDocument("{\"_id\": \"alice\", \"age\": 34, \"city\": \"Lisbon\"}"));
      table.insert(MapRDB.newDocument("{\"_id\": \"bob\", \"age\": 27, \"city\": \"Oslo\"}"));
      table.insert(MapRDB.newDocument("{\"_id\": \"carol\", \"age\": 41, \"city\": \"Lisbon\"}"));

      System.out.println("findById(\"bob\"): " + table.findById("bob"));

      // Both tests must hold, so alice (Lisbon, 34) and carol (Lisbon, 41) match, while bob fails
      // both tests.
      QueryCondition lisbonOver30 = MapRDB.newCondition()
          .and()
            .is("city", QueryCondition.Op.EQUAL, "Lisbon")
            .is("age", QueryCondition.Op.GREATER, 30)
          .close()
          .build();
      for (Document d : table.find(lisbonOver30)) {
        System.out.println("find(" + lisbonOver30 + "): " + d);
      }

      // One update call applies both changes, so bob goes from age 27 to 28 and from Oslo to
      // Bergen.
      table.update("bob", MapRDB.newMutation().increment("age", 1).set("city", "Bergen"));
      System.out.println("after update: " + table.findById("bob"));
    }
  }
}
