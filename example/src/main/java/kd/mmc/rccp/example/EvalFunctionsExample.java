/*
 * Plays the platform's dataset engine for the ten evaluation functions, which that engine hosts and
 * which is not here: it builds each function with its parameter objects, hands in the source row
 * meta, feeds rows (grouped by key for a reduce function), and prints the result meta's field
 * names and every output row. Demand rows, already joined with their consumption and capacity
 * candidates, run through the functions in turn; the capacity rows are expanded per resource.
 */
package kd.mmc.rccp.example;

import static kd.bos.algo.DataType.BigDecimalType;
import static kd.bos.algo.DataType.BooleanType;
import static kd.bos.algo.DataType.DateType;
import static kd.bos.algo.DataType.IntegerType;
import static kd.bos.algo.DataType.LongType;
import static kd.bos.algo.DataType.StringType;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.mmc.rccp.common.entity.CapacityAdjustment;
import kd.mmc.rccp.common.entity.ConsumptionGroupPriorityAdjustment;
import kd.mmc.rccp.common.entity.EvaluationParam;
import kd.mmc.rccp.common.entity.ExceptionConfig;
import kd.mmc.rccp.common.entity.ResCapDetailData;
import kd.mmc.rccp.common.entity.TempAdjustmentData;
import kd.mmc.rccp.common.entity.WorkCalendar;
import kd.mmc.rccp.common.eval.simulate.SimulateOverrideMatcher;
import kd.mmc.rccp.common.helper.ResCapDetailCacheHelper;
import kd.mmc.rccp.function.eval.AverageDistributionFunction;
import kd.mmc.rccp.function.eval.CapacityMatchFunction;
import kd.mmc.rccp.function.eval.ConcentrateDistributionFunction;
import kd.mmc.rccp.function.eval.ConsumptionCusAdjustFunction;
import kd.mmc.rccp.function.eval.DemandConsumptionCalFunction;
import kd.mmc.rccp.function.eval.DemandCostSupplyCapacityAllocationFunction;
import kd.mmc.rccp.function.eval.PriorityModelReduceFunction;
import kd.mmc.rccp.function.eval.ReplaceGroupDataLoadCapacityCalFunction;
import kd.mmc.rccp.function.eval.ResCapDetailExpandFunction;
import kd.mmc.rccp.function.eval.SimulateOverrideMapFunction;

/**
 * Holds only static members; the stages share the DAY formatter and, through
 * ResCapDetailCacheHelper, the calculation number CALC-1.
 */
public class EvalFunctionsExample {

