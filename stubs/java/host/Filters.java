// Stand-in for the host platform: evaluates filters (QFilter objects and their text) against rows.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class Filters {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /** Whether the row whose values the function gives meets the filter and its nests, read from left to right. */
    public static boolean test(QFilter filter, Function<String, Object> valueOf) {
        boolean result = match(valueOf.apply(filter.getProperty()), filter.getCP(), filter.getValue());
        for (Map.Entry<String, QFilter> nest : filter.getNests()) {
            result = "and".equals(nest.getKey()) ? result && test(nest.getValue(), valueOf) : result || test(nest.getValue(), valueOf);
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, Function<String, Object> valueOf) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !test(filter, valueOf)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Every property that the filters name, nests included. */
    public static List<String> properties(QFilter[] filters) {
        List<String> names = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    names.add(filter.getProperty());
                    filter.getNests().forEach(nest -> names.addAll(properties(new QFilter[] {nest.getValue()})));
                }
            }
        }
        return names;
    }

    public static boolean match(Object actual, String cp, Object expected) {
        String op = cp.trim().toLowerCase();
        actual = plain(actual);
        switch (op) {
            // This stub also counts 0 and an empty string as null, whereas SQL IS NULL is false
            // for a stored 0.
            case "is null": return actual == null || "".equals(actual) || Long.valueOf(0L).equals(actual);
            case "is not null": return !match(actual, "is null", null);
            case "in": return anyEqual(actual, expected);
            case "not in": return !anyEqual(actual, expected);
            case "like": return actual != null && like(actual.toString(), String.valueOf(expected));
            case "not like": return actual == null || !like(actual.toString(), String.valueOf(expected));
            case "!=":
            case "<>": return !equal(actual, plain(expected));
            case "=": return equal(actual, plain(expected));
            default:
                Integer order = compare(actual, plain(expected));
                if (order == null) {
                    return false;
                }
                switch (op) {
                    case "<": return order < 0;
                    case "<=": return order <= 0;
                    case ">": return order > 0;
                    case ">=": return order >= 0;
                    default: throw new IllegalArgumentException("operator " + cp);
                }
        }
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    private static boolean anyEqual(Object actual, Object expected) {
        Collection<?> values = expected instanceof Collection ? (Collection<?>) expected
                : expected instanceof Object[] ? Arrays.asList((Object[]) expected) : Arrays.asList(expected);
        for (Object value : values) {
            if (equal(actual, plain(value))) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            // an empty reference is stored as 0, so "= 0" finds it
            return a == b || "".equals(a) || "".equals(b) || Long.valueOf(0L).equals(a) || Long.valueOf(0L).equals(b);
        }
        Integer order = compare(a, b);
        return order != null ? order == 0 : a.toString().equals(b.toString());
    }

    private static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = date(a);
            Date db = date(b);
            return da == null || db == null ? null : da.compareTo(db);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date date(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString();
        for (String pattern : new String[] {DATE_FORMAT, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                if (text.length() == pattern.length()) {
                    return new SimpleDateFormat(pattern).parse(text);
                }
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** The filter as text that {@link #compile(String)} reads back. */
    public static String text(QFilter filter) {
        StringBuilder text = new StringBuilder();
        text.append(filter.getProperty()).append(' ').append(filter.getCP().trim());
        if (!filter.getCP().trim().toLowerCase().startsWith("is ")) {
            text.append(' ').append(literal(filter.getValue()));
        }
        if (filter.getNests().isEmpty()) {
            return text.toString();
        }
        text.insert(0, '(');
        for (Map.Entry<String, QFilter> nest : filter.getNests()) {
            text.append(' ').append(nest.getKey().toUpperCase()).append(" (").append(text(nest.getValue())).append(')');
        }
        return text.append(')').toString();
    }

    private static String literal(Object value) {
        value = plain(value);
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof Date) {
            return "{ts'" + new SimpleDateFormat(DATE_FORMAT).format((Date) value) + "'}";
        }
        if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            List<String> parts = new ArrayList<>();
            values.forEach(v -> parts.add(literal(v)));
            return "(" + String.join(", ", parts) + ")";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /** Reads the text of {@link #text(QFilter)} back into a test over a row's values by field name. */
    public static Predicate<Function<String, Object>> compile(String expr) {
        Parser parser = new Parser(expr);
        QFilter filter = parser.filter();
        return row -> test(filter, row);
    }

    private static class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        QFilter filter() {
            QFilter first = term();
            while (true) {
                skip();
                if (s.regionMatches(true, pos, "AND ", 0, 4)) {
                    pos += 4;
                    first.and(term());
                } else if (s.regionMatches(true, pos, "OR ", 0, 3)) {
                    pos += 3;
                    first.or(term());
                } else {
                    return first;
                }
            }
        }

        private QFilter term() {
            skip();
            if (s.charAt(pos) == '(') {
                pos++;
                QFilter inner = filter();
                skip();
                pos++;
                return inner;
            }
            String property = word();
            skip();
            String cp = word();
            if ("is".equalsIgnoreCase(cp) || "not".equalsIgnoreCase(cp)) {
                skip();
                cp = cp + " " + word();
                if (cp.equalsIgnoreCase("is not")) {
                    skip();
                    cp = cp + " " + word();
                }
                if (cp.toLowerCase().startsWith("is")) {
                    return new QFilter(property, cp, null);
                }
            }
            skip();
            return new QFilter(property, cp, value());
        }

        private Object value() {
            skip();
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                List<Object> values = new ArrayList<>();
                skip();
                while (s.charAt(pos) != ')') {
                    values.add(value());
                    skip();
                    if (s.charAt(pos) == ',') {
                        pos++;
                        skip();
                    }
                }
                pos++;
                return values;
            }
            if (c == '\'') {
                return string();
            }
            if (s.startsWith("{ts", pos)) {
                pos += 3;
                String text = string();
                pos++;
                return date(text);
            }
            String word = word();
            if ("null".equals(word)) {
                return null;
            }
            if ("true".equals(word) || "false".equals(word)) {
                return Boolean.valueOf(word);
            }
            return number(word);
        }

        private String string() {
            StringBuilder text = new StringBuilder();
            pos++;
            while (true) {
                char c = s.charAt(pos++);
                if (c == '\'') {
                    if (pos < s.length() && s.charAt(pos) == '\'') {
                        pos++;
                    } else {
                        return text.toString();
                    }
                }
                text.append(c);
            }
        }

        private String word() {
            int start = pos;
            while (pos < s.length() && !Character.isWhitespace(s.charAt(pos)) && s.charAt(pos) != ')' && s.charAt(pos) != ',') {
                pos++;
            }
            return s.substring(start, pos);
        }

        private void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }
    }
}
