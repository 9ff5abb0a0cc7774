package app.database;

/**
 * Callback without arguments.
 */
public interface Callback {
    /**
     * Implementations run an action that takes no arguments and returns nothing.
     */
    void call();
}
