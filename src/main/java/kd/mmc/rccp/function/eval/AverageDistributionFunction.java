/*
 * Spreads a source row's base quantity evenly over the working days of its planned period and
 * emits one row per working day. Each row gets six appended values: status, exception message, an
 * empty string, the day's quantity, that day at midnight in the system zone, and a batch number
 * counting from 1. flatMap first rejects rows with a missing plan time or with a period wholly
 * outside the work calendar. It then calls allocateAverage, which labels every day of the period
 * as a workday, a non-working day or a day outside the calendar. Any failure yields exactly one
 * row with status false, quantity zero, null date and batch 0.
 */
package kd.mmc.rccp.function.eval;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.mmc.rccp.common.entity.ExceptionConfig;
import kd.mmc.rccp.common.entity.WorkCalendar;
import kd.mmc.rccp.common.eval.ExceptionInfoHelper;
import kd.mmc.rccp.common.utils.RowXUtil;

public class AverageDistributionFunction extends FlatMapFunction {

    private static final String DATE = "date";
    private static final String STATUS = "status";
    private static final String REASON = "reason";
    private static final String QUANTITY = "quantity";
    private static final String OVER_CALENDAR = "overCalendar";
    /**
     * Used both to parse the calendar's start and end strings and to build the keys looked up in
     * the workdate entry map, so both must be in yyyy-MM-dd form.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Set once in the constructor and only read afterwards; the calendar's start and end strings
     * are parsed again for every row.
     */
    private WorkCalendar workCalendar;
    private ExceptionConfig exceptionConfig;
    /**
     * The fields appended by getResultRowMeta; every Object[] built in flatMap supplies one value
     * per field in this same order, so changing one side alone misaligns the output.
     */
    private List<Field> newFields;
    public AverageDistributionFunction(WorkCalendar workCalendar, ExceptionConfig exceptionConfig,List<Field> newFields) {
        this.workCalendar = workCalendar;
        this.exceptionConfig = exceptionConfig;
        this.newFields = newFields;
    }

