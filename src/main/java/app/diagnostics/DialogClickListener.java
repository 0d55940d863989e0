package app.diagnostics;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import info.syvolix.g2svision.DiagnosticActivity;

import org.json.JSONObject;

/**
 * Mode 0 (Open test) remembers the notice and opens diagnostics, mode 1 (Later) only remembers it,
 * and mode 2 (Send) uploads the payload report from the diagnostics screen.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Object payload;
    public final int mode;

    public DialogClickListener(Activity activity, Object payload, int mode) { this.activity = activity; this.payload = payload; this.mode = mode; }

    @Override public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
            case 1:
                activity.getSharedPreferences("diagnostics_v1", Context.MODE_PRIVATE).edit().putString("notice", (String) payload).apply();
                if (mode == 0) activity.startActivity(new Intent(activity, DiagnosticActivity.class));
                break;
            default: {
                DiagnosticActivity diagnostic = (DiagnosticActivity) activity;
                diagnostic.startTask(new ReportUploader(diagnostic, (JSONObject) payload));
                break;
            }
        }
    }
}
