// Stand-in for the host platform: the column types a RowMeta can declare.
package kd.bos.algo;

public enum DataType {
    StringType,
    LongType,
    BigDecimalType
}
