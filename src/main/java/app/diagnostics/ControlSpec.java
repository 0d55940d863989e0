/*
 * Immutable description of one control. The bounds are derived, not passed in: the minimum is 10
 * for "rk_ratio" and 0 otherwise, and the maximum comes from DiagnosticsHelper.controlMaxValue.
 */
package app.diagnostics;

public final class ControlSpec {
    public final String key;
    public final int minimum;
    public final int maximum;
    public final int step;
    public final int original;
    public final boolean supported;
    public final String unsupportedReason;

    public ControlSpec(String key, int original, int step, boolean supported, String unsupportedReason) {
        this.key = key;
        this.minimum = key.equals("rk_ratio") ? 10 : 0;
        this.maximum = DiagnosticsHelper.controlMaxValue(key);
        this.step = step;
        this.original = original;
        this.supported = supported;
        this.unsupportedReason = unsupportedReason;
    }
}
