/*
 * Gathers the steps the tests and Start share: setting Build fields for a named device, returning
 * the static device and grant state to its start, planting a grant, pumping the main looper until
 * a condition holds, and walking view trees for their texts.
 */
package info.syvolix.g2svision;

import static org.robolectric.Shadows.shadowOf;

import app.diagnostics.DiagnosticsHelper;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.droidlogic.app.SystemControlManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBuild;

/** Shared steps of the tests and the start: the imitated box, the grant fields and waiting. */
public final class TestSupport {
    /** Imitates one box through Build; "amlogic" keeps Robolectric's defaults. */
    public static void device(String name) {
        // Any name without a case, amlogic included, leaves Build exactly as Robolectric set it.
        switch (name) {
            case "tox5": ShadowBuild.setModel("TOX5"); ShadowBuild.setProduct("tmx5miks"); ShadowBuild.setDevice("tmx5miks"); break;
            case "rockchip": ShadowBuild.setHardware("rk30board"); ShadowBuild.setModel("SK3"); ShadowBuild.setProduct("um3588sks"); ShadowBuild.setDevice("um3588sks"); break;
            case "gb1": ShadowBuild.setHardware("stark"); ShadowBuild.setProduct("IMT_M801"); ShadowBuild.setDevice("TSA"); break;
            case "rtd1325": ShadowBuild.setHardware("rtd1325"); break;
            default: break;
        }
    }

    /** Clears the grant and puts the Amlogic and Rockchip stand-ins back to their first state. */
    public static void reset() throws Exception {
        // An empty operation and an expiry of 0 leave no grant, so reads are refused until grant()
        // runs.
        DiagnosticsHelper.apkFile = null;
        DiagnosticsHelper.grantedOperation = "";
        DiagnosticsHelper.grantExpiresAt = 0;
        SystemControlManager manager = SystemControlManager.getInstance();
        // Every control goes back to its first value, so one test's writes never leak into the
        // next.
        manager.SetPQModuleDemoState(1, 0);
        manager.SetPQModuleDemoAisrWin(0);
        manager.SetAisrMode(0, 1);
        manager.SetAipqMode(0, 1);
        manager.SetAiColor(0, 1);
        manager.SetNoiseReductionMode(0, 1);
        manager.SetDeblockMode(SystemControlManager.Deblock_Mode.values()[0], 1);
        manager.SetDemoSquitoMode(SystemControlManager.DemoSquito_Mode.values()[0], 1);
        manager.setProperty("persist.vendor.sys.aipq.info", "false");
        manager.aiScenes = "";
        // Same path as RockchipActivityTest.STATE, so the state files are removed before each
        // test.
        deleteTree(new File(System.getenv().getOrDefault("G2_ROCKCHIP_STATE", "/tmp/g2-rockchip-state")));
    }

    /** Stands in for a grant that the access server would give: tests and tries begin behind the check. */
    public static void grant() throws Exception {
        // A real file gives the recorded length (3) and modified time actual values to match.
        File apk = File.createTempFile("granted", ".apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        DiagnosticsHelper.apkFile = apk;
        DiagnosticsHelper.apkLength = apk.length();
        DiagnosticsHelper.apkModified = apk.lastModified();
        DiagnosticsHelper.grantedOperation = "control";
        // Valid for one hour (3,600,000 ms) on the elapsed-realtime clock, which is also the clock
        // the expiry is set against.
        DiagnosticsHelper.grantExpiresAt = SystemClock.elapsedRealtime() + 3_600_000L;
    }

    /** Runs the main looper until the condition holds, for work that other threads post back. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds with a 10 ms sleep each, roughly 10 seconds, before failing. The sleep
        // gives background threads time to post their work.
        for (int tries = 0; tries < 1000; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("Timed out");
    }

    /** The texts of every shown TextView (buttons included) under the view. */
    public static List<String> texts(View view) {
        ArrayList<String> texts = new ArrayList<>();
        // A hidden view ends the walk for its whole subtree, so children of a GONE or INVISIBLE
        // parent are skipped even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) texts.addAll(texts(((ViewGroup) view).getChildAt(index)));
        return texts;
    }

    /** The first shown view whose text contains the given part. */
    public static TextView find(View view, String part) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Depth first in child order, and the first match wins. A part is matched anywhere inside
        // the text, so a short part can hit a longer label.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                TextView found = find(((ViewGroup) view).getChildAt(index), part);
                if (found != null) return found;
            }
        return null;
    }

    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there. delete on a missing path just returns false.
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
