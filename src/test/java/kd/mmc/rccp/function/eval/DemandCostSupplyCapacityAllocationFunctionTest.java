/*
 * Checks DemandCostSupplyCapacityAllocationFunction, which takes each order's load in seconds from
 * the remaining capacity of its resource and day, recording allocated quantity, gap and remaining
 * capacity on each row. Most cases first prepare rows with ReplaceGroupDataLoadCapacityCalFunction
 * through allocate(); others add both prepared fields by hand over PREPARED. The function also
 * stores capacity details under the calculation number in ResCapDetailCacheHelper, so each case
 * uses its own number to keep its batches apart. Alternatives in one replace group are tried by
 * priority, with strategy A moving a whole order and B splitting it.
 */
package kd.mmc.rccp.function.eval;

import static kd.bos.algo.DataType.BigDecimalType;
import static kd.bos.algo.DataType.StringType;
import static kd.mmc.rccp.function.eval.Rows.CONFIG;
import static kd.mmc.rccp.function.eval.Rows.EVALUATED;
import static kd.mmc.rccp.function.eval.Rows.assertDecimal;
import static kd.mmc.rccp.function.eval.Rows.day;
import static kd.mmc.rccp.function.eval.Rows.evaluated;
import static kd.mmc.rccp.function.eval.Rows.fields;
import static kd.mmc.rccp.function.eval.Rows.reduce;
import static kd.mmc.rccp.function.eval.Rows.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.mmc.rccp.common.entity.EvaluationParam;
import kd.mmc.rccp.common.entity.ResCapDetailData;
import kd.mmc.rccp.common.helper.ResCapDetailCacheHelper;
import kd.mmc.rccp.common.utils.RowXUtil;

class DemandCostSupplyCapacityAllocationFunctionTest {

    /** The meta of the rows that ReplaceGroupDataLoadCapacityCalFunction hands on, for rows made by hand. */
    private static final RowMeta PREPARED = RowXUtil.addField(EVALUATED,
            fields("rccp_resource_total_capacity", BigDecimalType, "rccp_product_replace_groups", StringType));

    /**
     * Evaluation runs from 5 to 8 January 2026; only the alternative-resource switch varies
     * between cases.
     */
    private static EvaluationParam param(boolean considerAlternativeResource) {
        EvaluationParam param = new EvaluationParam();
        param.setConsiderAlternativeResource(considerAlternativeResource);
        param.setStartEvalDate(day("2026-01-05"));
        param.setEndEvalDate(day("2026-01-08"));
        return param;
    }

    /** Prepares the rows as one group through ReplaceGroupDataLoadCapacityCalFunction, then allocates them. */
    private static Rows.Result allocate(boolean considerAlternativeResource, String calculateNumber, RowX... rows) {
        // The allocation is handed prepared.meta with prepared.rows, since it reads the fields the
        // first step adds.
        Rows.Result prepared = reduce(new ReplaceGroupDataLoadCapacityCalFunction(CONFIG, null), EVALUATED, rows);
        return reduce(new DemandCostSupplyCapacityAllocationFunction(param(considerAlternativeResource), CONFIG, calculateNumber),
                prepared.meta, prepared.rows);
    }

    /**
     * Every alternative asks for 5 units in replace group G1; priority orders the levels, and the
     * strategy letter picks how the order moves.
     */
    private static RowX replace(String resource, String hours, int priority, String strategy) {
        return evaluated(resource, hours, "5", "cos_entryentity_repalaceno", "G1",
                "cos_entryentity_replacepriority", priority, "cos_entryentity_replacestratege", strategy);
    }

    /**
     * Also checks that rccp_iscapacity_gap is true exactly when the gap is positive, and that
     * rccp_cal_seq numbers output rows from 1.
     */
    private static void assertAllocation(Rows.Result out, int row, String resource, String actQty, String gap, String exception) {
        assertEquals(resource, out.get(row, "cos_entryentity_resourcenumber"));
        assertDecimal(actQty, out.get(row, "rccp_resource_act_allocate_qty"));
        assertDecimal(gap, out.get(row, "rccp_capacity_gap"));
        assertEquals(new BigDecimal(gap).signum() > 0, out.get(row, "rccp_iscapacity_gap"));
        assertEquals(exception, out.get(row, "rccp_exception"));
        assertEquals(row + 1, out.get(row, "rccp_cal_seq"));
    }

