/*
 * Identifies the running box from android.os.Build fields and from whether an Amlogic
 * SystemControlManager class can be loaded. It returns a profile with a display label and three
 * capability flags. detect tries its rules in a fixed order and returns the first match, falling
 * back to an "unknown" profile with every flag false. describe combines the stored label and id
 * with Build values read at call time, and the two is-methods compare the profile id.
 */
package app.diagnostics;

/** Read-only detection. */
public final class DeviceProfile {
    public final String profileId;
    public final String description;
    public final boolean bridgeControl;
    public final boolean pqSupported;
    public final boolean hasHdmiEffect;
    public final String displayBuild;
    public DeviceProfile(String id, String description, boolean bridgeControl, boolean pqSupported, boolean hasHdmiEffect) {
        this.profileId = id; this.description = description;
        this.bridgeControl = bridgeControl; this.pqSupported = pqSupported; this.hasHdmiEffect = hasHdmiEffect;
        // The build display string is captured at construction, while describe reads the other
        // Build fields each time it is called.
        displayBuild = android.os.Build.DISPLAY;
    }
    public final String describe() {
        return description + "\nProfile: " + profileId + "\n" + android.os.Build.MANUFACTURER + " / " +
                android.os.Build.PRODUCT + " / " + android.os.Build.BOARD + "\nAndroid " +
                android.os.Build.VERSION.RELEASE + " / " + displayBuild + "\n" + android.os.Build.FINGERPRINT;
    }
    public final boolean isRockchipSk3() { return "rockchip-sk3".equals(profileId); }
    public final boolean isRealtekStarkOem() { return "realtek-stark-oem".equals(profileId); }
    public static DeviceProfile detect() {
        String hardware = android.os.Build.HARDWARE, model = android.os.Build.MODEL;
        String product = android.os.Build.PRODUCT, device = android.os.Build.DEVICE;
        boolean controlClass;
        try {
            // Only loadability is tested. Catching Throwable also turns linkage errors into false.
            Class.forName("com.droidlogic.app.SystemControlManager");
            controlClass = true;
        } catch (Throwable ignored) {
            controlClass = false;
        }
        // Order matters: the exact SK3 and Stark matches come first, and the TOX5 rule must
        // precede the generic controlClass rule, which would otherwise match the same device and
        // leave hasHdmiEffect false.
        if ("rk30board".equals(hardware) && "SK3".equals(model) && "um3588sks".equals(product)
                && "um3588sks".equals(device)) {
            return new DeviceProfile("rockchip-sk3", "UGOOS SK3 / RK3588S2-DV", false, true, false);
        }
        if ("stark".equalsIgnoreCase(hardware) && "IMT_M801".equals(product) && "TSA".equals(device)) {
            return new DeviceProfile("realtek-stark-oem", "RockTek GB1 / Realtek RTD1315C", false, true, false);
        }
        if ("rtd1325".equalsIgnoreCase(hardware)) {
            // Device "ross" gives "NEXON X11". Otherwise a product containing "RockTek" with
            // device "abc" gives "RockTek abc", and anything else uses the model. This is the only
            // profile with bridgeControl true.
            String nameModel = "ross".equals(device) ? "NEXON X11" : (product.contains("RockTek") ? "RockTek " + device : model);
            return new DeviceProfile("realtek-rtd1325", nameModel + " / Realtek RTD1325", true, true, false);
        }
        if (controlClass && "TOX5".equals(model) && "tmx5miks".equals(product) && "tmx5miks".equals(device)) {
            return new DeviceProfile("amlogic-systemcontrol", "TOX5 / TOX5 Lite · S905X5M", false, true, true);
        }
        // Any other device where the class loads shares the TOX5 profile id but keeps
        // hasHdmiEffect false.
        if (controlClass) return new DeviceProfile("amlogic-systemcontrol", model + " / Amlogic", false, true, false);
        return new DeviceProfile("unknown", model + " / " + hardware, false, false, false);
    }
}
