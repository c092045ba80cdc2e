/*
 * Reduces each group of capacity rows to at most one row. It prefers the first row whose effective
 * date range contains the evaluation date, then the first row with a resource number and no
 * effective dates. Failing both, it takes the group's first row, flagged as failed. Rows are
 * emitted with the unchanged source row meta, and an empty group emits nothing.
 */
package kd.mmc.rccp.function.eval;

import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.mmc.rccp.common.entity.ExceptionConfig;
import kd.mmc.rccp.common.eval.ExceptionInfoHelper;

/**
 * 产能分组，按特定条件在分组中筛选满足条件的产能
 */
public class CapacityMatchFunction extends GroupReduceFunction {
    private ExceptionConfig exceptionConfig ;
    public CapacityMatchFunction(ExceptionConfig exceptionConfig){
        this.exceptionConfig = exceptionConfig;
    }
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        RowX dateMatchRow = null;           // 优先级1：日期匹配的记录
        RowX blankDateRow = null;           // 优先级2：日期为空的记录
        RowX firstRow = null;               // 优先级3：分组中的第一条记录（默认状态）

        for (RowX rowX : iterable) {
            // Field indexes are looked up from the source row meta on each pass; all four names
            // must exist in it.
            Date evalDate = rowX.getDate(getSourceRowMeta().getFieldIndex("rccp_eval_date"));
            Date startDate = rowX.getDate(getSourceRowMeta().getFieldIndex("cap_entryentity_effectivedate_start"));
            Date endDate = rowX.getDate(getSourceRowMeta().getFieldIndex("cap_entryentity_effectivedate_end"));
            String sourceNumber = rowX.getString(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcenumber"));

            // 记录第一条记录（作为默认值）
            if (firstRow == null) {
                firstRow = rowX;
            }

            // 优先级1：找到日期范围匹配的产能，立即跳出
            if (evalDate != null && startDate != null && endDate != null &&
                    !evalDate.before(startDate) && !evalDate.after(endDate)) {
                dateMatchRow = rowX;
                break; // 找到最高优先级，直接跳出循环
            }

            // 优先级2：记录第一个日期为空且有资源编号的产能
            if (StringUtils.isNotEmpty(sourceNumber) && startDate == null && endDate == null &&
                    blankDateRow == null) {
                blankDateRow = rowX;
            }
        }

        // 按优先级返回结果
        if (dateMatchRow != null) {
            // 优先级1：日期匹配的产能
            collector.collect(dateMatchRow);
        } else if (blankDateRow != null) {
            // 优先级2：日期为空的产能
            collector.collect(blankDateRow);
        } else if (firstRow != null) {
            // 优先级3：无有效产能时取第一条记录并标记异常
            firstRow.set(getSourceRowMeta().getFieldIndex("rccp_is_continue_cal"), false);
            String msg = firstRow.getString(getSourceRowMeta().getFieldIndex("rccp_exception"));
            msg = StringUtils.isNotEmpty(msg) ? msg : "";
            firstRow.set(getSourceRowMeta().getFieldIndex("rccp_exception"), ExceptionInfoHelper.appendExceptionMessage(exceptionConfig,msg,"RCCP3"));

            // 设置产能相关字段为null
            firstRow.set(getSourceRowMeta().getFieldIndex("cap_resourceqty"), null);
            firstRow.set(getSourceRowMeta().getFieldIndex("cap_entryentity_dayactualworkhours"), null);
            firstRow.set(getSourceRowMeta().getFieldIndex("cap_entryentity_timeunit"), null);
            firstRow.set(getSourceRowMeta().getFieldIndex("cap_entryentity_effectivedate_start"), null);
            firstRow.set(getSourceRowMeta().getFieldIndex("cap_entryentity_effectivedate_end"), null);

            collector.collect(firstRow);
        }
        // 如果都没有，则不返回任何记录
    }

    @Override
    public RowMeta getResultRowMeta() {
        return getSourceRowMeta();
    }
}
