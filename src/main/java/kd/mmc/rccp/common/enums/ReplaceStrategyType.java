/*
 * Names only the mixed-replacement code B; the example's replace-group rows carry A.
 */
package kd.mmc.rccp.common.enums;

/**
 * 替代策略，其他编码按整批替代
 */
public enum ReplaceStrategyType {
    MIX_REPLACE("B");

    private final String code;

    ReplaceStrategyType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
