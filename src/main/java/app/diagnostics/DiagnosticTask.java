/*
 * Background task with three modes chosen by the constructor argument, each returning a localized
 * status message. Mode 0 builds a JSON report locally from Build fields, selected system
 * properties read through getprop, a reflection list of picture-related methods on three vendor
 * classes, the current control values, and the last saved test result. It then stores the report
 * on the activity and in a private file. Mode 1 runs journal recovery, and mode 2 or any other
 * value runs a baseline capture, both through ReentryGuard.
 */
package app.diagnostics;

import android.app.Activity;
import android.content.Context;

import info.syvolix.g2svision.DiagnosticActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DiagnosticTask implements ThrowingTask {
    public final int mode;
    public final DiagnosticActivity activity;
    public DiagnosticTask(DiagnosticActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override public final String run() throws Exception {
        switch (mode) {
            case 0: {
                // schema is fixed at 1. The profile id comes from a fresh DeviceProfile.detect
                // call.
                JSONObject dump = new JSONObject().put("schema", 1)
                        .put("appVersion",
                                activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName)
                        .put("profile", DeviceProfile.detect().profileId);
                dump.put("device", new JSONObject().put("manufacturer", android.os.Build.MANUFACTURER).put("model",
                        android.os.Build.MODEL).put("product", android.os.Build.PRODUCT).put("device",
                                android.os.Build.DEVICE).put("hardware", android.os.Build.HARDWARE).put("board",
                                        android.os.Build.BOARD).put("build",
                                                android.os.Build.DISPLAY).put("sdk", android.os.Build.VERSION.SDK_INT));
                JSONObject properties = new JSONObject();
                // Each property spawns a getprop process with a two second wait. On timeout the
                // output is not read, and empty values are left out of the properties object.
                for (String name : DiagnosticsHelper.pqProps) {
                    Process process = null;
                    try {
                        process = new ProcessBuilder("/system/bin/getprop", name).start();
                        String value = "";
                        if (process.waitFor(2, TimeUnit.SECONDS)) {
                            byte[] buffer = new byte[1024];
                            // A single read of up to 1024 bytes is taken, so longer output is cut
                            // off and a partial read keeps only what arrived first.
                            int count = process.getInputStream().read(buffer);
                            if (count > 0) value = new String(buffer, 0, count, StandardCharsets.UTF_8).trim();
                        }
                        if (!value.isEmpty()) properties.put(name, value);
                    } catch (Exception ignored) {
                    } finally {
                        // The process is destroyed on every path, including timeout and
                        // exceptions.
                        if (process != null) process.destroy();
                    }
                }
                dump.put("properties", properties);
                JSONArray methods = new JSONArray();
                // A class that is not present makes Class.forName throw and is skipped by the
                // catch, so only classes on this firmware are listed.
                for (String className : new String[] {
                        "com.droidlogic.app.SystemControlManager",
                        "com.realtek.hardware.RtkVoutUtilManager", "android.rockchip.RockchipManager"}) {
                    try {
                        java.util.ArrayList<String> rows = new java.util.ArrayList<>();
                        Class<?> type = Class.forName(className);
                        for (Method method : type.getMethods()) {
                            String name = method.getName().toLowerCase(Locale.ROOT);
                            // Matching is on the lowercased name, so for example getPQEnable
                            // matches through "pq" and setPictureMode through "picture".
                            if (name.matches(".*(aisr|aipq|pq|noise|deblock|mosquito|memc|dolby|svep|sharp|color|colour|contrast|brightness|saturat|hue|picture|dnlp|decontour).*"))
                                rows.add(method.toGenericString());
                        }
                        // Rows are sorted per class so the listing order is stable across runs.
                        java.util.Collections.sort(rows);
                        for (String row : rows) {
                            // The array is capped at 180 entries across all three classes and each
                            // signature at 1000 characters, so later classes lose rows once the
                            // cap is reached.
                            if (methods.length() < 180)
                                methods.put(row.length() > 1000 ? row.substring(0, 1000) : row);
                        }
                    } catch (Throwable ignored) {
                    }
                }
                dump.put("apiInventory", methods);
                JSONArray controls = new JSONArray();
                try {
                    // Serialized with the other helper operations that lock on the class.
                    synchronized (DiagnosticsHelper.class) {
                        // If the grant or the listing throws, rows already added stay in the array
                        // and a limitations entry replaces the defaults added further down.
                        DiagnosticsHelper.requestGrant(activity, "read");
                        for (ControlSpec control : DiagnosticsHelper.listControls(activity)) {
                            // A null unsupportedReason is written as an empty string, so the
                            // reason key is present in every row.
                            controls.put(new JSONObject().put("key", control.key)
                                    .put("value", control.original)
                                    .put("min", control.minimum).put("max", control.maximum)
                                    .put("step", control.step).put("testable", control.supported)
                                    .put("reason", control.unsupportedReason == null
                                            ? "" : control.unsupportedReason));
                        }
                    }
                } catch (Exception ignored) {
                    dump.put("limitations", new JSONArray().put(
                            "Control read unavailable; inventory remains read-only"));
                }
                dump.put("controls", controls);
                // The saved test is included only when its stored binding equals the current
                // deviceIdentity; a result saved under another identity is reported as not tested.
                String last = activity.getSharedPreferences("diagnostics_v1", Activity.MODE_PRIVATE).getString("last", "");
                if (!last.isEmpty()) {
                    String binding = activity.getSharedPreferences("diagnostics_v1", Activity.MODE_PRIVATE)
                            .getString("lastBinding", "");
                    String identity = DiagnosticsHelper.deviceIdentity();
                    if (binding != null && !binding.isEmpty() && binding.equals(identity))
                        dump.put("test", new JSONObject(last));
                }
                if (!dump.has("test"))
                    dump.put("test", new JSONObject().put("status", "not_tested_on_this_firmware"));
                // pendingRestoration is true whenever a journal key exists in the diagnostics_v1
                // preferences.
                dump.getJSONObject("test")
                        .put("pendingRestoration",
                                activity
                                        .getSharedPreferences("diagnostics_v1", Activity.MODE_PRIVATE)
                                        .contains("journal"));
                // The default limitations are added only when the control read did not already add
                // its own entry.
                if (!dump.has("limitations"))
                    dump.put("limitations", new JSONArray()
                            .put("API signatures are discovery only; no arbitrary methods invoked")
                            .put("Android surface capture does not certify HDMI post-processing")
                            .put("Firmware-specific controls require reviewed adapters"));
                // The 255 KiB cap is checked on the compact JSON, but the file is written indented
                // with toString(2), so it can be larger than the checked size.
                if (dump.toString().getBytes(StandardCharsets.UTF_8).length > 255 * 1024)
                    throw new IOException(
                            "Report too large");
                // The report is stored only after the size check passes, so an oversized report
                // leaves the previous value in place.
                activity.dump = dump;
                try (FileOutputStream out = activity.openFileOutput("diagnostic-report.json", Context.MODE_PRIVATE)) {
                    out.write(activity.dump.toString(2).getBytes(StandardCharsets.UTF_8));
                }
                return DiagnosticsHelper.pickLocalized(activity,
                        "Дамп собран локально. Ничего не отправлено.",
                        "Дамп зібрано локально. Нічого не надіслано.", "Dump collected locally. Nothing sent.");
            }
            case 1: {
                // An exception from recovery propagates out of run, so the success text is
                // returned only when recovery completes.
                ReentryGuard.runGuarded(new JournalRecoveryTask(activity));
                return DiagnosticsHelper.pickLocalized(activity,
                        "Восстановление проверено",
                        "Відновлення перевірено", "Restoration verified");
            }
            default: {
                DisplayController progress = new DisplayController((Object) activity);
                // The activity's own cancel flag is handed to the capture task, so the capture
                // sees changes to it while it runs.
                AtomicBoolean cancelled = activity.cancelled;
                JSONObject result = ReentryGuard.runGuarded(new BaselineCaptureTask(activity, progress, cancelled));
                // Any previously collected report is dropped after a capture.
                activity.dump = null;
                int verified = 0;
                // Counts entries whose status is write_read_verified. A missing entries array
                // gives 0, and a missing restoration value is shown as an em dash.
                JSONArray entries = result.optJSONArray("entries");
                if (entries != null) {
                    for (int index = 0; index < entries.length(); index++) {
                        if ("write_read_verified".equals(entries.getJSONObject(index).optString("status")))
                            verified++;
                    }
                }
                return DiagnosticsHelper.pickLocalized(activity,
                        "Проверено записью/чтением: ",
                        "Перевірено записом/читанням: ", "Write/read verified: ") + verified + "\n"
                        + DiagnosticsHelper.pickLocalized(activity,
                        "Восстановление: ",
                        "Відновлення: ", "Restoration: ")
                        + result.optString("restoration", "—") + "\n"
                        + DiagnosticsHelper.pickLocalized(activity,
                        "Эффект HDMI: не подтверждён этим захватом. Отчёт доступен через «Снять дамп».",
                        "Ефект HDMI: не підтверджено цим захопленням. Звіт доступний через «Зняти дамп».",
                        "HDMI effect: not verified by this capture. Use Collect dump for the report.");
            }
        }
    }
}
