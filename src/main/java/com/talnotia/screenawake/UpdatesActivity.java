/*
 * The app's update screen. SupportEntry only tells it apart from the other screens; the update
 * screen itself is the library's.
 */
package com.talnotia.screenawake;

public final class UpdatesActivity extends AwakeActivity {
}
