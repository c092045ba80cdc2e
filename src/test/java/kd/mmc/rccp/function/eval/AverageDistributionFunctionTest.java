/*
 * Checks that AverageDistributionFunction spreads a demand's base quantity over the working days
 * between its plan begin and plan end, with one output row per day. Each case builds one demand
 * row over DEMAND and runs it through Rows.flatMap with the shared CALENDAR and CONFIG. It then
 * reads the NEW_FIELDS values on the rows that come back. assertDays checks a successful split day
 * by day, and assertFailure checks the single stopped row that a demand which cannot be split must
 * produce.
 */
package kd.mmc.rccp.function.eval;

import static kd.bos.algo.DataType.BigDecimalType;
import static kd.bos.algo.DataType.BooleanType;
import static kd.bos.algo.DataType.DateType;
import static kd.bos.algo.DataType.IntegerType;
import static kd.bos.algo.DataType.StringType;
import static kd.mmc.rccp.function.eval.Rows.CALENDAR;
import static kd.mmc.rccp.function.eval.Rows.CONFIG;
import static kd.mmc.rccp.function.eval.Rows.assertDecimal;
import static kd.mmc.rccp.function.eval.Rows.day;
import static kd.mmc.rccp.function.eval.Rows.fields;
import static kd.mmc.rccp.function.eval.Rows.flatMap;
import static kd.mmc.rccp.function.eval.Rows.meta;
import static kd.mmc.rccp.function.eval.Rows.row;
import static kd.mmc.rccp.function.eval.Rows.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

class AverageDistributionFunctionTest {

    /**
     * Package-visible so that ConcentrateDistributionFunctionTest builds its demand rows on the
     * same meta.
     */
    static final RowMeta DEMAND = meta("req_entryentity_planbegintime", DateType,
            "req_entryentity_planendtime", DateType, "req_entryentity_baseqty", BigDecimalType);
    /**
     * Also shared with ConcentrateDistributionFunctionTest; the assertions read every result by
     * these names.
     */
    static final List<Field> NEW_FIELDS = fields("rccp_is_continue_cal", BooleanType, "rccp_exception", StringType,
            "rccp_exception_tag", StringType, "rccp_orderqty", BigDecimalType, "rccp_demand_date", DateType,
            "rccp_splitno", IntegerType);

    private static Rows.Result distribute(String begin, String end, String qty) {
        // A null begin is passed on as null to reach the missing plan time case; the end and
        // quantity must always be given.
        RowX demand = row(DEMAND, "req_entryentity_planbegintime", begin == null ? null : day(begin),
                "req_entryentity_planendtime", day(end), "req_entryentity_baseqty", new BigDecimal(qty));
        return flatMap(new AverageDistributionFunction(CALENDAR, CONFIG, NEW_FIELDS), DEMAND, demand);
    }

    /**
     * Days and quantities pair up by index. Every expected day must be a continuing row with the
     * same exception text, and split numbers must run 1, 2, 3 in output order.
     */
    private static void assertDays(Rows.Result out, String exception, String[] days, String... quantities) {
        assertEquals(days.length, out.rows.size());
        for (int i = 0; i < days.length; i++) {
            assertEquals(true, out.get(i, "rccp_is_continue_cal"));
            assertEquals(exception, out.get(i, "rccp_exception"));
            assertEquals(day(days[i]), out.get(i, "rccp_demand_date"));
            assertDecimal(quantities[i], out.get(i, "rccp_orderqty"));
            assertEquals(i + 1, out.get(i, "rccp_splitno"));
        }
    }

    /**
     * A failed demand yields exactly one row: stopped, with the code's text, a zero quantity, no
     * demand date and split number 0.
     */
    private static void assertFailure(Rows.Result out, String code) {
        assertEquals(1, out.rows.size());
        assertEquals(false, out.get(0, "rccp_is_continue_cal"));
        assertEquals(text(code), out.get(0, "rccp_exception"));
        assertDecimal("0", out.get(0, "rccp_orderqty"));
        assertNull(out.get(0, "rccp_demand_date"));
        assertEquals(0, out.get(0, "rccp_splitno"));
    }

    @Test
    void spreadsTheQuantityOverTheWorkingDaysOfItsPeriod() {
        // Friday to Tuesday: the weekend takes nothing, the last day takes the rest.
        assertDays(distribute("2026-01-02", "2026-01-06", "10"), "",
                new String[]{"2026-01-02", "2026-01-05", "2026-01-06"}, "3", "3", "4");
    }

    /**
     * Five days at 2 make 10, so the sixth day, 12 January, takes the remaining 1 and the last day
     * gets 0.
     */
    @Test
    void givesTheRemainderToOneDayWhenTheLastWouldGoNegative() {
        // 11 over 7 working days rounds to 2 a day, which would leave -1 for the last day.
        assertDays(distribute("2026-01-05", "2026-01-13", "11"), "",
                new String[]{"2026-01-05", "2026-01-06", "2026-01-07", "2026-01-08", "2026-01-09", "2026-01-12", "2026-01-13"},
                "2", "2", "2", "2", "2", "1", "0");
    }

    @Test
    void marksAPeriodPartlyOutsideTheCalendar() {
        // 30 and 31 December 2025 are not among the output days, so only two days share the 10 at
        // 5 each; both keep going but carry RCCP11's text.
        assertDays(distribute("2025-12-30", "2026-01-02", "10"), text("RCCP11"),
                new String[]{"2026-01-01", "2026-01-02"}, "5", "5");
    }

    @Test
    void failsWithoutAWorkingDayOrAPlanTime() {
        // 3 and 4 January 2026 are a Saturday and a Sunday, which leaves no working day and gives
        // RCCP10.
        assertFailure(distribute("2026-01-03", "2026-01-04", "10"), "RCCP10");
        // A null begin gives RCCP8 rather than RCCP10, over the same weekend end.
        assertFailure(distribute(null, "2026-01-04", "10"), "RCCP8");
    }
}
