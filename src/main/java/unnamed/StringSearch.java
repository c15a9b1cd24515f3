package unnamed;

/** Substring search and blank test. */
public final class StringSearch {
    private StringSearch() {
    }

    public static boolean contains(String text, String part, boolean ignoreCase) {
        if (!ignoreCase) return text.contains(part);
        for (int i = 0; i + part.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, part, 0, part.length())) return true;
        }
        return false;
    }

    /** True when the text is empty or only whitespace. */
    public static boolean isBlank(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) return false;
        }
        return true;
    }
}
