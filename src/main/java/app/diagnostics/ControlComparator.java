/*
 * Orders control keys by the rank that DiagnosticsHelper.controlKind gives them. Keys with the
 * same rank compare as equal.
 */
package app.diagnostics;

import java.util.Comparator;

public final class ControlComparator implements Comparator<String> {
    @Override
    public int compare(String left, String right) {
        return Integer.compare(DiagnosticsHelper.controlKind(left), DiagnosticsHelper.controlKind(right));
    }
}
