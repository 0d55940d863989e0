package app.diagnostics;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.syvolix.g2svision.R;

/**
 * Shows the update state while attached; on state 5 its install button grants the verified file
 * and opens the installer.
 */
public final class UpdateStatusView extends LinearLayout implements View.OnAttachStateChangeListener, View.OnClickListener {
    public final Activity activity;
    public final UpdateManager manager;
    public final TextView statusText;
    public final Button installButton;
    public volatile boolean closed;
    public int state;
    public String message = "";

    public UpdateStatusView(Activity activity, UpdateManager manager) {
        super(activity);
        this.activity = activity;
        this.manager = manager;
        setOrientation(VERTICAL);
        statusText = DiagnosticsHelper.makeLabel(activity, "", 12);
        addView(statusText);
        installButton = new Button(activity);
        installButton.setAllCaps(false);
        installButton.setText(DiagnosticsHelper.localizedString(activity, R.string.update_install));
        installButton.setOnClickListener(this);
        addView(installButton);
        addOnAttachStateChangeListener(this);
        refreshStatus();
    }

    public void refreshStatus() {
        installButton.setVisibility(state == 5 ? VISIBLE : GONE);
        int text;
        switch (state) {
            case 1: text = R.string.update_checking; break;
            case 3: text = R.string.update_downloading; break;
            case 4: text = R.string.update_up_to_date; break;
            case 5: text = R.string.update_ready; break;
            case 6: text = R.string.update_error; break;
            default: statusText.setText(""); return;
        }
        statusText.setText(DiagnosticsHelper.localizedString(activity, text) + (message == null ? "" : message));
    }

    /** The install step verifies and grants the file off the main thread. */
    @Override public void onClick(View view) {
        new Thread(new TaskRunnable(manager, new DisplayController(this), 8), "update-install").start();
    }

    @Override public void onViewAttachedToWindow(View view) {
        closed = false;
        manager.observers.addIfAbsent(this);
        manager.handler.post(new TaskRunnable(manager, this, 7));
    }

    @Override public void onViewDetachedFromWindow(View view) {
        closed = true;
        manager.observers.remove(this);
    }
}
