/*
 * Checks how CapacityMatchFunction, through Rows.reduce, narrows the capacity rows of one resource
 * and evaluation date to a single row. All rows come from capacity(), which fixes resource R1,
 * evaluation date 5 January 2026, one resource and an 8-hour day, so only the effective-date range
 * differs between them.
 */
package kd.mmc.rccp.function.eval;

import static kd.bos.algo.DataType.BigDecimalType;
import static kd.bos.algo.DataType.BooleanType;
import static kd.bos.algo.DataType.DateType;
import static kd.bos.algo.DataType.StringType;
import static kd.mmc.rccp.function.eval.Rows.CONFIG;
import static kd.mmc.rccp.function.eval.Rows.day;
import static kd.mmc.rccp.function.eval.Rows.meta;
import static kd.mmc.rccp.function.eval.Rows.reduce;
import static kd.mmc.rccp.function.eval.Rows.row;
import static kd.mmc.rccp.function.eval.Rows.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

class CapacityMatchFunctionTest {

    private static final RowMeta META = meta("rccp_eval_date", DateType, "cos_entryentity_resourcenumber", StringType,
            "rccp_is_continue_cal", BooleanType, "rccp_exception", StringType, "cap_resourceqty", BigDecimalType,
            "cap_entryentity_dayactualworkhours", BigDecimalType, "cap_entryentity_timeunit", StringType,
            "cap_entryentity_effectivedate_start", DateType, "cap_entryentity_effectivedate_end", DateType);

    /**
     * A null start or end stays null in the row, which is how a capacity row without effective
     * dates is made.
     */
    private static RowX capacity(String start, String end) {
        return row(META, "rccp_eval_date", day("2026-01-05"), "cos_entryentity_resourcenumber", "R1",
                "rccp_is_continue_cal", true, "rccp_exception", "", "cap_resourceqty", BigDecimal.ONE,
                "cap_entryentity_dayactualworkhours", new BigDecimal("8"), "cap_entryentity_timeunit", "hour",
                "cap_entryentity_effectivedate_start", start == null ? null : day(start),
                "cap_entryentity_effectivedate_end", end == null ? null : day(end));
    }

    @Test
    void prefersTheRowInEffectOverAnEarlierBlankDateRow() {
        RowX inEffect = capacity("2026-01-01", "2026-01-31");
        // The blank-dated row comes first, yet the output must be the very same RowX instance as
        // the in-effect row, not a copy or a merge.
        Rows.Result out = reduce(new CapacityMatchFunction(CONFIG), META, capacity(null, null), inEffect);

        assertEquals(1, out.rows.size());
        assertSame(inEffect, out.rows.get(0));
    }

    @Test
    void flagsTheFirstRowWhenNoCapacityIsInEffect() {
        // Neither range covers 5 January 2026: one ends on 31 December 2025 and the other starts
        // on 1 February 2026.
        Rows.Result out = reduce(new CapacityMatchFunction(CONFIG), META,
                capacity("2025-01-01", "2025-12-31"), capacity("2026-02-01", "2026-12-31"));

        // Still exactly one row comes out, stopped with RCCP3's text, and every capacity value and
        // effective date on it is cleared to null.
        assertEquals(1, out.rows.size());
        assertEquals(false, out.get(0, "rccp_is_continue_cal"));
        assertEquals(text("RCCP3"), out.get(0, "rccp_exception"));
        for (String name : new String[]{"cap_resourceqty", "cap_entryentity_dayactualworkhours", "cap_entryentity_timeunit",
                "cap_entryentity_effectivedate_start", "cap_entryentity_effectivedate_end"}) {
            assertNull(out.get(0, name), name);
        }
    }
}
