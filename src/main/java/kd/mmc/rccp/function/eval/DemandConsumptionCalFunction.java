/*
 * Maps each demand row to an evaluation date and a cycle index, appending both as two new columns.
 * map reads the row's flags and offset settings, optionally shifts the demand date through
 * calOffsetDay using the work calendar, and pulls a date that is earlier than the evaluation start
 * forward to the start. It then stops further calculation when the date falls outside the row's
 * effective range. Each of these steps appends a code to the row's exception text.
 * calculateCycleIndex then turns the date into a 1-based period number counted from the evaluation
 * start, and getResultRowMeta declares the two appended columns from the field list given at
 * construction.
 */
package kd.mmc.rccp.function.eval;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.mmc.rccp.common.entity.EvaluationParam;
import kd.mmc.rccp.common.entity.ExceptionConfig;
import kd.mmc.rccp.common.entity.WorkCalendar;
import kd.mmc.rccp.common.enums.OffsetDayType;
import kd.mmc.rccp.common.eval.ExceptionInfoHelper;
import kd.mmc.rccp.common.utils.RowXUtil;

/**
 * 需求日期偏移调整及周期计算算子
 * 输出增加依赖日期和计算周期两个字段
 */
public class DemandConsumptionCalFunction extends MapFunction {

    /**
     * Supplies the calendar bounds and the per-day map that calOffsetDay and isWorkDay read.
     */
    private WorkCalendar workCalendar;

    /**
     * Run settings: the offset and history-adjust switches, the evaluation start date and the
     * cycle type.
     */
    private EvaluationParam evaluationParam;

    private ExceptionConfig exceptionConfig;

    /**
     * Describes the two appended columns, and its order must match the values passed to
     * RowXUtil.addField in map: the evaluation date first, then the cycle index.
     */
    private List<Field> newFields;


    public DemandConsumptionCalFunction(WorkCalendar workCalendar, EvaluationParam evaluationParam,  ExceptionConfig exceptionConfig,List<Field> newFields) {
        this.workCalendar = workCalendar;
        this.evaluationParam = evaluationParam;
        this.exceptionConfig = exceptionConfig;
        this.newFields=newFields;
    }

