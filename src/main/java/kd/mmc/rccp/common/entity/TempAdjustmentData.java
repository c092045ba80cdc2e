/*
 * Wraps the temporary capacity adjustments for EvaluationParam; the list is stored as given, not
 * copied.
 */
package kd.mmc.rccp.common.entity;

import java.util.List;

/**
 * 临时调整数据
 */
public class TempAdjustmentData {

    private final List<CapacityAdjustment> capacityAdjustments;

    public TempAdjustmentData(List<CapacityAdjustment> capacityAdjustments) {
        this.capacityAdjustments = capacityAdjustments;
    }

    public List<CapacityAdjustment> getCapacityAdjustments() {
        return capacityAdjustments;
    }
}
