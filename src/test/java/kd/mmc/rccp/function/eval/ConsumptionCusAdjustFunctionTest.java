/*
 * Checks that ConsumptionCusAdjustFunction applies delete and priority adjustments to the
 * consumption rows of one group during Rows.reduce. Each adjustment gives product type, product
 * id, resource type, resource id and replace number, followed by a number. The ids are given as
 * text, and the expected result shows that they match rows holding the same ids as longs.
 */
package kd.mmc.rccp.function.eval;

import static kd.bos.algo.DataType.IntegerType;
import static kd.bos.algo.DataType.LongType;
import static kd.bos.algo.DataType.StringType;
import static kd.mmc.rccp.function.eval.Rows.meta;
import static kd.mmc.rccp.function.eval.Rows.reduce;
import static kd.mmc.rccp.function.eval.Rows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.mmc.rccp.common.entity.ConsumptionGroupDeleteAdjustment;
import kd.mmc.rccp.common.entity.ConsumptionGroupPriorityAdjustment;

class ConsumptionCusAdjustFunctionTest {

    private static final RowMeta META = meta("cos_producttype", StringType, "cos_productid", LongType,
            "cos_entryentity_resourcetype", StringType, "cos_entryentity_resourceid", LongType,
            "cos_entryentity_repalaceno", StringType, "cos_entryentity_replacepriority", IntegerType);

    /**
     * Only the resource id and the priority vary; every row shares product type M, product 501,
     * resource type WC and replace number G1.
     */
    private static RowX consumption(long resourceId, int priority) {
        return row(META, "cos_producttype", "M", "cos_productid", 501L, "cos_entryentity_resourcetype", "WC",
                "cos_entryentity_resourceid", resourceId, "cos_entryentity_repalaceno", "G1",
                "cos_entryentity_replacepriority", priority);
    }

    @Test
    void deletesOneRowAndReplacesAnothersPriority() {
        ConsumptionCusAdjustFunction function = new ConsumptionCusAdjustFunction(
                Collections.singletonList(new ConsumptionGroupDeleteAdjustment("M", "501", "WC", "11", "G1", 1)),
                Collections.singletonList(new ConsumptionGroupPriorityAdjustment("M", "501", "WC", "12", "G1", 1)));

        // Row 11 is removed, and row 12's priority goes from 2 to the adjustment's 1. Row 13
        // passes through unchanged, and input order is kept.
        Rows.Result out = reduce(function, META, consumption(11, 1), consumption(12, 2), consumption(13, 3));

        assertEquals(2, out.rows.size());
        assertEquals(12L, out.get(0, "cos_entryentity_resourceid"));
        assertEquals(1, out.get(0, "cos_entryentity_replacepriority"));
        assertEquals(13L, out.get(1, "cos_entryentity_resourceid"));
        assertEquals(3, out.get(1, "cos_entryentity_replacepriority"));
    }
}
