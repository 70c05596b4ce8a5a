// Stand-in for the maker's JUnit category marker com.galvitor.tests.annotations.IntegrationTest.
package com.galvitor.tests.annotations;

public interface IntegrationTest {
}
