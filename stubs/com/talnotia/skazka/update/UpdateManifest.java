/*
 * Stand-in for the maker's update/theme library (not published): the description of one
 * installable APK.
 */
package com.talnotia.skazka.update;

public record UpdateManifest(int schema, String packageId, long versionCode, String versionName, int minSdk,
                             long size, String sha256, String apkUrl, String signerSha256) {
}
