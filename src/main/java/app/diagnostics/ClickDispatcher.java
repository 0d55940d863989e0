/*
 * Adapts a Runnable to a View click listener, so each click runs the stored callback once on the
 * thread that delivers the click.
 */
package app.diagnostics;

import android.view.View;

/** Click listener that runs the given callback; the action selects the owning screen. */
public final class ClickDispatcher implements View.OnClickListener {
    public final int action;
    public final Runnable callback;
    public ClickDispatcher(int action, Runnable callback) { this.action = action; this.callback = callback; }
    @Override public final void onClick(View view) {
        // All four branches, default included, just run the callback, so the action value does not
        // change behaviour and the clicked view is not read.
        switch (action) {
            case 0: {
                callback.run();
                break;
            }
            case 1: {
                callback.run();
                break;
            }
            case 2: {
                callback.run();
                break;
            }
            default: {
                callback.run();
                break;
            }
        }
    }
}
