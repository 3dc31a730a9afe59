/*
 * Stand-in for the maker's update/theme library (not published): the library's update screen,
 * which is not rebuilt here.
 */
package com.talnotia.skazka.update.android;

import android.app.Activity;

public class UpdateActivity extends Activity {
}
