// Stand-in for the maker's JUnit category marker com.galvitor.tests.annotations.ClusterTest.
package com.galvitor.tests.annotations;

public interface ClusterTest {
}
