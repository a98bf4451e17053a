// Stand-in for the host platform's query service, written from this project's calls.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Expression;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Queries the {@link DataStore}: one row per record, or one per entry row when the query names
 * an entry collection; select items are expressions over property paths.
 */
public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = select(entityName, selectFields, filters, orderBy, names);
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            Object first = null;
            for (Object[] row : rows) {
                if (row[i] != null) {
                    first = row[i];
                    break;
                }
            }
            fields[i] = new Field(names.get(i), first == null ? DataType.AnyType : DataType.of(first));
        }
        return Algo.create(algoKey).createDataSet(rows, new RowMeta(fields));
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = select(entityName, selectFields, filters, null, names);
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Object[] row : rows) {
            DynamicObject object = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                object.set(names.get(i), row[i]);
            }
            result.add(object);
        }
        return result;
    }

    /** The selected, filtered and ordered rows; fills {@code names} with the output names. */
    private static List<Object[]> select(String entityName, String selectFields, QFilter[] filters, String orderBy,
            List<String> names) {
        // Rows are built in memory from the DataStore's records, whereas the platform's query
        // service runs the select, filters and order against the database through its ORM.
        List<DynamicObject> records = DataStore.list(entityName);
        List<Expression> expressions = new ArrayList<>();
        Set<String> paths = new LinkedHashSet<>();
        for (String[] item : Expression.splitItems(selectFields == null ? "" : selectFields)) {
            if (item[0] == null || item[0].trim().isEmpty()) {
                continue;
            }
            Expression expression = Expression.parse(item[0].trim());
            expressions.add(expression);
            names.add(item[1]);
            paths.addAll(expression.fieldNames());
        }
        List<QFilter> filterList = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    filterList.add(filter);
                    filter.test(path -> {
                        paths.add(path);
                        return null;
                    });
                }
            }
        }
        List<String[]> orders = new ArrayList<>();
        if (orderBy != null) {
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                if (!words[0].isEmpty()) {
                    orders.add(words);
                    paths.add(words[0]);
                }
            }
        }
        String entry = entryCollection(records, paths);

        List<Object[]> rows = new ArrayList<>();
        List<Object[]> sortKeys = new ArrayList<>();
        for (DynamicObject record : records) {
            List<DynamicObject> entries = new ArrayList<>();
            Object collection = entry == null ? null : record.get(entry);
            if (collection instanceof DynamicObjectCollection) {
                entries.addAll((DynamicObjectCollection) collection);
            }
            if (entries.isEmpty()) {
                entries.add(null);
            }
            for (DynamicObject entryRow : entries) {
                Function<String, Object> resolver = path -> value(record, entry, entryRow, path);
                if (!filterList.stream().allMatch(f -> f.test(resolver))) {
                    continue;
                }
                Object[] row = new Object[expressions.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = expressions.get(i).eval(resolver);
                }
                Object[] key = new Object[orders.size()];
                for (int i = 0; i < key.length; i++) {
                    int index = names.indexOf(orders.get(i)[0]);
                    key[i] = index >= 0 ? row[index] : resolver.apply(orders.get(i)[0]);
                }
                rows.add(row);
                sortKeys.add(key);
            }
        }
        if (orders.isEmpty()) {
            return rows;
        }
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            positions.add(i);
        }
        positions.sort((x, y) -> {
            for (int i = 0; i < orders.size(); i++) {
                int c = compare(sortKeys.get(x)[i], sortKeys.get(y)[i]);
                if (c != 0) {
                    boolean descending = orders.get(i).length > 1 && "desc".equalsIgnoreCase(orders.get(i)[1]);
                    return descending ? -c : c;
                }
            }
            return 0;
        });
        List<Object[]> sorted = new ArrayList<>();
        positions.forEach(p -> sorted.add(rows.get(p)));
        return sorted;
    }

    /** The first named path whose first segment holds an entry collection in the records. */
    private static String entryCollection(List<DynamicObject> records, Set<String> paths) {
        for (String path : paths) {
            String first = path.split("\\.")[0];
            for (DynamicObject record : records) {
                if (record.get(first) instanceof DynamicObjectCollection) {
                    return first;
                }
            }
        }
        return null;
    }

    private static Object value(DynamicObject record, String entry, DynamicObject entryRow, String path) {
        if (entry != null && path.equals(entry)) {
            return entryRow == null ? null : entryRow.getPkValue();
        }
        if (entry != null && path.startsWith(entry + ".")) {
            return entryRow == null ? null : DataStore.resolve(entryRow, path.substring(entry.length() + 1));
        }
        return DataStore.resolve(record, path);
    }

    /** Ascending order with nulls first: numbers by value, dates by time, other values as text. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return Comparator.<String>naturalOrder().compare(String.valueOf(a), String.valueOf(b));
    }
}
