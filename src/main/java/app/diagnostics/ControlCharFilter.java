/*
 * Matches C0 control characters and DEL. UpdateManifest uses it to reject version names.
 */
package app.diagnostics;

import java.util.function.IntPredicate;

public final class ControlCharFilter implements IntPredicate {
    @Override
    public boolean test(int value) {
        return value < 0x20 || value == 0x7f;
    }
}
