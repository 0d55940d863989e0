/*
 * Keeps a picture-quality settings snapshot that can be restored after boot, and controls those
 * settings under short server-issued grants. Control keys and their ranges are checked by
 * controlMaxValue and isValidValue. Current values are read from system properties or
 * SettingsStore and stored as a JSON envelope in the boot_restore_v1 preferences. JobScheduler job
 * 214501 is scheduled to restore that envelope. Every read or write first needs a grant from
 * requestGrant, which checks the installed APK, fingerprints the device, signs a server challenge
 * with an Android Keystore key and stores a few seconds of access in static volatile fields.
 * checkAccess tests those fields before each operation, and a class-wide monitor serializes grant,
 * snapshot and schedule changes.
 */
package app.diagnostics;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.syvolix.g2svision.R;
import info.syvolix.g2svision.RestoreJobService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and is declared abstract, so it is used through the class and never as
 * an instance.
 */
public abstract class DiagnosticsHelper {
    /**
     * Expiry of the current grant in SystemClock.elapsedRealtime milliseconds. requestGrant sets
     * it to 0 first, so a failed request leaves no access.
     */
    public static volatile long grantExpiresAt;
    /**
     * Operation named by the last accepted grant. The empty string means none, and checkAccess
     * also accepts "control" for a "read" request.
     */
    public static volatile String grantedOperation = "";
    /**
     * Base APK recorded by verifyInstalledApk. checkAccess rejects access when this is null, or
     * when the file's length or modification time no longer matches the two fields below.
     */
    public static volatile File apkFile;
    public static volatile long apkLength;
    public static volatile long apkModified;

    /**
     * Values of these properties are written one per line, in this order, into the identity string
     * built by readSystemProperties and hashed by requestGrant. Reordering or adding names changes
     * the identity hash that grants are bound to.
     */
    public static final String[] identityProps = new String[] {
        "ro.hardware", "ro.product.model", "ro.product.name",
        "ro.product.device", "ro.build.display.id", "ro.build.fingerprint",
        "ro.build.model", "ro.vendor.build.fingerprint", "ro.build.host"};

    public static final String[] pqProps = new String[] {
        "ro.soc.manufacturer", "", "ro.board.platform",
        "ro.hardware", "ro.product.model", "ro.product.device",
        "ro.product.board", "ro.build.version.release", "ro.build.version.sdk",
        "ro.build.display.id", "persist.vendor.sys.aisr", "persist.vendor.sys.aipq.info",
        "persist.sys.svep.mode", "persist.sys.memc.mode", "persist.sys.memc.enable_sr",
        "persist.sys.svep.enhancement_rate", "persist.sys.svep.contrast_mode", "persist.sys.memc.contrast_mode",
        "persist.vendor.dovi.prefer_mode", "persist.vendor.dovi.priority_mode"};
    /**
     * Matched by exact string in validatePqValue, snapshotFromSettings and listControls. An index
     * here pairs with the same index in pqFeatureTags, and both arrays hold nine entries.
     */
    public static final String[] pqFeatureNames = new String[] {
        "", "SUPER_RESOLUTION", "SHARPNESS", "",
        "", "HENR", "DECOUNTOUR", "GRAPHIC_FIR_SCALE", "ALPHA_DIVIDE"};
    public static final String[] pqFeatureTags = new String[] {"", "", "", "", "", "", "", "", ""};
    /**
     * Order matters: filterTitleRes and filterDescriptionRes test index 0, then index 1, and give
     * every other key the third resource. applyControl sends these keys to setFilterMode.
     */
    public static final String[] legacyModeKeys = new String[] {
        "NoiseReductionMode", "DeblockMode", "DemoSquitoMode"};

    private static final String DIAGNOSTICS_PREFS = "diagnostics_v1";
    private static final String KEY_NOTICE = "notice";
    private static final String KEY_LAST = "last";
    private static final String KEY_LAST_BINDING = "lastBinding";
    /**
     * Package-private so other classes can read it. While this key exists in the diagnostics
     * preferences, checkAccess refuses "control" outside ReentryGuard, and showNoticeDialog keeps
     * reappearing with a pending-restoration note.
     */
    static final String KEY_JOURNAL = "journal";
    private static final String KEY_LANGUAGE = "code";
    /**
     * Endpoint posted to by postAccessRequest for both the challenge and the authorize steps of
     * requestGrant.
     */
    private static final String ACCESS_API_URL = "https://vision-service.example/g2-ai-vision/api/access.php";

    /**
     * Maps a key to a category number: rk_mode gives 0, demo or rk_demo give 2, and keys not
     * caught by either test give 1.
     */
    public static int controlKind(String key) {
        return key.equals("") || key.equals("") || key.equals("rk_mode") ? 0 : (key.equals("demo") || key.equals("rk_demo") ? 2 : 1);
    }

    /**
     * Inclusive upper bound for each control key. -1 marks an unknown key, which isValidValue,
     * addControl and applyRestoration all treat as unsupported. For example, rk_colour2 allows 0
     * to 100, and rk_ratio allows up to 90 with the lower bound of 10 added in isValidValue.
     */
    public static int controlMaxValue(String key) {
        switch (key) {
            case "rk_colour0":
            case "rk_colour1":
            case "rk_colour2":
            case "rk_colour3":
                return 100;
            case "DemoSquitoMode":
            case "NoiseReductionMode":
            case "DeblockMode":
                return 4;
            case "ALPHA_DIVIDE":
            case "MNR":
            case "3DNR":
            case "DLSR":
            case "HENR":
            case "SHARPNESS":
            case "SUPER_RESOLUTION":
                return 1;
            case "GRAPHIC_FIR_SCALE":
            case "rk_osd":
            case "DECOUNTOUR":
                return 2;
            case "pq":
            case "sr":
            case "color":
            case "rk_mode":
                return 3;
            case "demo":
            case "info":
            case "side":
            case "rk_dolby":
            case "rk_priority":
            case "rk_demo":
                return 1;
            case "rk_level":
                return 10;
            case "rk_ratio":
                return 90;
            default:
                return -1;
        }
    }

    /**
     * Lower bound is 0, except for rk_ratio where it is 10. For example, rk_ratio 5 and rk_ratio
     * 95 both fail, rk_level 10 passes and rk_level 11 fails. A null key or an unknown key
     * (maximum -1) always fails, and the null check comes first so a null key never reaches
     * controlMaxValue.
     */
    public static boolean isValidValue(int value, String key) {
        return key != null && (controlMaxValue(key) >= 0) && value >= (key.equals("rk_ratio") ? 10 : 0) && value <= controlMaxValue(key);
    }