    @Override
    public RowX map(RowX rowX) {
        boolean considerDemandOffsetDay = this.evaluationParam.getConsiderDemandOffsetDay(); // 需求日期是否考虑偏移
        boolean isAdjustHistoryLoadToStartDate = this.evaluationParam.getAdjustHistoryLoadToStartDate(); // 是否将历史负载调整为运算起始日期计算
        Date startEvalDate = this.evaluationParam.getStartEvalDate();
        // Rows already marked as not continuing skip the offset, the adjustment and the range
        // check, but they still get a cycle index below.
        boolean isContinueCal = rowX.getBoolean(getSourceRowMeta().getFieldIndex("rccp_is_continue_cal"));
        Date demandDate = rowX.getDate(getSourceRowMeta().getFieldIndex("rccp_demand_date")); // 需求日期
        Integer offsetDay = rowX.getInteger(getSourceRowMeta().getFieldIndex("cos_entryentity_offsetday"));
        // A missing offset counts as zero, which also skips the offset step.
        offsetDay = offsetDay == null ? 0:offsetDay;
        String offsetDayType = rowX.getString(getSourceRowMeta().getFieldIndex("cos_entryentity_offsettype"));
        String exception = rowX.getString(getSourceRowMeta().getFieldIndex("rccp_exception"));
        exception = exception == null ? "" : exception;
        Date effectStart = rowX.getDate(getSourceRowMeta().getFieldIndex("cos_entryentity_effectdate_start")); // 生效时间从
        Date effectEnd= rowX.getDate(getSourceRowMeta().getFieldIndex("cos_entryentity_effectdate_end")); // 生效时间至
        String costProductNumber = rowX.getString(getSourceRowMeta().getFieldIndex("cos_productnumber"));
        // Without a product number the row is marked as stopped with code RCCP1 and returned with
        // a null evaluation date and cycle 0, skipping every later step.
        if (StringUtils.isEmpty(costProductNumber)) {
            rowX.set(getSourceRowMeta().getFieldIndex("rccp_is_continue_cal"), false);
            rowX.set(getSourceRowMeta().getFieldIndex("rccp_exception"), ExceptionInfoHelper.appendExceptionMessage(exceptionConfig, exception, "RCCP1"));
            return RowXUtil.addField(rowX,getSourceRowMeta(),new Object[]{null,0}); // 依赖日期 为null
        }
        // Defaults to the raw demand date when no adjustment applies.
        Date evalDate = demandDate;
        // 仅继续运算时进行偏移、调整
        if (isContinueCal) {
            // 需求日期需考虑偏移
            if (considerDemandOffsetDay && offsetDay != 0) {
                // Index 0 holds the shifted date and index 1 the message code, which is appended
                // even when no clamping occurred.
                Object[] updatedDemandDateMsg = calOffsetDay(demandDate, offsetDay,offsetDayType);
                evalDate = (Date)updatedDemandDateMsg[0];
                exception = ExceptionInfoHelper.appendExceptionMessage(exceptionConfig, exception, (String)updatedDemandDateMsg[1]);

            }
            // 依赖日期早于起始日期， 重新调整为起始日期计算
            if (isAdjustHistoryLoadToStartDate && evalDate.before(startEvalDate) ) {
                // Runs after the offset, so an offset that lands before the evaluation start is
                // also pulled forward, with code RCCP14.
                evalDate = startEvalDate;
                exception = ExceptionInfoHelper.appendExceptionMessage(exceptionConfig, exception, "RCCP14");
            }

            // 依赖日期不在生效区间内，停止运算
            if(effectStart != null && effectEnd != null && (evalDate.before(effectStart) || evalDate.after(effectEnd))){
                // Checked on the final date. The row keeps that date and still gets a cycle index;
                // only the continue flag is cleared, with RCCP16.
                rowX.set(getSourceRowMeta().getFieldIndex("rccp_is_continue_cal"), false);
                exception = ExceptionInfoHelper.appendExceptionMessage(exceptionConfig, exception,"RCCP16");

            }
            // The accumulated exception text is written back only for continuing rows; stopped
            // rows keep their original text.
            rowX.set(getSourceRowMeta().getFieldIndex("rccp_exception"), exception);
        }
        // 计算周期值
        int cycle = calculateCycleIndex(this.evaluationParam.getStartEvalDate(), evalDate, this.evaluationParam.getCycleType());
        return RowXUtil.addField(rowX,getSourceRowMeta(),new Object[]{evalDate,cycle}); // 依赖日期 和 周期
    }

