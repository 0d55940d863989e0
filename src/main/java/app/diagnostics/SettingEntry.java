package app.diagnostics;

/**
 * Holds a setting's key with its value, its highest value and its step. All fields are final.
 */
public final class SettingEntry {
    public final String key;
    public final int value;
    public final int max;
    public final int step;

    public SettingEntry(final String key, final int value, final int max, final int step) {
        this.key = key;
        this.value = value;
        this.max = max;
        this.step = step;
    }
}
