// Stand-in for the host platform's data set engine, written from this project's calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Parses and evaluates the small SQL-like expression language of select items and conditions:
 * literals, (dotted) field names, + - * /, comparisons, and/or/not, in, is [not] null,
 * case when, to_char, cast and uniqueid().
 */
public final class Expression {
    private static final Map<String, Expression> CACHE = new ConcurrentHashMap<>();
    private static final AtomicLong UNIQUE = new AtomicLong();
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "in", "is", "null", "true", "false",
            "case", "when", "then", "else", "end", "as");
    /** Keywords that can close an operand, so that a name right after them is an alias. */
    private static final Set<String> OPERAND_ENDS = Set.of("null", "true", "false", "end");
    private static final Set<String> CAST_TYPES = Set.of("long", "int", "integer", "bigint", "string", "varchar",
            "decimal", "bigdecimal", "double", "boolean");
    private static final List<String> COMPARISONS = List.of("==", "=", "!=", "<>", "<=", ">=", "<", ">");
    private static final Node NULL = f -> null;

    private final String text;
    private final Node root;
    private final Set<String> fields;

    private interface Node {
        Object eval(Function<String, Object> fields);
    }

    /** kind: 'n' number, 's' text, 'i' identifier or keyword, 'o' operator, 'e' end. */
    private record Token(char kind, String text, int start) {
        boolean is(String word) {
            return kind == 'i' ? text.equalsIgnoreCase(word) : kind == 'o' && text.equals(word);
        }

        boolean isKeyword() {
            return kind == 'i' && KEYWORDS.contains(text.toLowerCase(Locale.ROOT));
        }
    }

    private Expression(String text) {
        Parser parser = new Parser(text);
        this.text = text;
        this.root = parser.parse();
        this.fields = Collections.unmodifiableSet(parser.fields);
    }

    public static Expression parse(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("Empty expression");
        }
        return CACHE.computeIfAbsent(text, Expression::new);
    }

    /** Evaluates with field values from the function, which gets each name exactly as written. */
    public Object eval(Function<String, Object> fields) {
        return root.eval(fields);
    }

    public Set<String> fieldNames() {
        return fields;
    }

    public static boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value);
    }

    /** Splits a select string at top-level commas into {expressionText, outputName} pairs. */
    public static List<String[]> splitItems(String items) {
        List<String[]> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < items.length(); i++) {
            char c = items.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                addItem(out, items.substring(start, i));
                start = i + 1;
            }
        }
        addItem(out, items.substring(start));
        return out;
    }

    private static void addItem(List<String[]> out, String item) {
        if (!item.isBlank()) {
            out.add(item(item));
        }
    }

    /**
     * One select item as {expressionText, outputName}: "expr as alias" and "expr alias" give the alias;
     * anything else is named by its own text (so a plain field keeps its full dotted name).
     */
    static String[] item(String item) {
        String t = item.trim();
        List<Token> tokens = tokenize(t);
        int n = tokens.size() - 1;
        if (n >= 2) {
            Token last = tokens.get(n - 1);
            Token prev = tokens.get(n - 2);
            if (last.kind == 'i' && !last.isKeyword()) {
                if (prev.is("as") && n >= 3) {
                    return new String[] {t.substring(0, prev.start).trim(), last.text};
                }
                boolean operandEnd = prev.kind == 'n' || prev.kind == 's' || prev.is(")")
                        || prev.kind == 'i' && (!prev.isKeyword() || OPERAND_ENDS.contains(prev.text.toLowerCase(Locale.ROOT)));
                if (operandEnd) {
                    return new String[] {t.substring(0, last.start).trim(), last.text};
                }
            }
        }
        return new String[] {t, t};
    }

    @Override
    public String toString() {
        return text;
    }

    private static List<Token> tokenize(String s) {
        List<Token> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                for (i++; ; i++) {
                    if (i >= n) {
                        throw error(s, start, "unterminated text");
                    } else if (s.charAt(i) != '\'') {
                        sb.append(s.charAt(i));
                    } else if (i + 1 < n && s.charAt(i + 1) == '\'') {
                        sb.append('\'');
                        i++;
                    } else {
                        break;
                    }
                }
                i++;
                out.add(new Token('s', sb.toString(), start));
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))) {
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                out.add(new Token('n', s.substring(start, i), start));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || "_.$".indexOf(s.charAt(i)) >= 0)) {
                    i++;
                }
                out.add(new Token('i', s.substring(start, i), start));
            } else {
                String two = s.substring(i, Math.min(n, i + 2));
                String op = COMPARISONS.contains(two) ? two : String.valueOf(c);
                if (!COMPARISONS.contains(op) && "+-*/(),".indexOf(c) < 0) {
                    throw error(s, start, "unexpected character '" + c + "'");
                }
                i += op.length();
                out.add(new Token('o', op, start));
            }
        }
        out.add(new Token('e', "", n));
        return out;
    }

    private static IllegalArgumentException error(String text, int position, String message) {
        return new IllegalArgumentException("Expression \"" + text + "\" at " + position + ": " + message);
    }

    /** Recursive descent: or > and > not > comparison > + - > * / > unary > primary. */
    private static final class Parser {
        private final String text;
        private final List<Token> tokens;
        private final Set<String> fields = new LinkedHashSet<>();
        private int pos;

        Parser(String text) {
            this.text = text;
            this.tokens = tokenize(text);
        }

        Node parse() {
            Node node = or();
            if (peek().kind != 'e') {
                throw error(text, peek().start, "unexpected '" + peek().text + "'");
            }
            return node;
        }

        private Token peek() {
            return tokens.get(pos);
        }

        private Token next() {
            Token t = tokens.get(pos);
            if (t.kind != 'e') {
                pos++;
            }
            return t;
        }

        private boolean accept(String word) {
            if (peek().is(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String word) {
            if (!accept(word)) {
                Token t = peek();
                throw error(text, t.start, "expected '" + word + "' but found '" + t.text + "'");
            }
        }

        private Node or() {
            Node left = and();
            while (accept("or")) {
                Node a = left;
                Node b = and();
                left = f -> isTrue(a.eval(f)) || isTrue(b.eval(f));
            }
            return left;
        }

        private Node and() {
            Node left = not();
            while (accept("and")) {
                Node a = left;
                Node b = not();
                left = f -> isTrue(a.eval(f)) && isTrue(b.eval(f));
            }
            return left;
        }

        private Node not() {
            if (accept("not")) {
                Node a = not();
                return f -> !isTrue(a.eval(f));
            }
            return comparison();
        }

        private Node comparison() {
            Node left = additive();
            if (accept("is")) {
                boolean negated = accept("not");
                expect("null");
                return f -> (left.eval(f) == null) != negated;
            }
            boolean negated = peek().is("not") && tokens.get(pos + 1).is("in");
            if (negated) {
                pos++;
            }
            if (accept("in")) {
                expect("(");
                List<Node> list = new ArrayList<>();
                do {
                    list.add(additive());
                } while (accept(","));
                expect(")");
                return f -> {
                    Object v = left.eval(f);
                    if (v == null) {
                        return false;
                    }
                    for (Node item : list) {
                        Object w = item.eval(f);
                        if (w != null && Values.compare(v, w) == 0) {
                            return !negated;
                        }
                    }
                    return negated;
                };
            }
            for (String op : COMPARISONS) {
                if (accept(op)) {
                    return compare(op, left, additive());
                }
            }
            return left;
        }

        /** With a null literal, = and != test for null; otherwise any null side makes it false. */
        private Node compare(String op, Node left, Node right) {
            boolean nullTest = left == NULL || right == NULL;
            return f -> {
                Object a = left.eval(f);
                Object b = right.eval(f);
                boolean equality = op.equals("=") || op.equals("==");
                if (nullTest && (equality || op.equals("!=") || op.equals("<>"))) {
                    return (a == null && b == null) == equality;
                }
                if (a == null || b == null) {
                    return false;
                }
                int c = Values.compare(a, b);
                switch (op) {
                    case "=", "==": return c == 0;
                    case "!=", "<>": return c != 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    case ">": return c > 0;
                    default: return c >= 0;
                }
            };
        }

        private Node additive() {
            Node left = multiplicative();
            while (peek().is("+") || peek().is("-")) {
                char op = next().text.charAt(0);
                Node a = left;
                Node b = multiplicative();
                left = f -> arithmetic(op, a.eval(f), b.eval(f));
            }
            return left;
        }

        private Node multiplicative() {
            Node left = unary();
            while (peek().is("*") || peek().is("/")) {
                char op = next().text.charAt(0);
                Node a = left;
                Node b = unary();
                left = f -> arithmetic(op, a.eval(f), b.eval(f));
            }
            return left;
        }

        private Node unary() {
            if (accept("-")) {
                Node a = unary();
                return f -> {
                    Object v = a.eval(f);
                    return v == null ? null : v instanceof Long ? (Object) (-(Long) v) : Values.decimal(v).negate();
                };
            }
            accept("+");
            return primary();
        }

        private Node primary() {
            Token t = next();
            switch (t.kind) {
                case 'n': {
                    Object value = number(t);
                    return f -> value;
                }
                case 's': {
                    String value = t.text;
                    return f -> value;
                }
                case 'o':
                    if (t.text.equals("(")) {
                        Node inner = or();
                        expect(")");
                        return inner;
                    }
                    break;
                case 'i': {
                    String word = t.text.toLowerCase(Locale.ROOT);
                    if (word.equals("null")) {
                        return NULL;
                    } else if (word.equals("true") || word.equals("false")) {
                        Boolean value = Boolean.valueOf(word);
                        return f -> value;
                    } else if (word.equals("case")) {
                        return caseWhen();
                    } else if (peek().is("(")) {
                        return function(t);
                    } else if (!t.isKeyword()) {
                        String name = t.text;
                        fields.add(name);
                        return f -> f.apply(name);
                    }
                    break;
                }
                default:
                    throw error(text, t.start, "unexpected end");
            }
            throw error(text, t.start, "unexpected '" + t.text + "'");
        }

        private Object number(Token t) {
            try {
                return t.text.contains(".") ? new BigDecimal(t.text) : (Object) Long.valueOf(t.text);
            } catch (NumberFormatException e) {
                try {
                    return new BigDecimal(t.text);
                } catch (NumberFormatException e2) {
                    throw error(text, t.start, "bad number '" + t.text + "'");
                }
            }
        }

        private Node caseWhen() {
            List<Node[]> branches = new ArrayList<>();
            while (accept("when")) {
                Node condition = or();
                expect("then");
                branches.add(new Node[] {condition, or()});
            }
            if (branches.isEmpty()) {
                throw error(text, peek().start, "expected 'when'");
            }
            Node otherwise = accept("else") ? or() : NULL;
            expect("end");
            return f -> {
                for (Node[] branch : branches) {
                    if (isTrue(branch[0].eval(f))) {
                        return branch[1].eval(f);
                    }
                }
                return otherwise.eval(f);
            };
        }

        private Node function(Token name) {
            expect("(");
            switch (name.text.toLowerCase(Locale.ROOT)) {
                case "uniqueid":
                    expect(")");
                    return f -> String.valueOf(UNIQUE.incrementAndGet());
                case "to_char": {
                    Node value = or();
                    expect(",");
                    Node pattern = or();
                    expect(")");
                    return f -> toChar(value.eval(f), pattern.eval(f));
                }
                case "cast": {
                    Node value = or();
                    expect("as");
                    Token type = next();
                    String target = type.text.toLowerCase(Locale.ROOT);
                    if (type.kind != 'i' || !CAST_TYPES.contains(target)) {
                        throw error(text, type.start, "unknown cast type '" + type.text + "'");
                    }
                    expect(")");
                    return f -> cast(value.eval(f), target);
                }
                default:
                    throw error(text, name.start, "unknown function '" + name.text + "'");
            }
        }
    }

    /** + joins text when a side is text; + - * / compute in BigDecimal; a null side gives null. */
    private static Object arithmetic(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        } else if (op == '+' && (a instanceof String || b instanceof String)) {
            return Values.text(a) + Values.text(b);
        }
        BigDecimal x = Values.decimal(a);
        BigDecimal y = Values.decimal(b);
        if (x == null || y == null) {
            return null;
        }
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            default: return y.signum() == 0 ? null : x.divide(y, Math.max(10, x.scale()), RoundingMode.HALF_UP);
        }
    }

    private static Object toChar(Object value, Object pattern) {
        if (value instanceof Date && pattern != null) {
            return new SimpleDateFormat(pattern.toString()).format((Date) value);
        }
        return Values.text(value);
    }

    private static Object cast(Object value, String type) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case "string", "varchar":
                return Values.text(value);
            case "boolean":
                return Values.toBoolean(value);
            case "decimal", "bigdecimal", "double":
                return Values.decimal(value);
            case "int", "integer": {
                Long l = Values.toLong(value);
                return l == null ? null : l.intValue();
            }
            default:
                return Values.toLong(value);
        }
    }
}
