/*
 * Processes each group of capacity rows in two passes. The first pass computes each row's daily
 * supply in seconds, possibly overridden by simulation data, and collects the rows that carry a
 * replace number as ReplaceGroupData. The second pass serializes that list to JSON and writes the
 * same string into every output row of the group. Because that string needs the whole group, all
 * rows are buffered before any is emitted. Rows that lack a resource number are stopped with an
 * exception code but still join the group data.
 */
package kd.mmc.rccp.function.eval;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.mmc.rccp.common.entity.ExceptionConfig;
import kd.mmc.rccp.common.entity.ReplaceGroupData;
import kd.mmc.rccp.common.enums.CapacityType;
import kd.mmc.rccp.common.eval.CapacityAndLoadCalHelper;
import kd.mmc.rccp.common.eval.ExceptionInfoHelper;
import kd.mmc.rccp.common.eval.simulate.SimulateOverrideMatcher;
import kd.mmc.rccp.common.utils.RowXUtil;

public class ReplaceGroupDataLoadCapacityCalFunction extends GroupReduceFunction {

    /**
     * The matcher may be null or empty, in which case the computed supply is never overridden.
     */
    public ReplaceGroupDataLoadCapacityCalFunction(ExceptionConfig exceptionConfig, SimulateOverrideMatcher capacityMatcher){
        this.exceptionConfig = exceptionConfig;
        this.capacityMatcher = capacityMatcher;
    }
    /**
     * Shared by all instances. Order matters, because the code writes the JSON string into the
     * last value of each row.
     */
    private static final List<Field> newFields = new ArrayList<>();
    private ExceptionConfig exceptionConfig;
    private SimulateOverrideMatcher capacityMatcher;

    static {
        newFields.add(new Field("rccp_resource_total_capacity", DataType.BigDecimalType));
        newFields.add(new Field("rccp_product_replace_groups", DataType.StringType));
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Buffers the group's output rows so the JSON can be written into each of them after the
        // loop.
        List<RowX> allNewRow = new ArrayList<>();
        List<ReplaceGroupData> replaceDatas = new ArrayList<>();
        for (RowX rowX : iterable) {
            String replaceNo = rowX.getString(getSourceRowMeta().getFieldIndex("cos_entryentity_repalaceno"));
            boolean isContinueCal = rowX.getBoolean(getSourceRowMeta().getFieldIndex("rccp_is_continue_cal"));
            //不能继续运算且没有替代组时直接输出
            if (!isContinueCal && StringUtils.isEmpty(replaceNo)) {
                // Such rows carry zero capacity and are left out of the group data, though they
                // still receive the group's JSON below.
                RowX newRowX = RowXUtil.addField(rowX, getSourceRowMeta(), new Object[]{BigDecimal.ZERO, ""});
                allNewRow.add(newRowX);
                continue;
            }
            String exception = rowX.getString(getSourceRowMeta().getFieldIndex("rccp_exception"));
            exception = exception == null ? "" : exception;
            String resourceNumber = rowX.getString(getSourceRowMeta().getFieldIndex("cap_resourcenumber"));
            // A row may still be continuing at this point. A missing resource number stops it with
            // RCCP3, and the local exception text is updated too, so the ReplaceGroupData below
            // carries the same code.
            if (StringUtils.isEmpty(resourceNumber)){
                isContinueCal = false;
                rowX.set(getSourceRowMeta().getFieldIndex("rccp_is_continue_cal"), isContinueCal);
                rowX.set(getSourceRowMeta().getFieldIndex("rccp_exception"), ExceptionInfoHelper.appendExceptionMessage(exceptionConfig, exception, "RCCP3"));
                exception = ExceptionInfoHelper.appendExceptionMessage(exceptionConfig, exception, "RCCP3");
            }

            BigDecimal costTime = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("cos_entryentity_costtime"));
            costTime = costTime == null ? BigDecimal.ZERO : costTime;

            String costTimeUnit = rowX.getString(getSourceRowMeta().getFieldIndex("cos_entryentity_timeunit"));
            // Converted to seconds so that cost time and daily supply share one unit.
            BigDecimal costTimeInSeconds = CapacityAndLoadCalHelper.convertToSeconds(costTime, costTimeUnit);

            BigDecimal batchProductQty = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("cos_entryentity_batchqty"));
            batchProductQty = batchProductQty == null ? BigDecimal.ZERO : batchProductQty;

