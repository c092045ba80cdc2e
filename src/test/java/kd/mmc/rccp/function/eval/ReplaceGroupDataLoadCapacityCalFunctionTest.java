/*
 * Reduces four demand rows as one group through the replace-group capacity function, then checks
 * two things: each row's day supply in seconds, and the replace-group JSON attached to all of the
 * rows. One rule overrides a resource's seconds and one row is marked to stop, so unit conversion,
 * override and stop are covered together.
 */
package kd.mmc.rccp.function.eval;

import static kd.mmc.rccp.function.eval.Rows.CONFIG;
import static kd.mmc.rccp.function.eval.Rows.EVALUATED;
import static kd.mmc.rccp.function.eval.Rows.assertDecimal;
import static kd.mmc.rccp.function.eval.Rows.day;
import static kd.mmc.rccp.function.eval.Rows.evaluated;
import static kd.mmc.rccp.function.eval.Rows.reduce;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.util.JSONUtils;
import kd.mmc.rccp.common.entity.ReplaceGroupData;
import kd.mmc.rccp.common.eval.simulate.SimulateOverrideMatcher;

class ReplaceGroupDataLoadCapacityCalFunctionTest {

    @Test
    void givesSupplySecondsAndTheGroupsReplaceDataToEveryRow() throws IOException {
        SimulateOverrideMatcher matcher = new SimulateOverrideMatcher();
        matcher.addRule(Collections.singletonMap("cap_resourcenumber", "R3"),
                Collections.singletonMap("capacitySeconds", new BigDecimal("5000")));

        Rows.Result out = reduce(new ReplaceGroupDataLoadCapacityCalFunction(CONFIG, matcher), EVALUATED,
                evaluated("R1", "8", "5", "cos_entryentity_repalaceno", "G1", "cos_entryentity_replacepriority", 1),
                evaluated("R2", "30", "5", "cap_entryentity_timeunit", "minute", "cos_entryentity_repalaceno", "G1",
                        "cos_entryentity_replacepriority", 2, "cos_entryentity_replacestratege", "B"),
                evaluated("R3", "8", "5"),
                evaluated("R4", "8", "5", "rccp_is_continue_cal", false));

        // R1 has 8 hours, and 8 × 3600 = 28800 seconds; R2's capacity unit is minute, so its 30
        // becomes 30 × 60 = 1800.
        assertDecimal("28800", out.get(0, "rccp_resource_total_capacity"));
        assertDecimal("1800", out.get(1, "rccp_resource_total_capacity"));
        // R3 takes the rule's 5000 in place of its 8 hours; R4 has rccp_is_continue_cal false and
        // gets 0.
        assertDecimal("5000", out.get(2, "rccp_resource_total_capacity"));
        assertDecimal("0", out.get(3, "rccp_resource_total_capacity"));
        Object json = out.get(0, "rccp_product_replace_groups");
        for (int i = 1; i < 4; i++) {
            assertEquals(json, out.get(i, "rccp_product_replace_groups"));
        }
        // Only R1 and R2 carry a replace group number, so the list has two entries, with R2
        // second.
        List<ReplaceGroupData> groups = JSONUtils.cast((String) json, List.class, ReplaceGroupData.class);
        assertEquals(2, groups.size());
        ReplaceGroupData second = groups.get(1);
        assertEquals("R2", second.getResourceNumber());
        assertEquals("G1", second.getAlternativeGroup());
        assertEquals(2, second.getAlternativePriority());
        // evaluated takes the id from the resource number, so R2 gives 2.
        assertEquals(2L, second.getResourceId());
        assertEquals(day("2026-01-05"), second.getEvalDate());
        assertEquals(true, second.isContinueCal());
        assertDecimal("1800", second.getDayActualSupplySeconds());
        // The cost time is one hour a unit in seconds, not multiplied by the order quantity of 5.
        assertDecimal("3600", second.getCostTime());
    }
}
