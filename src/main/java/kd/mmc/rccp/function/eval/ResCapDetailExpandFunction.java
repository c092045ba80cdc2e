/*
 * Expands each group of capacity rows for one resource into one output row per day, from the
 * evaluation start date up to but not including the end date. Each day's capacity comes from the
 * first source that has a value. The order is the per-resource-number map passed in, then the
 * temporary adjustments keyed by type, id and date, then zero on days the calendar does not mark
 * "1". The last source is the actual daily hours of the matching capacity row, converted. Every
 * output row copies the group's first row and appends the date, the capacity and a new id.
 */
package kd.mmc.rccp.function.eval;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.id.ID;
import kd.mmc.rccp.common.entity.CapacityAdjustment;
import kd.mmc.rccp.common.entity.EvaluationParam;
import kd.mmc.rccp.common.entity.TempAdjustmentData;
import kd.mmc.rccp.common.entity.WorkCalendar;
import kd.mmc.rccp.common.eval.CapacityAndLoadCalHelper;
import kd.mmc.rccp.common.utils.RowXUtil;

/**
 * 资源工作中心能力计算 (数据源为 RowX 结构)
 * 用于按产能日历展开并生成每日能力明细
 */
public class ResCapDetailExpandFunction extends GroupReduceFunction {

    private final EvaluationParam evaluationParam;
    private final Map<String, BigDecimal> redisCapacityMap;
    private final Map<String, BigDecimal> tempCapacityMap;
    private final Map<String, String> workdateentry;

    /**
     * @param evaluationParam  评估参数（包含日期范围、临时调整数据等）
     * @param redisCapacityMap Redis 缓存：key = resourceNumber + "_" + 日期, value = capacity_sec
     * @param workCalendar      WorkCalendar 对象，包含 workdateentry 映射：key = 日期, value 为 "1" 表示工作日
     */
    public ResCapDetailExpandFunction(EvaluationParam evaluationParam,
                                      Map<String, BigDecimal> redisCapacityMap,
                                      WorkCalendar workCalendar) {
        this.evaluationParam = evaluationParam;
        // Null inputs become empty maps, so reduce can call get without checks; with no calendar,
        // every day is non-working unless one of the maps supplies a value.
        this.redisCapacityMap = redisCapacityMap != null ? redisCapacityMap : Collections.emptyMap();
        // Built once per function instance, so every group shares the same adjustment lookup.
        this.tempCapacityMap = buildTempCapacityMap(evaluationParam);
        this.workdateentry = (workCalendar != null && workCalendar.getWorkdateentry() != null)
                ? workCalendar.getWorkdateentry()
                : Collections.emptyMap();
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // 将迭代器转换为 List，便于多次遍历
        List<RowX> capacityRows = new ArrayList<>();
        // The rows are copied because findMatchingCapacity scans the whole group again for every
        // day in the range.
        for (RowX rowX : iterable) {
            capacityRows.add(rowX);
        }

        // An empty group emits nothing, not a row of zeros.
        if (capacityRows.isEmpty()) {
            return;
        }

        // 默认取第一行的字段作为基础字段
        RowX baseRow = capacityRows.get(0);

        // 获取资源基础信息
        String resourceNumber = baseRow.getString(getSourceRowMeta().getFieldIndex("cap_resourcenumber"));
        String resourceType = baseRow.getString(getSourceRowMeta().getFieldIndex("cap_resourcetype"));
        Long resourceIdLong = baseRow.getLong(getSourceRowMeta().getFieldIndex("cap_resourceid"));
        // A null id becomes an empty string, so the adjustment key becomes type + "__" + date.
        String resourceId = resourceIdLong != null ? String.valueOf(resourceIdLong) : "";

        // 日期格式化
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // 获取字段索引
        int dayActualHoursIndex = getSourceRowMeta().getFieldIndex("cap_entryentity_dayactualworkhours");
        int timeUnitIndex = getSourceRowMeta().getFieldIndex("cap_entryentity_timeunit");

        // 遍历评估日期范围内的每一天，为每一天创建能力明细行
        Calendar cal = Calendar.getInstance();
        // The start keeps its time of day, and every generated date carries that same time.
        cal.setTime(evaluationParam.getStartEvalDate());
        Date endDate = evaluationParam.getEndEvalDate();

        // The end is exclusive: a start at midnight of day 1 and an end at midnight of day 4 yield
        // rows for days 1, 2 and 3; a start not before the end yields none.
        while (cal.getTime().before(endDate)) {
            Date currentDate = cal.getTime();

            // 默认能力为 0
            BigDecimal capacity = BigDecimal.ZERO;

            // 查找匹配的能力行（根据生效日期）
            RowX matchedRow = findMatchingCapacity(capacityRows, currentDate);

            // 1. 首先尝试从 Redis 查询能力（最高优先级）
            String dateStr = sdf.format(currentDate);
            // The yyyy-MM-dd string is the key part for all three lookups, so the cache, the
            // adjustments and the calendar must use that same format.
            String redisKey = resourceNumber + "_" + dateStr;
            BigDecimal redisCapacity = redisCapacityMap.get(redisKey);
            // A cached value wins even on a non-working day and even when it is zero.
            if (redisCapacity != null) {
                capacity = redisCapacity;
            } else {
                // 2. Redis 未命中，查询临时产能调整
                String tempKey = resourceType + "_" + resourceId + "_" + dateStr;
                BigDecimal tempCapacity = tempCapacityMap.get(tempKey);
                // A temporary adjustment likewise overrides the work calendar.
                if (tempCapacity != null) {
                    capacity = tempCapacity;
                } else {
                    // 3. 临时调整未命中，检查工作日
                    if (!isWorkDay(dateStr)) {
                        // 非工作日且无临时调整 → 能力为 0
                        capacity = BigDecimal.ZERO;
                    } else {
                        // 4. 是工作日，从能力行计算能力
                        if (matchedRow != null) {
                            // A working day with no matching row, or with null daily hours, keeps
                            // capacity zero.
                            BigDecimal dayActualCapHours = matchedRow.getBigDecimal(dayActualHoursIndex);
                            String timeUnit = matchedRow.getString(timeUnitIndex);
                            if (dayActualCapHours != null) {
                                capacity = CapacityAndLoadCalHelper.convertToSeconds(dayActualCapHours, timeUnit);
                            }
                        }
                    }
                }
            }

            // 构建新行，添加评估日期、能力和明细 ID
            RowX newRow = RowXUtil.addField(baseRow, getSourceRowMeta(),
                    new Object[]{ currentDate, capacity, ID.genLongId()});
            collector.collect(newRow);


            // 增加一天
            cal.add(Calendar.DATE, 1);
        }
    }