    /**
     * Indexes refer to DisplayController.propertyKeys. The method returns false on the first
     * property that is missing or empty, and returns true for an empty index list.
     */
    public static boolean allPresent(DisplayState state, int... indexes) {
        for (int index : indexes) {
            String value = state.properties.get(DisplayController.propertyKeys[index]);
            if (value == null || value.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same test as allPresent, but absent keys are read through getOrDefault with an empty
     * default.
     */
    public static boolean allNonEmpty(DisplayState state, int... indexes) {
        for (int index : indexes) {
            if (state.properties.getOrDefault(DisplayController.propertyKeys[index], "").isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both bounds are inclusive: (3, 0, 3) passes and (4, 0, 3) throws IllegalArgumentException.
     */
    public static void requireInRange(int value, int min, int max) {
        if (value < min || value > max) {
            throw new IllegalArgumentException("Value outside supported range");
        }
    }

    /**
     * Returns 0 or 1 for a match and -1 otherwise. A null value gives -1 because equals(null) is
     * false, and isValidValue later rejects -1, so an unreadable property produces no control
     * entry.
     */
    public static int indexOfOption(String value, String first, String second) {
        return first.equals(value) ? 0 : (second.equals(value) ? 1 : -1);
    }

    /**
     * Only three flag combinations are recognized: (1,1,0,0) gives 0, (0,0,0,0) gives 1 and
     * (0,0,1,1) gives 2. Anything else gives -1, including the -1 flags that getIntProperty
     * returns for unreadable properties.
     */
    public static int osdModeFromFlags(int disableSrOsd, int disableMemcOsd, int srOneLine, int memcOneLine) {
        if (disableSrOsd == 1 && disableMemcOsd == 1 && srOneLine == 0 && memcOneLine == 0) {
            return 0;
        }
        if (disableSrOsd == 0 && disableMemcOsd == 0 && srOneLine == 0 && memcOneLine == 0) {
            return 1;
        }
        return (disableSrOsd == 0 && disableMemcOsd == 0 && srOneLine == 1 && memcOneLine == 1) ? 2 : -1;
    }

    public static SharedPreferences diagnosticsPrefs(Context context) {
        return context.getSharedPreferences(DIAGNOSTICS_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A code saved by setLanguage in the "language" preferences wins. When none is saved, the
     * default is derived from the system locale's language.
     */
    public static String currentLanguageCode(Context context) {
        String system = Locale.getDefault().getLanguage();
        String fallback = ("" .equals(system) || "" .equals(system)) ? system : "";
        return context.getSharedPreferences("language", Context.MODE_PRIVATE).getString(KEY_LANGUAGE, fallback);
    }

    /**
     * commit writes synchronously, so localizedString and pickLocalized see the new code on their
     * next call.
     */
    public static void setLanguage(Context context, String code) {
        if (!code.equals("") && !code.equals("") && !code.equals("")) {
            throw new IllegalArgumentException("Unknown language");
        }
        context.getSharedPreferences("language", Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, code).commit();
    }

    /**
     * Chooses among the three texts by the current language code. The last argument is the
     * fallback for any other code.
     */
    public static String pickLocalized(Context context, String ru, String uk, String en) {
        String language = currentLanguageCode(context);
        return ("" .equals(language)) ? ru : ("" .equals(language) ? uk : en);
    }

    /**
     * Builds a copy of the resource configuration with the chosen locale, so the string follows
     * the in-app language instead of the system locale. The context's own configuration is left
     * unchanged.
     */
    public static String localizedString(Context context, int resId) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(currentLanguageCode(context)));
        return context.createConfigurationContext(configuration).getString(resId);
    }

    /**
     * Five labels for values 0 through 4, in that order.
     */
    public static String[] modeLabels(Context context) {
        return new String[] {localizedString(context, R.string.mp_off), localizedString(context, R.string.ui_060),
            localizedString(context, R.string.ui_061), localizedString(context, R.string.ui_062),
            localizedString(context, R.string.tox_auto)};
    }

    public static int filterTitleRes(String key) {
        return key.equals(legacyModeKeys[0]) ? R.string.tox_noise
            : key.equals(legacyModeKeys[1]) ? R.string.tox_block : R.string.tox_mosquito;
    }

    public static int filterDescriptionRes(String key) {
        return key.equals(legacyModeKeys[0]) ? R.string.tox_noise_desc
            : key.equals(legacyModeKeys[1]) ? R.string.tox_block_desc : R.string.tox_mosquito_desc;
    }

    /**
     * Pipe-joined description of profile and build. It is stored under KEY_NOTICE and
     * KEY_LAST_BINDING, so any firmware or model change makes stored values mismatch the current
     * identity.
     */
    public static String deviceIdentity() {
        return DeviceProfile.detect().profileId + "|" + Build.MODEL + "|" + Build.FINGERPRINT + "|" + Build.DISPLAY + "|schema=1";
    }

    /**
     * Saved inside each snapshot envelope. loadSnapshot refuses a snapshot whose fingerprint
     * differs, so a firmware update forces the settings to be saved again.
     */
    public static String firmwareFingerprint() {
        return Build.FINGERPRINT + "|" + Build.DISPLAY + "|" + Build.HARDWARE + "|" + Build.DEVICE;
    }

    /**
     * Accepts 1 to 16 entries, then checks each entry with the rules of the given profile. The
     * first bad entry throws IllegalArgumentException. A profile without a branch here is rejected
     * on its first entry, and an empty map is rejected before the profile is looked at.
     */
    public static void validateSnapshot(String profile, LinkedHashMap<String, String> snapshot) {
        if (snapshot.isEmpty() || snapshot.size() > 16) {
            throw new IllegalArgumentException("Empty or oversized snapshot");
        }
        for (Map.Entry<String, String> entry : snapshot.entrySet()) {
            String name = entry.getKey();
            String encoded = entry.getValue();
            if (profile.equals("realtek-rtd1325")) {
                if (encoded == null || !encoded.matches("")) {
                    throw new IllegalArgumentException("Invalid saved number");
                }
                // validatePqValue also throws for names outside pqFeatureNames, so unknown keys
                // are caught here as well.
                validatePqValue(Integer.parseInt(encoded), name);
                continue;
            }
            if (profile.equals("amlogic-systemcontrol")) {
                if (!Arrays.asList("AisrMode", "", "AiColor", "NoiseReductionMode", "DeblockMode", "DemoSquitoMode").contains(name)) {
                    throw new IllegalArgumentException("Unknown Amlogic setting");
                }
                // The three filter modes allow 0 to 4, and the other names allow 0 to 3. For
                // example, DeblockMode "4" passes and AiColor "4" is rejected.
                int maximum = Arrays.asList("NoiseReductionMode", "DeblockMode", "DemoSquitoMode").contains(name) ? 4 : 3;
                if (encoded == null || !encoded.matches("")) {
                    throw new IllegalArgumentException("Invalid saved number");
                }
                int value = Integer.parseInt(encoded);
                if (value < 0 || value > maximum) {
                    throw new IllegalArgumentException("Invalid saved value: " + name);
                }
                continue;
            }
            // Only the isRockchipSk3 profile id reaches the checks below.
            if (!profile.equals("rockchip-sk3")) {
                throw new IllegalArgumentException("Profile has no restoration adapter");
            }
            // Dolby preference and priority are stored as words, not numbers, and must be one of
            // the two listed values.
            if (name.equals("dolby")) {
                if (!Arrays.asList("dovi", "dovi-ll").contains(encoded)) {
                    throw new IllegalArgumentException("Invalid Dolby mode");
                }
                continue;
            }
            if (name.equals("priority")) {
                if (!Arrays.asList("graphic", "video").contains(encoded)) {
                    throw new IllegalArgumentException("Invalid Dolby priority");
                }
                continue;
            }
            // Numeric ranges mirror controlMaxValue for the rk_ keys: mode 0 to 3, level 0 to 10,
            // ratio 10 to 90 and each colour 0 to 100. For example, ratio "5" fails even though 5
            // is a valid level.
            int maximum;
            int minimum = 0;
            if (name.equals("mode")) {
                maximum = 3;
            } else if (name.equals("level")) {
                maximum = 10;
            } else if (name.equals("ratio")) {
                minimum = 10;
                maximum = 90;
            } else if (name.equals("")) {
                maximum = 2;
            } else if (name.matches("colour[0-3]")) {
                maximum = 100;
            } else {
                throw new IllegalArgumentException("Unknown Rockchip setting");
            }
            if (encoded == null || !encoded.matches("")) {
                throw new IllegalArgumentException("Invalid saved number");
            }
            int value = Integer.parseInt(encoded);
            if (value < minimum || value > maximum) {
                throw new IllegalArgumentException("Invalid saved value: " + name);
            }
        }
    }

    /**
     * Finds the feature by linear search. DECOUNTOUR and GRAPHIC_FIR_SCALE allow 0 to 2 and the
     * other listed features allow 0 or 1. The returned value is the stored form, so
     * SUPER_RESOLUTION 1 returns 0. validateSnapshot only relies on the range exception and
     * ignores the result.
     */
    public static int validatePqValue(int value, String key) {
        for (int index = 0; index < pqFeatureNames.length; ++index) {
            if (pqFeatureNames[index].equals(key)) {
                String option = pqFeatureTags[index];
                int maximum = key.equals("DECOUNTOUR") || key.equals("GRAPHIC_FIR_SCALE") ? 2 : 1;
                if (value < 0 || value > maximum) {
                    throw new IllegalArgumentException("Invalid PQ value");
                }
                // The super resolution switch is stored inverted
                return key.equals("SUPER_RESOLUTION") ? 1 - value : value;
            }
        }
        throw new IllegalArgumentException("Unknown PQ feature");
    }

    /**
     * Throws a checked Exception without declaring it, by way of sneakyThrow. isInterrupted does
     * not clear the thread's interrupt flag, so later checks still see the interruption.
     */
    public static void checkNotInterrupted(AtomicBoolean cancelled) {
        try {
            if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                throw new Exception("Restoration interrupted");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Obtains a fresh "read" grant over the network, reads the live values for the current
     * profile, then hands the map to storeSnapshot. Everything runs under the class monitor.
     * requestGrant and storeSnapshot take the same monitor again, which Java allows because
     * monitors are reentrant.
     */
    public static void saveCurrentSettings(Context context) {
        try {
            synchronized (DiagnosticsHelper.class) {
                requestGrant(context, "read");
                LinkedHashMap<String, String> snapshot;
                if (DeviceProfile.detect().isRockchipSk3()) {
                    Context application = context.getApplicationContext();
                    if (!DeviceProfile.detect().isRockchipSk3()) {
                        throw new Exception("Wrong device profile");
                    }
                    checkAccess(application, "read");
                    checkAccess(application, "read");
                    DisplayState state = new DisplayState();
                    // Only the first 13 property keys are read. Indexes 0 to 12 are the ones used
                    // by snapshotFromProps and the DisplayState getters.
                    for (int index = 0; index < 13; ++index) {
                        String key = DisplayController.propertyKeys[index];
                        state.properties.put(key, DisplayController.runCommand("/system/bin/getprop", key));
                    }
                    state.colors = DisplayController.readColorValues();
                    DisplayController.runCommand("/system/bin/getprop", "persist.vendor.dovi.prefer_mode");
                    state.hdrState = DisplayController.runCommand("/system/bin/getprop", "vendor.hwc.hdr_state");
                    snapshot = snapshotFromProps(state);
                } else {
                    snapshot = snapshotFromSettings(new SettingsStore(context).readPqState());
                }
                storeSnapshot(context, snapshot);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Adds an entry only when its source properties are present and the decoded value is in range,
     * so a partly readable device yields a smaller snapshot. The four colours are added
     * unconditionally, and storeSnapshot's validation rejects out-of-range colours.
     */
    public static LinkedHashMap<String, String> snapshotFromProps(DisplayState state) {
        LinkedHashMap<String, String> snapshot = new LinkedHashMap<>();
        if (allNonEmpty(state, 0, 1, 2) && state.getPresetIndex() >= 0) {
            snapshot.put("mode", state.getPresetIndex() + "");
        }
        if (allNonEmpty(state, 3) && state.getIntProperty(3, -1) >= 0) {
            snapshot.put("level", state.getIntProperty(3, -1) + "");
        }
        // Ratio is kept only from 10 upward, matching the minimum enforced in validateSnapshot.
        if (allNonEmpty(state, 6) && state.getIntProperty(6, -1) >= 10) {
            snapshot.put("ratio", state.getIntProperty(6, -1) + "");
        }
        if (allNonEmpty(state, 7, 8, 9, 10) && state.getOsdMode() >= 0) {
            snapshot.put("", state.getOsdMode() + "");
        }
        for (int index = 0; index < 4; ++index) {
            snapshot.put("colour" + index, state.colors[index] + "");
        }
        String dolbyPolicy = state.properties.get(DisplayController.propertyKeys[11]);
        String dolbyPriority = state.properties.get(DisplayController.propertyKeys[12]);
        if ("dovi".equals(dolbyPolicy) || "dovi-ll".equals(dolbyPolicy)) {
            snapshot.put("dolby", dolbyPolicy);
        }
        if ("graphic".equals(dolbyPriority) || "video".equals(dolbyPriority)) {
            snapshot.put("priority", dolbyPriority);
        }
        return snapshot;
    }

    /**
     * The realtekState branch stores each feature level that is 0 or more. The other branch stores
     * each AI mode only when that feature is supported and its mode is non-negative, plus any
     * filter levels present.
     */
    public static LinkedHashMap<String, String> snapshotFromSettings(PqSnapshot state) {
        LinkedHashMap<String, String> snapshot = new LinkedHashMap<>();
        if (state.realtekState) {
            for (String feature : pqFeatureNames) {
                int value = state.filterLevels.getOrDefault(feature, -1);
                if (value >= 0) {
                    snapshot.put(feature, value + "");
                }
            }
        } else {
            if (state.aisrSupported && state.aisrMode >= 0) {
                snapshot.put("AisrMode", state.aisrMode + "");
            }
            if (state.aipqSupported && state.aipqMode >= 0) {
                snapshot.put("", state.aipqMode + "");
            }
            if (state.aiColorSupported && state.aiColor >= 0) {
                snapshot.put("AiColor", state.aiColor + "");
            }
            for (String key : new String[] {"NoiseReductionMode", "DeblockMode", "DemoSquitoMode"}) {
                if (state.filterLevels.containsKey(key)) {
                    snapshot.put(key, state.filterLevels.get(key) + "");
                }
            }
        }
        return snapshot;
    }

    /**
     * Validates against the current profile, then wraps the values in a schema-1 envelope together
     * with profile id and firmware fingerprint. It saves the envelope with enabled true, status
     * "saved" and attempts 0, and increments generation (for example 4 becomes 5). The restore job
     * is cancelled but not rescheduled; scheduleRestore does that.
     */
    public static void storeSnapshot(Context context, LinkedHashMap<String, String> snapshot) {
        try {
            synchronized (DiagnosticsHelper.class) {
                validateSnapshot(DeviceProfile.detect().profileId, snapshot);
                JSONObject envelope = new JSONObject();
                envelope.put("schema", 1);
                envelope.put("profile", DeviceProfile.detect().profileId);
                envelope.put("firmware", firmwareFingerprint());
                envelope.put("values", new JSONObject(snapshot));
                long generation = context.getSharedPreferences("boot_restore_v1", Context.MODE_PRIVATE).getLong("generation", 0) + 1;
                // commit returns false when the write fails, and that is turned into an exception
                // so a failed save is never reported as "saved".
                if (!bootRestorePrefs(context).edit().putString("snapshot", envelope.toString()).putBoolean("enabled", true).putLong("generation", generation).putString("status", "saved").putLong("time", System.currentTimeMillis()).putInt("attempts", 0).commit()) {
                    throw new Exception("Snapshot storage failed");
                }
                // Job 214501 is the same id scheduled by scheduleRestore, so a pending restore of
                // the previous snapshot is dropped.
                context.getSystemService(JobScheduler.class).cancel(214501);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static SharedPreferences bootRestorePrefs(Context context) {
        return context.getSharedPreferences("boot_restore_v1", Context.MODE_PRIVATE);
    }

    /**
     * Builds a rounded card with title, description and status. On unsupported profiles it adds an
     * unavailable note and returns before any button exists. Padding is 12 dp in pixels (24 at
     * density 2.0) and is reused as the corner radius.
     */
    public static void buildRestoreSection(Activity activity, LinearLayout parent) {
        LinearLayout section = new LinearLayout(activity);
        section.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (activity.getResources().getDisplayMetrics().density * 12.0F);
        section.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xff111b30);
        background.setCornerRadius(padding);
        section.setBackground(background);
        parent.addView(section, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        section.addView(makeLabel(activity, localizedString(activity, R.string.restore_title), 17));
        section.addView(makeLabel(activity, localizedString(activity, R.string.restore_description), 11));
        TextView status = makeLabel(activity, restoreStatusText(activity), 11);
        section.addView(status);
        DeviceProfile profile = DeviceProfile.detect();
        if (!profile.pqSupported || profile.isRealtekStarkOem()) {
            section.addView(makeLabel(activity, localizedString(activity, R.string.restore_unavailable), 12));
            return;
        }
        Button toggle = new Button(activity);
        Button restoreNow = new Button(activity);
        toggle.setAllCaps(false);
        restoreNow.setAllCaps(false);
        toggle.setTextSize(12);
        restoreNow.setTextSize(12);
        toggle.setTag("restore-toggle");
        restoreNow.setTag("restore-now");
        for (Button button : new Button[] {toggle, restoreNow}) {
            button.setTextColor(0xffedf3ff);
            button.setStateListAnimator(null);
            styleButton(button, false, padding);
            button.setOnFocusChangeListener(new RestoreButtonFocusListener(button, padding));
        }
        // A one-element array, so the updater and both click listeners share and change the same
        // flag.
        boolean[] updating = new boolean[] {false};
        RestoreStatusUpdater updater = new RestoreStatusUpdater(toggle, updating, activity, restoreNow, status);
        // Run once before the buttons are added, so they never appear without text.
        updater.run();
        section.addView(toggle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        section.addView(restoreNow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        PreferenceChangeListener statusListener = new PreferenceChangeListener(activity, updater);
        // The listener is registered only while the section is attached
        section.addOnAttachStateChangeListener(new RestoreAttachListener(activity, statusListener, updater));
        // The section was added to its parent earlier in this method, before the attach listener
        // existed. If the parent was already in a window, the attach callback has already
        // happened, so the listener is registered directly here.
        if (section.isAttachedToWindow()) {
            activity.getSharedPreferences("boot_restore_v1", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(statusListener);
        }
        toggle.setOnClickListener(new RestoreClickListener(activity, updating, toggle, restoreNow, status, updater));
        restoreNow.setOnClickListener(new RestoreClickListener(updating, toggle, restoreNow, status, activity, updater));
    }

    public static void showMessage(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * setTextSize(int) goes through the float overload, which uses sp units. The padding is in raw
     * pixels.
     */
    public static TextView makeLabel(Activity activity, String text, int size) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(0xffedf3ff);
        view.setPadding(0, 4, 0, 6);
        return view;
    }

    /**
     * Maps the stored status word to a resource: "retry" and "pending" share one text, and a
     * missing or unknown status shows the disabled text. A nonzero time adds the date on a new
     * line using the default locale's short format, not the in-app language.
     */
    public static String restoreStatusText(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("boot_restore_v1", Context.MODE_PRIVATE);
        int resourceId = switch (preferences.getString("status", "disabled")) {
            case "saved" -> R.string.restore_saved;
            case "restored" -> R.string.restore_done;
            case "retry", "pending" -> R.string.restore_pending;
            case "failed" -> R.string.restore_failed;
            case "invalid" -> R.string.restore_invalid;
            default -> R.string.restore_disabled;
        };
        long time = preferences.getLong("time", 0);
        String date = time == 0 ? "" : "\n" + DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT).format(new Date(time));
        return localizedString(activity, resourceId) + date;
    }

    /**
     * Focused buttons get a lighter fill and border, and each call replaces the background with a
     * new drawable.
     */
    public static void styleButton(Button button, boolean focused, int cornerRadius) {
        GradientDrawable cellBackground = new GradientDrawable();
        cellBackground.setColor(focused ? 0xff193d60 : 0xff1b2940);
        cellBackground.setCornerRadius(cornerRadius);
        cellBackground.setStroke(2, focused ? 0xff54bdff : 0xff30415b);
        button.setBackground(cellBackground);
    }

    public static boolean isRestoreEnabled(Context context) {
        return bootRestorePrefs(context).getBoolean("enabled", false);
    }

    /**
     * Keeps the saved snapshot and only turns restoration off. It increments generation just as
     * storeSnapshot does, and cancels job 214501 under the same monitor as scheduling.
     */
    public static void disableRestore(Context context) {
        synchronized (DiagnosticsHelper.class) {
            bootRestorePrefs(context).edit()
                .putBoolean("enabled", false)
                .putLong("generation", bootRestorePrefs(context).getLong("generation", 0) + 1)
                .putString("status", "disabled")
                .commit();
            context.getSystemService(JobScheduler.class).cancel(214501);
        }
    }

    /**
     * Does nothing while restoration is disabled. Otherwise it resets status to "pending" and
     * attempts to 0, then schedules job 214501 with any network available: 30 s after a real boot,
     * or 1 s otherwise, with exponential backoff starting at 30 s. setPersisted keeps the job
     * across reboots, which the platform only allows with the RECEIVE_BOOT_COMPLETED permission.
     */
    public static void scheduleRestore(Context context, boolean realBoot) {
        synchronized (DiagnosticsHelper.class) {
            if (!isRestoreEnabled(context)) {
                return;
            }
            bootRestorePrefs(context).edit().putString("status", "pending").putInt("attempts", 0).commit();
            JobInfo task = new JobInfo.Builder(214501, new ComponentName(context, RestoreJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(realBoot ? 30000L : 1000L)
                .setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true)
                .build();
            if (context.getSystemService(JobScheduler.class).schedule(task) != JobScheduler.RESULT_SUCCESS) {
                recordStatus(context, "failed", "Unable to schedule restoration");
            }
        }
    }

    /**
     * Overwrites status, detail and time but leaves enabled, generation and attempts unchanged. It
     * also logs the pair under the G2Restore tag.
     */
    public static void recordStatus(Context context, String status, String detail) {
        bootRestorePrefs(context).edit()
            .putString("status", status)
            .putString("detail", detail)
            .putLong("time", System.currentTimeMillis())
            .commit();
        Log.i("G2Restore", status + ": " + detail);
    }

    /**
     * Button label joins two localized phrases with a slash. The click is handled by
     * ActionClickListener with action 0.
     */
    public static void addDiagnosticsButton(Activity activity, LinearLayout parent) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(pickLocalized(activity, "Диагностика ТВ-бокса", "Діагностика ТВ-бокса", "TV box diagnostics")
            + " / " + pickLocalized(activity, "Снять дамп", "Зняти дамп", "Collect dump"));
        button.setOnClickListener(new ActionClickListener(activity, 0));
        parent.addView(button, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The notice is skipped only when the saved identity equals the current one and no journal
     * exists. So it appears once per device identity, and on every call while a restoration
     * journal remains. setCancelable(false) forces the user to press one of the two buttons.
     */
    public static void showNoticeDialog(Activity activity) {
        String identity = deviceIdentity();
        if (identity.equals(activity.getSharedPreferences(DIAGNOSTICS_PREFS, Context.MODE_PRIVATE).getString(KEY_NOTICE, ""))
            && !activity.getSharedPreferences(DIAGNOSTICS_PREFS, Context.MODE_PRIVATE).contains(KEY_JOURNAL)) {
            return;
        }
        String notice = pickLocalized(activity,
            "Проверка временно изменяет известные настройки и восстанавливает их."
                + " Неизвестные параметры только собираются."
                + " Захват Android может не видеть аппаратную обработку HDMI: отсутствие разницы не доказывает, что функция не работает.",
            "Перевірка тимчасово змінює відомі налаштування й відновлює їх."
                + " Невідомі параметри лише збираються."
                + " Захоплення Android може не бачити апаратну обробку HDMI: відсутність різниці не доводить, що функція не працює.",
            "The test temporarily changes known settings and restores them."
                + " Unknown parameters are only inventoried."
                + " Android capture may not include HDMI hardware processing: no difference does not prove a feature is inactive.");
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
            .setTitle(pickLocalized(activity, "Диагностика ТВ-бокса", "Діагностика ТВ-бокса", "TV box diagnostics"))
            .setMessage(notice + (activity.getSharedPreferences(DIAGNOSTICS_PREFS, Context.MODE_PRIVATE).contains(KEY_JOURNAL)
                ? "\n" + pickLocalized(activity, "Осталось незавершённое восстановление. Откройте диагностику.",
                    "Залишилося незавершене відновлення. Відкрийте діагностику.",
                    "A restoration is still pending. Open diagnostics.") : ""))
            .setPositiveButton(pickLocalized(activity, "Открыть тест", "Відкрити тест", "Open test"),
                new DialogClickListener(activity, identity, 0))
            .setNegativeButton(pickLocalized(activity, "", "", "Later"),
                new DialogClickListener(activity, identity, 1))
            .setCancelable(false);
        dialog.show();
    }

    /**
     * Unsupported profiles get an empty list without any access check. Otherwise a "read" grant is
     * required, and each control is added through addControlEntry, which drops entries whose
     * current value fails isValidValue. For example, a ratio property read as 5 produces no
     * rk_ratio entry.
     */
    public static ArrayList<ControlSpec> listControls(Context context) {
        try {
            DeviceProfile profile = DeviceProfile.detect();
            ArrayList<ControlSpec> entries = new ArrayList<>();
            if (!profile.pqSupported || profile.isRealtekStarkOem()) {
                return entries;
            }
            checkAccess(context, "read");
            if (profile.isRockchipSk3()) {
                Context application = context.getApplicationContext();
                if (!DeviceProfile.detect().isRockchipSk3()) {
                    throw new Exception("Wrong device profile");
                }
                checkAccess(application, "read");
                checkAccess(application, "read");
                DisplayState state = new DisplayState();
                for (int index = 0; index < 13; ++index) {
                    String key = DisplayController.propertyKeys[index];
                    state.properties.put(key, DisplayController.runCommand("/system/bin/getprop", key));
                }
                state.colors = DisplayController.readColorValues();
                DisplayController.runCommand("/system/bin/getprop", "persist.vendor.dovi.prefer_mode");
                state.hdrState = DisplayController.runCommand("/system/bin/getprop", "vendor.hwc.hdr_state");
                // Mode becomes -1 when any preset property is missing. That drops the rk_mode
                // entry and also marks rk_demo unsupported, because mode > 0 is false.
                int mode = allPresent(state, 0, 1, 2) ? state.getPresetIndex() : -1;
                addControl(entries, "rk_mode", mode, 1);
                addControl(entries, "rk_level", state.getIntProperty(3, -1), 1);
                addControlEntry(entries, "rk_demo", allPresent(state, 4, 5) ? state.getContrastMode() : -1, 1, mode > 0, mode > 0 ? "" : "Enable processing before testing demo");
                addControl(entries, "rk_ratio", state.getIntProperty(6, -1), 10);
                addControl(entries, "", osdModeFromFlags(state.getIntProperty(7, -1), state.getIntProperty(8, -1), state.getIntProperty(9, -1), state.getIntProperty(10, -1)), 1);
                addControl(entries, "rk_dolby", indexOfOption(state.properties.get(DisplayController.propertyKeys[11]), "dovi", "dovi-ll"), 1);
                addControl(entries, "rk_priority", indexOfOption(state.properties.get(DisplayController.propertyKeys[12]), "graphic", "video"), 1);
                String[] labels = new String[] {"Brightness", "Contrast", "Saturation", ""};
                // Colour controls appear only when exactly four colour values were read.
                if (state.colors != null && state.colors.length == 4) {
                    for (int index = 0; index < 4; ++index) {
                        String label = labels[index];
                        addControl(entries, "rk_colour" + index, state.colors[index], 5);
                    }
                }
                return entries;
            }
            SettingsStore store = new SettingsStore(context);
            PqSnapshot state = store.readPqState();
            if (state.realtekState) {
                for (String feature : pqFeatureNames) {
                    Integer value = state.filterLevels.get(feature);
                    if (value != null) {
                        addControl(entries, feature, value, 1);
                    }
                }
            } else {
                if (state.aisrSupported) {
                    // This entry is supported unless super resolution is off while demo is on.
                    // That combined state is listed with the manual-only reason instead.
                    addControlEntry(entries, "", state.aisrMode, 1, state.aisrMode != 0 || state.demoState == 0, (state.aisrMode == 0 && state.demoState != 0) ? "manual_only_compound_state" : "");
                    addControlEntry(entries, "demo", state.demoState, 1, state.aisrMode > 0, state.aisrMode > 0 ? "" : "Enable AI SR before testing demo");
                    addControl(entries, "side", state.demoSide, 1);
                }
                if (state.aipqSupported) {
                    addControlEntry(entries, "", state.aipqMode, 1, state.aipqMode != 0 || !state.aipqEnabled, (state.aipqMode == 0 && state.aipqEnabled) ? "manual_only_compound_state" : "");
                }
                if (state.aiColorSupported) {
                    addControl(entries, "color", state.aiColor, 1);
                }
                // The info entry requires non-blank scene text and the WRITE_SECURE_SETTINGS
                // permission, and is always listed as unsupported.
                if (state.aipqSupported && state.aiScenes != null && !state.aiScenes.trim().isEmpty()
                    && context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                    addControlEntry(entries, "info", state.aipqEnabled ? 1 : 0, 1, false, "manual_only_compound_state");
                }
                // Filter modes are listed only on profiles with hasHdmiEffect.
                if (profile.hasHdmiEffect) {
                    for (String mode : new String[] {"NoiseReductionMode", "DeblockMode", "DemoSquitoMode"}) {
                        Integer value = state.filterLevels.get(mode);
                        if (value != null) {
                            addControl(entries, mode, value, 1);
                        }
                    }
                }
            }
            return entries;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Known keys are supported except rk_dolby and rk_priority, which are listed with a
     * manual-only reason so restoration can still read their values.
     */
    public static void addControl(ArrayList<ControlSpec> entries, String key, int original, int step) {
        boolean supported = controlMaxValue(key) >= 0 && !key.equals("rk_dolby") && !key.equals("rk_priority");
        addControlEntry(entries, key, original, step, supported, supported ? "" : "Manual only: Dolby Vision output may change");
    }

    /**
     * Entries with an invalid current value are dropped silently, so a control whose properties
     * read as -1 is simply absent from the list.
     */
    public static void addControlEntry(ArrayList<ControlSpec> entries, String key, int original, int step, boolean supported, String unsupportedReason) {
        if (isValidValue(original, key)) {
            entries.add(new ControlSpec(key, original, step, supported, unsupportedReason));
        }
    }

    /**
     * Returns the current value of the first control with that key. An absent key throws a checked
     * Exception through sneakyThrow.
     */
    public static int findControlValue(ArrayList<ControlSpec> controls, String key) {
        try {
            for (ControlSpec control : controls) {
                if (control.key.equals(key)) {
                    return control.original;
                }
            }
            throw new Exception("Control disappeared");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Validates the value, requires a "control" grant, and requires the key to appear in a fresh
     * listControls result; the supported flag is not consulted. It then writes through the
     * profile's backend and re-lists the controls to confirm the exact value. A readback mismatch
     * throws after the write has already happened.
     */
    public static void applyControl(Context context, String key, int value) throws Exception {
        if (!isValidValue(value, key)) {
            throw new IllegalArgumentException("Unknown control or out-of-range value: " + key);
        }
        checkAccess(context, "control");
        ControlSpec selected = null;
        for (ControlSpec control : listControls(context)) {
            if (control.key.equals(key)) {
                selected = control;
                break;
            }
        }
        if (selected == null) {
            throw new IllegalStateException("Control unavailable: " + key);
        }
        if (DeviceProfile.detect().isRockchipSk3()) {
            DisplayController controller = new DisplayController(context);
            switch (key) {
                case "rk_mode" -> controller.setPreset(value);
                case "rk_level" -> controller.setEnhancementRate(value);
                case "rk_demo" -> controller.setContrastEnabled(value == 1);
                case "rk_ratio" -> controller.setContrastOffsetRatio(value);
                case "rk_osd" -> controller.setOsdMode(value);
                case "rk_dolby" -> controller.setDoviPreference(value == 0 ? "dovi" : "dovi-ll");
                case "rk_priority" -> controller.setDoviPriority(value == 0 ? "graphic" : "video");
                // Parses the text after the nine-character prefix rk_colour, so "rk_colour2" sets
                // colour index 2.
                default -> controller.setColor(Integer.parseInt(key.substring(9)), value);
            }
        } else {
            SettingsStore store = new SettingsStore(context);
            switch (key) {
                case "pq" -> store.applyAiFeature(value, "");
                case "sr" -> store.applyAiFeature(value, "AisrMode");
                case "demo" -> store.setDemoEnabled(value == 1);
                case "info" -> store.setAipqEnabled(value == 1);
                case "side" -> store.setDemoSide(value);
                case "color" -> store.applyAiFeature(value, "AiColor");
                default -> {
                    // The three legacy filter keys go to setFilterMode, and any other key reaching
                    // this branch goes to applyAiFeatureRemote.
                    if (Arrays.asList(legacyModeKeys).contains(key)) {
                        store.setFilterMode(value, key);
                    } else {
                        store.applyAiFeatureRemote(value, key);
                    }
                }
            }
        }
        Map<String, Integer> expected = Collections.singletonMap(key, value);
        verifyReadback(listControls(context), expected);
    }

    /**
     * All values are validated first, so nothing is written if any entry is invalid. Keys are then
     * checked against controlMaxValue and ordered by ControlComparator. Each key is re-read and
     * written only when different. A failure on one key is recorded and the loop continues; the
     * first error is thrown at the end with later ones attached as suppressed. A final readback of
     * every desired value runs even after earlier failures.
     */
    public static void applyRestoration(Context context, Map<String, Integer> desired) {
        try {
            for (Map.Entry<String, Integer> entry : desired.entrySet()) {
                if (entry.getValue() == null || !isValidValue(entry.getValue(), entry.getKey())) {
                    throw new IllegalArgumentException("Invalid restoration entry: " + entry.getKey());
                }
            }
            ensureControlAccess(context);
            ArrayList<String> keys = new ArrayList<>(desired.keySet());
            for (String key : keys) {
                if (key == null || controlMaxValue(key) < 0) {
                    throw new IllegalArgumentException("Unknown diagnostic control");
                }
            }
            Collections.sort(keys, new ControlComparator());
            Throwable restorationError = null;
            for (String key : keys) {
                try {
                    // Access is re-checked on each pass because a grant lasts at most 15 seconds
                    // and can expire during a long restoration.
                    ensureControlAccess(context);
                    Integer current = null;
                    for (ControlSpec control : listControls(context)) {
                        if (control.key.equals(key)) {
                            current = control.original;
                        }
                    }
                    // An equal value is skipped. A different listed value goes straight to
                    // applyControl. An unlisted control (current null) first tries
                    // applyControlIfPossible, and only if that returns false calls applyControl,
                    // which then throws "Control unavailable".
                    if (!desired.get(key).equals(current) && (current != null || !applyControlIfPossible(context, key, desired.get(key)))) {
                        applyControl(context, key, desired.get(key));
                    }
                } catch (Exception error) {
                    if (restorationError == null) {
                        restorationError = error;
                    } else {
                        restorationError.addSuppressed(error);
                    }
                }
            }
            try {
                ensureControlAccess(context);
                verifyReadback(listControls(context), desired);
            } catch (Exception error) {
                if (restorationError == null) {
                    restorationError = error;
                } else {
                    restorationError.addSuppressed(error);
                }
            }
            if (restorationError != null) {
                throw restorationError;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes the three keys whose entries can be missing from listControls, reading state directly
     * instead. It returns false when the profile or key does not apply, or when the needed
     * properties are absent. For example, rk_mode 0 also needs properties 4 and 5. It returns true
     * only after the write and readback succeed.
     */
    public static boolean applyControlIfPossible(Context context, String key, int value) {
        DeviceProfile profile = DeviceProfile.detect();
        if (!profile.pqSupported || !profile.isRockchipSk3() || profile.isRealtekStarkOem()) {
            return false;
        }
        if (!key.equals("") && !key.equals("rk_mode") && !key.equals("rk_demo")) {
            return false;
        }
        if (!isValidValue(value, key)) {
            throw new IllegalArgumentException("Invalid restoration value");
        }
        ensureControlAccess(context);
        DisplayController controller = new DisplayController(context);
        DisplayState state = controller.readState();
        if (key.equals("")) {
            if (!allPresent(state, 7, 8, 9, 10)) {
                return false;
            }
            controller.setOsdMode(value);
        } else if (key.equals("rk_demo")) {
            if (!allPresent(state, 4, 5)) {
                return false;
            }
            controller.setContrastEnabled(value == 1);
        } else {
            if (!allPresent(state, 0, 1, 2) || (value == 0 && !allPresent(state, 4, 5))) {
                return false;
            }
            controller.setPreset(value);
        }
        verifyReadback(listControls(context), Collections.singletonMap(key, value));
        return true;
    }

    /**
     * Tries the existing grant first, and on any failure requests a new "control" grant and checks
     * again. The SecurityException from an integrity failure is also caught, so a second failure
     * is the one that propagates.
     */
    public static void ensureControlAccess(Context context) {
        try {
            checkAccess(context, "control");
        } catch (Exception illegalState) {
            requestGrant(context, "control");
            checkAccess(context, "control");
        }
    }

    /**
     * Checks run in this order: the recorded APK must be unchanged and no debugger attached;
     * "control" is refused while a journal exists unless ReentryGuard.active is TRUE; then the
     * grant must not have expired on the elapsedRealtime clock and must cover the operation. For
     * example, a grant of "read" fails a request for "control".
     */
    public static void checkAccess(Context context, String operation) {
        try {
            File verifiedApk = apkFile;
            if (verifiedApk == null || verifiedApk.length() != apkLength || verifiedApk.lastModified() != apkModified
                || Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                throw new SecurityException(localizedString(context, R.string.integrity_rejected));
            }
            if ("control".equals(operation) && diagnosticsPrefs(context).contains(KEY_JOURNAL)
                && !Boolean.TRUE.equals(ReentryGuard.active.get())) {
                throw new Exception(pickLocalized(context,
                    "Требуется восстановление: откройте Диагностику",
                    "Потрібне відновлення: відкрийте Діагностику",
                    "Restoration required: open Diagnostics"));
            }
            // A grant for "control" also covers reads
            if (SystemClock.elapsedRealtime() >= grantExpiresAt
                || !grantedOperation.equals(operation) && !grantedOperation.equals("control")) {
                throw new Exception(localizedString(context, R.string.access_required));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * If two controls share a key, the later one wins. A key missing from the list reads back as
     * null and so always counts as a mismatch.
     */
    public static void verifyReadback(ArrayList<ControlSpec> controls, Map<String, Integer> expected) {
        HashMap<String, Integer> actual = new HashMap<>();
        for (ControlSpec control : controls) {
            actual.put(control.key, control.original);
        }
        for (Map.Entry<String, Integer> entry : expected.entrySet()) {
            if (!entry.getValue().equals(actual.get(entry.getKey()))) {
                throw new IllegalStateException("Configuration readback mismatch: " + entry.getKey());
            }
        }
    }

    /**
     * A missing snapshot parses as {} and getInt("schema") then throws JSONException. Only schema
     * 1 with a non-empty firmware, matching the current profile and fingerprint, is accepted.
     * Every value must be a JSON string, as storeSnapshot writes them, and the whole map passes
     * validateSnapshot again before being returned.
     */
    public static LinkedHashMap<String, String> loadSnapshot(Context context) throws JSONException {
        JSONObject envelope = new JSONObject(bootRestorePrefs(context).getString("snapshot", "{}"));
        if (envelope.getInt("schema") == 1) {
            String profile = envelope.getString("profile");
            String firmware = envelope.getString("firmware");
            if (!firmware.isEmpty()
                && profile.equals(DeviceProfile.detect().profileId)
                && firmware.equals(firmwareFingerprint())) {
                JSONObject values = envelope.getJSONObject("values");
                LinkedHashMap<String, String> result = new LinkedHashMap<>();
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object stored = values.get(key);
                    if (!(stored instanceof String)) {
                        throw new IllegalArgumentException("Invalid snapshot type");
                    }
                    result.put(key, (String) stored);
                }
                validateSnapshot(DeviceProfile.detect().profileId, result);
                return result;
            }
        }
        throw new IllegalArgumentException("Device profile or firmware changed; save again");
    }

    /**
     * Stores the report next to the current device identity, so a reader can tell whether it
     * belongs to this device and build.
     */
    public static void saveLastReport(Context context, JSONObject report) {
        diagnosticsPrefs(context).edit().putString(KEY_LAST, report.toString()).putString(KEY_LAST_BINDING, deviceIdentity()).commit();
    }

    /**
     * Averages the absolute difference of the three low bytes of each pixel, ignoring the top
     * byte, and returns a value from 0 to 255. For example, one pixel 0xff0a0000 against
     * 0xff000000 differs by 10 in one channel, giving 10 / 3, about 3.33. The total is a long and
     * the divisor a double, so large captures do not overflow.
     */
    public static double meanColorDifference(int[] first, int[] second) {
        if (first.length == 0 || first.length != second.length) {
            throw new IllegalArgumentException("Capture unavailable");
        }
        long total = 0L;
        for (int index = 0; index < first.length; index++) {
            int[] shifts = {0, 8, 16};
            for (int channel = 0; channel < 3; channel++) {
                int shift = shifts[channel];
                total += Math.abs((first[index] >> shift & 0xff) - (second[index] >> shift & 0xff));
            }
        }
        return total / (first.length * 3.0);
    }

    /**
     * Posts JSON with redirects disabled and 6-second connect and read timeouts. On a 403, only
     * the first read of up to 1024 error bytes is searched for three markers, each turned into a
     * localized SecurityException. Any other non-200 status becomes an IOException, and the
     * connection is always disconnected.
     */
    public static JSONObject postAccessRequest(Context context, JSONObject payload) throws IOException, JSONException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ACCESS_API_URL).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try {
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            if (status != 200) {
                if (status == 403) {
                    try (InputStream error = connection.getErrorStream()) {
                        byte[] bytes = new byte[1024];
                        int count = error == null ? -1 : error.read(bytes);
                        if (count > 0 && new String(bytes, 0, count, StandardCharsets.UTF_8).contains("device_not_allowed")) {
                            throw new SecurityException(localizedString(context, R.string.device_not_allowed));
                        }
                        if (count > 0 && new String(bytes, 0, count, StandardCharsets.UTF_8).contains("not_authorized")) {
                            throw new SecurityException(localizedString(context, R.string.device_update_required));
                        }
                        if (count > 0 && new String(bytes, 0, count, StandardCharsets.UTF_8).contains("app_integrity")) {
                            throw new SecurityException(localizedString(context, R.string.integrity_rejected));
                        }
                    }
                }
                throw new IOException("Server access HTTP " + status);
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int total = 0;
                for (int count; (count = input.read(buffer)) != -1; ) {
                    total += count;
                    // The running total is checked before writing, so exactly 16384 bytes are
                    // accepted, while five full 4096-byte reads (20480) throw on the fifth.
                    if (total > 16_384) {
                        throw new IOException("Response too large");
                    }
                    output.write(buffer, 0, count);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Clears the current grant first, so any failure leaves no access. It then verifies the APK,
     * hashes the device identity and makes sure the keystore key exists. Next it requests a
     * challenge, signs the bound fields, and verifies the server's signed grant against every
     * request field, accepting a time to live of 1 to 15 seconds. Everything runs under the class
     * monitor, and ends with checkAccess to confirm the new grant works.
     */
    public static void requestGrant(Context context, String operation) {
        try {
            synchronized (DiagnosticsHelper.class) {
                grantExpiresAt = 0L;
                grantedOperation = "";
                SystemClock.elapsedRealtime();
                DeviceProfile profile = DeviceProfile.detect();
                if (!profile.pqSupported) {
                    throw new Exception(localizedString(context, R.string.profile_unknown));
                }
                PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                String apkSha256 = verifyInstalledApk(context, packageInfo);
                String identity = readSystemProperties(context);
                String identityHash = sha256Hex(identity);
                KeyStore store = KeyStore.getInstance("AndroidKeyStore");
                store.load(null);
                ensureSigningKey(store);
                Certificate certificate = store.getCertificate("g2-ai-installation-v1");
                String publicKey = ""
                    + Base64.encodeToString(certificate.getPublicKey().getEncoded(), Base64.NO_WRAP) + "\n-----END PUBLIC KEY-----\n";
                int versionCode = (int) packageInfo.getLongVersionCode();
                JSONObject challenge = postAccessRequest(context, new JSONObject()
                    .put("action", "challenge")
                    .put("publicKey", publicKey)
                    .put("profile", profile.profileId)
                    .put("versionCode", versionCode)
                    .put("operation", operation)
                    .put("apkSha256", apkSha256)
                    .put("deviceIdentity", identity));
                String challengeId = challenge.getString("");
                String nonce = challenge.getString("nonce");
                if (!challengeId.matches("") || !nonce.matches("")) {
                    throw new SecurityException("Invalid challenge");
                }
                // Newline-joined fields in a fixed order; any change in order or separator changes
                // the signed bytes. The identity travels raw in the challenge but only its hash is
                // signed.
                String signatureInput = "" + challengeId + "\n"
                    + nonce + "\n"
                    + profile.profileId + "\n"
                    + versionCode + "\n"
                    + operation + "\n"
                    + apkSha256 + "\n"
                    + identityHash;
                Signature signer = Signature.getInstance("");
                signer.initSign((PrivateKey) store.getKey("g2-ai-installation-v1", null));
                signer.update(signatureInput.getBytes(StandardCharsets.UTF_8));
                // Taken before the authorize round trip, so network delay shortens the usable
                // window. For example, with ttlSeconds 10 and a 3-second round trip, about 7
                // seconds remain.
                long sentAt = SystemClock.elapsedRealtime();
                JSONObject response = postAccessRequest(context, new JSONObject()
                    .put("action", "authorize")
                    .put("", challengeId)
                    .put("signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));
                // The server's signature covers these exact payload bytes, so the JSON is parsed
                // only after the signature check passes.
                byte[] signedGrant = Base64.decode(response.getString("payload"), Base64.NO_WRAP);
                Signature verifier = Signature.getInstance("");
                verifier.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode("", Base64.NO_WRAP))));
                verifier.update(signedGrant);
                if (!verifier.verify(Base64.decode(response.getString("signature"), Base64.NO_WRAP))) {
                    throw new SecurityException("Invalid server signature");
                }
                JSONObject grant = new JSONObject(new String(signedGrant, StandardCharsets.UTF_8));
                int ttlSeconds = grant.getInt("ttlSeconds");
                // Every field sent in the challenge must come back unchanged. A reply issued for
                // another nonce, build, profile or operation is rejected as a binding error.
                if (grant.getInt("schema") != 3
                    || !identityHash.equals(grant.getString("deviceIdentitySha256"))
                    || !apkSha256.equals(grant.getString("apkSha256"))
                    || !grant.getBoolean("authorized")
                    || !nonce.equals(grant.getString("nonce"))
                    || !profile.profileId.equals(grant.getString("profile"))
                    || versionCode != grant.getInt("versionCode")
                    || !operation.equals(grant.getString("operation"))
                    || ttlSeconds < 1
                    || ttlSeconds > 15) {
                    throw new SecurityException("Invalid grant binding");
                }
                grantedOperation = operation;
                // The grant lifetime is counted from when the authorization was sent
                grantExpiresAt = sentAt + ttlSeconds * 1000L;
                checkAccess(context, operation);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Size limits are enforced before decoding. Both arguments are standard Base64, and
     * java.util.Base64 throws IllegalArgumentException on malformed input. Keys under 2048 bits
     * are refused, and the decoded bytes are returned only when the signature matches.
     */
    public static byte[] verifySignedManifest(String manifest, String signature) throws InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        if (manifest.length() > 131072 || signature.length() > 2048) {
            throw new SecurityException("Envelope too large");
        }
        byte[] content = java.util.Base64.getDecoder().decode(manifest);
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(java.util.Base64.getDecoder().decode("")));
        if (key.getModulus().bitLength() < 2048) {
            throw new SecurityException("Weak manifest key");
        }
        Signature verifier = Signature.getInstance("");
        verifier.initVerify(key);
        verifier.update(content);
        if (!verifier.verify(java.util.Base64.getDecoder().decode(signature))) {
            throw new SecurityException("Manifest signature mismatch");
        }
        return content;
    }

    /**
     * Assembles a minimal DER certificate by hand for the keystore import fallback. It is then
     * parsed, checked against its own public key and checked for current validity, so a malformed
     * or out-of-date result throws instead of being returned.
     */
    public static X509Certificate buildSelfSignedCert(KeyPair keyPair)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
                   NoSuchProviderException, SignatureException, CertificateException {
        // An AlgorithmIdentifier: SEQUENCE of an OBJECT IDENTIFIER and an empty NULL. Calling
        // encodeDerTlv(0x05) with no parts yields the two bytes 05 00.
        byte[] signatureAlgorithm = encodeDerTlv(0x30,
            encodeDerTlv(0x06, new byte[] {}),
            encodeDerTlv(0x05));

        // Name: SEQUENCE of SET of SEQUENCE { attribute type, UTF8String }
        byte[] commonName = encodeDerTlv(0x30,
            encodeDerTlv(0x31,
                encodeDerTlv(0x30,
                    encodeDerTlv(0x06, new byte[] {}),
                    encodeDerTlv(0x0c, "G2 AI VISION installation".getBytes(StandardCharsets.US_ASCII)))));
        // notBefore is encoded as UTCTime (tag 0x17) and notAfter as GeneralizedTime (tag 0x18).
        byte[] validity = encodeDerTlv(0x30,
            encodeDerTlv(0x17, "".getBytes(StandardCharsets.US_ASCII)),
            encodeDerTlv(0x18, "".getBytes(StandardCharsets.US_ASCII)));
        // Begins with INTEGER 1 as the serial number and has no [0] version field, so the
        // certificate is version 1. The same name is used as issuer and subject, and getEncoded
        // supplies the SubjectPublicKeyInfo in DER form.
        byte[] tbsCertificate = encodeDerTlv(0x30,
            encodeDerTlv(2, new byte[] {1}),
            signatureAlgorithm,
            commonName,
            validity,
            commonName,
            keyPair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("");
        signer.initSign(keyPair.getPrivate());
        signer.update(tbsCertificate);
        // The signature is wrapped as a BIT STRING whose first content byte 0 states there are no
        // unused bits.
        byte[] certificate = encodeDerTlv(0x30,
            tbsCertificate,
            signatureAlgorithm,
            encodeDerTlv(3,
                new byte[] {0},
                signer.sign()));
        X509Certificate result = (X509Certificate) CertificateFactory.getInstance("")
            .generateCertificate(new ByteArrayInputStream(certificate));
        result.verify(keyPair.getPublic());
        result.checkValidity();
        return result;
    }

    /**
     * Writes a one-byte tag, then the length: short form below 128, otherwise 0x80 plus the count
     * of big-endian length bytes. For example, a 300-byte value gets 82 01 2C. Parts are
     * concatenated in argument order, so calling with no parts gives a zero-length value.
     */
    public static byte[] encodeDerTlv(int tag, byte[]... valueParts) throws IOException {
        ByteArrayOutputStream valueBytes = new ByteArrayOutputStream();
        for (byte[] part : valueParts) {
            valueBytes.write(part);
        }
        byte[] value = valueBytes.toByteArray();
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        tlv.write(tag);
        if (value.length < 128) {
            tlv.write(value.length);
        } else {
            int lengthBytes = 0;
            for (int remaining = value.length; remaining > 0; remaining >>>= 8) {
                ++lengthBytes;
            }
            tlv.write(0x80 | lengthBytes);
            for (int shift = lengthBytes - 1; shift >= 0; --shift) {
                tlv.write((value.length >>> (shift * 8)) & 0xff);
            }
        }
        tlv.write(value);
        return tlv.toByteArray();
    }

    /**
     * Runs getprop with a daemon thread draining its output, so a full pipe cannot stall the
     * process. It waits 3 seconds and kills the process on timeout, then joins the reader for 1
     * second. Parsing happens only when the reader finished without error and the exit code was 0;
     * any failure becomes a localized SecurityException with the cause attached.
     */
    public static String readSystemProperties(Context context) {
        try {
            Process process = new ProcessBuilder("/system/bin/getprop").redirectErrorStream(true).start();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            IOException[] readFailure = new IOException[1];
            Thread reader = new Thread(new BackgroundTaskRunnable(process, bytes, readFailure, 0), "g2-properties");
            reader.setDaemon(true);
            reader.start();
            if (!process.waitFor(3, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("Property timeout");
            }
            reader.join(1_000);
            if (!reader.isAlive() && readFailure[0] == null && process.exitValue() == 0) {
                HashMap<String, String> values = new HashMap<>();
                boolean privateMarkerSeen = false;
                for (String line : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
                    int markerIndex = line.indexOf("]: [");
                    // Only lines of the form [key]: [value] are kept; wrapped multi-line values
                    // and other output are skipped.
                    if (line.startsWith("[") && markerIndex >= 1 && line.endsWith("]")) {
                        String key = line.substring(1, markerIndex);
                        String value = line.substring(markerIndex + 4, line.length() - 1);
                        values.put(key, value);
                        // Certain key and value combinations set the marker, which turns the
                        // identity's last line from "clean" into "blocked".
                        if (key.startsWith("")) {
                            String joined = (key + "=" + value).toLowerCase(Locale.ROOT);
                            if (joined.contains("slimbox") || joined.contains("")
                                || joined.matches("")) {
                                privateMarkerSeen = true;
                            }
                        }
                    }
                }
                // One line per identityProps entry, with an empty line for a missing property,
                // followed by the clean or blocked marker, giving ten lines in a fixed order.
                StringBuilder snapshot = new StringBuilder();
                for (String key : identityProps) {
                    snapshot.append(values.getOrDefault(key, "")).append('\n');
                }
                snapshot.append(privateMarkerSeen ? "blocked" : "clean");
                return snapshot.toString();
            }
            throw new IOException("Property read failed");
        } catch (Exception exception) {
            throw new SecurityException(localizedString(context, R.string.device_not_allowed), exception);
        }
    }

    /**
     * A null digest always fails. Otherwise the digest must pass the pattern test and equal the
     * expected value, ignoring case.
     */
    public static void verifyApkDigest(String expected, String actual) {
        if (actual == null || !actual.matches("") || !expected.equalsIgnoreCase(actual)) {
            throw new SecurityException("APK digest mismatch");
        }
    }

    /**
     * Hashes the UTF-8 bytes and formats each digest byte as its unsigned value from 0 to 255.
     */
    public static String sha256Hex(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte value : digest) {
            builder.append(String.format(Locale.ROOT, "", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * Clears apkFile first, so a failed verification also blocks checkAccess. It accepts only the
     * fixed package name, a non-debuggable build with no debugger attached, exactly one signer
     * with the expected certificate hash, and no split APKs. It then hashes the base APK and
     * records its length and modification time, and rewraps any SecurityException with the
     * localized integrity message.
     */
    public static String verifyInstalledApk(Context context, PackageInfo packageInfo)
            throws IOException, NoSuchAlgorithmException {
        apkFile = null;
        try {
            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo == null) {
                throw new SecurityException("No signer");
            }
            android.content.pm.Signature[] signers = signingInfo.getApkContentsSigners();
            String[] hashes = new String[signers.length];
            for (int index = 0; index < signers.length; ++index) {
                hashes[index] = formatBytes(MessageDigest.getInstance("SHA-256").digest(signers[index].toByteArray()));
            }
            ApplicationInfo application = packageInfo.applicationInfo;
            String packageName = context.getPackageName();
            boolean debuggable = (application.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            boolean debuggerAttached = Debug.isDebuggerConnected() || Debug.waitingForDebugger();
            if ("com.example.g2svision".equals(packageName)
                && !debuggable
                && !debuggerAttached
                && hashes.length == 1
                && "".equals(hashes[0])) {
                String[] splitSources = application.splitSourceDirs;
                if (splitSources != null && splitSources.length > 0) {
                    throw new SecurityException("Unexpected split APK");
                }
                // Length and modification time are taken before hashing. sha256File also rejects a
                // file that changes while it is read, so the recorded values describe the hashed
                // bytes.
                File candidate = new File(application.sourceDir);
                long candidateLength = candidate.length();
                long candidateModified = candidate.lastModified();
                String digest = sha256File(candidate);
                apkLength = candidateLength;
                apkModified = candidateModified;
                apkFile = candidate;
                return digest;
            }
            throw new SecurityException("Untrusted application identity");
        } catch (SecurityException securityException) {
            throw new SecurityException(localizedString(context, R.string.integrity_rejected), securityException);
        }
    }

    /**
     * Rejects a missing or empty file, then hashes it in 64 KiB chunks. It compares the bytes read
     * and the file's length and modification time before and after, so an APK replaced during
     * hashing throws. The hex result is lowercased.
     */
    public static String sha256File(File file) throws IOException, NoSuchAlgorithmException {
        if (!file.isFile() || file.length() == 0) {
            throw new SecurityException("APK file unavailable");
        }
        long expectedLength = file.length();
        long expectedModified = file.lastModified();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long copied = 0;
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[65_536];
            for (int count; (count = input.read(buffer)) != -1; ) {
                copied += count;
                digest.update(buffer, 0, count);
            }
        }
        if (copied != expectedLength || file.length() != expectedLength || file.lastModified() != expectedModified) {
            throw new SecurityException("APK changed during verification");
        }
        return formatBytes(digest.digest()).toLowerCase(Locale.ROOT);
    }

    public static String formatBytes(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            builder.append(String.format(Locale.ROOT, "", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first. For example, 0x0a gives "0a",
     * and byte -1 gives "ff" because the nibble mask removes the sign extension.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(Character.forDigit((value >>> 4) & 0x0f, 16));
            builder.append(Character.forDigit(value & 0x0f, 16));
        }
        return builder.toString();
    }

    /**
     * Does nothing when the alias already exists. Otherwise it generates a 2048-bit RSA keystore
     * key for SHA-256 PKCS#1 signing, and the provider creates its certificate. A
     * ProviderException is rethrown unless the narrow certificate-loss case applies, in which case
     * a software key pair is imported instead.
     */
    public static void ensureSigningKey(KeyStore store)
            throws IOException, GeneralSecurityException {
        String alias = "g2-ai-installation-v1";
        if (store.containsAlias(alias)) {
            return;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .build());
            generator.generateKeyPair();
            return;
        } catch (ProviderException exception) {
            boolean certificateLoss = false;
            // Walks the whole cause chain, because the certificate-loss error can be wrapped at
            // any depth.
            Throwable cause = exception;
            while (cause != null) {
                if (cause instanceof UnrecoverableKeyException
                    && cause.getMessage() != null
                    && cause.getMessage().contains("Keystore has no public certificate stored")) {
                    certificateLoss = true;
                }
                cause = cause.getCause();
            }
            // Only this device and release get the software key import fallback
            if (!certificateLoss
                || !"".equals(Build.HARDWARE)
                || !"ross".equals(Build.DEVICE)
                || Build.VERSION.SDK_INT != Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || store.containsAlias(alias)) {
                throw exception;
            }
        }

        // The imported key must behave like a keystore key: its getEncoded must return null, and a
        // signature over 32 random bytes must verify against the stored certificate. Any failure
        // deletes the alias so the next call starts over.
        try {
            KeyPairGenerator softwareGenerator = KeyPairGenerator.getInstance("RSA");
            softwareGenerator.initialize(2048);
            KeyPair keyPair = softwareGenerator.generateKeyPair();
            X509Certificate certificate = buildSelfSignedCert(keyPair);
            store.setEntry(alias,
                new KeyStore.PrivateKeyEntry(keyPair.getPrivate(), new Certificate[] {certificate}),
                new KeyProtection.Builder(KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .build());
            PrivateKey imported = (PrivateKey) store.getKey(alias, null);
            if (imported == null || imported.getEncoded() != null) {
                throw new GeneralSecurityException("Imported key is not protected by AndroidKeyStore");
            }
            byte[] probe = new byte[32];
            new SecureRandom().nextBytes(probe);
            Signature signer = Signature.getInstance("");
            signer.initSign(imported);
            signer.update(probe);
            byte[] signature = signer.sign();
            signer.initVerify(store.getCertificate(alias));
            signer.update(probe);
            if (!signer.verify(signature)) {
                throw new GeneralSecurityException("Imported key verification failed");
            }
        } catch (Throwable failure) {
            store.deleteEntry(alias);
            throw failure;
        }
    }

    /**
     * The unchecked cast disappears at runtime, so checked exceptions are rethrown without being
     * declared. The RuntimeException return type only lets callers write "throw sneakyThrow(x)" so
     * the compiler sees the path end; the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
