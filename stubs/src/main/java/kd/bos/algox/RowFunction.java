/*
 * Stand-in for the host platform, which is not rebuilt here: only the members that this project
 * calls, doing their plain work.
 */
package kd.bos.algox;

import kd.bos.algo.RowMeta;

/** What the three kinds of function share: the engine hands in the source meta before a call. */
abstract class RowFunction {
    private RowMeta sourceRowMeta;

    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public abstract RowMeta getResultRowMeta();
}
