/*
 * Checks that the simulate-override map function replaces field values on rows the matcher's rule
 * selects and leaves other rows as they came.
 */
package kd.mmc.rccp.function.eval;

import static kd.bos.algo.DataType.BigDecimalType;
import static kd.bos.algo.DataType.StringType;
import static kd.mmc.rccp.function.eval.Rows.map;
import static kd.mmc.rccp.function.eval.Rows.meta;
import static kd.mmc.rccp.function.eval.Rows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.RowMeta;
import kd.mmc.rccp.common.eval.simulate.SimulateOverrideMatcher;

class SimulateOverrideMapFunctionTest {

    @Test
    void overridesTheFieldsOfAMatchingRowOnly() {
        RowMeta meta = meta("cap_resourcenumber", StringType, "cap_entryentity_dayactualworkhours", BigDecimalType);
        Map<String, Object> overrides = new HashMap<>();
        overrides.put("cap_entryentity_dayactualworkhours", new BigDecimal("2"));
        // capacitySeconds is not a field of this meta, so the override must not add it as a value.
        overrides.put("capacitySeconds", new BigDecimal("3600"));
        SimulateOverrideMatcher matcher = new SimulateOverrideMatcher();
        matcher.addRule(Collections.singletonMap("cap_resourcenumber", "R2"), overrides);

        Rows.Result out = map(new SimulateOverrideMapFunction(matcher), meta,
                row(meta, "cap_resourcenumber", "R2", "cap_entryentity_dayactualworkhours", new BigDecimal("8")),
                row(meta, "cap_resourcenumber", "R1", "cap_entryentity_dayactualworkhours", new BigDecimal("8")));

        // assertEquals on BigDecimal also compares scale, so the override's 2 must come through
        // unchanged.
        assertEquals(new BigDecimal("2"), out.get(0, "cap_entryentity_dayactualworkhours"));
        // The row still has two values: the override with no matching field is dropped.
        assertEquals(2, out.rows.get(0).values().length);
        // R1 matches no rule and keeps its 8.
        assertEquals(new BigDecimal("8"), out.get(1, "cap_entryentity_dayactualworkhours"));
    }
}
