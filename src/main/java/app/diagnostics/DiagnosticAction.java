/*
 * Runs one screen action chosen by an integer code against the diagnostic activity. The actions
 * start a diagnostic task in one of three modes, ask for a stop, show the collected dump, confirm
 * and send it, open the results page in a browser, or go back. Two pieces of activity state link
 * them. The shared `cancelled` flag is cleared by code 0 and raised by code 2. Codes 4 and 5 only
 * work once `activity.dump` holds a collected dump.
 */
package app.diagnostics;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ScrollView;

import info.syvolix.g2svision.DiagnosticActivity;

import org.json.JSONObject;

/**
 * Pairs an activity with an action code; `run` does all the work, so the object holds nothing else
 * and one instance can be built per button.
 */
public final class DiagnosticAction implements Runnable
{
    public final DiagnosticActivity activity;
    /**
     * Codes 0 to 6 each select a branch in `run`; any other value, negative ones included, falls
     * through to the default and acts as the back button.
     */
    public final int action;

    public DiagnosticAction(final DiagnosticActivity activity, final int action)
    {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        switch (this.action)
        {
            case 0:
                // Clears the flag that code 2 leaves set before starting mode 2; codes 1 and 3
                // start their tasks without resetting it.
                activity.cancelled.set(false);
                activity.startTask(new DiagnosticTask(activity, 2));
                break;
            case 1:
                activity.startTask(new DiagnosticTask(activity, 1));
                break;
            case 2:
                // Only raises the shared flag and updates the status text; nothing is interrupted
                // here, so running work stops only if it checks the flag itself.
                activity.cancelled.set(true);
                activity.statusView.setText(DiagnosticsHelper.pickLocalized(activity,
                        "Остановка после текущей операции…",
                        "Зупинка після поточної операції…",
                        "Stopping after current operation…"));
                break;
            case 3:
                activity.startTask(new DiagnosticTask(activity, 0));
                break;
            case 4:
                // With no dump, this prints the same prompt that code 5 uses; otherwise the JSON
                // text is put in a ScrollView so a long dump can scroll inside the dialog.
                if (activity.dump == null) activity.statusView.setText(DiagnosticsHelper.pickLocalized(activity, "Сначала снимите дамп", "Спочатку зніміть дамп", "Collect a dump first"));
                else {
                    final ScrollView scroll = new ScrollView(activity);
                    scroll.addView(activity.createLabel(12, activity.dump.toString()));
                    new AlertDialog.Builder(activity).setTitle(DiagnosticsHelper.pickLocalized(activity,
                            "Отправляется на devsite.example: модель, сборка прошивки, известные параметры, сигнатуры API и результаты теста. Без серийного номера, MAC/IP, аккаунтов, списка приложений, личных файлов и видеозаписей. Отчёт хранится приватно для анализа разработчиками.",
                            "Надсилається на devsite.example: модель, збірка прошивки, відомі параметри, сигнатури API та результати тесту. Без серійного номера, MAC/IP, акаунтів, переліку застосунків, особистих файлів і відеозаписів. Звіт зберігається приватно для аналізу розробниками.",
                            "Sent to devsite.example: model, firmware build, known parameters, API signatures and test results. No serial number, MAC/IP, accounts, installed-app list, personal files or videos. Reports are stored privately for developer analysis.")).setView(scroll).setPositiveButton("OK", null).show();
                }
                break;
            case 5:
                {
                    // Keeps the dump in a local so the send listener gets the object that was
                    // shown, even if `activity.dump` is reassigned while the dialog is open.
                    final JSONObject diagnostic = activity.dump;
                    if (diagnostic == null)
                    {
                        activity.statusView.setText(DiagnosticsHelper.pickLocalized(activity,
                                "Сначала снимите дамп", "Спочатку зніміть дамп", "Collect a dump first"));
                        break;
                    }

                    // Cancel has no listener, so nothing is sent unless the positive button runs
                    // the listener built with the captured dump and code 2.
                    new AlertDialog.Builder(activity)
                            .setTitle(DiagnosticsHelper.pickLocalized(activity,
                                    "Отправка диагностики", "Надсилання діагностики", "Send diagnostics"))
                            .setMessage(DiagnosticsHelper.pickLocalized(activity,
                                    "Отправляется на devsite.example: модель, сборка прошивки, известные параметры, сигнатуры API и результаты теста. Без серийного номера, MAC/IP, аккаунтов, списка приложений, личных файлов и видеозаписей. Отчёт хранится приватно для анализа разработчиками.",
                                    "Надсилається на devsite.example: модель, збірка прошивки, відомі параметри, сигнатури API та результати тесту. Без серійного номера, MAC/IP, акаунтів, переліку застосунків, особистих файлів і відеозаписів. Звіт зберігається приватно для аналізу розробниками.",
                                    "Sent to devsite.example: model, firmware build, known parameters, API signatures and test results. No serial number, MAC/IP, accounts, installed-app list, personal files or videos. Reports are stored privately for developer analysis."))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(DiagnosticsHelper.pickLocalized(activity, "Отправить", "Надіслати", "Send"),
                                    new DialogClickListener(activity, diagnostic, 2))
                            .show();
                    break;
                }
            case 6:
                {
                    try
                    {
                        // Appends the activity's current language code as the `lang` query
                        // parameter of the results page address.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://devsite.example/g2-ai-vision/database/?lang=" + DiagnosticsHelper.currentLanguageCode(activity))));
                    }
                    catch (Exception ignored)
                    {
                        // If no activity can open the link, or building the intent throws, the
                        // address goes into the status text so the user can still see it.
                        activity.statusView.setText("https://devsite.example/g2-ai-vision/database/");
                    }
                    break;
                }
            default:
                // Any unrecognised code closes the screen through normal back navigation.
                activity.onBackPressed();
                break;
        }
    }
}
