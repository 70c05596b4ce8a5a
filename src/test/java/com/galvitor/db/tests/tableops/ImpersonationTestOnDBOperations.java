/*
 * Writes a row as the login user, then reads the same row as a proxy user and expects its name
 * field to come back null. The static table name carries the table path from the outer test into
 * the anonymous action that runs under doAs.
 */
package com.galvitor.db.tests.tableops;

import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;
import com.galvitor.tests.annotations.IsolatedTest;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;

@Category({ClusterTest.class, IsolatedTest.class})
public class ImpersonationTestOnDBOperations extends BaseTest {

  private static String impersonationTableName;

  @Test
  public void impersonationTest() throws Exception {
    String user = "m7user1";
    UserGroupInformation ugi = createUser(user);
    System.out.println("Running impersonation test as user: " + user);
    impersonationTableName = "impersonation-table";
    JsonTable impersonationTable = DBTests.createOrReplaceTable(impersonationTableName);
    impersonationTable.insertOrReplace("r1",MapRDBImpl.newDocument().set("name","Joe"));
    Document d = impersonationTable.findById("r1");
    impersonationTable.close();
    Assert.assertEquals(d.getString("name"), "Joe");

    // Inside doAs the table is opened again by name, so the lookup runs as the proxy user;
    // findById must still return a document, since getString is called on it without a null check,
    // but its name field must be null.
    ugi.doAs(new PrivilegedExceptionAction<Void>() {
      @Override
      public Void run() throws Exception {
        JsonTable table = DBTests.getTable(impersonationTableName);
        Document d = table.findById("r1");
        table.close();
        Assert.assertNull(d.getString("name"));
        return null;
      }});
  }
  // The proxy user is built on top of the current login user, and no password or keytab is
  // supplied.
  private static UserGroupInformation createUser(String user) throws IOException {
    return UserGroupInformation.createProxyUser(user, UserGroupInformation.getLoginUser());
  }
}
