/*
 * Checks that the resource-capacity expansion emits one row a day over the evaluation range for
 * one resource's capacity rows. Each day's capacity comes from the first source that has one: a
 * cached value keyed by number and date, then a temporary adjustment, then the work calendar with
 * the capacity row whose effective range holds the day.
 */
package kd.mmc.rccp.function.eval;

import static kd.bos.algo.DataType.BigDecimalType;
import static kd.bos.algo.DataType.DateType;
import static kd.bos.algo.DataType.LongType;
import static kd.bos.algo.DataType.StringType;
import static kd.mmc.rccp.function.eval.Rows.CALENDAR;
import static kd.mmc.rccp.function.eval.Rows.assertDecimal;
import static kd.mmc.rccp.function.eval.Rows.day;
import static kd.mmc.rccp.function.eval.Rows.meta;
import static kd.mmc.rccp.function.eval.Rows.reduce;
import static kd.mmc.rccp.function.eval.Rows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.mmc.rccp.common.entity.CapacityAdjustment;
import kd.mmc.rccp.common.entity.EvaluationParam;
import kd.mmc.rccp.common.entity.TempAdjustmentData;

class ResCapDetailExpandFunctionTest {

    private static final RowMeta META = meta("cap_resourcetype", StringType, "cap_resourceid", LongType,
            "cap_resourcenumber", StringType, "cap_entryentity_dayactualworkhours", BigDecimalType,
            "cap_entryentity_timeunit", StringType, "cap_entryentity_effectivedate_start", DateType,
            "cap_entryentity_effectivedate_end", DateType);

    /**
     * Builds a capacity row for resource R1 with id 11; a null start or end leaves that effective
     * date blank.
     */
    private static RowX capacity(String hours, String start, String end) {
        return row(META, "cap_resourcetype", "WC", "cap_resourceid", 11L, "cap_resourcenumber", "R1",
                "cap_entryentity_dayactualworkhours", new BigDecimal(hours), "cap_entryentity_timeunit", "hour",
                "cap_entryentity_effectivedate_start", start == null ? null : day(start),
                "cap_entryentity_effectivedate_end", end == null ? null : day(end));
    }

    @Test
    void takesTheCachedValueThenTheAdjustmentThenTheCalendarAndCapacityRow() {
        EvaluationParam param = new EvaluationParam();
        param.setStartEvalDate(day("2026-01-09"));
        param.setEndEvalDate(day("2026-01-13"));
        param.setTempAdjustmentData(new TempAdjustmentData(Arrays.asList(
                new CapacityAdjustment("WC", 11L, "2026-01-09", new BigDecimal("200")),
                new CapacityAdjustment("WC", 11L, "2026-01-10", new BigDecimal("300")))));
        // The cache key joins resource number and date with an underscore, so it matches R1 on
        // 2026-01-09 only.
        ResCapDetailExpandFunction function = new ResCapDetailExpandFunction(param,
                Collections.singletonMap("R1_2026-01-09", new BigDecimal("100")), CALENDAR);

        // The blank-date row comes first, but the row whose range holds the day is taken.
        Rows.Result out = reduce(function, META, capacity("5", null, null), capacity("2", "2026-01-01", "2026-01-31"));

        // The range runs from the 9th to the 13th, but only four days come out, so the end date
        // gives no row.
        assertEquals(4, out.rows.size());
        String[] days = {"2026-01-09", "2026-01-10", "2026-01-11", "2026-01-12"};
        // The 9th takes the cached 100 over the adjustment of 200, and Saturday the 10th still
        // takes its adjustment of 300. Sunday the 11th has neither and gives 0. Monday the 12th
        // takes 2 hours × 3600 from the January row, not the 5 of the blank-date row.
        String[] capacities = {"100", "300", "0", "7200"};
        for (int i = 0; i < days.length; i++) {
            assertEquals(day(days[i]), out.get(i, "rescap_eval_date"));
            assertDecimal(capacities[i], out.get(i, "rescap_capacity"));
            assertEquals("R1", out.get(i, "cap_resourcenumber"));
        }
        // The ids differ row to row, so each day's row must get its own entry id.
        assertNotEquals(out.get(0, "rescap_entry_id"), out.get(1, "rescap_entry_id"));
    }
}
