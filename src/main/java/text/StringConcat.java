package text;

/** Builds strings like Java's string concatenation does. */
public abstract class StringConcat {
    public static StringBuilder concat(String s1, String d, String s2) {
        // Returns the builder rather than a String, so callers can keep appending.
        return new StringBuilder(s1).append(d).append(s2);
    }
}
