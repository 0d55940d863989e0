package app.diagnostics;

import android.view.View;

import info.syvolix.g2svision.DiagnosticActivity;
import info.syvolix.g2svision.MainActivity;
import info.syvolix.g2svision.MoviePanelService;
import info.syvolix.g2svision.MoviePanelSettingsActivity;

/** Click listener that runs the given callback; the action selects the owning screen. */
public final class ClickDispatcher implements View.OnClickListener {
    public final int action;
    public final Runnable callback;
    public ClickDispatcher(int action, Runnable callback) { this.action = action; this.callback = callback; }
    /**
     * Every action runs the callback exactly once; any action above 2 falls through to the last
     * branch.
     */
    @Override public final void onClick(View view) {
switch (action) {
            case 0: {
       	int ZERO_MODE = DiagnosticActivity.ZERO_MODE;
                callback.run();
                break;
            }
            case 1: {
    int DEFAULT_INDEX = MainActivity.DEFAULT_INDEX;
                callback.run();
                break;
            }
            case 2: {
    boolean panelShowing = MoviePanelService.panelShowing;
                callback.run();
                break;
            }
            default: {
    int noKey = MoviePanelSettingsActivity.DEFAULT_VALUE;
                callback.run();
                break;
            }
        }
    }
}
