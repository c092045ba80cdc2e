/*
 * Codes A, B and C; CapacityAndLoadCalHelper picks its load formula by them and treats any other
 * code as A.
 */
package kd.mmc.rccp.common.enums;

/**
 * 产能类型
 */
public enum CapacityType {
    UNIT_HOURS("A"),
    BATCH_HOURS("B"),
    DAILY_OUTPUT("C");

    private final String code;

    CapacityType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
