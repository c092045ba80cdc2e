/*
 * Puts a source row's whole base quantity on one day and returns exactly one output row per input
 * row. That day is the planned begin time or the planned end time, as chosen by distributeToStart.
 * The six appended values follow the same layout as AverageDistributionFunction: status, exception
 * message, an empty string, quantity, date and batch number. Only the chosen side's time is
 * required, and it is checked against one bound of the work calendar. Failures return status
 * false, quantity zero, null date, batch 0 and an RCCP message.
 */
package kd.mmc.rccp.function.eval;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.mmc.rccp.common.entity.ExceptionConfig;
import kd.mmc.rccp.common.entity.WorkCalendar;
import kd.mmc.rccp.common.eval.ExceptionInfoHelper;
import kd.mmc.rccp.common.utils.RowXUtil;

public class ConcentrateDistributionFunction extends MapFunction {
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private WorkCalendar workCalendar;
    private ExceptionConfig exceptionConfig;
    private List<Field> newFields;
    private boolean distributeToStart; // true: to start date, false: to end date

    public ConcentrateDistributionFunction(WorkCalendar workCalendar, ExceptionConfig exceptionConfig, List<Field> newFields, boolean distributeToStart) {
        this.workCalendar = workCalendar;
        this.exceptionConfig = exceptionConfig;
        this.newFields = newFields;
        this.distributeToStart = distributeToStart;
    }

    @Override
    public RowX map(RowX rowX) {
        RowMeta srcRowMeta = getSourceRowMeta();
        Date planBeginTime = rowX.getDate(srcRowMeta.getFieldIndex("req_entryentity_planbegintime"));
        Date planEndTime = rowX.getDate(srcRowMeta.getFieldIndex("req_entryentity_planendtime"));
        BigDecimal amount = rowX.getBigDecimal(srcRowMeta.getFieldIndex("req_entryentity_baseqty"));

        // Check for missing required time
        if (planBeginTime == null && distributeToStart) {
            Object[] os = new Object[]{false, ExceptionInfoHelper.getExceptionMessage(exceptionConfig, "RCCP4"), "", BigDecimal.ZERO, null, 0};
            return RowXUtil.addField(rowX, srcRowMeta, os);
        }
        if (planEndTime == null && !distributeToStart) {
            Object[] os = new Object[]{false, ExceptionInfoHelper.getExceptionMessage(exceptionConfig, "RCCP6"), "", BigDecimal.ZERO, null, 0};
            return RowXUtil.addField(rowX, srcRowMeta, os);
        }

        // Convert to LocalDate for calendar comparison
        LocalDate begin = planBeginTime != null ? planBeginTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDate() : null;
        LocalDate end = planEndTime != null ? planEndTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDate() : null;
        // Only the calendar's start and end strings are used here; they are parsed on every call,
        // and LocalDate.parse throws if they are not yyyy-MM-dd.
        LocalDate calendarStart = LocalDate.parse(workCalendar.getStartDate(), formatter);
        LocalDate calendarEnd = LocalDate.parse(workCalendar.getEndDate(), formatter);

        // Check if date is out of calendar range
        if (distributeToStart && begin != null && begin.isBefore(calendarStart)) {
            Object[] os = new Object[]{false, ExceptionInfoHelper.getExceptionMessage(exceptionConfig, "RCCP5"), "", BigDecimal.ZERO, null, 0};
            return RowXUtil.addField(rowX, srcRowMeta, os);
        }
        if (!distributeToStart && end != null && end.isAfter(calendarEnd)) {
            Object[] os = new Object[]{false, ExceptionInfoHelper.getExceptionMessage(exceptionConfig, "RCCP7"), "", BigDecimal.ZERO, null, 0};
            return RowXUtil.addField(rowX, srcRowMeta, os);
        }

        // Successful distribution, return a single record with the quantity
        Date targetDate = distributeToStart ? planBeginTime : planEndTime;
        Object[] os = new Object[]{true, "", "", amount, targetDate, 1};
        return RowXUtil.addField(rowX, srcRowMeta, os);
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Appends newFields in the same order as the values built in map.
        return RowXUtil.addField(getSourceRowMeta(), newFields);
    }
}
