/*
 * Mutable settings for one evaluation, filled through setters: offset-day, history-load and
 * alternative-resource switches, the evaluation date window, the cycle type code and temporary
 * capacity adjustments. Booleans start false and the other fields start null until set, so the
 * example's run leaves adjustHistoryLoadToStartDate false.
 */
package kd.mmc.rccp.common.entity;

import java.util.Date;

/**
 * 评估参数
 */
public class EvaluationParam {

    private boolean considerDemandOffsetDay;
    private boolean adjustHistoryLoadToStartDate;
    private boolean considerAlternativeResource;
    /**
     * Start and end are Dates; the example sets 2026-01-05 and 2026-01-08 for its window.
     */
    private Date startEvalDate;
    private Date endEvalDate;
    /**
     * 周期类型：A-天，B-周，C-月，D-季度
     */
    private String cycleType;
    /**
     * Holds the temporary capacity overrides, each keyed by resource type, id and yyyy-MM-dd day.
     */
    private TempAdjustmentData tempAdjustmentData;

    public boolean getConsiderDemandOffsetDay() {
        return considerDemandOffsetDay;
    }

    public void setConsiderDemandOffsetDay(boolean considerDemandOffsetDay) {
        this.considerDemandOffsetDay = considerDemandOffsetDay;
    }

    public boolean getAdjustHistoryLoadToStartDate() {
        return adjustHistoryLoadToStartDate;
    }

    public void setAdjustHistoryLoadToStartDate(boolean adjustHistoryLoadToStartDate) {
        this.adjustHistoryLoadToStartDate = adjustHistoryLoadToStartDate;
    }

    public boolean getConsiderAlternativeResource() {
        return considerAlternativeResource;
    }

    public void setConsiderAlternativeResource(boolean considerAlternativeResource) {
        this.considerAlternativeResource = considerAlternativeResource;
    }

    public Date getStartEvalDate() {
        return startEvalDate;
    }

    public void setStartEvalDate(Date startEvalDate) {
        this.startEvalDate = startEvalDate;
    }

    public Date getEndEvalDate() {
        return endEvalDate;
    }

    public void setEndEvalDate(Date endEvalDate) {
        this.endEvalDate = endEvalDate;
    }

    public String getCycleType() {
        return cycleType;
    }

    public void setCycleType(String cycleType) {
        this.cycleType = cycleType;
    }

    public TempAdjustmentData getTempAdjustmentData() {
        return tempAdjustmentData;
    }

    public void setTempAdjustmentData(TempAdjustmentData tempAdjustmentData) {
        this.tempAdjustmentData = tempAdjustmentData;
    }
}
