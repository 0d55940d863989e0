package app.diagnostics;

/**
 * Holds a key with its value, min and max. All fields are final.
 */
public final class SettingEntry {
    public final String key;
    public final int value;
    public final int min;
    public final int max;

    public SettingEntry(final String key, final int value, final int min, final int max) {
        this.key = key;
        this.value = value;
        this.min = min;
        this.max = max;
    }
}
