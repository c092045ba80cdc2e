/*
 * Carries one resource of a replace group on one evaluation date: its identity, group and
 * priority, total capacity, the timing inputs for load, and an exception text with a continue
 * flag. The long constructor sets every field, delegating the five timing fields to the short one.
 * The short constructor alone gives an object holding just what CapacityAndLoadCalHelper reads.
 */
package kd.mmc.rccp.common.entity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 替代组数据：替代组中一个资源在评估日的产能与耗时信息，以 JSON 随行传递
 */
public class ReplaceGroupData {

    private String resourceType;
    private String resourceName;
    private String resourceNumber;
    private String alternativeGroup;
    private Integer alternativePriority;
    private String replaceStrategy;
    /**
     * 资源总产能（秒）
     */
    private BigDecimal resourceTotalCapacity;
    private Date evalDate;
    /**
     * A CapacityType code; CapacityAndLoadCalHelper treats any code other than B or C as unit
     * time.
     */
    private String capacityType;
    /**
     * 单件或单批耗时（秒）
     */
    private BigDecimal costTime;
    /**
     * CapacityAndLoadCalHelper reads batchQty only for type B, together with costTime, and dayQty
     * only for type C, together with dayActualSupplySeconds.
     */
    private BigDecimal batchQty;
    private BigDecimal dayQty;
    /**
     * 每天实际供给产能（秒）
     */
    private BigDecimal dayActualSupplySeconds;
    private String exception;
    private Long resourceId;
    private boolean continueCal;

    /**
     * For reading back from JSON.
     */
    private ReplaceGroupData() {
    }

    public ReplaceGroupData(String resourceType, String resourceName, String resourceNumber, String alternativeGroup,
                            Integer alternativePriority, String replaceStrategy, BigDecimal resourceTotalCapacity,
                            Date evalDate, String capacityType, BigDecimal costTime, BigDecimal batchQty,
                            BigDecimal dayQty, BigDecimal dayActualSupplySeconds, String exception, Long resourceId,
                            boolean continueCal) {
        // Delegation sets the five timing fields first; the rest are assigned after it.
        this(capacityType, costTime, batchQty, dayQty, dayActualSupplySeconds);
        this.resourceType = resourceType;
        this.resourceName = resourceName;
        this.resourceNumber = resourceNumber;
        this.alternativeGroup = alternativeGroup;
        this.alternativePriority = alternativePriority;
        this.replaceStrategy = replaceStrategy;
        this.resourceTotalCapacity = resourceTotalCapacity;
        this.evalDate = evalDate;
        this.exception = exception;
        this.resourceId = resourceId;
        this.continueCal = continueCal;
    }

    /**
     * Enough for CapacityAndLoadCalHelper: type A needs costTime, B needs costTime and batchQty,
     * and C needs dayActualSupplySeconds and dayQty. The other fields stay null, and continueCal
     * stays false.
     */
    public ReplaceGroupData(String capacityType, BigDecimal costTime, BigDecimal batchQty, BigDecimal dayQty,
                            BigDecimal dayActualSupplySeconds) {
        this.capacityType = capacityType;
        this.costTime = costTime;
        this.batchQty = batchQty;
        this.dayQty = dayQty;
        this.dayActualSupplySeconds = dayActualSupplySeconds;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getResourceNumber() {
        return resourceNumber;
    }

    public String getAlternativeGroup() {
        return alternativeGroup;
    }

    public Integer getAlternativePriority() {
        return alternativePriority;
    }

    public Date getEvalDate() {
        return evalDate;
    }

    public String getCapacityType() {
        return capacityType;
    }

    public BigDecimal getCostTime() {
        return costTime;
    }

    public BigDecimal getBatchQty() {
        return batchQty;
    }

    public BigDecimal getDayQty() {
        return dayQty;
    }

    public BigDecimal getDayActualSupplySeconds() {
        return dayActualSupplySeconds;
    }

    /**
     * The exception text, or empty where the JSON had none.
     */
    public String getException() {
        // Never returns null, so callers can test the text for emptiness directly.
        return exception == null ? "" : exception;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public boolean isContinueCal() {
        return continueCal;
    }
}
