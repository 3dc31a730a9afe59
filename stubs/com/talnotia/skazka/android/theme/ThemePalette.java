/*
 * Stand-in for the maker's update/theme library (not published): the colours that the library's
 * update screen is drawn with.
 */
package com.talnotia.skazka.android.theme;

public final class ThemePalette {
    public final int background;
    public final int surface;
    public final int onSurface;
    public final int onSurfaceSecondary;
    public final int primary;

    public ThemePalette(int background, int surface, int onSurface, int onSurfaceSecondary, int primary) {
        this.background = background;
        this.surface = surface;
        this.onSurface = onSurface;
        this.onSurfaceSecondary = onSurfaceSecondary;
        this.primary = primary;
    }
}
