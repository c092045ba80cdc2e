/*
 * Stand-in for the host platform, which is not rebuilt here: only the members that this project
 * calls, doing their plain work.
 */
package kd.bos.algo;

public enum DataType {
    IntegerType, LongType, BigDecimalType, StringType, DateType, BooleanType
}
