/*
 * Checks that the runtime builds AwakeApplication and that the main screen's diagnostics and
 * statistics buttons each start their own screen. Robolectric records started activities instead
 * of launching them, and getNextStartedActivity takes them in click order.
 */
package com.talnotia.screenawake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainScreenOpensDiagnosticsAndStatistics() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AwakeApplication);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.diagnostics_button).performClick();
        assertEquals(DiagnosticsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.statistics_button).performClick();
        assertEquals(StatisticsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