    @Test
    void carriesTheRemainderOfAResourceDayToTheNextRow() {
        // Both rows need R1 on 5 January; the second differs only in its bill number.
        Rows.Result out = allocate(true, "plain", evaluated("R1", "8", "5"), evaluated("R1", "8", "5", "req_billno", "MO-2"));

        assertEquals(2, out.rows.size());
        // 8 hours give 28800 s; 5 units at 3600 s each load 18000 s, leaving 10800 s.
        assertAllocation(out, 0, "R1", "5", "0", "");
        assertDecimal("28800", out.get(0, "rccp_before_allocate_resource_remain_cap"));
        assertDecimal("18000", out.get(0, "rccp_order_wait_load"));
        assertDecimal("10800", out.get(0, "rccp_resource_remain_cap"));
        // The second row starts from the 10800 s left, which make 3 units. So 2 of its 5 units are
        // gap, with RCCP20, and the day's capacity drops to 0.
        assertAllocation(out, 1, "R1", "5", "2", text("RCCP20"));
        assertDecimal("10800", out.get(1, "rccp_before_allocate_resource_remain_cap"));
        assertDecimal("0", out.get(1, "rccp_resource_remain_cap"));
        assertDecimal("10800", out.get(1, "rccp_resource_act_allocate_capacity"));

        // Two rows on one resource-day store a single detail holding the day's full 28800 s, not
        // what was left.
        assertEquals(1, ResCapDetailCacheHelper.getBatchCount("plain"));
        List<ResCapDetailData> details = ResCapDetailCacheHelper.getBatch("plain", 0);
        assertEquals(1, details.size());
        assertEquals("R1", details.get(0).getResourceNumber());
        assertEquals(day("2026-01-05"), details.get(0).getEvalDate());
        assertDecimal("28800", details.get(0).getCapacity());
    }

    @Test
    void allBatchMovesTheWholeOrderToTheFirstLevelThatFits() {
        // R1 has 7200 s, too little for the 18000 s order, while R2's 28800 s hold all of it.
        Rows.Result out = allocate(true, "all-batch", replace("R1", "2", 1, "A"), replace("R2", "8", 2, "A"));

        assertEquals(2, out.rows.size());
        // The level that does not fit takes nothing, keeps its 7200 s and is marked RCCP17; all 5
        // units go to R2, flagged as a replacement.
        assertAllocation(out, 0, "R1", "0", "0", text("RCCP17"));
        assertEquals(false, out.get(0, "rccp_isreplaceres"));
        assertDecimal("7200", out.get(0, "rccp_resource_remain_cap"));
        assertAllocation(out, 1, "R2", "5", "0", "");
        assertEquals(2, out.get(1, "cos_entryentity_replacepriority"));
        assertEquals(true, out.get(1, "rccp_isreplaceres"));
        assertDecimal("10800", out.get(1, "rccp_resource_remain_cap"));
    }

    @Test
    void allBatchPutsTheGapOnTheBestLevelWhenNoLevelFits() {
        // Neither level fits 18000 s: R1 has 7200 s and R2 has 10800 s.
        Rows.Result out = allocate(true, "no-fit", replace("R1", "2", 1, "A"), replace("R2", "3", 2, "A"));

        assertEquals(3, out.rows.size());
        // Both levels first report zero. An extra row then charges the order back to R1, priority
        // 1, even though R2 has more seconds.
        assertAllocation(out, 0, "R1", "0", "0", text("RCCP17"));
        assertAllocation(out, 1, "R2", "0", "0", "");
        // The order of 5 less the 2 units that the best level's 7200 seconds make.
        assertAllocation(out, 2, "R1", "5", "3", text("RCCP19"));
        assertEquals(false, out.get(2, "rccp_isreplaceres"));
        assertDecimal("7200", out.get(2, "rccp_resource_act_allocate_capacity"));
    }

    @Test
    void mixedSplitsTheOrderOverTheLevelsWithTheRestAsGap() {
        // R1's 7200 s make 2 units and R2's 3600 s make 1.
        Rows.Result out = allocate(true, "mixed", replace("R1", "2", 1, "B"), replace("R2", "1", 2, "B"));

        assertEquals(3, out.rows.size());
        // R1 takes 2 and leaves 3 for the next level with RCCP18, and R2 takes 1 of those 3. The
        // last row puts the remaining 2 back on R1 as gap, where R1's capacity is already 0.
        assertAllocation(out, 0, "R1", "2", "0", text("RCCP18"));
        assertDecimal("3", out.get(0, "rccp_order_remain_qty"));
        assertAllocation(out, 1, "R2", "1", "0", "");
        assertDecimal("3", out.get(1, "rccp_order_wait_allocate_qty"));
        assertDecimal("3", out.get(1, "rccp_order_accumulate_qty"));
        assertEquals(true, out.get(1, "rccp_isreplaceres"));
        assertAllocation(out, 2, "R1", "2", "2", text("RCCP19"));
        assertDecimal("0", out.get(2, "rccp_before_allocate_resource_remain_cap"));
    }

