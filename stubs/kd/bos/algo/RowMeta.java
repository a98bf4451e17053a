// Stand-in for the host platform's data set engine, written from this project's calls.
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/** The ordered fields of a data set. Names match exactly, else case-insensitively. */
public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> exact = new HashMap<>();
    private final Map<String, Integer> folded = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < this.fields.length; i++) {
            String name = this.fields[i].getName();
            exact.putIfAbsent(name, i);
            folded.putIfAbsent(name.toLowerCase(Locale.ROOT), i);
        }
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public Field[] getFields() {
        return fields.clone();
    }

    int size() {
        return fields.length;
    }

    Field field(int index) {
        return fields[index];
    }

    /** The index of a field, or -1 when there is none. */
    int indexOf(String name) {
        Integer i = exact.get(name);
        if (i == null && name != null) {
            i = folded.get(name.toLowerCase(Locale.ROOT));
        }
        return i == null ? -1 : i;
    }

    int requireIndex(String name) {
        int i = indexOf(name);
        if (i < 0) {
            throw unknown(name);
        }
        return i;
    }

    IllegalArgumentException unknown(String name) {
        return new IllegalArgumentException("Unknown field '" + name + "'; available fields: "
                + Arrays.toString(getFieldNames()));
    }

    /** Reads fields of one row by name; a null row reads as all nulls (the missing side of a join). */
    Function<String, Object> reader(Object[] values) {
        return name -> {
            int i = requireIndex(name);
            return values == null ? null : values[i];
        };
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
