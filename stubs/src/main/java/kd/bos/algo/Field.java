/*
 * Stand-in for the host platform, which is not rebuilt here: only the members that this project
 * calls, doing their plain work.
 */
package kd.bos.algo;

public class Field {
    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }
}