    /**
     * Used by day() to parse the literal dates and by text() to print them, so every date prints
     * back as yyyy-MM-dd; parsing uses the default time zone and yields midnight of that day.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Each stage after the first takes the previous function's result meta as its source meta, so
     * reordering stages means handing each one its new predecessor's result meta.
     */
    public static void main(String[] args) throws ParseException {
        // Column order here fixes every field index: rows are sized from getFields().length, and
        // with() finds each column by name through this meta. Prefixes req_, cos_ and cap_ mark
        // the demand, consumption and capacity parts of one joined row, 36 columns in all.
        RowMeta meta = new RowMeta(
                new Field("req_supplyorg", LongType), new Field("req_billno", StringType),
                new Field("req_demandcostbilltype", StringType), new Field("req_entryentity_productnumber", StringType),
                new Field("req_entryentity_productname", StringType), new Field("req_entryentity_planbegintime", DateType),
                new Field("req_entryentity_planendtime", DateType), new Field("req_entryentity_baseqty", BigDecimalType),
                new Field("cos_supplyorg", LongType), new Field("cos_producttype", StringType),
                new Field("cos_productid", LongType), new Field("cos_productnumber", StringType),
                new Field("cos_entryentity_resourcetype", StringType), new Field("cos_entryentity_resourceid", LongType),
                new Field("cos_entryentity_resourcenumber", StringType), new Field("cos_entryentity_resourcename", StringType),
                new Field("cos_entryentity_repalaceno", StringType), new Field("cos_entryentity_replacepriority", IntegerType),
                new Field("cos_entryentity_replacestratege", StringType), new Field("cos_entryentity_capacitytype", StringType),
                new Field("cos_entryentity_costtime", BigDecimalType), new Field("cos_entryentity_timeunit", StringType),
                new Field("cos_entryentity_batchqty", BigDecimalType), new Field("cos_entryentity_dayqty", BigDecimalType),
                new Field("cos_entryentity_offsetday", IntegerType), new Field("cos_entryentity_offsettype", StringType),
                new Field("cos_entryentity_effectdate_start", DateType), new Field("cos_entryentity_effectdate_end", DateType),
                new Field("cap_resourcetype", StringType), new Field("cap_resourceid", LongType),
                new Field("cap_resourcenumber", StringType), new Field("cap_resourceqty", BigDecimalType),
                new Field("cap_entryentity_dayactualworkhours", BigDecimalType), new Field("cap_entryentity_timeunit", StringType),
                new Field("cap_entryentity_effectivedate_start", DateType), new Field("cap_entryentity_effectivedate_end", DateType));

        // MO-1 needs 20 units on R1 over two days and has two capacity candidates, of which only the
        // first is in effect; MO-2 needs 8 units on one day from replace group G1: R1 first, then R2.
        RowX a1 = with(meta, new RowX(new Object[meta.getFields().length]),
                "req_supplyorg", 1001L, "req_billno", "MO-1", "req_entryentity_productnumber", "P1",
                "req_entryentity_planbegintime", day("2026-01-05"), "req_entryentity_planendtime", day("2026-01-06"),
                "req_entryentity_baseqty", new BigDecimal("20"), "cos_supplyorg", 1001L, "cos_producttype", "M",
                "cos_productid", 501L, "cos_productnumber", "P1", "cos_entryentity_resourcetype", "WC",
                "cos_entryentity_resourceid", 11L, "cos_entryentity_resourcenumber", "R1",
                "cos_entryentity_resourcename", "Lathe", "cos_entryentity_capacitytype", "A",
                "cos_entryentity_costtime", new BigDecimal("0.5"), "cos_entryentity_timeunit", "hour",
                "cap_resourcetype", "WC", "cap_resourceid", 11L, "cap_resourcenumber", "R1",
                "cap_resourceqty", BigDecimal.ONE, "cap_entryentity_dayactualworkhours", new BigDecimal("8"),
                "cap_entryentity_timeunit", "hour", "cap_entryentity_effectivedate_start", day("2026-01-01"),
                "cap_entryentity_effectivedate_end", day("2026-06-30"));
        // with() clones a1's array, so a2 shares every value of a1 except the two capacity dates,
        // and a1 itself stays unchanged.
        RowX a2 = with(meta, a1, "cap_entryentity_effectivedate_start", day("2025-01-01"),
                "cap_entryentity_effectivedate_end", day("2025-12-31"));
        // MO-2 reuses a1's product and R1 columns, with plan begin and end both 2026-01-05. The
        // capacity dates are set to null explicitly, since copying a1 would otherwise carry its
        // 2026 window over. Strategy code A is not MIX_REPLACE's B.
        RowX b = with(meta, a1, "req_billno", "MO-2", "req_entryentity_planendtime", day("2026-01-05"),
                "req_entryentity_baseqty", new BigDecimal("8"), "cos_entryentity_repalaceno", "G1",
                "cos_entryentity_replacepriority", 1, "cos_entryentity_replacestratege", "A",
                "cap_entryentity_effectivedate_start", null, "cap_entryentity_effectivedate_end", null);
        // c is b moved to R2 in the same group G1. Its cost of 15 minutes is 900 seconds by
        // convertToSeconds, against R1's 0.5 hour or 1800 seconds, and it has 4 daily work hours
        // instead of 8.
        RowX c = with(meta, b, "cos_entryentity_resourceid", 12L, "cos_entryentity_resourcenumber", "R2",
                "cos_entryentity_resourcename", "Mill", "cos_entryentity_replacepriority", 3,
                "cos_entryentity_costtime", new BigDecimal("15"), "cos_entryentity_timeunit", "minute",
                "cap_resourceid", 12L, "cap_resourcenumber", "R2", "cap_entryentity_dayactualworkhours", new BigDecimal("4"));
        // This order is the arrival order that reduce() keeps, both for the groups and for the
        // rows inside each group.
        List<RowX> demandRows = Arrays.asList(a1, a2, b, c);

        Map<String, String> workdays = new HashMap<>();
        for (int d = 1; d <= 31; d++) {
            // A value of (d + 2) % 7 below 5 marks a working day: d = 1 gives 3, so "1"; d = 3
            // gives 5 and d = 4 gives 6, so "0"; d = 5 gives 0 again. Days 3, 4, 10, 11, 17, 18,
            // 24, 25 and 31 get "0", so 5 to 8 January are all working days. %02d pads the day so
            // each key matches the yyyy-MM-dd form.
            workdays.put(String.format("2026-01-%02d", d), (d + 2) % 7 < 5 ? "1" : "0");
        }
        // The calendar range covers every plan date and the whole evaluation window set on param
        // below.
        WorkCalendar calendar = new WorkCalendar("2026-01-01", "2026-01-31", workdays);
        // Only three codes get text here; ExceptionInfoHelper.getExceptionMessage returns the bare
        // code for any other.
        Map<String, String> texts = new HashMap<>();
        texts.put("RCCP3", "no capacity in effect");
        texts.put("RCCP17", "replace level short of capacity");
        texts.put("RCCP20", "capacity short");
        ExceptionConfig exceptionConfig = new ExceptionConfig(texts);
        EvaluationParam param = new EvaluationParam();
        param.setConsiderDemandOffsetDay(true);
        param.setConsiderAlternativeResource(true);
        param.setStartEvalDate(day("2026-01-05"));
        param.setEndEvalDate(day("2026-01-08"));
        param.setCycleType("A");
        // The single adjustment names R2 by type WC and id 12, the same ids c carries, and gives
        // it 5000 seconds on 2026-01-07; the date is text and must keep the yyyy-MM-dd form.
        param.setTempAdjustmentData(new TempAdjustmentData(Collections.singletonList(
                new CapacityAdjustment("WC", 12L, "2026-01-07", new BigDecimal("5000")))));
        // Both distribution functions receive this same list of added fields.
        List<Field> distributionFields = Arrays.asList(new Field("rccp_is_continue_cal", BooleanType),
                new Field("rccp_exception", StringType), new Field("rccp_exception_tag", StringType),
                new Field("rccp_orderqty", BigDecimalType), new Field("rccp_demand_date", DateType),
                new Field("rccp_splitno", IntegerType));

        // The concentrate result is only printed. The pipeline continues from the average
        // distribution below, which also starts from the raw demandRows.
        map(new ConcentrateDistributionFunction(calendar, exceptionConfig, distributionFields, false), meta, demandRows);
        AverageDistributionFunction average = new AverageDistributionFunction(calendar, exceptionConfig, distributionFields);
        // flatMap may emit any number of rows per demand row, so later stages see its output rows
        // rather than a1, a2, b and c.
        List<RowX> rows = flatMap(average, meta, demandRows);
        DemandConsumptionCalFunction consumption = new DemandConsumptionCalFunction(calendar, param, exceptionConfig,
                Arrays.asList(new Field("rccp_eval_date", DateType), new Field("rccp_cycle", IntegerType)));
        // The source meta is average's result meta, the one that carries the distribution fields.
        rows = map(consumption, average.getResultRowMeta(), rows);
        CapacityMatchFunction capacityMatch = new CapacityMatchFunction(exceptionConfig);
        // Rows that share bill number, split number and consumption resource number reach one
        // reduce call together.
        rows = reduce(capacityMatch, consumption.getResultRowMeta(), rows,
                "req_billno", "rccp_splitno", "cos_entryentity_resourcenumber");
        // Product id and resource id are given as the strings "501" and "12", because
        // ConsumptionGroupAdjustment keeps its keys as Strings, while the rows hold them as Longs.
        // The new priority 2 replaces the 3 that c carries for R2 in G1.
        ConsumptionCusAdjustFunction adjust = new ConsumptionCusAdjustFunction(null, Collections.singletonList(
                new ConsumptionGroupPriorityAdjustment("M", "501", "WC", "12", "G1", 2)));
        // Groups by cos_productid; every demand row was built with 501.
        rows = reduce(adjust, capacityMatch.getResultRowMeta(), rows, "cos_productid");
        SimulateOverrideMatcher matcher = new SimulateOverrideMatcher();
        // The rule matches rows whose cap_resourcenumber equals the String "R2" under
        // Objects.equals and overrides the daily work hours, 4 on c, with 2. A condition value of
        // another type, such as a Long, would never equal a String field.
        matcher.addRule(Collections.singletonMap("cap_resourcenumber", "R2"),
                Collections.singletonMap("cap_entryentity_dayactualworkhours", new BigDecimal("2")));
        SimulateOverrideMapFunction simulate = new SimulateOverrideMapFunction(matcher);
        rows = map(simulate, adjust.getResultRowMeta(), rows);
        // The same matcher instance goes to this function too, so any rule added to it reaches
        // both stages.
        ReplaceGroupDataLoadCapacityCalFunction replaceGroups = new ReplaceGroupDataLoadCapacityCalFunction(exceptionConfig, matcher);
        // Groups by bill and split only, so the rows of different resources for one bill and split
        // land in one group.
        rows = reduce(replaceGroups, simulate.getResultRowMeta(), rows, "req_billno", "rccp_splitno");
        PriorityModelReduceFunction priority = new PriorityModelReduceFunction();
        // With no key fields, all rows form one group and reach a single reduce call.
        rows = reduce(priority, replaceGroups.getResultRowMeta(), rows);
        // Its emitted rows are only printed. CALC-1 is the calculation number under which the
        // cache is read right after.
        reduce(new DemandCostSupplyCapacityAllocationFunction(param, exceptionConfig, "CALC-1"),
                priority.getResultRowMeta(), rows);
        // getBatchCount gives null until finishPut has run for CALC-1, and null prints as "null".
        System.out.println("ResCapDetailCacheHelper, CALC-1: " + ResCapDetailCacheHelper.getBatchCount("CALC-1") + " batch(es)");
        // The loop needs batch 0 stored under CALC-1; without it getBatch returns null and the
        // for-each throws a NullPointerException.
        for (ResCapDetailData detail : ResCapDetailCacheHelper.getBatch("CALC-1", 0)) {
            System.out.println("  " + text(detail.getEvalDate()) + " " + detail.getResourceNumber() + " " + detail.getCapacity());
        }

        // The key is the resource number, an underscore and the yyyy-MM-dd day, here R1 on
        // 2026-01-06.
        Map<String, BigDecimal> cachedCapacity = Collections.singletonMap("R1_2026-01-06", new BigDecimal("20000"));
        // This stage starts again from the raw demand rows and the original meta. Grouping by
        // cap_resourcenumber puts a1, a2 and b (R1) in one group and c (R2) in another.
        reduce(new ResCapDetailExpandFunction(param, cachedCapacity, calendar), meta, demandRows, "cap_resourcenumber");
    }

