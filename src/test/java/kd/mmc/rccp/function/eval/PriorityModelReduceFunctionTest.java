/*
 * Checks that PriorityModelReduceFunction keeps a group's rows in input order and gives each one a
 * rccp_demand_priority counting up from 1.
 */
package kd.mmc.rccp.function.eval;

import static kd.bos.algo.DataType.StringType;
import static kd.mmc.rccp.function.eval.Rows.meta;
import static kd.mmc.rccp.function.eval.Rows.reduce;
import static kd.mmc.rccp.function.eval.Rows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.algo.RowMeta;

class PriorityModelReduceFunctionTest {

    @Test
    void numbersTheRowsOfAGroupInOrder() {
        RowMeta meta = meta("req_billno", StringType);
        // The input meta holds only the bill number; the priority field is added to the output
        // rows.
        Rows.Result out = reduce(new PriorityModelReduceFunction(), meta,
                row(meta, "req_billno", "MO-1"), row(meta, "req_billno", "MO-2"), row(meta, "req_billno", "MO-3"));

        assertEquals(3, out.rows.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("MO-" + (i + 1), out.get(i, "req_billno"));
            assertEquals(i + 1, out.get(i, "rccp_demand_priority"));
        }
    }
}
