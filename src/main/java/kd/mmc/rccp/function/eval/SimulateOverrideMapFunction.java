/*
 * Applies simulation overrides to each row in place. When the matcher returns a map of field names
 * to values for a row, those fields are set and the same row object is returned, with the schema
 * unchanged.
 */
package kd.mmc.rccp.function.eval;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.mmc.rccp.common.eval.simulate.SimulateOverrideMatcher;

/**
 * 试算覆盖 MapFunction：
 * 基于 {@link SimulateOverrideMatcher} 的 match() 方法，
 * 匹配命中时覆盖指定字段，未命中时原样返回 rowX。
 */
public class SimulateOverrideMapFunction extends MapFunction {

    private final SimulateOverrideMatcher matcher;

    public SimulateOverrideMapFunction(SimulateOverrideMatcher matcher) {
        this.matcher = matcher;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return getSourceRowMeta();
    }

    @Override
    public RowX map(RowX rowX) {
        // An empty matcher skips matching entirely.
        if (matcher.isEmpty()) {
            return rowX;
        }
        RowMeta rowMeta = getSourceRowMeta();
        Map<String, Object> overrides = matcher.match(rowX, rowMeta);
        // A null result means no match, and the row passes through untouched.
        if (overrides == null) {
            return rowX;
        }
        for (Map.Entry<String, Object> entry : overrides.entrySet()) {
            int fieldIndex = rowMeta.getFieldIndex(entry.getKey());
            // Override names that are not in the row schema are ignored instead of failing.
            if (fieldIndex >= 0) {
                rowX.set(fieldIndex, entry.getValue());
            }
        }
        return rowX;
    }
}
