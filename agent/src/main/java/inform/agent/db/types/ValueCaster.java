/*
 * Casts arbitrary values to the Java types of the field kinds: getCastedValue chooses the
 * conversion by DataType, and the to* methods do the work. Numbers, booleans, Dates, Rhino script
 * objects and text each have their own branch; text that does not parse throws
 * IllegalArgumentException. Dates given as numbers use the day-count form of DateTime.
 */
package inform.agent.db.types;

import inform.adt.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Converts loosely typed values (Java or script values) to the types that properties store.
 * null and undefined give 0, false, "" or null.
 */
public class ValueCaster {

    public static int toInt(Object value) {
        // Truncates toward zero: "3.9" gives 3 and "-3.9" gives -3; NaN gives 0, and values beyond
        // the int range clamp to its ends.
        return (int) toDouble(value);
    }

    public static double toDouble(Object value) {
        if (isNull(value)) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof Date) {
            return DateTime.fromUnixTime(((Date) value).getTime());
        }
        // Anything else, including script objects, is turned into text first and then parsed;
        // padding spaces are ignored, so " 12 " gives 12.
        String s = toString(value).trim();
        if (s.isEmpty()) {
            return 0;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: \"" + s + "\"");
        }
    }

    public static boolean toBoolean(Object value) {
        if (isNull(value)) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String s = toString(value).trim();
        // Text counts as true only for "true" in any case or "1": "yes" and "2" give false, though
        // the number 2 gives true.
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    /**
     * Whole numbers are written without a fraction: 5.0 gives "5".
     */
    public static String toString(Object value) {
        if (isNull(value)) {
            return "";
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // Whole values below 1e15 print without a fraction; from 1e15 on, Java's own form is
            // used, e.g. "1.0E15". NaN and infinities also fall through.
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
                return Long.toString((long) d);
            }
            return Double.toString(d);
        }
        if (value instanceof Scriptable) {
            return Context.toString(value);
        }
        return value.toString();
    }

    /**
     * A Date, a script Date, the double form of {@link DateTime} or text "yyyy-MM-dd HH:mm:ss"
     * (UTC).
     */
    public static Date toDate(Object value) {
        if (isNull(value)) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return toDate(((Number) value).doubleValue());
        }
        if (value instanceof Scriptable && "Date".equals(((Scriptable) value).getClassName())) {
            return (Date) Context.jsToJava(value, Date.class);
        }
        // A new formatter on each call, since SimpleDateFormat keeps state while parsing and
        // cannot be shared between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(toString(value).trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: \"" + value + "\"");
        }
    }

    public static Date toDate(double value) {
        // Rounds to the nearest millisecond: 25569.0 gives new Date(0), and 25569.5 gives noon of
        // that day, 43200000 ms.
        return new Date(Math.round((value - DateTime.UNIX_EPOCH) * DateTime.MS_PER_DAY));
    }

    /**
     * The value as the type holds it: Integer, Double, String, Date, Boolean or byte[]; null and
     * undefined give null, and without a type the value stays as it is.
     */
    public static Object getCastedValue(DataType type, Object value) {
        if (isNull(value) || type == null) {
            return isNull(value) ? null : value;
        }
        switch (type) {
            case INTEGER:
                return toInt(value);
            case DOUBLE:
            case MONEY:
            case NUMERIC:
            case ID:
                return toDouble(value);
            case DATETIME:
                return toDate(value);
            case BOOLEAN:
                return toBoolean(value);
            case BLOB:
            case FILE:
                if (value instanceof byte[]) {
                    return value;
                }
                // Text for BLOB and FILE is read as Base64; text that is not valid Base64 throws
                // IllegalArgumentException.
                return java.util.Base64.getDecoder().decode(toString(value));
            default:
                // STRING, TEXT and GUID end here.
                return toString(value);
        }
    }

    private static boolean isNull(Object value) {
        // Undefined is Rhino's undefined, treated like null.
        return value == null || value instanceof Undefined;
    }
}
