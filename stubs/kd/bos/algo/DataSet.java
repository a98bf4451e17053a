// Stand-in for the host platform's data set engine, written from this project's calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/**
 * An in-memory data set: a row meta and a list of value arrays. Iterating does not consume it,
 * and every operation returns a new data set, leaving the receiver as it was.
 */
public class DataSet implements Iterable<Row> {
    final RowMeta meta;
    /** Never modified once built; value arrays are shared between data sets and never written. */
    final List<Object[]> rows;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new ArrayRow(meta, it.next());
            }
        };
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows));
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet select(String items) {
        return project(Expression.splitItems(items));
    }

    /** Each element is one item, possibly with an alias ("rate as plexrate", "org.name orgtext"). */
    public DataSet select(String[] items) {
        return project(Arrays.stream(items).map(Expression::item).toList());
    }

    private DataSet project(List<String[]> items) {
        int n = items.size();
        Expression[] exprs = new Expression[n];
        String[] names = new String[n];
        DataType[] declared = new DataType[n];
        for (int i = 0; i < n; i++) {
            exprs[i] = Expression.parse(items.get(i)[0]);
            names[i] = items.get(i)[1];
            declared[i] = declaredType(meta, items.get(i)[0]);
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Function<String, Object> fields = meta.reader(row);
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = exprs[i].eval(fields);
            }
            out.add(values);
        }
        return build(names, declared, out);
    }

    public DataSet filter(String condition) {
        Expression e = Expression.parse(condition);
        return new DataSet(meta, rows.stream().filter(r -> Expression.isTrue(e.eval(meta.reader(r)))).toList());
    }

    /** One data set per condition (a row goes to each it meets), plus the rows meeting none if asked. */
    public DataSet[] splitByFilter(String[] conditions, boolean others) {
        int n = conditions.length;
        Expression[] exprs = Arrays.stream(conditions).map(Expression::parse).toArray(Expression[]::new);
        List<List<Object[]>> parts = new ArrayList<>();
        for (int i = 0; i <= n; i++) {
            parts.add(new ArrayList<>());
        }
        for (Object[] row : rows) {
            boolean matched = false;
            for (int i = 0; i < n; i++) {
                if (Expression.isTrue(exprs[i].eval(meta.reader(row)))) {
                    parts.get(i).add(row);
                    matched = true;
                }
            }
            if (!matched) {
                parts.get(n).add(row);
            }
        }
        return parts.subList(0, others ? n + 1 : n).stream().map(p -> new DataSet(meta, p)).toArray(DataSet[]::new);
    }

    public DataSet addField(String expr, String name) {
        return compute(new String[] {name}, new String[] {expr}, false);
    }

    public DataSet addFields(String[] exprs, String[] names) {
        return compute(names, exprs, false);
    }

    public DataSet updateField(String name, String expr) {
        return compute(new String[] {name}, new String[] {expr}, true);
    }

    public DataSet updateFields(String[] names, String[] exprs) {
        return compute(names, exprs, true);
    }

    /**
     * Sets each named field to its expression, all evaluated on the row as it was before the call.
     * An existing field keeps its position; a new one is appended (unless it must exist).
     */
    private DataSet compute(String[] names, String[] exprs, boolean mustExist) {
        if (names.length != exprs.length) {
            throw new IllegalArgumentException(names.length + " field names for " + exprs.length + " expressions");
        }
        List<Field> fields = new ArrayList<>(Arrays.asList(meta.getFields()));
        int[] target = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            int index = meta.indexOf(names[i]);
            if (index < 0 && mustExist) {
                throw meta.unknown(names[i]);
            }
            for (int j = meta.size(); index < 0 && j < fields.size(); j++) {
                index = fields.get(j).getName().equals(names[i]) ? j : -1;
            }
            if (index < 0) {
                fields.add(new Field(names[i], DataType.AnyType));
                index = fields.size() - 1;
            }
            target[i] = index;
        }
        // An expression may carry its own alias ("case ... end pl_original"); the given name wins.
        Expression[] parsed = Arrays.stream(exprs).map(e -> Expression.parse(Expression.item(e)[0]))
                .toArray(Expression[]::new);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Function<String, Object> reader = meta.reader(row);
            Object[] values = Arrays.copyOf(row, fields.size());
            for (int i = 0; i < parsed.length; i++) {
                values[target[i]] = parsed[i].eval(reader);
            }
            out.add(values);
        }
        String[] outNames = new String[fields.size()];
        DataType[] declared = new DataType[fields.size()];
        Set<Integer> computed = new HashSet<>();
        Arrays.stream(target).forEach(computed::add);
        for (int i = 0; i < fields.size(); i++) {
            outNames[i] = fields.get(i).getName();
            declared[i] = fields.get(i).getDataType();
        }
        return build(outNames, declared, out, computed);
    }

    public DataSet removeFields(String[] names) {
        Set<Integer> dropped = new HashSet<>();
        for (String name : names) {
            dropped.add(meta.requireIndex(name));
        }
        int[] kept = java.util.stream.IntStream.range(0, meta.size()).filter(i -> !dropped.contains(i)).toArray();
        Field[] fields = Arrays.stream(kept).mapToObj(meta::field).toArray(Field[]::new);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            out.add(Arrays.stream(kept).mapToObj(i -> row[i]).toArray());
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** Drops repeated rows (numbers equal by value), keeping the first of each. */
    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (seen.add(Arrays.stream(row).map(Values::groupKey).toList())) {
                out.add(row);
            }
        }
        return new DataSet(meta, out);
    }

    /** Appends the other's rows by position under this data set's fields. */
    public DataSet union(DataSet other) {
        if (other.meta.size() != meta.size()) {
            throw new IllegalArgumentException("Cannot union data sets with different field counts: "
                    + Arrays.toString(meta.getFieldNames()) + " and " + Arrays.toString(other.meta.getFieldNames()));
        }
        Field[] fields = meta.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getDataType() == DataType.AnyType) {
                fields[i] = new Field(fields[i].getName(), other.meta.field(i).getDataType());
            }
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.addAll(other.rows);
        return new DataSet(new RowMeta(fields), out);
    }

    /** Stable ascending sort, nulls first; a field may end in " desc" or " asc". */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String spec : fields) {
            String[] parts = spec.trim().split("\\s+");
            boolean descending = parts.length == 2 && parts[1].toLowerCase(Locale.ROOT).equals("desc");
            if (parts.length > 2 || parts.length == 2 && !descending && !parts[1].equalsIgnoreCase("asc")) {
                throw new IllegalArgumentException("Bad order item '" + spec + "'");
            }
            int index = meta.requireIndex(parts[0]);
            Comparator<Object[]> byField = (a, b) -> Values.sortCompare(a[index], b[index]);
            order = order.thenComparing(descending ? byField.reversed() : byField);
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(order);
        return new DataSet(meta, out);
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    public JoinDataSet rightJoin(DataSet other) {
        return join(other, JoinType.RIGHT);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    /** The type of a plain field reference in the meta, or null for any other expression. */
    static DataType declaredType(RowMeta meta, String expr) {
        int index = meta.indexOf(expr.trim());
        return index < 0 ? null : meta.field(index).getDataType();
    }

    /** A data set whose field types come from each column's first non-null value, else the declared type. */
    static DataSet build(String[] names, DataType[] declared, List<Object[]> rows) {
        return build(names, declared, rows, null);
    }

    /** As above, but only the columns in {@code infer} (all when null) take their type from the values. */
    private static DataSet build(String[] names, DataType[] declared, List<Object[]> rows, Set<Integer> infer) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            DataType type = null;
            for (int r = 0; type == null && r < rows.size() && (infer == null || infer.contains(i)); r++) {
                Object value = rows.get(r)[i];
                type = value == null ? null : DataType.of(value);
            }
            fields[i] = new Field(names[i], type != null ? type : declared[i]);
        }
        return new DataSet(new RowMeta(fields), rows);
    }
}
