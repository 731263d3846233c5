package nss.utils;

/**
 * Conversions of values taken from the engine's parameter maps.
 */
public class Converter {
    /**
     * Integer, Long, Short or other Number, or a decimal String, as an int. null (a missing key)
     * gives -1, the "none" value of IDs such as DisplayID.
     */
    public static int intValueOf(Object value) {
        if (value == null)
            return -1;
        if (value instanceof Integer)
            return (Integer) value;
        if (value instanceof Number)
            return ((Number) value).intValue();
        if (value instanceof String)
            return Integer.parseInt(((String) value).trim());
        throw new IllegalArgumentException("This Object doesn't represent an int: " + value.getClass().getName());
    }
}
