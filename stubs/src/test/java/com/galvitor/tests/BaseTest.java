// Stand-in for the maker's test framework base class com.galvitor.tests.BaseTest.
package com.galvitor.tests;

public abstract class BaseTest {
}
