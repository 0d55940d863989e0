/*
 * Snapshot filled by DisplayController.readState: raw property strings keyed by name in
 * `propertyKeys` order, four colour values and the HDR state string. The getters turn groups of
 * properties back into the preset, contrast and OSD indices the controller's setters accept. Each
 * getter returns -1 when the stored combination matches none of those indices.
 */
package app.diagnostics;

import java.util.LinkedHashMap;

/** Параметры дисплея, прочитанные с устройства. */
public final class DisplayState
{
    public final LinkedHashMap<String, String> properties = new LinkedHashMap<>();
    /**
     * Stays null until readState assigns it.
     */
    public int[] colors;
    public String hdrState;

    public final int getIntProperty(final int property, final int fallback)
    {
        final String value = properties.get(DisplayController.propertyKeys[property]);
        // A missing or empty value gives the fallback, but an unparsable one such as "abc" gives
        // -1 whatever fallback was passed.
        if (value == null || value.isEmpty()) return fallback;
        try
        {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException error)
        {
            return -1;
        }
    }

    public final int getPresetIndex()
    {
        // Unset properties count as 0, so a device with none of the three set reads as preset 0;
        // for example, values 0, 1, 1 give index 3.
        final int svep = getIntProperty(0, 0);
        final int memc = getIntProperty(1, 0);
        final int superResolution = getIntProperty(2, 0);
        final int[][] presets = {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, 1, 1}};
        for (int i = 0; i < 4; ++i)
        {
            DiagnosticsHelper.requireInRange(i, 0, 3);
            if (svep == presets[i][0] && memc == presets[i][1] && superResolution == presets[i][2])
                return i;
        }
        return -1;
    }

    public final int getContrastMode()
    {
        final int svepContrast = getIntProperty(4, 0);
        final int memcContrast = getIntProperty(5, 0);
        // Mixed values, such as 1 and 0, give -1 instead of either mode.
        if (svepContrast == 0 && memcContrast == 0) return 0;
        if (svepContrast == 1 && memcContrast == 1) return 1;
        return -1;
    }

    public final int getOsdMode()
    {
        // Disable flags 0, 0 with oneline flags 1, 1 give mode 2; any pattern setOsdMode never
        // writes gives -1.
        if (getIntProperty(7, 0) == 1 && getIntProperty(8, 0) == 1) return 0;
        if (getIntProperty(7, 0) == 0 && getIntProperty(8, 0) == 0)
        {
            if (getIntProperty(9, 0) == 1 && getIntProperty(10, 0) == 1) return 2;
            return getIntProperty(9, 0) == 0 && getIntProperty(10, 0) == 0 ? 1 : -1;
        }
        return -1;
    }
}
