/*
 * Builds what the tests feed the eval functions, then calls the functions the way the engine does.
 * Metas come from name/type pairs, and rows from name/value pairs set on an all-null row, with
 * later pairs overriding earlier ones. map, flatMap and reduce each set the source meta, run the
 * function and wrap its output with the result meta in a Result, whose get reads by field name.
 * CONFIG and CALENDAR are fixed fixtures built once in the static block.
 */
package kd.mmc.rccp.function.eval;

import static kd.bos.algo.DataType.BigDecimalType;
import static kd.bos.algo.DataType.BooleanType;
import static kd.bos.algo.DataType.DateType;
import static kd.bos.algo.DataType.IntegerType;
import static kd.bos.algo.DataType.LongType;
import static kd.bos.algo.DataType.StringType;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.mmc.rccp.common.entity.ExceptionConfig;
import kd.mmc.rccp.common.entity.WorkCalendar;

/** Does the engine's part for the tests: metas, rows, and calling a function as the engine does. */
final class Rows {

    /** Every RCCP code has the text "<code> text". */
    static final ExceptionConfig CONFIG;
    /** January 2026, Monday to Friday working. */
    static final WorkCalendar CALENDAR;

    /** A demand row joined with its consumption and capacity, as it reaches the capacity functions. */
    static final RowMeta EVALUATED = meta("req_supplyorg", LongType, "req_billno", StringType,
            "cos_supplyorg", LongType, "cos_productnumber", StringType, "cos_entryentity_resourcetype", StringType,
            "cos_entryentity_resourceid", LongType, "cos_entryentity_resourcenumber", StringType,
            "cos_entryentity_resourcename", StringType, "cos_entryentity_repalaceno", StringType,
            "cos_entryentity_replacepriority", IntegerType, "cos_entryentity_replacestratege", StringType,
            "cos_entryentity_capacitytype", StringType, "cos_entryentity_costtime", BigDecimalType,
            "cos_entryentity_timeunit", StringType, "cos_entryentity_batchqty", BigDecimalType,
            "cos_entryentity_dayqty", BigDecimalType, "cos_entryentity_effectdate_start", DateType,
            "cos_entryentity_effectdate_end", DateType, "cap_resourceid", LongType, "cap_resourcenumber", StringType,
            "cap_resourceqty", BigDecimalType, "cap_entryentity_dayactualworkhours", BigDecimalType,
            "cap_entryentity_timeunit", StringType, "req_entryentity_productnumber", StringType,
            "req_entryentity_productname", StringType, "req_demandcostbilltype", StringType,
            "rccp_is_continue_cal", BooleanType, "rccp_exception", StringType, "rccp_exception_tag", StringType,
            "rccp_orderqty", BigDecimalType, "rccp_splitno", IntegerType, "rccp_eval_date", DateType);

    static {
        // Codes RCCP1 to RCCP20 each map to text(code), so a test can compare an exception text
        // with text("RCCP7").
        Map<String, String> texts = new HashMap<>();
        for (int code = 1; code <= 20; code++) {
            texts.put("RCCP" + code, text("RCCP" + code));
        }
        CONFIG = new ExceptionConfig(texts);
        Map<String, String> workdays = new HashMap<>();
        for (int d = 1; d <= 31; d++) {
            // 2026-01-01 is a Thursday.
            workdays.put(String.format("2026-01-%02d", d), (d + 2) % 7 < 5 ? "1" : "0");
        }
        CALENDAR = new WorkCalendar("2026-01-01", "2026-01-31", workdays);
    }

    private Rows() {
    }

    static String text(String code) {
        return code + " text";
    }

    static Date day(String text) {
        try {
            // A new formatter on each call, as SimpleDateFormat keeps mutable state while parsing.
            // The date is midnight in the default time zone, and the lenient parse would roll a
            // day such as 2026-01-32 into February.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            // The unchecked wrap lets the static block and test bodies call day without a throws
            // clause.
            throw new IllegalArgumentException(e);
        }
    }

    static List<Field> fields(Object... namesAndTypes) {
        List<Field> fields = new ArrayList<>();
        // Arguments go in name, type pairs; an odd count fails with
        // ArrayIndexOutOfBoundsException, and a value of the wrong kind fails the cast.
        for (int i = 0; i < namesAndTypes.length; i += 2) {
            fields.add(new Field((String) namesAndTypes[i], (DataType) namesAndTypes[i + 1]));
        }
        return fields;
    }

