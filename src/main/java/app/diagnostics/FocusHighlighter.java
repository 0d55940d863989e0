/*
 * A focus listener that asks the panel service for a background matching the new focus state and
 * puts it on the stored button, not on the view passed to the callback.
 */
package app.diagnostics;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;

import info.syvolix.g2svision.MoviePanelService;

public final class FocusHighlighter implements View.OnFocusChangeListener {
    public final MoviePanelService panelService;
    public final Button button;

    public FocusHighlighter(final MoviePanelService panelService, final Button button) {
        this.panelService = panelService;
        this.button = button;
    }

    @Override
    public final void onFocusChange(final View view, final boolean hasFocus) {
        final GradientDrawable background = this.panelService.createBackground(hasFocus);
        this.button.setBackground(background);
    }
}