    /**
     * 根据日期查找匹配的能力明细行
     */
    private RowX findMatchingCapacity(List<RowX> capacityRows, Date targetDate) {
        // Returns the first row whose inclusive range contains the date, else the first row with
        // both dates null, else null; a row with only one date set is never chosen.
        int startIndex = getSourceRowMeta().getFieldIndex("cap_entryentity_effectivedate_start");
        int endIndex = getSourceRowMeta().getFieldIndex("cap_entryentity_effectivedate_end");
        RowX blankDateRow = null;
        for (RowX row : capacityRows) {
            Date startDate = row.getDate(startIndex);
            Date endDate = row.getDate(endIndex);
            // 优先匹配日期范围内的行
            if (targetDate != null && startDate != null && endDate != null) {
                // Both bounds are inclusive: a row covering day 1 to day 10 matches day 10 but not
                // day 11; with overlapping ranges the earlier row wins.
                if (!targetDate.before(startDate) && !targetDate.after(endDate)) {
                    return row;
                }
            }
            // 同时记录第一个空日期行作为后备
            if (startDate == null && endDate == null && blankDateRow == null) {
                // Only the first blank row is kept, and any range row that matches, even one later
                // in the list, still takes priority.
                blankDateRow = row;
            }
        }
        // 没有匹配的日期范围行，使用空日期行
        return blankDateRow;
    }

    /**
     * 判断日期是否为工作日
     */
    private boolean isWorkDay(String dateStr) {
        String workDayType = workdateentry.get(dateStr);
        // A missing entry or any value other than "1" counts as non-working.
        return "1".equals(workDayType);
    }

    /**
     * 构建临时调整能力 Map
     * key = resourceType + "_" + resourceId + "_" + 日期
     */
    private Map<String, BigDecimal> buildTempCapacityMap(EvaluationParam evaluationParam) {
        TempAdjustmentData tempData = evaluationParam.getTempAdjustmentData();
        if (tempData == null) {
            return Collections.emptyMap();
        }
        List<CapacityAdjustment> adjustments = tempData.getCapacityAdjustments();
        if (adjustments == null || adjustments.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, BigDecimal> map = new HashMap<>(adjustments.size() * 2);
        for (CapacityAdjustment adj : adjustments) {
            // The key uses the string form of the eval date, so reduce only finds it when that
            // equals its yyyy-MM-dd string.
            String key = adj.getResourceType() + "_" + adj.getResourceId() + "_" + adj.getEvalDate();
            // When two adjustments share a key, the later one in the list replaces the earlier.
            map.put(key, adj.getCapacitySec());
        }
        return map;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // 返回基础字段 + 新增字段（评估日期、能力和明细 ID）
        List<Field> addFields = new ArrayList<>();
        // The order here must match the values appended in reduce.
        addFields.add(new Field("rescap_eval_date", DataType.DateType));
        addFields.add(new Field("rescap_capacity", DataType.BigDecimalType));
        addFields.add(new Field("rescap_entry_id",DataType.LongType));
        return RowXUtil.addField(getSourceRowMeta(), addFields);
    }
}
