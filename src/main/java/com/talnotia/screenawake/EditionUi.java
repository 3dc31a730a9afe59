/*
 * Shows the optional extended-features section and makes the diagnostics and statistics buttons
 * open their screens.
 */
package com.talnotia.screenawake;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class EditionUi {
    private EditionUi() {
    }

    static void bind(Activity activity) {
        View features = activity.findViewById(R.id.extended_features);
        // The section may be missing from the layout and is then skipped. The two buttons have no
        // such null check, so they must exist.
        if (features != null) {
            features.setVisibility(View.VISIBLE);
        }
        activity.findViewById(R.id.diagnostics_button).setOnClickListener(view ->
                activity.startActivity(new Intent(activity, DiagnosticsActivity.class)));
        activity.findViewById(R.id.statistics_button).setOnClickListener(view ->
                activity.startActivity(new Intent(activity, StatisticsActivity.class)));
    }
}
