package unnamed;

/** Null-safe text equality. */
public final class StringCompare {
    private StringCompare() {
    }

    /** Two nulls are equal; null and text are not. */
    public static boolean textEquals(String a, String b, boolean ignoreCase) {
        if (a == null) return b == null;
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }
}