    @Test
    void aStoppedAlternativeWithoutAnEvaluationDayTakesNothing() {
        // A priority-1 alternative that is stopped and has no evaluation date.
        RowX stopped = evaluated("R2", "8", "5", "cos_entryentity_repalaceno", "G1", "cos_entryentity_replacepriority", 1,
                "rccp_is_continue_cal", false, "rccp_eval_date", null);
        Rows.Result allBatch = allocate(true, "no-day", replace("R1", "8", 1, "A"), stopped);
        Rows.Result mixed = allocate(true, "no-day-mixed", replace("R1", "8", 1, "B"), stopped);

        // Under both strategies the stopped R2 shows as an empty level. The fourth row then puts
        // all 5 units on it as gap, with no capacity used.
        for (Rows.Result out : Arrays.asList(allBatch, mixed)) {
            assertEquals(4, out.rows.size());
            assertAllocation(out, 1, "R2", "0", "0", "");
            assertNull(out.get(1, "rccp_eval_date"));
            assertAllocation(out, 3, "R2", "5", "5", text("RCCP19"));
            assertDecimal("0", out.get(3, "rccp_resource_act_allocate_capacity"));
        }
    }

    @Test
    void takesAnAlternativeWithoutExceptionTextAsEmpty() {
        Rows.Result prepared = reduce(new ReplaceGroupDataLoadCapacityCalFunction(CONFIG, null), EVALUATED,
                replace("R1", "8", 1, "A"));
        int groups = prepared.meta.getFieldIndex("rccp_product_replace_groups");
        RowX row = prepared.rows.get(0);
        // Edits the group text written by the first step in place, dropping the empty exception
        // pair, so the allocation meets an alternative with no exception key at all.
        row.set(groups, row.getString(groups).replace(",\"exception\":\"\"", ""));
        assertFalse(row.getString(groups).contains("exception"));

        Rows.Result out = reduce(new DemandCostSupplyCapacityAllocationFunction(param(true), CONFIG, "no-text"),
                prepared.meta, prepared.rows);

        // The missing key reads as an empty exception, and the order is allocated normally.
        assertAllocation(out, 0, "R1", "5", "0", "");
    }

    @Test
    void takesAnEmptyTotalCapacityAsNone() {
        // Both prepared fields are null: no total capacity and no group text.
        RowX row = RowXUtil.addField(evaluated("R1", "8", "5"), EVALUATED, new Object[]{null, null});

        Rows.Result out = reduce(new DemandCostSupplyCapacityAllocationFunction(param(true), CONFIG, "no-capacity"),
                PREPARED, row);

        // A null total capacity counts as 0 s, so all 5 units are gap.
        assertAllocation(out, 0, "R1", "5", "5", text("RCCP20"));
        assertDecimal("0", out.get(0, "rccp_before_allocate_resource_remain_cap"));
    }

    @Test
    void keepsEachDayApartWhenGroupsRunInParallel() throws Exception {
        // Four threads each run their own function instance over 3000 rows, all under the
        // calculation number parallel.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Rows.Result>> results = new ArrayList<>();
        for (int group = 0; group < 4; group++) {
            results.add(pool.submit(() -> {
                List<RowX> rows = new ArrayList<>();
                for (int i = 0; i < 3000; i++) {
                    // i times 86400000 ms puts each row on its own day counted from the epoch,
                    // each with a total capacity of 28800 s.
                    rows.add(RowXUtil.addField(evaluated("R1", "8", "1", "rccp_eval_date", new Date(i * 86_400_000L)),
                            EVALUATED, new Object[]{new BigDecimal("28800"), null}));
                }
                return reduce(new DemandCostSupplyCapacityAllocationFunction(param(true), CONFIG, "parallel"), PREPARED, rows);
            }));
        }
        // shutdown() still lets the submitted tasks finish; result.get() below waits for each one
        // and rethrows any failure.
        pool.shutdown();

        for (Future<Rows.Result> result : results) {
            Rows.Result out = result.get();
            for (int i = 0; i < out.rows.size(); i++) {
                // Every row is the first on its own day, so it finds the day's whole capacity.
                assertDecimal("28800", out.get(i, "rccp_before_allocate_resource_remain_cap"));
            }
        }
    }

    @Test
    void allocatesTheBestRowAsAPlainRowWithAlternativesOff() {
        // With alternatives off, the priority-2 row is dropped and R1 is allocated as an ordinary
        // row.
        Rows.Result out = allocate(false, "off", replace("R1", "2", 1, "A"), replace("R2", "8", 2, "A"));

        assertEquals(1, out.rows.size());
        // R1's 7200 s cover 2 of the 5 units, which leaves a gap of 3.
        assertAllocation(out, 0, "R1", "5", "3", text("RCCP20"));
        assertEquals(false, out.get(0, "rccp_isreplaceres"));
    }