    private static Date day(String text) throws ParseException {
        // Text not in yyyy-MM-dd form throws ParseException, which main passes on.
        return DAY.parse(text);
    }

    /** A copy of the row with the named fields set. */
    private static RowX with(RowMeta meta, RowX row, Object... namesAndValues) {
        // Cloning the array copies references only: the source row stays unchanged, but values
        // such as Date objects are shared between the copies.
        RowX copy = new RowX(row.values().clone());
        // Arguments alternate name and value. An odd count throws ArrayIndexOutOfBoundsException,
        // and a name that is not a String throws ClassCastException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            copy.set(meta.getFieldIndex((String) namesAndValues[i]), namesAndValues[i + 1]);
        }
        return copy;
    }

    private static List<RowX> map(MapFunction function, RowMeta meta, List<RowX> rows) {
        // The source meta is set before getResultRowMeta is read, both here and by main for the
        // next stage.
        function.setSourceRowMeta(meta);
        return print(function.getClass().getSimpleName(), function.getResultRowMeta(),
                rows.stream().map(function::map).collect(Collectors.toList()));
    }

    private static List<RowX> flatMap(FlatMapFunction function, RowMeta meta, List<RowX> rows) {
        function.setSourceRowMeta(meta);
        List<RowX> out = new ArrayList<>();
        // Rows collect in input order, with each input's emitted rows kept together.
        rows.forEach(row -> function.flatMap(row, out::add));
        return print(function.getClass().getSimpleName(), function.getResultRowMeta(), out);
    }

    /** Groups the rows by the values of the key fields, in order of arrival; no key makes one group. */
    private static List<RowX> reduce(GroupReduceFunction function, RowMeta meta, List<RowX> rows, String... keys) {
        function.setSourceRowMeta(meta);
        // LinkedHashMap keeps the groups in first-arrival order.
        Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
        for (RowX row : rows) {
            // Keys are lists of field values compared with equals. Nulls group with nulls, and
            // BigDecimal values of different scale stay apart, so 2 and 2.0 form two groups. With
            // no keys, every row gets the empty list.
            List<Object> key = Arrays.stream(keys).map(k -> row.get(meta.getFieldIndex(k))).collect(Collectors.toList());
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<RowX> out = new ArrayList<>();
        // Each group is reduced once, and all rows that any group emits go into one list.
        groups.values().forEach(group -> function.reduce(group, out::add));
        return print(function.getClass().getSimpleName(), function.getResultRowMeta(), out);
    }

    private static List<RowX> print(String name, RowMeta resultMeta, List<RowX> rows) {
        // Prints the stage name, then the result meta's field names, then each row's values in
        // column order.
        System.out.println("== " + name);
        System.out.println(Arrays.stream(resultMeta.getFields()).map(Field::getName).collect(Collectors.joining(", ")));
        for (RowX row : rows) {
            System.out.println("  " + Arrays.stream(row.values()).map(EvalFunctionsExample::text).collect(Collectors.joining(", ")));
        }
        // Returns the same list so that main can chain the stages.
        return rows;
    }

    private static String text(Object value) {
        // Dates print as yyyy-MM-dd; any other value goes through String.valueOf, so null prints
        // "null".
        return value instanceof Date ? DAY.format((Date) value) : String.valueOf(value);
    }
}
