// Stand-in for the box's vendor API (Amlogic SystemControlManager), written for tests and the
// start under Robolectric. SettingsStore and VendorController find it by reflection; it keeps
// its state in memory and reads it back. Its public field aiScenes is the scenes the box
// recognises in the playing video (cur_ai_scenes): empty while nothing plays; a test sets it as
// a playing video would.
package com.droidlogic.app;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class SystemControlManager {
    /** PQ cases the box knows; every one of them is supported. */
    public enum PqFuncCase {
        PQ_CASE_FUNC_AI_SR,
        PQ_CASE_FUNC_AI_PQ,
        PQ_CASE_FUNC_AI_COLOR,
        PQ_CASE_FUNC_DNR,
        PQ_CASE_FUNC_DEBLOCK,
        PQ_CASE_FUNC_DEMOSQUITO
    }

    /** Deblock levels; the ordinal is the level. */
    public enum Deblock_Mode {
        DEBLOCK_OFF,
        DEBLOCK_LOW,
        DEBLOCK_MIDDLE,
        DEBLOCK_HIGH,
        DEBLOCK_AUTO
    }

    /** Demosquito levels; the ordinal is the level. */
    public enum DemoSquito_Mode {
        DEMOSQUITO_OFF,
        DEMOSQUITO_LOW,
        DEMOSQUITO_MIDDLE,
        DEMOSQUITO_HIGH,
        DEMOSQUITO_AUTO
    }

    private static final SystemControlManager INSTANCE = new SystemControlManager();

    private final Set<PqFuncCase> supportedCases = EnumSet.allOf(PqFuncCase.class);
    private final Map<String, String> properties = new HashMap<>();
    /** The scenes recognised in the playing video; empty while nothing plays. */
    public volatile String aiScenes = "";
    private int aisrMode;
    private int aipqMode;
    private int aiColor;
    private int demoState;
    private int demoSide;
    private int noiseReduction;
    private int deblock;
    private int demoSquito;

    private SystemControlManager() {
    }

    public static SystemControlManager getInstance() {
        return INSTANCE;
    }

    private static boolean inRange(int value, int min, int max) {
        return value >= min && value <= max;
    }

    // AI modes accept 0..3.

    public synchronized int GetAisrMode() {
        return aisrMode;
    }

    public synchronized int SetAisrMode(int mode, int save) {
        // save is ignored here, so nothing survives a restart; in the vendor API this argument
        // asks for the value to be stored.
        if (!inRange(mode, 0, 3)) return -1;
        aisrMode = mode;
        return 0;
    }

    public synchronized int GetAipqMode() {
        return aipqMode;
    }

    public synchronized int SetAipqMode(int mode, int save) {
        if (!inRange(mode, 0, 3)) return -1;
        aipqMode = mode;
        return 0;
    }

    public synchronized int GetAiColor() {
        return aiColor;
    }

    public synchronized int SetAiColor(int mode, int save) {
        if (!inRange(mode, 0, 3)) return -1;
        aiColor = mode;
        return 0;
    }

    // The demo has a single state shared by all modules; state and side accept 0..1.

    public synchronized int GetPQModuleDemoState(int module) {
        return demoState;
    }

    public synchronized int SetPQModuleDemoState(int module, int state) {
        if (!inRange(state, 0, 1)) return -1;
        demoState = state;
        return 0;
    }

    public synchronized int GetPQModuleDemoAisrWin() {
        return demoSide;
    }

    public synchronized int SetPQModuleDemoAisrWin(int side) {
        if (!inRange(side, 0, 1)) return -1;
        demoSide = side;
        return 0;
    }

    public synchronized boolean hasPqCaseFunc(PqFuncCase c) {
        return supportedCases.contains(c);
    }

    public synchronized boolean hasAipqFunc() {
        return supportedCases.contains(PqFuncCase.PQ_CASE_FUNC_AI_PQ);
    }

    public synchronized boolean hasAiColorFunc() {
        return supportedCases.contains(PqFuncCase.PQ_CASE_FUNC_AI_COLOR);
    }

    public synchronized boolean getPropertyBoolean(String key, boolean def) {
        String value = properties.get(key);
        if ("true".equals(value)) return true;
        if ("false".equals(value)) return false;
        return def;
    }

    public synchronized void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /** Answers the sysfs nodes backed by state; others are empty. */
    public synchronized String readSysFs(String path) {
        // Only these three nodes answer, and from memory. On a box the vendor service reads the
        // actual sysfs file, so any other node gives its real contents there rather than an empty
        // string.
        if ("/sys/class/video/cur_ai_scenes".equals(path)) return aiScenes;
        if ("/sys/class/video/aisr_en".equals(path)) return aisrMode != 0 ? "1" : "0";
        if ("/sys/class/video/aisr_demo_en".equals(path)) return demoState != 0 ? "1" : "0";
        return "";
    }

    // Filter levels accept 0..4.

    public synchronized int GetNoiseReductionMode() {
        return noiseReduction;
    }

    public synchronized int SetNoiseReductionMode(int mode, int save) {
        if (!inRange(mode, 0, 4)) return -1;
        noiseReduction = mode;
        return 0;
    }

    public synchronized int GetDeblockMode() {
        return deblock;
    }

    public synchronized int SetDeblockMode(Deblock_Mode mode, int save) {
        if (mode == null) return -1;
        deblock = mode.ordinal();
        return 0;
    }

    public synchronized int GetDemoSquitoMode() {
        return demoSquito;
    }

    public synchronized int SetDemoSquitoMode(DemoSquito_Mode mode, int save) {
        if (mode == null) return -1;
        demoSquito = mode.ordinal();
        return 0;
    }
}
