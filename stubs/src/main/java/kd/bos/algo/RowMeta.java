/*
 * Stand-in for the host platform, which is not rebuilt here: only the members that this project
 * calls, doing their plain work.
 */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(Field... fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            indexes.putIfAbsent(fields[i].getName(), i);
        }
    }

    /** The meta's own array: RowXUtil reads it for every row it copies. */
    public Field[] getFields() {
        return fields;
    }

    /** The field's position, or -1 when the meta has no field of that name. */
    public int getFieldIndex(String name) {
        Integer index = indexes.get(name);
        return index != null ? index : -1;
    }
}
