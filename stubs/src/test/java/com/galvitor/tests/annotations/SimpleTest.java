// Stand-in for the maker's JUnit category marker com.galvitor.tests.annotations.SimpleTest.
package com.galvitor.tests.annotations;

public interface SimpleTest {
}
