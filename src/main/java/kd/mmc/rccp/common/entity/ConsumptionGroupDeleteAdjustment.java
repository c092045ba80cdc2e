/*
 * Picks the resource rows to delete by the shared replace-group key plus one priority.
 */
package kd.mmc.rccp.common.entity;

/**
 * 消耗替代组删除调整：删除该优先级的资源行
 */
public class ConsumptionGroupDeleteAdjustment extends ConsumptionGroupAdjustment {

    /**
     * A primitive int, so a priority is always given.
     */
    private final int priority;

    public ConsumptionGroupDeleteAdjustment(String productType, String productId, String resourceType,
                                            String resourceId, String groupNo, int priority) {
        super(productType, productId, resourceType, resourceId, groupNo);
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
