/*
 * Stand-in for the host platform, which is not rebuilt here: only the members that this project
 * calls, doing their plain work.
 */
package kd.bos.algox;

public abstract class FlatMapFunction extends RowFunction {
    public abstract void flatMap(RowX rowX, Collector collector);
}
