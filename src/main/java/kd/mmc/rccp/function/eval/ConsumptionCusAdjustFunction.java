/*
 * Applies configured changes to each group of consumption rows. A row is dropped when its product,
 * resource, replace group number and priority all match a delete adjustment. Otherwise, the first
 * priority adjustment matching the first five of these keys overwrites its replace priority.
 * Surviving rows are emitted in their original order under the source row meta. Deletion is
 * checked first, so delete entries match the row's original priority, not an adjusted one.
 */
package kd.mmc.rccp.function.eval;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.mmc.rccp.common.entity.ConsumptionGroupDeleteAdjustment;
import kd.mmc.rccp.common.entity.ConsumptionGroupPriorityAdjustment;

public class ConsumptionCusAdjustFunction extends GroupReduceFunction {

    private static final String FIELD_PRODUCT_TYPE = "cos_producttype";
    private static final String FIELD_PRODUCT_ID = "cos_productid";
    private static final String FIELD_RESOURCE_TYPE = "cos_entryentity_resourcetype";
    private static final String FIELD_RESOURCE_ID = "cos_entryentity_resourceid";
    private static final String FIELD_REPLACE_NO = "cos_entryentity_repalaceno";
    private static final String FIELD_REPLACE_PRIORITY = "cos_entryentity_replacepriority";

    /**
     * Either list may be null, which turns that kind of adjustment off; entries are scanned in
     * order and the first match wins.
     */
    private final List<ConsumptionGroupDeleteAdjustment> deleteAdjustments;
    private final List<ConsumptionGroupPriorityAdjustment> priorityAdjustments;

    /**
     * 构造函数，初始化调整配置列表
     */
    public ConsumptionCusAdjustFunction(List<ConsumptionGroupDeleteAdjustment> deleteAdjustments,
                                        List<ConsumptionGroupPriorityAdjustment> priorityAdjustments) {
        this.deleteAdjustments = deleteAdjustments;
        this.priorityAdjustments = priorityAdjustments;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowMeta rowMeta = getSourceRowMeta();

        // 缓存字段索引
        int productTypeIdx = rowMeta.getFieldIndex(FIELD_PRODUCT_TYPE);
        int productIdIdx = rowMeta.getFieldIndex(FIELD_PRODUCT_ID);
        int resTypeIdx = rowMeta.getFieldIndex(FIELD_RESOURCE_TYPE);
        int resIdIdx = rowMeta.getFieldIndex(FIELD_RESOURCE_ID);
        int grpNoIdx = rowMeta.getFieldIndex(FIELD_REPLACE_NO);
        int priorityIdx = rowMeta.getFieldIndex(FIELD_REPLACE_PRIORITY);

        // 遍历记录进行调整
        for (RowX rowX : iterable) {
            String productType = rowX.getString(productTypeIdx);
            String productId = rowX.getString(productIdIdx);
            String resType = rowX.getString(resTypeIdx);
            String resId = rowX.getString(resIdIdx);
            String grpNo = rowX.getString(grpNoIdx);
            Integer priority = rowX.getInteger(priorityIdx);
            // A null priority is compared as 0 for deletion, but the row's stored null stays
            // unless a priority adjustment replaces it.
            int pri = priority != null ? priority : 0;

            // 删除判断
            if (shouldDelete(productType, productId, resType, resId, grpNo, pri)) {
                continue;
            }

            // 优先级调整
            Integer newPri = getNewPriority(productType, productId, resType, resId, grpNo);
            if (newPri != null) {
                rowX.set(priorityIdx, newPri);
            }

            collector.collect(rowX);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return getSourceRowMeta();
    }

    /**
     * 判断记录是否需要删除
     */
    private boolean shouldDelete(String productType, String productId,
                                 String resType, String resId, String grpNo, int priority) {
        if (deleteAdjustments == null) {
            return false;
        }
        for (ConsumptionGroupDeleteAdjustment adj : deleteAdjustments) {
            // The adjustment's values are the receivers of equals, so a null field in the row just
            // fails to match; all six values must agree for the row to be removed.
            if (adj.getProductType().equals(productType) &&
                    adj.getProductId().equals(productId) &&
                    adj.getResourceType().equals(resType) &&
                    adj.getResourceId().equals(resId) &&
                    adj.getGroupNo().equals(grpNo) &&
                    adj.getPriority() == priority) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取新的优先级值
     */
    private Integer getNewPriority(String productType, String productId,
                                   String resType, String resId, String grpNo) {
        if (priorityAdjustments == null) {
            return null;
        }
        for (ConsumptionGroupPriorityAdjustment adj : priorityAdjustments) {
            // Same five keys as the delete match but without priority; a null return means no
            // entry matched and the row keeps its value.
            if (adj.getProductType().equals(productType) &&
                    adj.getProductId().equals(productId) &&
                    adj.getResourceType().equals(resType) &&
                    adj.getResourceId().equals(resId) &&
                    adj.getGroupNo().equals(grpNo)) {
                return adj.getNewPriority();
            }
        }
        return null;
    }
}
