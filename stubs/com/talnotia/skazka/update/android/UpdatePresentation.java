/*
 * Stand-in for the maker's update/theme library (not published): what the app's Application
 * gives the library.
 */
package com.talnotia.skazka.update.android;

import android.app.Activity;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazka.update.UpdateManifest;

import java.io.File;

public interface UpdatePresentation {
    UpdateConfiguration updateConfiguration();

    ThemePalette updatePalette();

    UpdateAdapter updateAdapter();

    UpdateDetails updateDetails();

    boolean openUpdateSupport(Activity activity);

    void exportUpdate(Activity activity, File sourceApk, UpdateManifest manifest) throws Exception;

    boolean canExportUpdate();
}
