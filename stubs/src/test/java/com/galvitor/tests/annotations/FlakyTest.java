// Stand-in for the maker's JUnit category marker com.galvitor.tests.annotations.FlakyTest.
package com.galvitor.tests.annotations;

public interface FlakyTest {
}
