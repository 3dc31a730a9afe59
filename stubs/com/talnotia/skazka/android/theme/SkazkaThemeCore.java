/*
 * Stand-in for the maker's update/theme library (not published): picks the light or the dark
 * palette for a theme mode.
 */
package com.talnotia.skazka.android.theme;

public final class SkazkaThemeCore {
    private static final ThemePalette LIGHT = new ThemePalette(0xFFF7F7F7, 0xFFFFFFFF, 0xFF1B1B1B, 0xFF5F5F5F, 0xFF1565C0);
    private static final ThemePalette DARK = new ThemePalette(0xFF121212, 0xFF1E1E1E, 0xFFEDEDED, 0xFFB0B0B0, 0xFF90CAF9);

    private SkazkaThemeCore() {
    }

    /** "light" and "dark" force a palette; any other mode follows the system's night mode. */
    public static ThemePalette resolve(String mode, boolean systemDark) {
        if ("light".equals(mode)) return LIGHT;
        if ("dark".equals(mode)) return DARK;
        return systemDark ? DARK : LIGHT;
    }
}
