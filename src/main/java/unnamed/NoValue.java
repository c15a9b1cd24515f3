package unnamed;

/** The result of an action that has nothing to return. */
public final class NoValue {
    public static final NoValue INSTANCE = new NoValue();

    private NoValue() {
    }
}
