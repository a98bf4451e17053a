// Stand-in for the host platform's data set engine, written from this project's calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Joins two data sets on key pairs. Keys are equal when both are null or their values are equal
 * (numbers by value, a number and its numeric text too). An outer join's missing side reads as nulls.
 */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    /** Pairs of {left field index, right field index}. */
    private final List<int[]> keys = new ArrayList<>();
    private List<String[]> leftItems;
    private List<String[]> rightItems;
    private List<String[]> items;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new int[] {left.meta.requireIndex(leftField), right.meta.requireIndex(rightField)});
        return this;
    }

    /**
     * Left items read the left row's fields, right items the right row's; a field that one side lacks
     * is read from the other side.
     */
    public JoinDataSet select(String[] leftItems, String[] rightItems) {
        this.leftItems = Arrays.stream(leftItems).map(Expression::item).toList();
        this.rightItems = Arrays.stream(rightItems).map(Expression::item).toList();
        this.items = null;
        return this;
    }

    /** Each item reads a field from the left row when the left has that field, else from the right row. */
    public JoinDataSet select(String[] items) {
        this.items = Arrays.stream(items).map(Expression::item).toList();
        this.leftItems = null;
        this.rightItems = null;
        return this;
    }

    public DataSet finish() {
        if (items == null && leftItems == null) {
            List<String> leftNames = Arrays.asList(left.meta.getFieldNames());
            select(left.meta.getFieldNames(), Arrays.stream(right.meta.getFieldNames())
                    .filter(name -> !leftNames.contains(name)).toArray(String[]::new));
        }
        List<String[]> all = new ArrayList<>();
        List<Function<Object[][], Function<String, Object>>> readers = new ArrayList<>();
        List<DataType> declared = new ArrayList<>();
        if (items != null) {
            for (String[] item : items) {
                add(item, 0, all, readers, declared);
            }
        } else {
            for (String[] item : leftItems) {
                add(item, 0, all, readers, declared);
            }
            for (String[] item : rightItems) {
                add(item, 1, all, readers, declared);
            }
        }
        Expression[] exprs = all.stream().map(item -> Expression.parse(item[0])).toArray(Expression[]::new);
        List<Object[]> out = new ArrayList<>();
        for (Object[][] pair : pairs()) {
            Object[] values = new Object[exprs.length];
            for (int i = 0; i < exprs.length; i++) {
                values[i] = exprs[i].eval(readers.get(i).apply(pair));
            }
            out.add(values);
        }
        return DataSet.build(all.stream().map(item -> item[1]).toArray(String[]::new),
                declared.toArray(DataType[]::new), out);
    }

    private void add(String[] item, int side, List<String[]> all,
                     List<Function<Object[][], Function<String, Object>>> readers, List<DataType> declared) {
        all.add(item);
        readers.add(pair -> name -> read(pair, name, side));
        DataType t = DataSet.declaredType(side == 0 ? left.meta : right.meta, item[0]);
        declared.add(t != null ? t : DataSet.declaredType(side == 0 ? right.meta : left.meta, item[0]));
    }

    /** A field of the given side's row, or of the other side's row when the given side lacks it. */
    private Object read(Object[][] pair, String name, int side) {
        RowMeta[] metas = {left.meta, right.meta};
        for (int s : new int[] {side, 1 - side}) {
            int index = metas[s].indexOf(name);
            if (index >= 0) {
                return pair[s] == null ? null : pair[s][index];
            }
        }
        throw new IllegalArgumentException("Unknown field '" + name + "'; left fields: "
                + Arrays.toString(left.meta.getFieldNames()) + ", right fields: "
                + Arrays.toString(right.meta.getFieldNames()));
    }

    /**
     * The matching {left row, right row} pairs. The outer side (right for RIGHT, else left) is walked
     * in order, its matches in the other side's order; an unmatched outer row pairs with null unless INNER.
     */
    private List<Object[][]> pairs() {
        boolean rightOuter = type == JoinType.RIGHT;
        DataSet outer = rightOuter ? right : left;
        DataSet inner = rightOuter ? left : right;
        int outerSide = rightOuter ? 1 : 0;
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] row : inner.rows) {
            index.computeIfAbsent(hashKey(row, 1 - outerSide), k -> new ArrayList<>()).add(row);
        }
        List<Object[][]> pairs = new ArrayList<>();
        for (Object[] o : outer.rows) {
            boolean matched = false;
            for (Object[] i : index.getOrDefault(hashKey(o, outerSide), List.of())) {
                if (matches(o, i, outerSide)) {
                    matched = true;
                    pairs.add(rightOuter ? new Object[][] {i, o} : new Object[][] {o, i});
                }
            }
            if (!matched && type != JoinType.INNER) {
                pairs.add(rightOuter ? new Object[][] {null, o} : new Object[][] {o, null});
            }
        }
        return pairs;
    }

    private List<Object> hashKey(Object[] row, int side) {
        List<Object> key = new ArrayList<>(keys.size());
        for (int[] k : keys) {
            key.add(Values.joinHash(row[k[side]]));
        }
        return key;
    }

    private boolean matches(Object[] outerRow, Object[] innerRow, int outerSide) {
        for (int[] k : keys) {
            if (!Values.keyEquals(outerRow[k[outerSide]], innerRow[k[1 - outerSide]])) {
                return false;
            }
        }
        return true;
    }
}