    // 计算偏移日期
    private Object[] calOffsetDay(Date originDemandDate, int offsetDay,String offsetDayType) {
        // Returns a pair: the resulting date, and the message code describing how it was reached.
        Object[] date_msg = new Object[2];
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The calendar's start and end strings must be in ISO yyyy-MM-dd form, as LocalDate.parse
        // requires; they bound every result.
        LocalDate calendarStart = LocalDate.parse(workCalendar.getStartDate());
        LocalDate calendarEnd = LocalDate.parse(workCalendar.getEndDate());

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(originDemandDate);

        // Any type other than calendar day counts only working days. For example, with a
        // non-working weekend, a two-day offset from a Friday reaches Monday for the first counted
        // day and Tuesday for the second.
        if (!OffsetDayType.CALENDAR_DAY.getCode().equals(offsetDayType)){
            int daysMoved = 0;
            // 判断偏移方向
            int direction = offsetDay > 0 ? 1 : -1;
            // 要偏移的天数的绝对值
            int absOffsetDay = Math.abs(offsetDay);

            // 循环直到偏移的天数达到指定的工作日数
            while (daysMoved < absOffsetDay) {
                // Steps one day at a time in the offset's direction, so a negative offset walks
                // backward.
                calendar.add(Calendar.DAY_OF_MONTH, direction);

                LocalDate current = calendar.getTime().toInstant()
                        .atZone(ZoneId.systemDefault())
                        .toLocalDate();

                // Leaving the calendar ends the walk with the date already one day outside it; the
                // boundary check below then clamps it.
                if (current.isBefore(calendarStart) || current.isAfter(calendarEnd)) {
                    break;
                }

                String currentDateStr = sdf.format(calendar.getTime());
                // The key uses the yyyy-MM-dd format; a day whose entry is not "1" moves the date
                // without counting toward the offset.
                if (isWorkDay(currentDateStr)) {
                    daysMoved++;
                }
            }
        }else {
            // Calendar days are added directly, ignoring working status; the result may still be
            // clamped below.
            calendar.add(Calendar.DAY_OF_MONTH, offsetDay);
        }

        Date resultDate = calendar.getTime();
        // RCCP15 is the code for an offset whose result stays inside the calendar.
        String msgCode = "RCCP15";
        // 校验边界
        LocalDate resultLocalDate = resultDate.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
        // A result before the calendar start is clamped to midnight of that start with RCCP12; a
        // result after the end is clamped to the end with RCCP13.
        if (resultLocalDate.isBefore(calendarStart)) {
            resultDate = Date.from(calendarStart.atStartOfDay(ZoneId.systemDefault()).toInstant());
            msgCode = "RCCP12"; // 偏移后早于日历开始日期
        } else if (resultLocalDate.isAfter(calendarEnd)) {
            resultDate = Date.from(calendarEnd.atStartOfDay(ZoneId.systemDefault()).toInstant());
            msgCode = "RCCP13"; // 偏移后晚于日历结束日期
        }

        date_msg[0] = resultDate;
        date_msg[1] = msgCode;
        return date_msg;
    }

    // 判断是否是工作日
    private boolean isWorkDay(String dateStr) {
        // 检查日期是否为工作日
        String workDayType = workCalendar.getWorkdateentry().get(dateStr);
        // Only the value "1" marks a working day.
        return "1".equals(workDayType);
    }

    /**
     * 计算周期下标
     *
     * @param startDate 起始日期
     * @param targetDate 目标日期
     * @param cycleType 周期类型：A-天，B-周，C-月，D-季度
     * @return 周期下标（1,2,3,...），早于起始日期或类型未知则返回0
     */
    private int calculateCycleIndex(Date startDate, Date targetDate, String cycleType) {
        // Missing dates give cycle 0, the same value used for dates before the start.
        if (startDate == null || targetDate == null) {
            return 0;
        }
        // 转换Date到LocalDate
        LocalDate startLocalDate = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate targetLocalDate = targetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

        // Compared as local dates in the system zone, so the time of day does not affect the
        // index.
        if (targetLocalDate.isBefore(startLocalDate)) {
            return 0;
        }

        int cycleIndex = 0;
        switch (cycleType) {
            case "A":
                // The start day itself is cycle 1; a target ten days later is cycle 11.
                cycleIndex = (int) ChronoUnit.DAYS.between(startLocalDate, targetLocalDate) + 1;
                break;
            case "B":
                // Counts complete weeks: six days later is still cycle 1, and seven days later is
                // cycle 2.
                cycleIndex = (int) ChronoUnit.WEEKS.between(startLocalDate, targetLocalDate) + 1;
                break;
            case "C":
                // Counts complete months, so a target one day short of a full month later stays in
                // cycle 1.
                cycleIndex = (int) ChronoUnit.MONTHS.between(startLocalDate, targetLocalDate) + 1;
                break;
            case "D":
                long monthsBetween = ChronoUnit.MONTHS.between(startLocalDate, targetLocalDate);
                // Quarters are three-month blocks counted from the start: five complete months
                // gives 5 / 3 = 1, so cycle 2.
                cycleIndex = (int) (monthsBetween / 3) + 1; // 整除得到季度数，+1得到周期下标
                break;
            default:
                // An unrecognised cycle type yields 0.
                cycleIndex = 0;
                break;
        }
        return cycleIndex;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Appends the constructor's field list after the source columns.
        return RowXUtil.addField(getSourceRowMeta(), this.newFields);
    }
}
