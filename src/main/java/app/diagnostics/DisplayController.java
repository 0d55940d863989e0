/*
 * Reads and changes display tuning settings by starting system binaries (getprop, setprop,
 * service) as child processes and parsing their text output. Changes made through `setProperties`
 * and `setColor` check access, write the value, read it back, and on failure restore the earlier
 * value before rethrowing. On success they return a fresh DisplayState, so callers see what the
 * device reports rather than what was requested. The `propertyKeys` array is both the whitelist
 * for writes and an index table shared with DisplayState. `captureFrame` and `showStatus` need
 * `target` to be the activity, because they post work to its handler.
 */
package app.diagnostics;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.PixelCopy;

import info.syvolix.g2svision.DiagnosticActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/** Управление пользовательскими параметрами дисплея. */
public final class DisplayController
{
    /**
     * Holds either the application context or whatever object the other constructor receives;
     * methods cast it to Context or to DiagnosticActivity, so its real type decides which methods
     * work.
     */
    public final Object target;
    public DisplayController(final Object target) { this.target = target; }
    /**
     * Order matters: setters and DisplayState getters refer to keys by index. Indices 0 to 2 are
     * the preset modes, 3 is enhancement, 4 and 5 are contrast modes, 6 is the offset ratio, 7 to
     * 10 are the OSD flags, and 11 and 12 are the dovi settings.
     */
    public static final String[] propertyKeys =
            {
                    "persist.sys.svep.mode",
                    "persist.sys.memc.mode",
                    "persist.sys.memc.enable_sr",
                    "persist.sys.svep.enhancement_rate",
                    "persist.sys.svep.contrast_mode",
                    "persist.sys.memc.contrast_mode",
                    "persist.sys.svep.contrast_offset_ratio",
                    "persist.sys.svep.disable_sr_osd",
                    "persist.sys.svep.disable_memc_osd",
                    "persist.sys.svep.enable_oneline_osd",
                    "persist.sys.memc.enable_oneline_osd",
                    "persist.vendor.dovi.prefer_mode",
                    "persist.vendor.dovi.priority_mode"
            };
    /**
     * Construction fails unless the detected device profile matches and read access is granted;
     * SneakyThrows lets the checked Exception escape without a throws clause.
     */
    @SneakyThrows
    public DisplayController(final Context context)
    {
        this.target = context.getApplicationContext();
        if (!DeviceProfile.detect().isRockchipSk3()) throw new Exception("Wrong device profile");
        DiagnosticsHelper.checkAccess((Context) this.target, "read");
    }

