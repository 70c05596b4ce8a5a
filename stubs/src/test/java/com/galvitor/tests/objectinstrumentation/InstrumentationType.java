// Stand-in for the maker's test framework: the kinds of allocation ObjectInstrumentationTest counts.
package com.galvitor.tests.objectinstrumentation;

public enum InstrumentationType {
  ALL
}
