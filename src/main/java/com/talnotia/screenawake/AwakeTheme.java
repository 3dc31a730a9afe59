/*
 * Resolves the palette for the theme_mode setting ("light", "dark" or "system"), following the
 * device's night mode when the setting is "system" or unset.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.res.Configuration;

import com.talnotia.skazka.android.theme.SkazkaThemeCore;
import com.talnotia.skazka.android.theme.ThemePalette;

final class AwakeTheme {
    private AwakeTheme() {
    }

    static ThemePalette palette(Context context) {
        boolean night = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        return SkazkaThemeCore.resolve(AwakeSettings.prefs(context).getString("theme_mode", "system"), night);
    }
}
