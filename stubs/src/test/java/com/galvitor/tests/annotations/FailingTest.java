// Stand-in for the maker's JUnit category marker com.galvitor.tests.annotations.FailingTest.
package com.galvitor.tests.annotations;

public interface FailingTest {
}