    @Test
    void outputsUnallocatedRowsForAStopOrAReplaceNumberWithoutGroupData() {
        List<RowX> rows = new ArrayList<>();
        // R1 is stopped with its own exception, R2 is stopped under replace number G8, and R3
        // carries replace number G9; none of them has group text.
        for (RowX row : new RowX[]{
                evaluated("R1", "8", "5", "rccp_is_continue_cal", false, "rccp_exception", "stopped"),
                evaluated("R2", "8", "5", "rccp_is_continue_cal", false, "cos_entryentity_repalaceno", "G8",
                        "cos_entryentity_replacepriority", 1),
                evaluated("R3", "8", "5", "cos_entryentity_repalaceno", "G9", "cos_entryentity_replacepriority", 1)}) {
            rows.add(RowXUtil.addField(row, EVALUATED, new Object[]{new BigDecimal("28800"), null}));
        }

        // Built without a calculation number.
        Rows.Result out = reduce(new DemandCostSupplyCapacityAllocationFunction(param(true), CONFIG), PREPARED, rows);

        // The stopped R2 under a replace number is dropped, and R1 passes through unallocated with
        // its exception kept. R3 comes out unallocated, with the fixed text for a replace number
        // that has no group data.
        assertEquals(2, out.rows.size());
        assertAllocation(out, 0, "R1", "0", "0", "stopped");
        assertEquals(false, out.get(0, "rccp_isreplaceres"));
        assertEquals("R3", out.get(1, "cos_entryentity_resourcenumber"));
        assertDecimal("0", out.get(1, "rccp_resource_act_allocate_qty"));
        assertEquals(" 数据异常，有替代组号，但是没有替代组数据。", out.get(1, "rccp_exception"));
    }

    @Test
    void cutsAnExceptionTextOf250CharactersOrMore() {
        // 250 characters for the long text and 249 for the short one.
        String longText = String.join("", Collections.nCopies(250, "x"));
        String shortText = longText.substring(1);
        Rows.Result out = allocate(true, "long", evaluated("R1", "8", "1", "rccp_exception", longText),
                evaluated("R1", "8", "1", "rccp_exception", shortText, "req_billno", "MO-2"));

        // At 250 characters the exception is cut to 247 plus three dots, 250 in all, and the full
        // text moves to rccp_exception_tag. At 249 characters it stays as it is, with no tag.
        assertEquals(longText.substring(0, 247) + "...", out.get(0, "rccp_exception"));
        assertEquals(longText, out.get(0, "rccp_exception_tag"));
        assertEquals(shortText, out.get(1, "rccp_exception"));
        assertNull(out.get(1, "rccp_exception_tag"));
    }

    @Test
    void writesMoreThanAThousandResourceDaysInBatches() {
        // 1001 stopped rows on distinct resources give 1001 resource-days.
        RowX[] rows = new RowX[1001];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = evaluated("R" + i, "8", "1", "rccp_is_continue_cal", false);
        }
        allocate(true, "many", rows);

        // Details are stored 1000 to a batch, so the last resource, R1000, is alone in the second
        // batch; stopped rows still get a detail.
        assertEquals(2, ResCapDetailCacheHelper.getBatchCount("many"));
        assertEquals(1000, ResCapDetailCacheHelper.getBatch("many", 0).size());
        List<ResCapDetailData> last = ResCapDetailCacheHelper.getBatch("many", 1);
        assertEquals(1, last.size());
        assertEquals("R1000", last.get(0).getResourceNumber());
    }

    @Test
    void loadsAndGapsFollowEachCapacityType() {
        // Three capacity types, each on its own resource on 5 January; the row without
        // cos_entryentity_capacitytype follows the unit-hour rule.
        Rows.Result out = allocate(true, "types", evaluated("R1", "2", "5"),
                evaluated("R2", "2", "25", "cos_entryentity_capacitytype", "B", "cos_entryentity_batchqty", BigDecimal.TEN),
                evaluated("R3", "8", "100", "cos_entryentity_capacitytype", "C",
                        "cos_entryentity_dayqty", new BigDecimal("40"), "cap_resourceqty", new BigDecimal("2")));

        // Unit hours: 5 x 3600 s; 7200 s make 2.
        assertDecimal("18000", out.get(0, "rccp_order_wait_load"));
        assertDecimal("3", out.get(0, "rccp_capacity_gap"));
        // Batch hours: 25 / 10 x 3600 s; 7200 s make 2 batches of 10.
        assertDecimal("9000", out.get(1, "rccp_order_wait_load"));
        // 20 of the 25 units fit, which leaves a gap of 5.
        assertDecimal("5", out.get(1, "rccp_capacity_gap"));
        // Daily output: 40 a day on each of 2 resources in 28800 s; 100 take 36000 s.
        assertDecimal("36000", out.get(2, "rccp_order_wait_load"));
        // Two resources make 80 a day, so 20 of the 100 are gap.
        assertDecimal("20", out.get(2, "rccp_capacity_gap"));
    }
}
