/*
 * Stand-in for the host platform, which is not rebuilt here: only the members that this project
 * calls, doing their plain work.
 */
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.Date;

public class RowX {
    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        Object value = values[index];
        return value == null ? null : value.toString();
    }

    public Integer getInteger(int index) {
        Number value = (Number) values[index];
        return value == null ? null : value.intValue();
    }

    public Long getLong(int index) {
        Number value = (Number) values[index];
        return value == null ? null : value.longValue();
    }

    public BigDecimal getBigDecimal(int index) {
        Object value = values[index];
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public Date getDate(int index) {
        return (Date) values[index];
    }

    public Boolean getBoolean(int index) {
        return (Boolean) values[index];
    }
}
