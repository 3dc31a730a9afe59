/*
 * Builds a support dialog for the calling activity: a text block naming the app, version, Android
 * API level, the current screen's title and a privacy note. The positive button opens a help page
 * in a browser, passing the same details as query parameters. The neutral button copies the text
 * block to the clipboard. Nothing is kept between calls.
 */
package com.talnotia.screenawake;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.talnotia.skazka.update.android.UpdateActivity;

final class SupportEntry {
    private SupportEntry() {}

    static void open(Activity activity) {
        final String displayName = "lite".equals(BuildConfig.FLAVOR) ? "Screen Awake Lite" : "Screen Awake Full";
        boolean home = activity instanceof MainActivity;
        // Maps the caller to one of three screen keys: home, the update screens (this app's own or
        // the library's `UpdateActivity`), or settings for everything else. The title chosen on
        // the next line follows the same split.
        final String screen = home ? "screen-awake-home" : activity instanceof UpdatesActivity || activity instanceof UpdateActivity ? "screen-awake-updates" : "screen-awake-settings";
        int title = home ? R.string.screen_title : screen.equals("screen-awake-updates") ? R.string.updates_title : R.string.settings_title;
        // This same text is shown as the dialog message and copied by the neutral button.
        String ticket = displayName + "\n" + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")\nAndroid API " + Build.VERSION.SDK_INT
            + "\n" + activity.getString(R.string.support_screen, activity.getString(title)) + "\n" + activity.getString(R.string.support_privacy);
        new AlertDialog.Builder(activity)
            .setTitle(R.string.support_entry)
            .setMessage(ticket)
            .setPositiveButton(R.string.support_open, (dialog, which) -> {
                Uri uri = Uri.parse("https://helpdesk.example/support/").buildUpon()
                    .appendQueryParameter("sourceName", displayName)
                    .appendQueryParameter("version", BuildConfig.VERSION_NAME)
                    .appendQueryParameter("androidVersion", String.valueOf(Build.VERSION.SDK_INT))
                    .appendQueryParameter("screen", screen)
                    .build();
                // `startActivity` throws `ActivityNotFoundException`, a `RuntimeException`, when
                // no app can open the link; catching it shows a toast instead of crashing.
                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                catch (RuntimeException error) { Toast.makeText(activity, R.string.support_open_failed, Toast.LENGTH_LONG).show(); }
            })
            .setNeutralButton(R.string.support_copy, (dialog, which) -> {
                ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
                clipboard.setPrimaryClip(ClipData.newPlainText(displayName, ticket));
                Toast.makeText(activity, R.string.support_copied, Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }
}
