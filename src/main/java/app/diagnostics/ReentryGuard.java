package app.diagnostics;

import java.util.concurrent.Callable;

/**
 * Marks the calling thread while a guarded call runs, so checkAccess and RealtekPqClient can tell
 * a restoration in progress from an ordinary request.
 */
public final class ReentryGuard {
    public static final ThreadLocal<Boolean> active = new ThreadLocal<>();

    public static <T> T runGuarded(Callable<T> call) throws Exception {
        Boolean previous = active.get();
        active.set(true);
        try {
            return call.call();
        } finally {
            active.set(previous);
        }
    }
}
