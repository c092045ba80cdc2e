/*
 * Immutable record of one temporary capacity override: a resource picked by type and id, one day
 * held as yyyy-MM-dd text rather than a Date, and that day's capacity in seconds.
 */
package kd.mmc.rccp.common.entity;

import java.math.BigDecimal;

/**
 * 临时产能调整：资源在某日（yyyy-MM-dd）的产能（秒）
 */
public class CapacityAdjustment {

    private final String resourceType;
    private final Long resourceId;
    private final String evalDate;
    private final BigDecimal capacitySec;

    public CapacityAdjustment(String resourceType, Long resourceId, String evalDate, BigDecimal capacitySec) {
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.evalDate = evalDate;
        this.capacitySec = capacitySec;
    }

    public String getResourceType() {
        return resourceType;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public String getEvalDate() {
        return evalDate;
    }

    public BigDecimal getCapacitySec() {
        return capacitySec;
    }
}
