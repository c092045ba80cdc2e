package kd.mmc.rccp.common.eval.simulate;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * 试算覆盖匹配器：按顺序保存规则，每条规则由匹配条件（字段名-值）和覆盖值（字段名-值）组成
 */
public class SimulateOverrideMatcher {

    private final List<Map.Entry<Map<String, Object>, Map<String, Object>>> rules = new ArrayList<>();

    public void addRule(Map<String, Object> conditions, Map<String, Object> overrides) {
        rules.add(new AbstractMap.SimpleImmutableEntry<>(conditions, overrides));
    }

    public boolean isEmpty() {
        return rules.isEmpty();
    }

    /**
     * The overrides of the first rule whose every condition field is in the meta and holds an
     * equal value in the row, or null when no rule matches.
     */
    public Map<String, Object> match(RowX rowX, RowMeta rowMeta) {
        for (Map.Entry<Map<String, Object>, Map<String, Object>> rule : rules) {
            if (matches(rule.getKey(), rowX, rowMeta)) {
                return rule.getValue();
            }
        }
        return null;
    }

    private static boolean matches(Map<String, Object> conditions, RowX rowX, RowMeta rowMeta) {
        for (Map.Entry<String, Object> condition : conditions.entrySet()) {
            int fieldIndex = rowMeta.getFieldIndex(condition.getKey());
            if (fieldIndex < 0 || !Objects.equals(rowX.get(fieldIndex), condition.getValue())) {
                return false;
            }
        }
        return true;
    }
}
