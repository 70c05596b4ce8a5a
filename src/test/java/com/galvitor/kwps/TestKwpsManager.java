/*
 * Defines two KwpsFactory classes that both report the name "test" and checks KwpsManager's lookup
 * by name: "test" must give a First, an unknown name null, and there is no default factory.
 */
package com.galvitor.kwps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvitor.fs.proto.Security;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.SimpleTest;

import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(SimpleTest.class)
public class TestKwpsManager extends BaseTest {

  public static class First implements KwpsFactory {
    public KTopicsAdmin newKafkaTopicsAdmin(Security.CredentialsMsg credentials) {
      return null;
    }

    public String getName() {
      return "test";
    }
  }

  /**
   * Inherits getName, so it is also named "test"; the assertion uses getClass, so a Second would
   * fail it.
   */
  public static class Second extends First {
  }

  @Test
  public void testFactoryLookup() {
    // Both factories are registered under META-INF/services in the test resources, First first.
    assertEquals(First.class, KwpsManager.getKwpsFactory("test").getClass());
    assertNull(KwpsManager.getKwpsFactory("unknown"));
    assertNull(KwpsManager.getDefaultFactory());
  }
}
