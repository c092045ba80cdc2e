package kd.mmc.rccp.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * 行数据扩展字段工具
 */
public class RowXUtil {

    /**
     * A new row holding a copy of the row's values for the meta's fields, then the given values.
     * Later changes to the source row do not reach the new one.
     */
    public static RowX addField(RowX rowX, RowMeta rowMeta, Object[] values) {
        int count = rowMeta.getFields().length;
        Object[] newValues = Arrays.copyOf(rowX.values(), count + values.length);
        System.arraycopy(values, 0, newValues, count, values.length);
        return new RowX(newValues);
    }

    /**
     * A new meta with the fields appended in order.
     */
    public static RowMeta addField(RowMeta rowMeta, List<Field> fields) {
        List<Field> newFields = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
        newFields.addAll(fields);
        return new RowMeta(newFields.toArray(new Field[0]));
    }
}
