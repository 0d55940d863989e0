/*
 * Applies the result of one settings read to the panel service: it drops results that are stale,
 * then rebuilds the option rows in the service's shared keysLayout and keyButtons from whichever
 * source is present, and finally puts focus back. The service fields read and written here
 * (loading, generation, hiding, panelLayout and the status and key views) are shared state, and
 * because views are touched, this must run on the thread that owns them. The tag identifies the
 * view that had focus before the read, so focus can return to the same row.
 */
package app.diagnostics;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;

import info.syvolix.g2svision.MoviePanelService;
import info.syvolix.g2svision.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Rebuilds the option rows from one read result. The error is checked first, then info, then a
 * Realtek state, then any other state.
 */
public final class PanelRefresher implements Runnable {
    /**
     * Compared with service.generation so that an older read is dropped, for example 3 here
     * against 4 on the service.
     */
    public final MoviePanelService service;
    public final int generation;
    /**
     * A non-null value means the read failed, and it takes precedence over both info and state.
     */
    public final String error;
    public final PqSnapshot state;
    public final DisplayState info;
    /**
     * Looked up with findViewWithTag to choose which control gets focus; null skips the lookup.
     */
    public final Object tag;

    public PanelRefresher(final MoviePanelService service, final int generation, final String error, final PqSnapshot state, final DisplayState info, final Object tag) {
        this.service = service;
        this.generation = generation;
        this.error = error;
        this.state = state;
        this.info = info;
        this.tag = tag;
    }

