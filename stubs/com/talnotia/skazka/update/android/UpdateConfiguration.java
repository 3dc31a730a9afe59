/*
 * Stand-in for the maker's update/theme library (not published): the app's settings for the
 * library's update screen.
 */
package com.talnotia.skazka.update.android;

public record UpdateConfiguration(String appId, String feedUrl, String releasesUrl, boolean english, boolean light,
                                  int background, int surface, int onSurface, int onSurfaceSecondary, int primary) {
}
