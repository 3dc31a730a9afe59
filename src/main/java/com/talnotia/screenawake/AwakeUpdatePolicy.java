/*
 * The rules for this edition's updates. The feed (feedUrl) describes the latest release:
 *   {"appId", "packageId", "versionName", "versionCode", "tag", "apkUrl", "sha256", "size",
 *    "minSdk", "changelog": {"ru", "en"}, "publishedAt"}
 * The registry (/api/releases on the feed's host) lists releases of every app:
 *   {"releases": [{"appId", "packageId", "versionName", "versionCode", "sha256",
 *    "changelog": {"ru", "en"}, "publishedAt", "screenshots": [{"url", "sha256", "artifactSha256", "locale"}]}]}
 * parse refuses a feed of another app or package, a tag other than the prefix plus the version
 * and an APK outside the feed's folder. Only https on the feed's host is allowed: metadata is the
 * feed and the registry, artifacts are .apk files under the feed's folder.
 */
package com.talnotia.screenawake;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AwakeUpdatePolicy {
    private static final String REGISTRY_PATH = "/api/releases";
    private final String appId;
    private final String packageId;
    private final String feedUrl;
    private final String tagPrefix;
    private final URI feed;
    private final String feedFolder;

    AwakeUpdatePolicy(String edition, String packageName, String feedUrl, String tagPrefix) {
        this.appId = "lite".equals(edition) ? "screen-awake-lite" : "screen-awake";
        this.packageId = packageName;
        this.feedUrl = feedUrl;
        this.tagPrefix = tagPrefix;
        this.feed = URI.create(feedUrl);
        this.feedFolder = feed.getPath().substring(0, feed.getPath().lastIndexOf('/') + 1);
    }

    String appId() {
        return appId;
    }

    String packageId() {
        return packageId;
    }

    String feedUrl() {
        return feedUrl;
    }

    Release parse(byte[] feedBytes) throws JSONException {
        JSONObject json = json(feedBytes, 256 * 1024);
        if (!appId.equals(json.getString("appId")) || !packageId.equals(json.getString("packageId"))) {
            throw new SecurityException("Feed belongs to another app");
        }
        Release release = new Release(json.getString("versionName"), json.getLong("versionCode"), json.getString("sha256"),
                json.getString("tag"), json.getString("apkUrl"), json.getLong("size"), json.getInt("minSdk"));
        if (!(tagPrefix + release.version()).equals(release.tag())) throw new SecurityException("Tag does not match the version");
        if (!allowsArtifact(URI.create(release.apkUrl()))) throw new SecurityException("APK outside the release folder");
        return release;
    }

    /** The registry's entry for this release, with the history; SecurityException when none matches. */
    JSONObject details(Release release, byte[] registryBytes) throws JSONException {
        JSONArray releases = json(registryBytes, 2 * 1024 * 1024).getJSONArray("releases");
        for (int i = 0; i < releases.length(); i++) {
            JSONObject entry = releases.getJSONObject(i);
            if (ours(entry) && release.version().equals(entry.optString("versionName"))
                    && release.versionCode() == entry.optLong("versionCode", -1)
                    && release.sha256().equalsIgnoreCase(entry.optString("sha256"))) {
                return new JSONObject()
                        .put("changelog", entry.getJSONObject("changelog"))
                        .put("publishedAt", entry.optString("publishedAt"))
                        .put("screenshots", entry.optJSONArray("screenshots") == null ? new JSONArray() : entry.getJSONArray("screenshots"))
                        .put("history", history(releases));
            }
        }
        throw new SecurityException("Registry has no entry for " + release.tag());
    }

    /** This app's releases in the registry, in the registry's order. */
    JSONArray history(byte[] registryBytes) throws JSONException {
        return history(json(registryBytes, 2 * 1024 * 1024).getJSONArray("releases"));
    }

    private JSONArray history(JSONArray releases) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < releases.length(); i++) {
            if (ours(releases.getJSONObject(i))) result.put(releases.getJSONObject(i));
        }
        return result;
    }

    boolean allowsMetadata(URI uri) {
        if (!onFeedHost(uri)) return false;
        String path = uri.normalize().getPath();
        return feed.getPath().equals(path) || REGISTRY_PATH.equals(path);
    }

    boolean allowsArtifact(URI uri) {
        // getPath decodes, so encoded dots ("%2e%2e") that normalize leaves in place are refused here.
        if (!onFeedHost(uri)) return false;
        String path = uri.normalize().getPath();
        return path.startsWith(feedFolder) && !path.contains("/../") && path.endsWith(".apk");
    }

    boolean allowsImage(URI uri) {
        return onFeedHost(uri);
    }

    static JSONObject json(byte[] bytes, int maxBytes) throws JSONException {
        if (bytes == null || bytes.length > maxBytes) throw new SecurityException("Update metadata over " + maxBytes + " bytes");
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    /** The feed's changelog as {"ru", "en"}. */
    static JSONObject notes(JSONObject feed) throws JSONException {
        JSONObject changelog = feed.optJSONObject("changelog");
        return new JSONObject()
                .put("ru", changelog == null ? "" : changelog.optString("ru"))
                .put("en", changelog == null ? "" : changelog.optString("en"));
    }

    private boolean ours(JSONObject entry) {
        return appId.equals(entry.optString("appId")) && packageId.equals(entry.optString("packageId"));
    }

    private boolean onFeedHost(URI uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && feed.getHost().equalsIgnoreCase(uri.getHost())
                && uri.getPath() != null;
    }

    record Release(String version, long versionCode, String sha256, String tag, String apkUrl, long size, int minSdk) {
    }
}
