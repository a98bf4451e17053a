// Stand-in for the host platform's data set engine, written from this project's calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/** Conversions and comparisons shared by rows, expressions and data set operations. */
final class Values {

    private Values() {
    }

    /** A number as BigDecimal; numeric text parses, blank text gives null, booleans give 1/0. */
    static BigDecimal decimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        } else if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        } else if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        } else if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (v instanceof String && ((String) v).isBlank()) {
            return null;
        }
        BigDecimal d = v instanceof String ? numericText((String) v) : null;
        if (d == null) {
            throw new IllegalArgumentException("Cannot read " + describe(v) + " as a number");
        }
        return d;
    }

    /** The number a text spells, or null. */
    static BigDecimal numericText(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        } else if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        BigDecimal d = decimal(v);
        return d == null ? null : d.longValue();
    }

    static Boolean toBoolean(Object v) {
        Boolean b = booleanOrNull(v);
        if (b == null && v != null) {
            throw new IllegalArgumentException("Cannot read " + describe(v) + " as a boolean");
        }
        return b;
    }

    /** Booleans, numbers 1/0 and texts "1"/"true"/"0"/"false" as Boolean; anything else null. */
    private static Boolean booleanOrNull(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            int sign = decimal(v).signum();
            return sign == 0 ? Boolean.FALSE : Boolean.TRUE;
        } else if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.equals("1") || s.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            } else if (s.equals("0") || s.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    /** A value as text for joining and casting: numbers without trailing zeros, others by String.valueOf. */
    static String text(Object v) {
        if (v == null || v instanceof String) {
            return (String) v;
        } else if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
            return canonical(decimal(v)).toPlainString();
        }
        return String.valueOf(v);
    }

    /** Ordering for sorting and max: nulls first, like types by value, mixed types by their text. */
    static int sortCompare(Object a, Object b) {
        if (a == b) {
            return 0;
        } else if (a == null) {
            return -1;
        } else if (b == null) {
            return 1;
        } else if (a instanceof Number && b instanceof Number) {
            return decimal(a).compareTo(decimal(b));
        } else if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        } else if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        } else if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        return text(a).compareTo(text(b));
    }

    /**
     * Comparison of two non-null values in expressions and join keys: as {@link #sortCompare}, except
     * that a number meets numeric text as numbers and a boolean meets "1"/"true"/"0"/"false" as booleans.
     */
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof String || a instanceof String && b instanceof Number) {
            BigDecimal x = a instanceof String ? numericText((String) a) : decimal(a);
            BigDecimal y = b instanceof String ? numericText((String) b) : decimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        } else if (a instanceof Boolean != b instanceof Boolean) {
            Boolean x = booleanOrNull(a);
            Boolean y = booleanOrNull(b);
            if (x != null && y != null) {
                return Boolean.compare(x, y);
            }
        }
        return sortCompare(a, b);
    }

    /** Null-safe equality for join keys: both null, or equal by {@link #compare}. */
    static boolean keyEquals(Object a, Object b) {
        return a == null || b == null ? a == b : compare(a, b) == 0;
    }

    static BigDecimal canonical(BigDecimal d) {
        return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
    }

    /** A form of the value whose equals/hashCode compare numbers by value (grouping, distinct). */
    static Object groupKey(Object v) {
        if (v instanceof Number) {
            return canonical(decimal(v));
        } else if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    /** A hash form for join keys under which a number and its numeric text collide. */
    static Object joinHash(Object v) {
        BigDecimal d = v instanceof String ? numericText((String) v) : null;
        return d != null ? canonical(d) : groupKey(v);
    }

    private static String describe(Object v) {
        return v instanceof String ? "'" + v + "'" : v + " (" + v.getClass().getSimpleName() + ")";
    }
}
