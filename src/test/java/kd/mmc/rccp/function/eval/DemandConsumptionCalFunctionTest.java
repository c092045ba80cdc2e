/*
 * Checks DemandConsumptionCalFunction, which turns a demand date into an evaluation date and a
 * cycle number. It applies the offset days and holds the result within CALENDAR and the evaluation
 * start. evaluate() fixes the start at 5 January 2026 with offsets switched on, and varies the
 * cycle type and whether early dates move to the start. Each row is mapped through Rows.map with
 * rccp_eval_date and rccp_cycle appended.
 */
package kd.mmc.rccp.function.eval;

import static kd.bos.algo.DataType.BooleanType;
import static kd.bos.algo.DataType.DateType;
import static kd.bos.algo.DataType.IntegerType;
import static kd.bos.algo.DataType.StringType;
import static kd.mmc.rccp.function.eval.Rows.CALENDAR;
import static kd.mmc.rccp.function.eval.Rows.CONFIG;
import static kd.mmc.rccp.function.eval.Rows.day;
import static kd.mmc.rccp.function.eval.Rows.fields;
import static kd.mmc.rccp.function.eval.Rows.map;
import static kd.mmc.rccp.function.eval.Rows.meta;
import static kd.mmc.rccp.function.eval.Rows.row;
import static kd.mmc.rccp.function.eval.Rows.text;
import static kd.mmc.rccp.function.eval.Rows.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.mmc.rccp.common.entity.EvaluationParam;

class DemandConsumptionCalFunctionTest {

    private static final RowMeta META = meta("cos_productnumber", StringType, "rccp_is_continue_cal", BooleanType,
            "rccp_demand_date", DateType, "cos_entryentity_offsetday", IntegerType, "cos_entryentity_offsettype", StringType,
            "rccp_exception", StringType, "cos_entryentity_effectdate_start", DateType,
            "cos_entryentity_effectdate_end", DateType);

    /**
     * Builds a continuing row for product P1 with an empty exception. with() then applies any
     * extra name and value pairs, such as effective dates or a cleared product.
     */
    private static RowX demand(String date, Integer offset, String offsetType, Object... more) {
        RowX row = row(META, "cos_productnumber", "P1", "rccp_is_continue_cal", true, "rccp_demand_date", day(date),
                "cos_entryentity_offsetday", offset, "cos_entryentity_offsettype", offsetType, "rccp_exception", "");
        return with(META, row, more);
    }

    /**
     * A fresh EvaluationParam per call, so no setting leaks from one case into the next.
     */
    private static Rows.Result evaluate(String cycleType, boolean adjustHistory, RowX... rows) {
        EvaluationParam param = new EvaluationParam();
        param.setConsiderDemandOffsetDay(true);
        param.setAdjustHistoryLoadToStartDate(adjustHistory);
        param.setStartEvalDate(day("2026-01-05"));
        param.setCycleType(cycleType);
        return map(new DemandConsumptionCalFunction(CALENDAR, param, CONFIG,
                fields("rccp_eval_date", DateType, "rccp_cycle", IntegerType)), META, rows);
    }

    private static void assertEvaluated(Rows.Result out, int row, String date, int cycle, String exception) {
        assertEquals(day(date), out.get(row, "rccp_eval_date"));
        assertEquals(cycle, out.get(row, "rccp_cycle"));
        assertEquals(exception, out.get(row, "rccp_exception"));
    }

    @Test
    void givesTheEvaluationDateAndDayCycleSteppingOverNonWorkingDays() {
        // One working day after Friday 9 January is Monday 12 January.
        Rows.Result out = evaluate("A", false, demand("2026-01-06", null, null), demand("2026-01-09", 1, "B"));

        // With day cycles 5 January is cycle 1, so 6 January is 2 and 12 January, 7 calendar days
        // on, is 8.
        assertEvaluated(out, 0, "2026-01-06", 2, "");
        assertEvaluated(out, 1, "2026-01-12", 8, text("RCCP15"));
        // RCCP15 is only recorded as text; the row keeps going.
        assertEquals(true, out.get(1, "rccp_is_continue_cal"));
    }

    @Test
    void holdsAnOffsetAtTheCalendarsStartAndEnd() {
        // 2 January less 3 days would fall before CALENDAR and is held at 1 January, which as a
        // date before the start gets cycle 0. Friday 30 January plus 2 working days would pass 31
        // January and is held there, which gives cycle 27.
        Rows.Result out = evaluate("A", false, demand("2026-01-02", -3, "A"), demand("2026-01-30", 2, "B"));

        assertEvaluated(out, 0, "2026-01-01", 0, text("RCCP12"));
        assertEvaluated(out, 1, "2026-01-31", 27, text("RCCP13"));
    }

    @Test
    void movesAnEarlyDateToTheEvaluationStart() {
        // With adjustHistory on, 2 January lies before the 5 January start, so it moves there with
        // cycle 1 and RCCP14.
        assertEvaluated(evaluate("A", true, demand("2026-01-02", 0, "A")), 0, "2026-01-05", 1, text("RCCP14"));
    }

    @Test
    void stopsADateOutsideTheEffectiveRangeOrARowWithoutProduct() {
        // The first row's 6 January lies outside its 10 to 20 January effective range: it still
        // gets its date and cycle but stops with RCCP16. The second row has no product and an
        // earlier exception, so it gets no date and cycle 0, and RCCP1 is joined to the old text
        // with a semicolon.
        Rows.Result out = evaluate("A", false,
                demand("2026-01-06", 0, "A", "cos_entryentity_effectdate_start", day("2026-01-10"),
                        "cos_entryentity_effectdate_end", day("2026-01-20")),
                demand("2026-01-06", 0, "A", "cos_productnumber", null, "rccp_exception", "earlier"));

        assertEvaluated(out, 0, "2026-01-06", 2, text("RCCP16"));
        assertEquals(false, out.get(0, "rccp_is_continue_cal"));
        assertNull(out.get(1, "rccp_eval_date"));
        assertEquals(0, out.get(1, "rccp_cycle"));
        assertEquals("earlier;" + text("RCCP1"), out.get(1, "rccp_exception"));
        assertEquals(false, out.get(1, "rccp_is_continue_cal"));
    }

    @Test
    void countsWeekMonthAndQuarterCyclesFromTheStart() {
        // 2026-06-10 is 22 whole weeks and 5 whole months after 2026-01-05.
        String[][] cycles = {{"B", "23"}, {"C", "6"}, {"D", "2"}, {"X", "0"}};
        // The unknown type X gives cycle 0. The other types count whole periods since the start
        // plus one, so 5 whole months give 6 and 1 whole quarter gives 2.
        for (String[] cycle : cycles) {
            Rows.Result out = evaluate(cycle[0], false, demand("2026-06-10", 0, "A"));
            assertEquals(Integer.valueOf(cycle[1]), out.get(0, "rccp_cycle"), cycle[0]);
        }
    }
}
