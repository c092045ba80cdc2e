/*
 * Gives the new replace priority for the resource rows that the shared key picks; the example
 * moves WC 12 in group G1 to priority 2.
 */
package kd.mmc.rccp.common.entity;

/**
 * 消耗替代组优先级调整：替换资源行的替代优先级
 */
public class ConsumptionGroupPriorityAdjustment extends ConsumptionGroupAdjustment {

    /**
     * An Integer, so it may be null.
     */
    private final Integer newPriority;

    public ConsumptionGroupPriorityAdjustment(String productType, String productId, String resourceType,
                                              String resourceId, String groupNo, Integer newPriority) {
        super(productType, productId, resourceType, resourceId, groupNo);
        this.newPriority = newPriority;
    }

    public Integer getNewPriority() {
        return newPriority;
    }
}
