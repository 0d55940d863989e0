package info.syvolix.g2svision;

import android.app.Activity;
import android.os.Bundle;

/**
 * Invisible entry point for the panel intents: TOGGLE_PANEL, OPEN_PANEL and CLOSE_PANEL are sent
 * on to MoviePanelService as TOGGLE, OPEN and CLOSE, then the activity finishes.
 */
public final class MoviePanelEntryActivity extends Activity {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        if ("info.syvolix.g2svision.OPEN_PANEL".equals(action)) MoviePanelService.sendAction(this, "OPEN");
        else if ("info.syvolix.g2svision.CLOSE_PANEL".equals(action)) MoviePanelService.sendAction(this, "CLOSE");
        else if ("info.syvolix.g2svision.TOGGLE_PANEL".equals(action)) MoviePanelService.sendAction(this, "TOGGLE");
        finish();
    }
}
