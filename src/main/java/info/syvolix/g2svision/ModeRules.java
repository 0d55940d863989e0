/*
 * Validates AI modes 0 to 3, accepts a reported mode only when it equals a valid request, and
 * resumes at a saved level 1..3, else 1.
 */
package info.syvolix.g2svision;

public final class ModeRules {
    public static void requireMode(int mode) {
        if (mode < 0 || mode > 3) throw new IllegalArgumentException("Mode must be 0..3");
    }
    public static boolean matches(int requested, int reported) {
        return requested >= 0 && requested <= 3 && requested == reported;
    }
    public static int resumeLevel(int saved) {
        return saved >= 1 && saved <= 3 ? saved : 1;
    }
}
