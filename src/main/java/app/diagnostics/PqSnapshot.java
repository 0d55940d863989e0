/*
 * Holds one reading of picture-quality state; SettingsStore.readPqState fills it field by field,
 * and the setters return it after read-back.
 */
package app.diagnostics;

import java.util.LinkedHashMap;

public final class PqSnapshot
{
    public int demoState;
    public boolean realtekState;
    public int demoSide;
    public int aisrMode;
    public int aiColor;
    public int aipqMode;
    /**
     * Holds only the filters the device reports, keeping insertion order.
     */
    public final LinkedHashMap<String, Integer> filterLevels = new LinkedHashMap<>();
    public boolean aisrSupported;
    public boolean aipqSupported;
    public boolean aiColorSupported;
    public boolean aipqEnabled;
    public String aiScenes = "";
    public String aisrInfo = "";
    public String aisrEnable = "";
}
