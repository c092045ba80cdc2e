/*
 * Immutable record of one resource's total capacity on one evaluation date, with its org, type,
 * number and id. ResCapDetailCacheHelper stores lists of these per calculation number and batch
 * index, and the example prints each one's date, number and capacity.
 */
package kd.mmc.rccp.common.entity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 资源产能明细：一个资源在一个评估日的总产能（秒）
 */
public class ResCapDetailData {

    /**
     * orgId and resourceId are primitives, so passing a null Long to the constructor throws
     * NullPointerException.
     */
    private final long orgId;
    private final String resourceType;
    private final String resourceNumber;
    private final long resourceId;
    private final Date evalDate;
    private final BigDecimal capacity;

    public ResCapDetailData(long orgId, String resourceType, String resourceNumber, long resourceId, Date evalDate,
                            BigDecimal capacity) {
        this.orgId = orgId;
        this.resourceType = resourceType;
        this.resourceNumber = resourceNumber;
        this.resourceId = resourceId;
        this.evalDate = evalDate;
        this.capacity = capacity;
    }

    public String getResourceNumber() {
        return resourceNumber;
    }

    public Date getEvalDate() {
        return evalDate;
    }

    public BigDecimal getCapacity() {
        return capacity;
    }
}
