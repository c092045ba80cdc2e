/*
 * Immutable shared key for adjustments to a consumption replace group; subclasses add the change,
 * either a priority to delete or a new priority. Ids are kept as Strings, so the example passes
 * product 501 as "501" even though rows hold it as a Long.
 */
package kd.mmc.rccp.common.entity;

/**
 * 消耗替代组调整的公共键：产品、资源与替代组号
 */
public abstract class ConsumptionGroupAdjustment {

    private final String productType;
    private final String productId;
    private final String resourceType;
    private final String resourceId;
    private final String groupNo;

    /**
     * Protected, so only subclasses build this key.
     */
    protected ConsumptionGroupAdjustment(String productType, String productId, String resourceType, String resourceId,
                                         String groupNo) {
        this.productType = productType;
        this.productId = productId;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.groupNo = groupNo;
    }

    public String getProductType() {
        return productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getGroupNo() {
        return groupNo;
    }
}
