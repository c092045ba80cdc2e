/*
 * Checks ConcentrateDistributionFunction, which puts a demand's whole quantity on one day: the
 * plan begin when toStart is true, the plan end otherwise. It reuses the DEMAND meta and
 * NEW_FIELDS from AverageDistributionFunctionTest and runs through Rows.map. Here each input row
 * yields one output row at the same index.
 */
package kd.mmc.rccp.function.eval;

import static kd.mmc.rccp.function.eval.Rows.CALENDAR;
import static kd.mmc.rccp.function.eval.Rows.CONFIG;
import static kd.mmc.rccp.function.eval.Rows.assertDecimal;
import static kd.mmc.rccp.function.eval.Rows.day;
import static kd.mmc.rccp.function.eval.Rows.map;
import static kd.mmc.rccp.function.eval.Rows.row;
import static kd.mmc.rccp.function.eval.Rows.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.algox.RowX;

class ConcentrateDistributionFunctionTest {

    /**
     * Every demand carries a base quantity of 12; a null begin is kept null.
     */
    private static RowX demand(String begin, String end) {
        return row(AverageDistributionFunctionTest.DEMAND,
                "req_entryentity_planbegintime", begin == null ? null : day(begin),
                "req_entryentity_planendtime", day(end), "req_entryentity_baseqty", new BigDecimal("12"));
    }

    private static Rows.Result distribute(boolean toStart, RowX... rows) {
        return map(new ConcentrateDistributionFunction(CALENDAR, CONFIG, AverageDistributionFunctionTest.NEW_FIELDS, toStart),
                AverageDistributionFunctionTest.DEMAND, rows);
    }

    @Test
    void putsTheWholeQuantityOnTheStartOrTheEndDay() {
        // 5 to 9 January 2026 is Monday to Friday, so both ends are working days and the same row
        // can be aimed at either end.
        Rows.Result toStart = distribute(true, demand("2026-01-05", "2026-01-09"));
        Rows.Result toEnd = distribute(false, demand("2026-01-05", "2026-01-09"));

        assertEquals(true, toStart.get(0, "rccp_is_continue_cal"));
        assertDecimal("12", toStart.get(0, "rccp_orderqty"));
        assertEquals(day("2026-01-05"), toStart.get(0, "rccp_demand_date"));
        assertEquals(1, toStart.get(0, "rccp_splitno"));
        assertDecimal("12", toEnd.get(0, "rccp_orderqty"));
        assertEquals(day("2026-01-09"), toEnd.get(0, "rccp_demand_date"));
    }

    @Test
    void failsOnAMissingBeginOrADayOutsideTheCalendar() {
        // With toStart on, the first row has no begin and gets RCCP4, while the second begins on
        // 31 December 2025, outside CALENDAR, and gets RCCP5.
        Rows.Result toStart = distribute(true, demand(null, "2026-01-09"), demand("2025-12-31", "2026-01-09"));
        // With toStart off only the end matters: 2 February 2026 lies outside CALENDAR and gives
        // RCCP7.
        Rows.Result toEnd = distribute(false, demand("2026-01-05", "2026-02-02"));

        assertEquals(false, toStart.get(0, "rccp_is_continue_cal"));
        assertEquals(text("RCCP4"), toStart.get(0, "rccp_exception"));
        assertDecimal("0", toStart.get(0, "rccp_orderqty"));
        assertNull(toStart.get(0, "rccp_demand_date"));
        assertEquals(text("RCCP5"), toStart.get(1, "rccp_exception"));
        assertEquals(false, toEnd.get(0, "rccp_is_continue_cal"));
        assertEquals(text("RCCP7"), toEnd.get(0, "rccp_exception"));
    }
}
