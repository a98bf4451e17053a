// Stand-in for the host platform's data set engine, written from this project's calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups a data set by key fields and collects aggregates. {@link #finish()} gives one row per
 * key combination in first-seen order: the keys, then the aggregates in the order they were asked.
 */
public class GroupbyDataSet {
    private final DataSet source;
    private final int[] keys;
    private final List<Aggregate> aggregates = new ArrayList<>();

    private enum Kind { SUM, MAX, COUNT, MAXP }

    /** field: the summed/compared field; value: the field whose value maxP reports. */
    private record Aggregate(Kind kind, int field, int value, String name, DataType type) {
    }

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            this.keys[i] = source.meta.requireIndex(keys[i]);
        }
    }

    /** Sum as BigDecimal, skipping nulls; null when every value is null. */
    public GroupbyDataSet sum(String field) {
        int index = source.meta.requireIndex(field);
        aggregates.add(new Aggregate(Kind.SUM, index, index, nameOf(index), DataType.BigDecimalType));
        return this;
    }

    /** Largest value, skipping nulls; null when every value is null. */
    public GroupbyDataSet max(String field) {
        int index = source.meta.requireIndex(field);
        aggregates.add(new Aggregate(Kind.MAX, index, index, nameOf(index), typeOf(index)));
        return this;
    }

    /** Number of rows, as Long, in a field named by the alias. */
    public GroupbyDataSet count(String alias) {
        aggregates.add(new Aggregate(Kind.COUNT, -1, -1, alias, DataType.LongType));
        return this;
    }

    /** The valueField of the row with the largest orderField (first such row on ties). */
    public GroupbyDataSet maxP(String orderField, String valueField) {
        int order = source.meta.requireIndex(orderField);
        int value = source.meta.requireIndex(valueField);
        aggregates.add(new Aggregate(Kind.MAXP, order, value, nameOf(value), typeOf(value)));
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows) {
            List<Object> key = new ArrayList<>(keys.length);
            for (int k : keys) {
                key.add(Values.groupKey(row[k]));
            }
            groups.computeIfAbsent(key, x -> new ArrayList<>()).add(row);
        }
        List<Object[]> out = new ArrayList<>(groups.size());
        for (List<Object[]> group : groups.values()) {
            Object[] values = new Object[keys.length + aggregates.size()];
            for (int i = 0; i < keys.length; i++) {
                values[i] = group.get(0)[keys[i]];
            }
            for (int i = 0; i < aggregates.size(); i++) {
                values[keys.length + i] = aggregate(aggregates.get(i), group);
            }
            out.add(values);
        }
        int width = keys.length + aggregates.size();
        String[] names = new String[width];
        DataType[] types = new DataType[width];
        for (int i = 0; i < keys.length; i++) {
            names[i] = nameOf(keys[i]);
            types[i] = typeOf(keys[i]);
        }
        for (int i = 0; i < aggregates.size(); i++) {
            names[keys.length + i] = aggregates.get(i).name;
            types[keys.length + i] = aggregates.get(i).type;
        }
        return DataSet.build(names, types, out);
    }

    private static Object aggregate(Aggregate a, List<Object[]> group) {
        switch (a.kind) {
            case COUNT:
                return (long) group.size();
            case SUM: {
                BigDecimal sum = null;
                for (Object[] row : group) {
                    BigDecimal d = Values.decimal(row[a.field]);
                    sum = d == null ? sum : sum == null ? d : sum.add(d);
                }
                return sum;
            }
            default: {
                Object[] best = null;
                for (Object[] row : group) {
                    Object v = row[a.field];
                    if (v != null && (best == null || Values.sortCompare(v, best[a.field]) > 0)) {
                        best = row;
                    }
                }
                return best == null ? null : best[a.value];
            }
        }
    }

    private String nameOf(int index) {
        return source.meta.field(index).getName();
    }

    private DataType typeOf(int index) {
        return source.meta.field(index).getDataType();
    }
}
