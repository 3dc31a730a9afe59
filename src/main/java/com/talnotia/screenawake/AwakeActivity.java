/*
 * Base class of the app's own screens.
 */
package com.talnotia.screenawake;

import android.app.Activity;

public abstract class AwakeActivity extends Activity {
}
