/*
 * Only the calendar-day code A is named; the example rows leave the offset type null.
 */
package kd.mmc.rccp.common.enums;

/**
 * 偏移日类型，其他编码按工作日偏移
 */
public enum OffsetDayType {
    CALENDAR_DAY("A");

    private final String code;

    OffsetDayType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
