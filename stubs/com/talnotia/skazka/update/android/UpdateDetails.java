/*
 * Stand-in for the maker's update/theme library (not published): extra texts for the library's
 * update screen.
 */
package com.talnotia.skazka.update.android;

public record UpdateDetails(String title, String summary, String footer, boolean showHistory) {
}
