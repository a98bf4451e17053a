// Stand-in for the host platform's query filter, written from this project's calls.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One condition plus the filters joined to it with and/or, combined left to right in the order
 * they were joined; a joined filter keeps its own joins as one group.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> joins = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter other) {
        joins.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        joins.add(new Object[] {"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Evaluates against a row: {@code values} gives a property path's value. Every condition is
     * evaluated (no short cut), so a recording function sees every property the filter names.
     */
    public boolean test(Function<String, Object> values) {
        // Evaluates the filter in memory against a row, whereas the platform's QFilter is turned
        // into SQL conditions that the database runs.
        boolean result = testOwn(values.apply(property));
        for (Object[] join : joins) {
            boolean next = ((QFilter) join[1]).test(values);
            result = "and".equals(join[0]) ? result && next : result || next;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(ownText());
        boolean hasOr = false;
        for (Object[] join : joins) {
            QFilter other = (QFilter) join[1];
            if ("and".equals(join[0]) && hasOr) {
                text.insert(0, '(').append(')');
                hasOr = false;
            }
            hasOr |= "or".equals(join[0]);
            String otherText = other.toString();
            text.append(' ').append(join[0]).append(' ')
                .append(other.hasOr() ? "(" + otherText + ")" : otherText);
        }
        return text.toString();
    }

    private boolean hasOr() {
        return joins.stream().anyMatch(join -> "or".equals(join[0]));
    }

    private boolean testOwn(Object rowValue) {
        Object actual = plain(rowValue);
        switch (cp) {
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            default:
                break;
        }
        if (actual == null) {
            return false;
        }
        switch (cp) {
            case "in":
                return values().stream().anyMatch(v -> compare(actual, v) == 0);
            case "not in":
                return values().stream().noneMatch(v -> compare(actual, v) == 0);
            case "like":
                return value != null && like(actual, value);
            case "not like":
                return value != null && !like(actual, value);
            default:
                break;
        }
        Integer c = value == null ? null : compare(actual, value);
        if (c == null) {
            return false;
        }
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            default:
                throw new IllegalArgumentException("Unsupported compare operator: " + cp);
        }
    }

    /** The filter value as a list: a collection's or array's elements, or the one value. */
    private List<Object> values() {
        if (value == null) {
            return Collections.emptyList();
        }
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        list.removeIf(v -> v == null);
        return list;
    }

    private static boolean like(Object actual, Object pattern) {
        StringBuilder regex = new StringBuilder();
        for (char ch : String.valueOf(pattern).toCharArray()) {
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text(actual)).matches();
    }

    /** Orders two values, or null when they can't be compared. */
    private static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return null;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Date || b instanceof Date) {
            Long ta = time(a);
            Long tb = time(b);
            return ta == null || tb == null ? null : ta.compareTo(tb);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean ba = bool(a);
            Boolean bb = bool(b);
            return ba == null || bb == null ? null : ba.compareTo(bb);
        }
        return text(a).compareTo(text(b));
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            return String.valueOf(v);
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String) {
            try {
                return new BigDecimal(String.valueOf(v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Long time(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String text = String.valueOf(v).trim();
        for (String format : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format);
                parser.setLenient(false);
                if (text.length() == format.length()) {
                    return parser.parse(text).getTime();
                }
            } catch (java.text.ParseException e) {
                return null;
            }
        }
        return null;
    }

    private static Boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String text = text(v).trim();
        if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
            return true;
        }
        if ("0".equals(text) || "false".equalsIgnoreCase(text)) {
            return false;
        }
        return null;
    }

    private static String text(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    private String ownText() {
        if (cp.equals("is null") || cp.equals("is not null")) {
            return property + " " + cp;
        }
        if (cp.equals("in") || cp.equals("not in")) {
            return property + " " + cp + " ("
                + values().stream().map(QFilter::literal).collect(Collectors.joining(", ")) + ")";
        }
        return property + " " + cp + " " + literal(value);
    }

    private static String literal(Object v) {
        v = plain(v);
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return text(v);
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        return "'" + String.valueOf(v).replace("'", "''") + "'";
    }
}
