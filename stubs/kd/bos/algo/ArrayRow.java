// Stand-in for the host platform's data set engine, written from this project's calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.function.Function;

/** A {@link Row} over one stored value array. */
final class ArrayRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    ArrayRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Long getLong(String field) {
        return read(field, Values::toLong);
    }

    @Override
    public String getString(String field) {
        return read(field, v -> v instanceof BigDecimal ? ((BigDecimal) v).toPlainString()
                : v == null ? null : String.valueOf(v));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return read(field, Values::decimal);
    }

    private <T> T read(String field, Function<Object, T> conversion) {
        Object value = values[meta.requireIndex(field)];
        try {
            return conversion.apply(value);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Field '" + field + "': " + e.getMessage(), e);
        }
    }
}