            BigDecimal dayQty = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("cos_entryentity_dayqty"));
            dayQty = dayQty == null ? BigDecimal.ZERO : dayQty;

            //产能类型，未匹配时按单件工时
            String capacityType = rowX.getString(getSourceRowMeta().getFieldIndex("cos_entryentity_capacitytype"));
            // Codes that are missing or unrecognised fall back to unit hours.
            CapacityType capacityTypeEnum = CapacityType.BATCH_HOURS.getCode().equals(capacityType) ? CapacityType.BATCH_HOURS : CapacityType.DAILY_OUTPUT.getCode().equals(capacityType) ? CapacityType.DAILY_OUTPUT : CapacityType.UNIT_HOURS;

            //资源数量
            BigDecimal resourceQty = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("cap_resourceqty"));
            resourceQty = resourceQty == null ? BigDecimal.ZERO : resourceQty;

            //每天实际工作时长
            BigDecimal dayActualCapHours = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("cap_entryentity_dayactualworkhours"));
            dayActualCapHours = dayActualCapHours == null ? BigDecimal.ZERO : dayActualCapHours;
            String dayActualCapHoursUnit = rowX.getString(getSourceRowMeta().getFieldIndex("cap_entryentity_timeunit"));

            BigDecimal dayActualSupplySeconds = CapacityAndLoadCalHelper.convertToSeconds(dayActualCapHours, dayActualCapHoursUnit);
            // A matching simulation entry whose capacitySeconds value is a BigDecimal replaces the
            // computed supply; any other value keeps it.
            dayActualSupplySeconds = this.replaceBySimulateData(rowX, dayActualSupplySeconds);

            // The total capacity column holds the daily supply seconds; the empty string is a
            // placeholder until the group's JSON is known.
            RowX newRowX = RowXUtil.addField(rowX, getSourceRowMeta(), new Object[]{dayActualSupplySeconds, ""});
            allNewRow.add(newRowX);

            //替代组相关信息
            Integer priority = rowX.getInteger(getSourceRowMeta().getFieldIndex("cos_entryentity_replacepriority"));
            String replaceStrategy = rowX.getString(getSourceRowMeta().getFieldIndex("cos_entryentity_replacestratege"));
            String resourceType = rowX.getString(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcetype"));
            String resourceNumberCost = rowX.getString(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcenumber"));
            String resourceName = rowX.getString(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcename"));
            Long resourceId = rowX.getLong(getSourceRowMeta().getFieldIndex("cos_entryentity_resourceid"));
            Date evalDate = rowX.getDate(getSourceRowMeta().getFieldIndex("rccp_eval_date"));
            // Only rows with a replace number enter the JSON. The supply seconds are passed twice,
            // the daily quantity is multiplied by the resource quantity, and the continue flag
            // reflects any RCCP3 stop above.
            if (StringUtils.isNotEmpty(replaceNo)){
                //构建ReplaceGroupData数据
                ReplaceGroupData groupData = new ReplaceGroupData(resourceType, resourceName, resourceNumberCost, replaceNo,
                        priority, replaceStrategy, dayActualSupplySeconds, evalDate, capacityTypeEnum.getCode(), costTimeInSeconds,
                        batchProductQty, dayQty.multiply(resourceQty), dayActualSupplySeconds, exception, resourceId, isContinueCal);
                replaceDatas.add(groupData);
            }
        }

        // Stays empty when no row in the group has a replace number.
        String replaceGroupStr = "";
        // 转换为 JSON 字符串
        if(!replaceDatas.isEmpty()){
            try {
                // A serialization failure aborts the whole group with a KDBizException carrying
                // code JSON_CONVERT_ERROR.
                replaceGroupStr = JSONUtils.toString(replaceDatas);
            } catch (IOException e) {
                // 捕获 IOException 并抛出 KDBizException
                throw new KDBizException(e, new ErrorCode("JSON_CONVERT_ERROR", ResManager.loadKDString("替代组数据转JSON异常。","ReplaceGroupDataLoadCapacityCalFunction_1","mmc-rccp-function",new Object[0])),new Object[0]);}
        }
        for (RowX newRowX : allNewRow) {
            //最后一列为替代组数据
            newRowX.set(newRowX.values().length - 1, replaceGroupStr);
            collector.collect(newRowX);
        }
    }

    private BigDecimal replaceBySimulateData(RowX rowX, BigDecimal dayActualSupplySeconds) {
        // Matching runs against the source row and source columns, before the new values are
        // appended.
        if (this.capacityMatcher != null && !this.capacityMatcher.isEmpty()) {
            Map<String, Object> overrides = this.capacityMatcher.match(rowX, getSourceRowMeta());
            if (overrides != null) {
                Object overrideVal = overrides.get("capacitySeconds");
                if (overrideVal instanceof BigDecimal) {
                    dayActualSupplySeconds = (BigDecimal) overrideVal;
                }
            }
        }
        return dayActualSupplySeconds;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Appends the total capacity and JSON columns after the source columns.
        return RowXUtil.addField(getSourceRowMeta(), newFields);
    }
}
