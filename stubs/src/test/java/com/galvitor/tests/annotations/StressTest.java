// Stand-in for the maker's JUnit category marker com.galvitor.tests.annotations.StressTest.
package com.galvitor.tests.annotations;

public interface StressTest {
}