    static RowMeta meta(Object... namesAndTypes) {
        return new RowMeta(fields(namesAndTypes).toArray(new Field[0]));
    }

    /** A row of the meta with the named values set and every other value null. */
    static RowX row(RowMeta meta, Object... namesAndValues) {
        return with(meta, new RowX(new Object[meta.getFields().length]), namesAndValues);
    }

    /** Sets the named values on the row. */
    static RowX with(RowMeta meta, RowX row, Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // A name not in the meta gives index -1 and the set fails; pairs are set in order, so
            // a repeated name keeps its last value.
            row.set(meta.getFieldIndex((String) namesAndValues[i]), namesAndValues[i + 1]);
        }
        return row;
    }

    /**
     * A continuing demand of qty units on 2026-01-05, one hour a unit on the resource, which has
     * the given hours that day.
     */
    static RowX evaluated(String resource, String hours, String qty, Object... namesAndValues) {
        // The id is the number after the first character, so R3 gives 3L; a non-numeric tail fails
        // with NumberFormatException.
        Long resourceId = Long.valueOf(resource.substring(1));
        RowX row = row(EVALUATED, "req_supplyorg", 1L, "req_billno", "MO-1", "cos_supplyorg", 1L,
                "cos_productnumber", "P1", "cos_entryentity_resourcetype", "WC", "cos_entryentity_resourceid", resourceId,
                "cos_entryentity_resourcenumber", resource, "cos_entryentity_resourcename", resource,
                "cos_entryentity_capacitytype", "A", "cos_entryentity_costtime", BigDecimal.ONE,
                "cos_entryentity_timeunit", "hour", "cap_resourceid", resourceId, "cap_resourcenumber", resource,
                "cap_resourceqty", BigDecimal.ONE, "cap_entryentity_dayactualworkhours", new BigDecimal(hours),
                "cap_entryentity_timeunit", "hour", "rccp_is_continue_cal", true, "rccp_exception", "",
                "rccp_orderqty", new BigDecimal(qty), "rccp_splitno", 1, "rccp_eval_date", day("2026-01-05"));
        // The test's pairs go on last, so they replace defaults, such as rccp_is_continue_cal
        // false for a stopped row.
        return with(EVALUATED, row, namesAndValues);
    }

    static Result map(MapFunction function, RowMeta meta, RowX... rows) {
        // The source meta goes in before any row, as the engine hands it in.
        function.setSourceRowMeta(meta);
        List<RowX> out = new ArrayList<>();
        for (RowX row : rows) {
            out.add(function.map(row));
        }
        return new Result(function.getResultRowMeta(), out);
    }

    static Result flatMap(FlatMapFunction function, RowMeta meta, RowX... rows) {
        function.setSourceRowMeta(meta);
        List<RowX> out = new ArrayList<>();
        for (RowX row : rows) {
            // Each input row may emit none or many rows; all are collected in order into one list.
            function.flatMap(row, out::add);
        }
        return new Result(function.getResultRowMeta(), out);
    }

    /** Feeds the rows as one group. */
    static Result reduce(GroupReduceFunction function, RowMeta meta, List<RowX> rows) {
        function.setSourceRowMeta(meta);
        List<RowX> out = new ArrayList<>();
        // The whole list goes in one call as one group, so the function sees every row of the
        // group together.
        function.reduce(rows, out::add);
        return new Result(function.getResultRowMeta(), out);
    }

    static Result reduce(GroupReduceFunction function, RowMeta meta, RowX... rows) {
        return reduce(function, meta, Arrays.asList(rows));
    }

    static void assertDecimal(String expected, Object actual) {
        // compareTo ignores scale, so "1800" matches 1800.00 where equals would not; a
        // non-BigDecimal fails the cast and a null fails the compare.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
    }

    /** The output rows and the function's result meta, to read them by field name. */
    static final class Result {
        final RowMeta meta;
        final List<RowX> rows;

        Result(RowMeta meta, List<RowX> rows) {
            this.meta = meta;
            this.rows = rows;
        }

        Object get(int row, String name) {
            // The index comes from the function's result meta, so a name the function does not
            // output gives -1 and fails.
            return rows.get(row).get(meta.getFieldIndex(name));
        }
    }
}