    @Override
    public void flatMap(RowX rowX, Collector collector) {
        RowMeta srcRowMeta = getSourceRowMeta();

        // 获取源数据字段
        Date planBeginTime = rowX.getDate(srcRowMeta.getFieldIndex("req_entryentity_planbegintime"));
        Date planEndTime = rowX.getDate(srcRowMeta.getFieldIndex("req_entryentity_planendtime"));
        BigDecimal amount = rowX.getBigDecimal(srcRowMeta.getFieldIndex("req_entryentity_baseqty"));

        // 检查计划开始和结束时间
        if (planBeginTime == null || planEndTime == null) {
            // A row without both plan times can't be spread over days, so one failure row with the
            // RCCP8 message is emitted and this row is finished.
            Object[] os = new Object[]{false, ExceptionInfoHelper.getExceptionMessage(exceptionConfig,"RCCP8"),"", BigDecimal.ZERO, null, 0};
            collector.collect(RowXUtil.addField(rowX, srcRowMeta, os));
            return;
        }

        // 转换为 LocalDate 以便比较
        LocalDate begin = planBeginTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate end = planEndTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

        // 解析日历起始和结束日期
        LocalDate calendarStart = LocalDate.parse(workCalendar.getStartDate(), formatter);
        LocalDate calendarEnd = LocalDate.parse(workCalendar.getEndDate(), formatter);

        // 检查计划时间是否在日历范围内
        if (begin.isAfter(calendarEnd) || end.isBefore(calendarStart)) {
            Object[] os = new Object[]{false, ExceptionInfoHelper.getExceptionMessage(exceptionConfig,"RCCP9"), "",BigDecimal.ZERO, null, 0};
            collector.collect(RowXUtil.addField(rowX, srcRowMeta, os));
            return;
        }

        // 执行分配逻辑
        List<Map<String, Object>> allocationResults = allocateAverage(amount, planBeginTime, planEndTime);

        // 检查是否存在超出日历范围的日期
        boolean existOverCalendarDay = allocationResults.stream()
                .anyMatch(r -> Boolean.TRUE.equals(r.get(OVER_CALENDAR)));

        boolean hasValidWorkdays = false;
        int batchno = 0;
        // 处理分配结果
        for (Map<String, Object> result : allocationResults) {
            // Only workday entries produce rows; non-working and out-of-calendar days are skipped
            // silently.
            boolean status = (Boolean) result.get(STATUS);

            if (status) {
                // 如果找到工作日，设置状态为 true
                hasValidWorkdays = true;
                Date resultDate = Date.from(((LocalDate) result.get(DATE))
                        .atStartOfDay(ZoneId.systemDefault())
                        .toInstant());
                String excMsg = "";
                if(existOverCalendarDay){
                    excMsg = ExceptionInfoHelper.getExceptionMessage(exceptionConfig, "RCCP11");
                }
                // batchno is pre-incremented, so the workdays of one source row are numbered 1, 2,
                // 3 and so on in date order.
                Object[] os = new Object[]{true, excMsg, "", result.get(QUANTITY), resultDate, ++batchno};
                collector.collect(RowXUtil.addField(rowX, srcRowMeta, os));
            }
        }

        // 如果未找到工作日，发出一行状态为 false 和默认值
        if (!hasValidWorkdays) {
            Object[] os = new Object[]{false, ExceptionInfoHelper.getExceptionMessage(exceptionConfig,"RCCP10"), "", BigDecimal.ZERO, null, 0};
            collector.collect(RowXUtil.addField(rowX, srcRowMeta, os));
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return RowXUtil.addField(getSourceRowMeta(), newFields);
    }

    /**
     * Builds one map per day from begin to end inclusive, holding DATE and STATUS, plus REASON for
     * non-working days, OVER_CALENDAR for days outside the calendar and QUANTITY for workdays,
     * whose quantities add up to totalQuantity.
     */
    private List<Map<String, Object>> allocateAverage(BigDecimal totalQuantity, Date planBeginDate, Date planEndDate) {
        List<Map<String, Object>> dataInfos = new ArrayList<>();

        // 转换Date为LocalDate
        LocalDate begin = planBeginDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate end = planEndDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

        // 获取日历的开始和结束日期
        LocalDate calendarStart = LocalDate.parse(workCalendar.getStartDate(), formatter);
        LocalDate calendarEnd = LocalDate.parse(workCalendar.getEndDate(), formatter);

        // 统计有效工作日数量
        int validWorkdays = 0;
        List<LocalDate> validDates = new ArrayList<>();

        // 遍历计划时间段内的每一天
        for (LocalDate date = begin; !date.isAfter(end); date = date.plusDays(1)) {
            String dateStr = date.format(formatter);
            Map<String, Object> entry = new HashMap<>();
            entry.put(DATE, date);

            // 检查日期是否在日历范围内
            if (!date.isBefore(calendarStart) && !date.isAfter(calendarEnd)) {
                // 确保 workdateentry 不为空，并且当天为工作日
                if (workCalendar.getWorkdateentry() != null &&
                        "1".equals(workCalendar.getWorkdateentry().get(dateStr))) {
                    validWorkdays++;
                    validDates.add(date);
                    entry.put(STATUS, true);
                    dataInfos.add(entry);
                } else {
                    entry.put(STATUS, false);
                    entry.put(REASON, ResManager.loadKDString("非工作日不分配。", "AverageDistributionFunction_1", "mmc-rccp-function", new Object[0]));
                    dataInfos.add(entry);
                }
            } else {
                // Out-of-calendar days get no REASON, only the OVER_CALENDAR flag that flatMap
                // looks for.
                entry.put(STATUS, false);
                entry.put(OVER_CALENDAR, true);
                dataInfos.add(entry);
            }
        }

        // 如果没有有效工作日，返回包含所有日期的 dataInfos
        if (validWorkdays == 0) {
            // No entry has a QUANTITY in this case, and flatMap turns the result into the RCCP10
            // row.
            return dataInfos;
        }

        // 计算平均分配数量（保留10位小数）
        BigDecimal avgQuantity = totalQuantity.divide(BigDecimal.valueOf(validWorkdays), 10, BigDecimal.ROUND_HALF_UP);

        // 根据平均分配数量尽量避免小数点
        BigDecimal baseQuantity = avgQuantity.setScale(0, BigDecimal.ROUND_HALF_UP);

        // 调整可能的误差
        BigDecimal allocatedTotal = baseQuantity.multiply(BigDecimal.valueOf(validWorkdays - 1));
        BigDecimal lastDayQuantity = totalQuantity.subtract(allocatedTotal);

        // 如果最后一天的分配量小于0，调整分配逻辑
        if (lastDayQuantity.compareTo(BigDecimal.ZERO) < 0) {
            // 重新平均分配到前几天
            int normalDays = totalQuantity.divide(baseQuantity, 0, BigDecimal.ROUND_DOWN).intValue();
            BigDecimal lastAllocatedQuantity = totalQuantity.subtract(
                    baseQuantity.multiply(BigDecimal.valueOf(normalDays))
            );

            // 重新分配数量
            for (int i = 0; i < validDates.size(); i++) {
                LocalDate date = validDates.get(i);
                BigDecimal quantity;

                if (i < normalDays) {
                    quantity = baseQuantity;
                } else if (i == normalDays && lastAllocatedQuantity.compareTo(BigDecimal.ZERO) > 0) {
                    quantity = lastAllocatedQuantity;
                } else {
                    quantity = BigDecimal.ZERO;
                }

                // 找到对应日期并设置数量
                for (Map<String, Object> entry : dataInfos) {
                    if (entry.get(DATE).equals(date)) {
                        entry.put(QUANTITY, quantity);
                        break;
                    }
                }
            }
        } else {
            // 正常分配逻辑
            for (int i = 0; i < validDates.size(); i++) {
                LocalDate date = validDates.get(i);
                BigDecimal quantity;

                // 最后一天使用剩余数量
                if (i < validDates.size() - 1) {
                    quantity = baseQuantity;
                } else {
                    quantity = lastDayQuantity;
                }

                // 找到对应日期并设置数量
                for (Map<String, Object> entry : dataInfos) {
                    if (entry.get(DATE).equals(date)) {
                        entry.put(QUANTITY, quantity);
                        break;
                    }
                }
            }
        }

        return dataInfos;
    }


}
