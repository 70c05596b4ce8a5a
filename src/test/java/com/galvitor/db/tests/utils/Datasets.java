/*
 * Constant fixtures: ten ids, ten engineer documents and ten name maps at matching positions, two
 * keyed simple records, and five-entry arrays of date, time and timestamp values. The documents
 * are built with MapRDBImpl.newDocument() and chained set calls, and nest the shared NAMES and
 * ADDRESSES maps. As interface fields, all are implicitly public, static and final.
 */
package com.galvitor.db.tests.utils;

import com.galvitor.db.impl.MapRDBImpl;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.nio.ByteBuffer;
import java.util.Map;

import org.ojai.Document;
import org.ojai.types.ODate;
import org.ojai.types.OTime;

/**
 * Shared test data. ENGINEERS[i] is stored under IDS[i] by the condition tests, the last one under
 * the bytes of its id; the counts those tests assert follow from the values here.
 */
public interface Datasets {

  /**
   * In byte order "dev3" sorts before "dev35", which sorts before "dev5", since a prefix precedes
   * its extensions and '3' is less than '5'.
   */
  String[] IDS = {"dev1", "dev2", "dev3", "dev35", "dev5", "qa-lead-anika-rao-01",
      "support-engineer-042", "mgr7", "ops8", "intern9"};

  /**
   * A raw Map array is used because Java can't create an array of a generic type. Entries 1, 5, 7,
   * 8 and 9 have no "second" key.
   */
  Map<String, ?>[] NAMES = new Map[] {
      ImmutableMap.of("first", "Jordan", "second", "Lee", "last", "Whitfield"),
      ImmutableMap.of("first", "Aditya", "last", "Rao"),
      ImmutableMap.of("first", "Maria", "second", "Sebastian", "last", "Lopez"),
      ImmutableMap.of("first", "Alex", "second", "Alexandra", "last", "Kim"),
      ImmutableMap.of("first", "Chris", "second", "Christopher", "last", "Nolan"),
      ImmutableMap.of("first", "Anika", "last", "Rao"),
      ImmutableMap.of("first", "Tom", "second", "Ray", "last", "Baker"),
      ImmutableMap.of("first", "Grace", "last", "Hopper"),
      ImmutableMap.of("first", "Linus", "last", "Berg"),
      ImmutableMap.of("first", "Sam", "last", "Ng")};

  /**
   * Only entries 0 to 2 carry a phones list, of three, one and two Long values. ENGINEERS nests
   * these at positions 0, 1, 5 and 6, in that order.
   */
  Map<String, ?>[] ADDRESSES = new Map[] {
      ImmutableMap.of("street", "1600 Pennsylvania Avenue NW", "city", "Washington",
          "phones", ImmutableList.of(5551112222L, 5556667777L, 5559990000L)),
      ImmutableMap.of("street", "12 Brigade Road", "city", "Bengaluru",
          "phones", ImmutableList.of(5552223333L)),
      ImmutableMap.of("street", "9 Harbour Street", "city", "Sydney",
          "phones", ImmutableList.of(5553334444L, 5554445555L)),
      ImmutableMap.of("street", "221B Baker Street", "city", "London")};

  /**
   * Age is an int in most documents, a float at 2, a long at 3 and a double at 5, so 71 appears as
   * both a long (3) and an int (7). Only 0, 1, 5 and 6 have address and title, only 0 and 6 a
   * salary, and 0, 1 and 5 an all-zero image of 30, 0 and 8 bytes.
   */
  Document[] ENGINEERS = {
      MapRDBImpl.newDocument().set("name", NAMES[0]).set("age", 105).set("address", ADDRESSES[0])
          .set("title", "Principal Engineer").set("salary", 250000)
          .set("image", ByteBuffer.wrap(new byte[30])),
      MapRDBImpl.newDocument().set("name", NAMES[1]).set("age", 23).set("address", ADDRESSES[1])
          .set("title", "Engineer").set("image", ByteBuffer.allocate(0)),
      MapRDBImpl.newDocument().set("name", NAMES[2]).set("age", 17.5f),
      MapRDBImpl.newDocument().set("name", NAMES[3]).set("age", 71L),
      MapRDBImpl.newDocument().set("name", NAMES[4]).set("age", 91),
      MapRDBImpl.newDocument().set("name", NAMES[5]).set("age", 54.7).set("address", ADDRESSES[2])
          .set("title", "QA Lead").set("image", ByteBuffer.wrap(new byte[8])),
      MapRDBImpl.newDocument().set("name", NAMES[6]).set("age", 95).set("address", ADDRESSES[3])
          .set("title", "Support Engineer").set("salary", 90000),
      MapRDBImpl.newDocument().set("name", NAMES[7]).set("age", 71),
      MapRDBImpl.newDocument().set("name", NAMES[8]).set("age", 44),
      MapRDBImpl.newDocument().set("name", NAMES[9]).set("age", 19)};

  /**
   * Keys for SIMPLE_RECORDS at the same positions; each record pairs an int a with its spelled-out
   * string b.
   */
  String[] SIMPLE_KEYS = {"simple1", "simple2"};

  Document[] SIMPLE_RECORDS = {
      MapRDBImpl.newDocument().set("a", 1).set("b", "one"),
      MapRDBImpl.newDocument().set("a", 2).set("b", "two")};

  /**
   * Not in chronological order.
   */
  String[] DATE_STRINGS = {"2012-10-12", "2011-05-20", "2014-02-10", "2014-02-12", "2015-12-12"};

  OTime[] TIMES = {OTime.parse("09:30:00"), OTime.parse("08:15:00"), OTime.parse("10:45:00"),
      OTime.parse("13:20:00"), OTime.parse("18:05:00")};

  ODate[] DATESINTZ = {ODate.parse("2016-02-15"), ODate.parse("2017-07-04"),
      ODate.parse("2015-11-30"), ODate.parse("2016-01-01"), ODate.parse("2013-06-21")};

  /** Timestamps for k0..k2, a date for k3, a time for k4. */
  String[] DATE_TIME_TS = {"2005-03-14T09:26:53Z", "2007-08-19T16:40:00Z",
      "2010-12-31T23:59:59Z", "2013-04-01", "11:45:00"};

  /** Times for k0..k2, dates for k3 and k4. */
  String[] DATE_TIME_IN_TZ = {"07:12:45", "12:00:00", "23:30:15", "2016-03-10", "2016-09-22"};
}
