/*
 * Runs the wrapped VoutUtilCall either through ReentryGuard.runGuarded or directly on the calling
 * thread, chosen by the flag.
 */
package app.diagnostics;

import java.util.concurrent.Callable;

public final class ConditionalCall implements Callable<Object> {
    public final boolean viaRunner;
    public final VoutUtilCall task;

    public ConditionalCall(boolean viaRunner, VoutUtilCall task) {
        this.viaRunner = viaRunner;
        this.task = task;
    }

    @Override
    public Object call() throws Exception {
        return viaRunner ? ReentryGuard.runGuarded(task) : task.call();
    }
}
