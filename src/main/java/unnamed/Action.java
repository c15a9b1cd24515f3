package unnamed;

/** A deferred action run by its holder. */
public interface Action {
    Object call();
}
