// Stand-in for the maker's JUnit category marker com.galvitor.tests.annotations.IsolatedTest.
package com.galvitor.tests.annotations;

public interface IsolatedTest {
}
