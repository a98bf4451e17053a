// Stand-in for the host platform's data set engine, written from this project's calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** The value types a field can hold; {@link #AnyType} stands for unknown (e.g. all nulls). */
public final class DataType {
    public static final DataType StringType = new DataType();
    public static final DataType LongType = new DataType();
    public static final DataType IntegerType = new DataType();
    public static final DataType BigDecimalType = new DataType();
    public static final DataType BooleanType = new DataType();
    public static final DataType DateType = new DataType();
    public static final DataType AnyType = new DataType();

    private DataType() {
    }

    /** Infers the type of a Java value; null gives AnyType. */
    public static DataType of(Object value) {
        if (value instanceof String) {
            return StringType;
        } else if (value instanceof Long) {
            return LongType;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return IntegerType;
        } else if (value instanceof BigDecimal || value instanceof Number) {
            return BigDecimalType;
        } else if (value instanceof Boolean) {
            return BooleanType;
        } else if (value instanceof Date) {
            return DateType;
        }
        return AnyType;
    }
}