    @SneakyThrows
    public static String runCommand(String... command)
    {
        // Stderr is merged into stdout, so error text ends up in the same buffer and becomes the
        // exception message on a non-zero exit.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try
        {
            // Waits at most 4 seconds; on timeout the child is killed and the call fails instead
            // of blocking the caller.
            if (!process.waitFor(4, TimeUnit.SECONDS))
            {
                process.destroyForcibly();
                throw new IOException("Device command timed out");
            }
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] buffer = new byte[2048];
            int count;
            while ((count = process.getInputStream().read(buffer)) != -1)
            {
                output.write(buffer, 0, count);
                // The size is checked after each chunk of at most 2048 bytes, so up to 10240 bytes
                // can be buffered before an oversized response is rejected.
                if (output.size() > 8192) throw new IOException("Oversized device response");
            }
            final String value = output.toString("UTF-8").trim();
            if (process.exitValue() != 0) throw new IOException(value);
            return value;
        }
        finally { process.destroy(); }
    }

    public static int[] readColorValues()
    {
        // Parses the text dump of a service call reply. Only lines beginning with an 8-hex-digit
        // offset and a colon are kept, and the quoted text column after the first apostrophe is
        // dropped. Each standalone 8-digit hex word is collected; for example, "0x00000000:
        // 00000000 00000004 00000032" yields 0, 4 and 50.
        final String raw = runCommand("/system/bin/service", "call", "drm_device_management", "23", "i32", "0");
        final ArrayList<Integer> values = new ArrayList<>();
        for (final String line : raw.split("\n"))
        {
            if (!line.trim().matches("0x[0-9a-fA-F]{8}:.*")) continue;
            final String fields = line.substring(line.indexOf(':') + 1).split("'")[0];
            final Matcher matcher = Pattern.compile("\\b[0-9a-fA-F]{8}\\b").matcher(fields);
            while (matcher.find()) values.add((int) Long.parseLong(matcher.group(), 16));
        }
        // The reply must hold exactly six words, starting with 0 and 4; words 2 to 5 are the four
        // channel values, in channel order.
        if (values.size() != 6 || values.get(0) != 0 || values.get(1) != 4)
            throw new IllegalArgumentException("Invalid display service response");
        final int[] result = new int[4];
        for (int i = 0; i < result.length; ++i)
        {
            result[i] = values.get(i + 2);
            DiagnosticsHelper.requireInRange(result[i], 0, 100);
        }
        return result;
    }

    /**
     * Each property, the colour read and the HDR state cost one child process apiece. The stored
     * strings are trimmed command output, and DisplayState treats empty ones as unset.
     */
    public final DisplayState readState()
    {
        DiagnosticsHelper.checkAccess((Context) target, "read");
        final DisplayState state = new DisplayState();
        for (final String key : propertyKeys) state.properties.put(key, runCommand("/system/bin/getprop", key));
        state.colors = readColorValues();
        runCommand("/system/bin/getprop", "persist.vendor.dovi.prefer_mode");
        state.hdrState = runCommand("/system/bin/getprop", "vendor.hwc.hdr_state");
        return state;
    }

    @SneakyThrows
    public final void setProperty(final String key, final String value)
    {
        DiagnosticsHelper.checkAccess((Context) target, "control");
        // A key outside the whitelist is rejected before any command runs.
        if (!Arrays.asList(propertyKeys).contains(key))
            throw new IllegalArgumentException("Unsupported property");
        runCommand("/system/bin/setprop", key, value);
        // The setprop exit status is not taken as proof; the value read back must equal the
        // requested string exactly, or the write counts as failed.
        if (!value.equals(runCommand("/system/bin/getprop", key)))
            throw new IOException("Configuration readback mismatch: " + key);
    }

    /**
     * Snapshots every requested key, in the map's iteration order, before writing any of them. On
     * any failure, including a failure of the final `readState`, each key is rewritten to its
     * snapshot. Restore errors are attached as suppressed exceptions to the original error, which
     * is rethrown.
     */
    public DisplayState setProperties(final Map<String, String> values)
    {
        DiagnosticsHelper.checkAccess((Context) target, "control");
        final LinkedHashMap<String, String> previous = new LinkedHashMap<>();
        for (final String key : values.keySet()) previous.put(key, runCommand("/system/bin/getprop", key));
        try
        {
            for (final Map.Entry<String, String> entry : values.entrySet()) setProperty(entry.getKey(), entry.getValue());
            return readState();
        }
        catch (Exception error)
        {
            for (final Map.Entry<String, String> entry : previous.entrySet())
            {
                try { setProperty(entry.getKey(), entry.getValue()); }
                catch (Exception restoreError) { error.addSuppressed(restoreError); }
            }
            throw error;
        }
    }

    @SneakyThrows
    public final DisplayState setColor(final int channel, final int value)
    {
        DiagnosticsHelper.checkAccess((Context) target, "control");
        DiagnosticsHelper.requireInRange(channel, 0, 3);
        DiagnosticsHelper.requireInRange(value, 0, 100);
        final int previous = readColorValues()[channel];
        try
        {
            DiagnosticsHelper.checkAccess((Context) target, "control");
            runCommand("/system/bin/service", "call", "drm_device_management", String.valueOf(19 + channel), "i32", "0", "i32", String.valueOf(value));
            if (readColorValues()[channel] != value) throw new IOException("Colour readback mismatch");
            return readState();
        }
        catch (Exception error)
        {
            try
            {
                DiagnosticsHelper.checkAccess((Context) target, "control");
                runCommand("/system/bin/service", "call", "drm_device_management", String.valueOf(19 + channel), "i32", "0", "i32", String.valueOf(previous));
                if (readColorValues()[channel] != previous) throw new IOException("Colour restore mismatch");
            }
            catch (Exception restoreError) { error.addSuppressed(restoreError); }
            throw error;
        }
    }

    public final DisplayState setEnhancementRate(int value)
    {
        // Accepts 0 to 10 for key index 3; out-of-range values fail before any command runs.
        DiagnosticsHelper.requireInRange(value, 0, 10);
        return setProperties(Collections.singletonMap(propertyKeys[3], String.valueOf(value)));
    }

    public final DisplayState setContrastOffsetRatio(int value)
    {
        // Accepts 10 to 90 for key index 6.
        DiagnosticsHelper.requireInRange(value, 10, 90);
        return setProperties(Collections.singletonMap(propertyKeys[6], String.valueOf(value)));
    }

    public final DisplayState setPreset(int preset)
    {
        DiagnosticsHelper.requireInRange(preset, 0, 3);
        // Each row gives the values for key indices 0, 1 and 2; for example, preset 3 writes 0, 1,
        // 1. DisplayState.getPresetIndex uses the same table, so the two must stay identical.
        final int[][] presets = {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, 1, 1}};
        final LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (int property = 0; property < 3; ++property) values.put(propertyKeys[property], String.valueOf(presets[preset][property]));
        // Профиль 0 также сбрасывает оба параметра контраста.
        if (preset == 0) { values.put(propertyKeys[4], "0"); values.put(propertyKeys[5], "0"); }
        return setProperties(values);
    }

    public final DisplayState setContrastEnabled(boolean enabled)
    {
        final LinkedHashMap<String, String> values = new LinkedHashMap<>();
        // Both contrast keys are always written together, so DisplayState.getContrastMode reads
        // back 0 or 1 rather than -1.
        values.put(propertyKeys[4], enabled ? "1" : "0");
        values.put(propertyKeys[5], enabled ? "1" : "0");
        return setProperties(values);
    }

    public final DisplayState setOsdMode(int mode)
    {
        DiagnosticsHelper.requireInRange(mode, 0, 2);
        final LinkedHashMap<String, String> values = new LinkedHashMap<>();
        // Mode 0 sets both disable flags to 1 and both oneline flags to 0; mode 1 writes 0 to all
        // four; mode 2 writes 0 to the disable flags and 1 to the oneline flags. These three
        // patterns are the ones DisplayState.getOsdMode recognises.
        values.put(propertyKeys[7], mode == 0 ? "1" : "0");
        values.put(propertyKeys[8], mode == 0 ? "1" : "0");
        values.put(propertyKeys[9], mode == 2 ? "1" : "0");
        values.put(propertyKeys[10], mode == 2 ? "1" : "0");
        return setProperties(values);
    }

    @SneakyThrows
    public final int[] captureFrame()
    {
        final DiagnosticActivity activity = (DiagnosticActivity) target;
        if (!activity.videoAvailable || activity.destroyed) throw new Exception("Video surface unavailable");
        // Waits 600 ms, then posts a runnable holding the latch, a 320x180 bitmap and a status
        // slot. The slot starts at -1, so a copy that never reports success fails the check. The
        // result is read only after the latch counts down within 4 seconds.
        Thread.sleep(600);
        final CountDownLatch latch = new CountDownLatch(1);
        final Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        final int[] status = new int[]{-1};
        activity.handler.post(new MultiTaskRunnable(activity, latch, frame, status, 0));
        if (!latch.await(4, TimeUnit.SECONDS)) throw new Exception("Capture timed out");
        try
        {
            if (status[0] != PixelCopy.SUCCESS) throw new Exception("Capture unavailable");
            final int[] pixels = new int[320 * 180];
            // Returns 57600 ARGB ints in row-major order; the bitmap is recycled once the pixels
            // have been copied out.
            frame.getPixels(pixels, 0, 320, 0, 0, 320, 180);
            return pixels;
        }
        finally { frame.recycle(); }
    }

    /**
     * Hands the text to the activity's handler instead of touching views on the caller's thread.
     */
    public final void showStatus(final String status) { ((DiagnosticActivity) target).handler.post(new TaskRunnable(this, status, 2)); }

    public final DisplayState setDoviPreference(final String value)
    {
        // Only the two exact lowercase strings are accepted; anything else fails before any access
        // check or command.
        if (!value.equals("dovi") && !value.equals("dovi-ll"))
            throw new IllegalArgumentException("Unsupported Dolby preference");
        return setProperties(Collections.singletonMap(propertyKeys[11], value));
    }

    public final DisplayState setDoviPriority(final String value)
    {
        // Same exact-string whitelist as the preference setter, applied to key index 12.
        if (!value.equals("graphic") && !value.equals("video"))
            throw new IllegalArgumentException("Unsupported Dolby priority");
        return setProperties(Collections.singletonMap(propertyKeys[12], value));
    }
}
