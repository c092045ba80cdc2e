/*
 * Numbers the rows of each group 1, 2, 3 and so on, in the order the group iterates them, and
 * appends that number as an integer priority column. The ranking therefore depends entirely on how
 * rows are ordered within each group when they arrive.
 */
package kd.mmc.rccp.function.eval;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.mmc.rccp.common.utils.RowXUtil;

/**
 * 优先级模型算子
 */
public class PriorityModelReduceFunction extends GroupReduceFunction {

    private static List<Field> NEW_FIELDS = new ArrayList<>();

    static {
        NEW_FIELDS.add(new Field("rccp_demand_priority", DataType.IntegerType));
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Restarts at 1 for every group.
        int priority = 1;
        for (RowX rowX : iterable) {
            collector.collect(RowXUtil.addField(rowX, getSourceRowMeta(), new Object[]{priority++}));
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return RowXUtil.addField(getSourceRowMeta(), NEW_FIELDS);
    }
}
