/*
 * Keeps a calendar range as two yyyy-MM-dd strings and a flag string for each day. The map is
 * stored as passed, not copied, so later changes to it show through. The example marks working
 * days "1" and all others "0".
 */
package kd.mmc.rccp.common.entity;

import java.util.Map;

/**
 * 工作日历：起止日期与每日是否工作日，日期均为 yyyy-MM-dd
 */
public class WorkCalendar {

    private final String startDate;
    private final String endDate;
    /**
     * key = 日期, value 为 "1" 表示工作日
     */
    private final Map<String, String> workdateentry;

    public WorkCalendar(String startDate, String endDate, Map<String, String> workdateentry) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.workdateentry = workdateentry;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public Map<String, String> getWorkdateentry() {
        return workdateentry;
    }
}
