package app.diagnostics;

/**
 * Holds one mutable int that code sharing the instance can read and change.
 */
public final class ValueHolder {
    public int value;
}