    @Override
    public final void run() {
        // Ignore results that belong to an outdated or closed panel
        if (service.destroyed || generation != service.generation || service.hiding || service.panelLayout == null) {
            return;
        }
        // Done before the error check, so the failure path and the success path both clear loading
        // and set the refresh button's alpha back to 1.
        service.loading = false;
        service.refreshButton.setAlpha(1.0f);
        if (error != null) {
            // On failure every option row is removed, the keys title switches to the retry text
            // and focus goes to the refresh button.
            service.keysLayout.removeAllViews();
            service.keyButtons.clear();
            service.statusView.setText(DiagnosticsHelper.localizedString(service, R.string.mp_error) + " " + error);
            service.keysTitle.setText(DiagnosticsHelper.localizedString(service, R.string.mp_retry));
            service.refreshButton.requestFocus();
            return;
        }
        // Rows are rebuilt from scratch, so the view container and the keyButtons list are both
        // emptied first to keep them in step.
        service.keysLayout.removeAllViews();
        final ArrayList<Button> keyButtons = service.keyButtons;
        keyButtons.clear();
        final String readback = DiagnosticsHelper.localizedString(service, R.string.mp_readback);
        // info takes precedence over state, so when both are non-null only the info rows are
        // built.
        if (info != null) {
            int processingMode;
            // The processing mode is read only when flags 0, 1 and 2 are all set; if flag 2 is
            // missing, for example, the row gets -1, the same fallback the other rows pass to
            // getIntProperty.
            if (MoviePanelService.isSet(info, 0) && MoviePanelService.isSet(info, 1) && MoviePanelService.isSet(info, 2)) {
                processingMode = info.getPresetIndex();
            }
            else {
                processingMode = -1;
            }
            service.addOptionButton("rk_mode", DiagnosticsHelper.localizedString(service, R.string.mp_processing), readback, processingMode, 3, 1, new String[] { DiagnosticsHelper.localizedString(service, R.string.mp_off), "SR", "MEMC", "MEMC + SR" });
            service.addOptionButton("rk_level", DiagnosticsHelper.localizedString(service, R.string.mp_level), DiagnosticsHelper.localizedString(service, R.string.mp_level_help), info.getIntProperty(3, -1), 10, 1, null);
            service.addOptionButton("rk_demo", "DEMO", DiagnosticsHelper.localizedString(service, R.string.mp_demo_help), (MoviePanelService.isSet(info, 4) && MoviePanelService.isSet(info, 5)) ? info.getContrastMode() : -1, 1, 1, service.getOnOffLabels());
            service.addOptionButton("rk_ratio", DiagnosticsHelper.localizedString(service, R.string.mp_divider), DiagnosticsHelper.localizedString(service, R.string.mp_divider_help), info.getIntProperty(6, -1), 90, 10, null);
            service.addOptionButton("rk_osd", service.localize("Баннер обработки", "Банер обробки", "Processing banner"), readback, DiagnosticsHelper.osdModeFromFlags(info.getIntProperty(7, -1), info.getIntProperty(8, -1), info.getIntProperty(9, -1), info.getIntProperty(10, -1)), 2, 1, new String[] { DiagnosticsHelper.localizedString(service, R.string.mp_off), service.localize("Полный", "Повний", "Full"), service.localize("Краткий", "Стислий", "Compact") });
            final String manualHelp = service.localize("Ручная настройка для совместимого дисплея. Может изменить видеовыход.", "Ручне налаштування для сумісного дисплея. Може змінити відеовихід.", "Manual setting for a compatible display. May change video output.");
            final String dolbyTitle = service.localize("Предпочтение Dolby Vision", "Перевага Dolby Vision", "Dolby Vision preference");
            final LinkedHashMap<String, String> properties = info.properties;
            // propertyKeys must hold at least 13 entries, because indices 11 and 12 are read
            // below.
            final String[] propertyKeys = DisplayController.propertyKeys;
            service.addOptionButton("rk_dolby", dolbyTitle, manualHelp, DiagnosticsHelper.indexOfOption(properties.get(propertyKeys[11]), "dovi", "dovi-ll"), 1, 1, new String[] { "TV-led", "LLDV" });
            service.addOptionButton("rk_priority", service.localize("Приоритет Dolby Vision", "Пріоритет Dolby Vision", "Dolby Vision priority"), manualHelp, DiagnosticsHelper.indexOfOption(properties.get(propertyKeys[12]), "graphic", "video"), 1, 1, new String[] { service.localize("Графика", "Графіка", "Graphics"), service.localize("Видео", "Відео", "Video") });
            final int[] colourTitles = { R.string.mp_brightness, R.string.mp_contrast, R.string.mp_saturation, R.string.mp_hue };
            // The four colour rows share one loop; a non-null info.colors must hold at least four
            // values, and a null one gives every row -1.
            for (int i = 0; i < 4; ++i) {
                service.addOptionButton("rk_colour" + i, DiagnosticsHelper.localizedString(service, colourTitles[i]), readback, (info.colors == null) ? -1 : info.colors[i], 100, 5, null);
            }
        }
        else if (state != null && state.realtekState) {
            final String[] pqFeatureNames = DiagnosticsHelper.pqFeatureNames;
            // Walks the first nine feature names, so pqFeatureNames needs at least nine entries; a
            // feature gets a row only when its stored level is present and not negative, so a
            // level of -1 leaves it out.
            for (int j = 0; j < 9; ++j) {
                final String feature = pqFeatureNames[j];
                final Integer level = state.filterLevels.get(feature);
                if (level != null && level >= 0) {
                    String[] labels;
                    // Two features get their own three-label sets; every other feature uses the
                    // shared on/off labels.
                    if (feature.equals("GRAPHIC_FIR_SCALE")) {
                        labels = new String[] { DiagnosticsHelper.localizedString(service, R.string.rtk_default), DiagnosticsHelper.localizedString(service, R.string.rtk_smooth), DiagnosticsHelper.localizedString(service, R.string.rtk_blur) };
                    }
                    else if (feature.equals("DECOUNTOUR")) {
                        labels = new String[] { DiagnosticsHelper.localizedString(service, R.string.mp_off), DiagnosticsHelper.localizedString(service, R.string.mp_on), DiagnosticsHelper.localizedString(service, R.string.rtk_force) };
                    }
                    else {
                        labels = service.getOnOffLabels();
                    }
                    int titleRes;
                    // Any feature name without a case of its own gets the rtk_alpha title.
                    switch (feature) {
                        case "SUPER_RESOLUTION": {
                            titleRes = R.string.rtk_super;
                            break;
                        }
                        case "SHARPNESS": {
                            titleRes = R.string.rtk_sharp;
                            break;
                        }
                        case "HENR": {
                            titleRes = R.string.rtk_henr;
                            break;
                        }
                        case "DLSR": {
                            titleRes = R.string.rtk_dlsr;
                            break;
                        }
                        case "3DNR": {
                            titleRes = R.string.rtk_3dnr;
                            break;
                        }
                        case "MNR": {
                            titleRes = R.string.rtk_mnr;
                            break;
                        }
                        case "DECOUNTOUR": {
                            titleRes = R.string.rtk_contour;
                            break;
                        }
                        case "GRAPHIC_FIR_SCALE": {
                            titleRes = R.string.rtk_fir;
                            break;
                        }
                        default: {
                            titleRes = R.string.rtk_alpha;
                            break;
                        }
                    }
                    // The value passed after the level is labels.length - 1, so each three-label
                    // feature passes 2.
                    service.addOptionButton(feature, DiagnosticsHelper.localizedString(service, titleRes), readback, level, labels.length - 1, 1, labels);
                }
            }
        }
        else if (state != null) {
            // The AI SR, demo and side rows are added together under a single supported flag.
            if (state.aisrSupported) {
                service.addOptionButton("sr", "AI SR", readback, state.aisrMode, 3, 1, service.getLevelLabels());
                service.addOptionButton("demo", "DEMO", DiagnosticsHelper.localizedString(service, R.string.mp_demo_help), state.demoState, 1, 1, service.getOnOffLabels());
                service.addOptionButton("side", DiagnosticsHelper.localizedString(service, R.string.mp_side), DiagnosticsHelper.localizedString(service, R.string.mp_demo_help), state.demoSide, 1, 1, new String[] { DiagnosticsHelper.localizedString(service, R.string.mp_right), DiagnosticsHelper.localizedString(service, R.string.mp_left) });
            }
            if (state.aipqSupported) {
                service.addOptionButton("pq", "AI PQ", readback, state.aipqMode, 3, 1, service.getLevelLabels());
            }
            if (state.aipqSupported && state.aiScenes != null && !state.aiScenes.trim().isEmpty()) {
                // The info toggle appears only when WRITE_SECURE_SETTINGS is granted and AI PQ
                // reports a non-blank scene list.
                if (service.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED) {
                    service.addOptionButton("info", service.localize("Информация AI PQ", "Інформація AI PQ", "AI PQ information"), readback, state.aipqEnabled ? 1 : 0, 1, 1, service.getOnOffLabels());
                }
            }
            if (state.aiColorSupported) {
                service.addOptionButton("color", "AI Color", readback, state.aiColor, 3, 1, service.getLevelLabels());
            }
            final String[] legacyModeKeys = DiagnosticsHelper.legacyModeKeys;
            // Only the first three legacy mode keys are checked, and a key adds a row only when
            // filterLevels contains it; each such row passes 4 and 1 with the shared mode labels.
            for (int i = 0; i < 3; ++i) {
                final String modeKey = legacyModeKeys[i];
                if (state.filterLevels.containsKey(modeKey)) {
                    service.addOptionButton(modeKey, DiagnosticsHelper.localizedString(service, DiagnosticsHelper.filterTitleRes(modeKey)), DiagnosticsHelper.localizedString(service, DiagnosticsHelper.filterDescriptionRes(modeKey)), state.filterLevels.get(modeKey), 4, 1, DiagnosticsHelper.modeLabels(service));
                }
            }
        }
        // If keyButtons is still empty at this point, for example when info and state are both
        // null, a single unavailable label is shown in place of the rows.
        if (keyButtons.isEmpty()) {
            service.keysLayout.addView(service.createLabel(DiagnosticsHelper.localizedString(service, R.string.mp_unavailable), 13, -2508686));
        }
        // A successful read always ends with the readback status, which replaces any earlier error
        // text.
        service.statusView.setText(DiagnosticsHelper.localizedString(service, R.string.mp_readback));
        // Restore focus to the previously focused control, else the first one
        View focus;
        if (tag == null) {
            focus = null;
        }
        else {
            focus = service.panelLayout.findViewWithTag(tag);
        }
        // Falls back when there was no tag or the tagged view is not in the rebuilt layout: the
        // first row if there is one, otherwise the refresh button, so focus is always requested on
        // something.
        if (focus == null) {
            if (!service.keyButtons.isEmpty()) {
                focus = service.keyButtons.get(0);
            }
            else {
                focus = service.refreshButton;
            }
        }
        focus.requestFocus();
    }
}
