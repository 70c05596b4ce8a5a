/*
 * Integration tests, run in the cluster category, check how query conditions on date and time
 * fields treat values of different OJAI temporal types. A one-time setup writes documents k0 to k4
 * into a freshly created table. The field ts is an OTimestamp in k0 to k2, an ODate in k3 and an
 * OTime in k4. The field datetimeWithTZ is an OTime in k0 to k2 and an ODate in k3 and k4. Each
 * test builds a condition, streams the matching documents and checks their ids in ascending key
 * order plus the total count, and the class cleanup closes and deletes the table.
 */
package com.galvitor.db.tests.condition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galvitor.db.Table;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.db.tests.utils.Datasets;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.QueryCondition;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class TestDateTimeCastingWithCondition extends BaseTest implements Datasets {
    private static final Logger _logger = LoggerFactory.getLogger(TestDateTimeCastingWithCondition.class);
    private static final String TABLE_NAME = "testtable-testcasting";
    /**
     * Shared by every test; it is assigned in setUpBeforeClass and stays null if table creation
     * throws, which the cleanup checks before closing.
     */
    static Table table = null;

    @BeforeClass
    public static void setUpBeforeClass() throws IOException {
        table = DBTests.createOrReplaceTable(TABLE_NAME);
        int numDocuments = DATE_STRINGS.length;
        int i;
        // Indexes 0 to 2 get identical field types; the loop leaves i at 3, which the next
        // document reuses for its dataset entries and for key k3.
        for (i = 0; i < 3; i++) {
            Document r = MapRDBImpl.newDocument();
            r.set("business_name", "Biz1")
                .set("dateOfService", ODate.parse(DATE_STRINGS[i]))
                .set("timeofService", TIMES[i])
                .set("datewithtz", DATESINTZ[i])
                .set("ts", OTimestamp.parse(DATE_TIME_TS[i]))
                .set("datetimeWithTZ", OTime.parse(DATE_TIME_IN_TZ[i]));
            table.insertOrReplace("k" + i, r);
        }

        // datetime as ODATE
        Document r3 = MapRDBImpl.newDocument()
            .set("business_name", "Biz1")
            .set("dateOfService", ODate.parse(DATE_STRINGS[i]))
            .set("timeofService", TIMES[i])
            .set("datewithtz", DATESINTZ[i])
            .set("ts", ODate.parse(DATE_TIME_TS[i]))
            .set("datetimeWithTZ", ODate.parse(DATE_TIME_IN_TZ[i]));
        table.insertOrReplace("k" + i, r3);

        // Moves to index 4 so the last document takes the fifth entry of each dataset array and
        // the key k4.
        ++i;
        // datetime as OTime
        Document r4 = MapRDBImpl.newDocument()
            .set("business_name", "Biz1")
            .set("dateOfService", ODate.parse(DATE_STRINGS[i]))
            .set("timeofService", TIMES[i])
            .set("datewithtz", DATESINTZ[i])
            .set("ts", OTime.parse(DATE_TIME_TS[i]))
            .set("datetimeWithTZ", ODate.parse(DATE_TIME_IN_TZ[i]));

        table.insertOrReplace("k" + i, r4);

        // Flushes once after all inserts and before any test queries the table, so find sees every
        // written document.
        table.flush();

        _logger.info("{} documents inserted.", numDocuments);
    }

    @AfterClass
    public static void cleanupAfterClass() throws Exception {
        // Skips cleanup when setup failed before a table existed, avoiding a NullPointerException
        // on close.
        if(table != null) {
            table.close();
            DBTests.deleteTables(TABLE_NAME);
        }
    }

    // Query : SELECT business_name, dbname FROM `testtables/testtable` WHERE dateofservice >= DATE '2015-01-01'
    @Test
    public void test0() throws Exception {

        QueryCondition cond =
            MapRDBImpl.newCondition().is("dateOfService", QueryCondition.Op.GREATER_OR_EQUAL, ODate.parse("2015-01-01")).build();

        // try-with-resources closes the stream even when an assertion inside the loop fails.
        try (DocumentStream docs = table.find(cond)) {

            assertNotNull(docs);
            int count = 0;
            for (final Document doc : docs) {
                count++;
                assertEquals(2015, doc.getDate("dateOfService").getYear());
                assertEquals(12, doc.getDate("dateOfService").getMonth());
                assertEquals(12, doc.getDate("dateOfService").getDayOfMonth());
                assertEquals("k4", doc.getId().getString());
                _logger.info("Returned document : " + doc);

            }
            // Exactly one document, k4, is expected on or after 2015-01-01, and the loop checks
            // that its date is 2015-12-12.
            assertEquals(1, count);
        }
    }

    // Query : SELECT business_name, dbname FROM `testtables/testtable` WHERE timeofService  < TIME '10:40:00'
    @Test
    public void test1() throws Exception {

        QueryCondition cond =
            MapRDBImpl.newCondition().is("timeofService", QueryCondition.Op.LESS, OTime.parse("10:40:00")).build();
        try (DocumentStream docs = table.find(cond)) {

            // The order of expected keys matters: keys[count] is compared with each streamed id in
            // turn, so results must arrive sorted by id. An extra result throws
            // ArrayIndexOutOfBoundsException before the final count check runs.
            final String[] keys = {"k0", "k1"};
            int count = 0;
            for (final Document doc : docs) {
                assertEquals(keys[count], doc.getId().getString());
                count++;
                _logger.info("Returned document : " + doc);
            }

            assertEquals(keys.length, count);
        }
    }

    // Query : SELECT business_name, dbname FROM `testtables/testtable` WHERE ts  >= TIMESTAMP '2008-05-05 07:32:55.0'
    @Test
    public void test2() throws Exception {

        // The ODate in k3 and the OTime in k4 are not expected to match an OTimestamp operand, so
        // k2 is the only expected match.
        QueryCondition cond =
            MapRDBImpl.newCondition().is("ts", QueryCondition.Op.GREATER_OR_EQUAL,
                OTimestamp.parse("2008-05-05T07:32:55Z")).build();
        try (DocumentStream docs = table.find(cond)) {

            final String[] keys = {"k2"};
            int count = 0;
            for (final Document doc : docs) {
                assertEquals(keys[count], doc.getId().getString());
                count++;
                _logger.info("Returned document : " + doc);
            }

            assertEquals(keys.length, count);
        }
    }

    /**
     * The range is an AND of two comparisons on ts. Both expected keys, k1 and k2, store ts as
     * OTimestamp, so the timestamp range is not expected to pick up the ODate or OTime stored in
     * k3 and k4.
     */
    @Test
    public void test3() throws Exception { // OTimestamp supported only
        // Query : SELECT business_name, dbname FROM `testtables/testtable` WHERE ts  >= TIMESTAMP '2006-06-06 00:01:02.0' and ts <= TIMESTAMP '2012-01-01 00:00:00.0'
        QueryCondition cond =
            MapRDBImpl.newCondition()
                .and()
                .is("ts", QueryCondition.Op.GREATER_OR_EQUAL, OTimestamp.parse("2006-06-06T00:01:02Z"))
                .is("ts", QueryCondition.Op.LESS_OR_EQUAL, OTimestamp.parse("2012-01-01T00:00:00Z"))
                .close()
                .build();
        try (DocumentStream docs = table.find(cond)) {

            final String[] keys = {"k1", "k2"};
            int count = 0;
            for (final Document doc : docs) {
                assertEquals(keys[count], doc.getId().getString());
                count++;
                _logger.info("Returned document : " + doc);
            }

            assertEquals(keys.length, count);
        }

    }

    /**
     * Only k4 stores ts as an OTime, and it is the single expected match, so the OTimestamp values
     * in k0 to k2 are not compared by their time of day.
     */
    @Test
    public void test4() throws Exception { // OTime supported only

        // SELECT business_name, dbname FROM `testtables/testtable` WHERE ts  >= TIME '11:30:00.0'
        QueryCondition cond =
            MapRDBImpl.newCondition()
                .is("ts", QueryCondition.Op.GREATER_OR_EQUAL, OTime.parse("11:30:00"))
                .build();

        try (DocumentStream docs = table.find(cond)) {

            final String[] keys = {"k4"};
            int count = 0;
            for (final Document doc : docs) {
                assertEquals(keys[count], doc.getId().getString());
                count++;
                _logger.info("Returned document : " + doc);
            }

            assertEquals(keys.length, count);
        }
    }

    /**
     * A half-open date range, 2012-01-01 inclusive to 2014-01-05 exclusive, on dateOfService is
     * expected to return only k0.
     */
    @Test
    public void test5() throws Exception { // DATE only
        // SELECT business_name, dbname FROM `testtables/testtable` WHERE dateofService >= DATE '2012-01-01' and dateofservice < DATE '2014-01-05'
        QueryCondition cond =
            MapRDBImpl.newCondition()
                .and()
                .is("dateOfService", QueryCondition.Op.GREATER_OR_EQUAL, ODate.parse("2012-01-01"))
                .is("dateOfService", QueryCondition.Op.LESS, ODate.parse("2014-01-05"))
                .close()
                .build();

        try (DocumentStream docs = table.find(cond)) {

            final String[] keys = {"k0"};
            int count = 0;
            for (final Document doc : docs) {
                assertEquals(keys[count], doc.getId().getString());
                count++;
                _logger.info("Returned document : " + doc);
            }

            assertEquals(keys.length, count);
        }
    }

    /**
     * OR of a date equality and a time equality. k0 is expected through its dateOfService. k4 is
     * expected through ts, since test0 shows its date is 2015-12-12 and test4 shows only k4 holds
     * ts as an OTime.
     */
    @Test
    public void test6() throws Exception { // Mixing DATE and TIME
        // SELECT business_name, dbname FROM `testtables/testtable` WHERE ( dateofservice = DATE '2012-10-12' or ts = TIME '11:45:00.0')
        QueryCondition cond =
            MapRDBImpl.newCondition()

                .or()
                .is("dateOfService", QueryCondition.Op.EQUAL, ODate.parse("2012-10-12"))
                .is("ts", QueryCondition.Op.EQUAL, OTime.parse("11:45:00"))
                .close()
                .build();

        try (DocumentStream docs = table.find(cond)) {

            final String[] keys = {"k0", "k4"};
            int count = 0;
            for (final Document doc : docs) {
                assertEquals(keys[count], doc.getId().getString());
                count++;
                _logger.info("Returned document : " + doc);
            }

            assertEquals(keys.length, count);
        }
    }

    @Test
    public void test7() throws Exception { // Date with Timezone information
        // Query : SELECT business_name, dbname FROM `testtables/testtable` WHERE datewithtz >= DATE '2016-01-01'
        ConditionImpl cond = MapRDBImpl.newCondition();
        // The value returned by build is discarded and cond itself is passed to find, so the test
        // relies on is and build acting on this same ConditionImpl instance.
        cond.is("datewithtz", QueryCondition.Op.GREATER_OR_EQUAL, ODate.parse("2016-01-01")).build();
        try (DocumentStream s = table.find(cond)) {

            final String[] keys = {"k0", "k1", "k3"};
            int count = 0;
            for (final Document d : s) {
                assertEquals(keys[count], d.getId().getString());
                count++;
            }
            assertEquals(keys.length, count);
        }
    }

    @Test
    public void test8() throws Exception { // Date as ODate and Time with timezone information with ODate to streaming API

        // Query : SELECT business_name, dbname FROM `testtables/testtable` WHERE datetimeWithTZ >= DATE '2016-07-01'
        ConditionImpl cond = MapRDBImpl.newCondition();
        // datetimeWithTZ is OTime in k0 to k2 and ODate in k3 and k4. Only k4 is expected, so the
        // OTime values are not expected to match, and k3's date is expected to fall before
        // 2016-07-01.
        cond.is("datetimeWithTZ", QueryCondition.Op.GREATER_OR_EQUAL, ODate.parse("2016-07-01")).build();
        try (DocumentStream s = table.find(cond)) {

            final String[] keys = {"k4"};
            int count = 0;
            for (final Document d : s) {
                assertEquals(keys[count], d.getId().getString());
                count++;
            }
            assertEquals(keys.length, count);
        }
    }

    @Test
    public void test9() throws Exception {
        // Query : SELECT business_name, dbname FROM `testtables/testtable` WHERE dateofService in (DATE
        // '2014-02-10' , DATE '2015-12-12')
        List<ODate> tsList = new ArrayList<ODate>();
        tsList.add(ODate.parse("2014-02-10"));
        tsList.add(ODate.parse("2015-12-12"));
        ConditionImpl cond = MapRDBImpl.newCondition();
        // in matches a field equal to any element of the list; k4 matches on 2015-12-12, as test0
        // confirms, and k2 matches on the other date.
        cond.in("dateOfService", tsList).build();
        try (DocumentStream s = table.find(cond)) {

            final String[] keys = {"k2", "k4"};
            int count = 0;
            for (final Document d : s) {
                assertEquals(keys[count], d.getId().getString());
                count++;
            }
            assertEquals(keys.length, count);
        }
    }

    @Test
    public void test10() throws Exception {
        // Query : SELECT business_name, dbname FROM `maprdb/tests/testtable` WHERE dateofService not in (DATE
        // '2014-02-12' , DATE '2015-12-12')
        List<ODate> tsList = new ArrayList<ODate>();
        tsList.add(ODate.parse("2014-02-12"));
        tsList.add(ODate.parse("2015-12-12"));
        ConditionImpl cond = MapRDBImpl.newCondition();
        // notIn keeps documents whose dateOfService equals neither listed date. k4 is excluded by
        // 2015-12-12, while k2 stays because test9 shows its date is 2014-02-10, not 2014-02-12.
        cond.notIn("dateOfService", tsList).build();
        try (DocumentStream s = table.find(cond)) {

            final String[] keys = {"k0", "k1", "k2"};
            int count = 0;
            for (final Document d : s) {
                assertEquals(keys[count], d.getId().getString());
                count++;
            }
            assertEquals(keys.length, count);
        }
    }

    @Test
    public void test11() throws Exception {

        // Query : SELECT business_name, dbname FROM `maprdb/tests/testtable` WHERE timeofService not in (TIME
        // '09:30:00' , TIME '04:00:00')
        List<OTime> tsList = new ArrayList<OTime>();
        tsList.add(OTime.parse("09:30:00"));
        tsList.add(OTime.parse("04:00:00"));
        ConditionImpl cond = MapRDBImpl.newCondition();
        // Only k0 is expected to drop out, so its timeofService equals one of the two listed
        // times, consistent with test1 placing k0 before 10:40:00.
        cond.notIn("timeofService", tsList).build();
        try (DocumentStream s = table.find(cond)) {

            final String[] keys = {"k1", "k2", "k3", "k4"};
            int count = 0;
            for (final Document d : s) {
                assertEquals(keys[count], d.getId().getString());
                count++;
            }
            assertEquals(keys.length, count);
        }
    }

}
