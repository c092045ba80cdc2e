/*
 * Converts time values to seconds, turns a quantity into load seconds on one resource, and turns
 * remaining seconds back into a quantity, all by the ReplaceGroupData's capacity type. calcLoad
 * and calcMaxQty use matching formulas, so calcMaxQty(data, calcLoad(data, q)) gives q back, up to
 * rounding and zero divisors. Both go through divide, which maps a zero divisor to zero.
 */
package kd.mmc.rccp.common.eval;

import java.math.BigDecimal;

import kd.mmc.rccp.common.entity.ReplaceGroupData;
import kd.mmc.rccp.common.enums.CapacityType;

/**
 * 产能与负荷计算工具，时间均以秒计
 */
public class CapacityAndLoadCalHelper {

    private static final BigDecimal SECONDS_PER_HOUR = BigDecimal.valueOf(3600);
    private static final BigDecimal SECONDS_PER_MINUTE = BigDecimal.valueOf(60);

    /**
     * Hours and minutes become seconds; seconds and any other unit stay as they are, and a null
     * value gives zero.
     */
    public static BigDecimal convertToSeconds(BigDecimal value, String timeUnit) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // For example, 0.5 hour gives 1800 and 15 minute gives 900; the unit text must be exactly
        // "hour" or "minute".
        if ("hour".equals(timeUnit)) {
            return value.multiply(SECONDS_PER_HOUR);
        }
        if ("minute".equals(timeUnit)) {
            return value.multiply(SECONDS_PER_MINUTE);
        }
        return value;
    }

    /**
     * 计算数量在该资源上的负荷（秒）
     */
    public static BigDecimal calcLoad(ReplaceGroupData data, BigDecimal qty) {
        String capacityType = data.getCapacityType();
        // Batch type: 10 units at 3600 seconds per batch of 5 load 10 × 3600 / 5 = 7200 seconds.
        if (CapacityType.BATCH_HOURS.getCode().equals(capacityType)) {
            return divide(qty.multiply(data.getCostTime()), data.getBatchQty());
        }
        if (CapacityType.DAILY_OUTPUT.getCode().equals(capacityType)) {
            return divide(qty.multiply(data.getDayActualSupplySeconds()), data.getDayQty());
        }
        // Unit type and any other code, null included: qty × costTime, e.g. 8 × 1800 = 14400. qty
        // must not be null here or in the branches above.
        return qty.multiply(data.getCostTime());
    }

    /**
     * 计算剩余产能（秒）最多可做的数量，与 calcLoad 互逆
     */
    public static BigDecimal calcMaxQty(ReplaceGroupData data, BigDecimal remainSeconds) {
        // A null remainder counts as zero seconds.
        BigDecimal remain = remainSeconds == null ? BigDecimal.ZERO : remainSeconds;
        String capacityType = data.getCapacityType();
        if (CapacityType.BATCH_HOURS.getCode().equals(capacityType)) {
            // Inverse of the batch case: 7200 × 5 / 3600 = 10 units.
            return divide(remain.multiply(data.getBatchQty()), data.getCostTime());
        }
        if (CapacityType.DAILY_OUTPUT.getCode().equals(capacityType)) {
            return divide(remain.multiply(data.getDayQty()), data.getDayActualSupplySeconds());
        }
        return divide(remain, data.getCostTime());
    }

    private static BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
        // A zero divisor gives zero rather than an ArithmeticException; a null divisor still
        // throws NullPointerException.
        if (divisor.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // Results keep 10 decimal places, rounded half up, so 1 / 3 gives 0.3333333333.
        return dividend.divide(divisor, 10, BigDecimal.ROUND_HALF_UP);
    }
}
