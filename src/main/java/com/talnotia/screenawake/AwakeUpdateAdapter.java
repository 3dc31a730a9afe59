/*
 * Connects the update framework to this app's release feed. refresh downloads the feed and a
 * larger release registry, builds a Snapshot of the offered release plus its history, and stores
 * the raw bytes, a source binding and a timestamp in private preferences. restore rebuilds the
 * same Snapshot from those preferences without network access, and offers a selection only while
 * the stored verification is under a day old. checkCurrent and then assertCurrent re-check a
 * Selection, first offline and then against a fresh feed read. transportAccess limits which URLs
 * each kind of request may reach, and retainedDownload decides whether an already downloaded APK
 * can be reused.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.update.UpdateManifest;
import com.talnotia.skazka.update.android.UpdateAdapter;
import com.talnotia.skazka.update.android.UpdateIo;
import com.talnotia.skazka.update.android.UpdateTransportAccess;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AwakeUpdateAdapter implements UpdateAdapter {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms (one day). It bounds both how long restore trusts cached
     * metadata and the expiry written into each Evidence.
     */
    private static final long CACHE_LIFETIME_MS = 24 * 60 * 60 * 1000L;
    private final Context app;
    private final SharedPreferences prefs;
    private final AwakeUpdatePolicy policy;

    AwakeUpdateAdapter(Context context) {
        app = context.getApplicationContext();
        // All cached metadata lives under the keys in this one file: feed, registry, source
        // binding, verification time and the downloaded manifest.
        prefs = app.getSharedPreferences("screen_awake_updates", Context.MODE_PRIVATE);
        policy = new AwakeUpdatePolicy(BuildConfig.FLAVOR,
                app.getPackageName(),
                "https://updates.example/open-source/releases/screen-awake-releases/latest-current.json",
                BuildConfig.RELEASE_TAG_PREFIX);
    }

    @Override
    public Snapshot refresh(UpdateIo io) throws Exception {
        long startedAt = SystemClock.elapsedRealtime();
        try {
            // The feed is capped at 256 KiB and the registry at 2 MiB. The same caps are reused
            // when reading the cached copies back.
            byte[] feedBytes = io.read(URI.create(policy.feedUrl()), Purpose.METADATA, 256 * 1024);
            AwakeUpdatePolicy.Release release = policy.parse(feedBytes);
            JSONObject details;
            byte[] registryBytes = null;
            // Registry failures are isolated here so that a reachable feed alone still yields a
            // usable snapshot. A failure of the feed read or parse above goes straight to the
            // outer catch.
            try {
                registryBytes = io.read(URI.create("https://updates.example/api/releases"), Purpose.METADATA, 2 * 1024 * 1024);
                details = policy.details(release, registryBytes);
            } catch (Exception enrichment) {
                // Checked before any fallback work, so a state that io.check rejects takes
                // precedence over silently degrading to cached data.
                io.check();
                // Fall back to the feed's own notes, then to the cached registry if it still applies.
                details = fallbackDetails(feedBytes);
                byte[] cachedRegistry = cache("common_registry_v1", 2 * 1024 * 1024);
                if (cachedRegistry != null) {
                    try {
                        // A SecurityException means the cached registry does not match this
                        // release. Its history can still be shown, but the feed-only notes are
                        // kept for the release itself.
                        details = policy.details(release, cachedRegistry);
                    } catch (SecurityException keepFallbackOnly) {
                        try {
                            details.put("history", policy.history(cachedRegistry));
                        } catch (SecurityException ignored) {
                        }
                    }
                }
                // Cleared so the stale cached registry is not written back as if it had just been
                // fetched.
                registryBytes = null;
            }
            io.check();
            long now = System.currentTimeMillis();
            Snapshot snapshot = snapshot(feedBytes, release, details, now, false);
            // commit is synchronous. The feed, binding and timestamp are saved together, so
            // restore never sees a feed paired with another source's binding.
            SharedPreferences.Editor persisted = prefs.edit()
                    .putString("common_feed_v1", new String(feedBytes, StandardCharsets.UTF_8))
                    .putString("common_source_binding_v1", policy.appId() + ':' + policy.feedUrl())
                    .putLong("common_verified_at_v1", now);
            if (registryBytes != null) persisted.putString("common_registry_v1", new String(registryBytes, StandardCharsets.UTF_8));
            // A failed write turns the whole check into a failure, which the outer catch records
            // and rethrows.
            if (!persisted.commit()) throw new IOException("Could not retain update metadata");
            // The label is "available" only when the feed's version code exceeds this build's
            // VERSION_CODE, otherwise "current". It is used for logging and metrics only, not for
            // the returned snapshot.
            String result = release.versionCode() > BuildConfig.VERSION_CODE ? "available" : "current";
            Log.i("ScreenAwakeUpdate", "check_result=" + result + " target=" + release.version());
            Observability.recordUpdate(app, "update.check_result", result, release.version(), null, null, SystemClock.elapsedRealtime() - startedAt);
            return snapshot;
        } catch (Exception e) {
            Log.w("ScreenAwakeUpdate", "check_result=failed");
            Observability.recordUpdate(app, "update.check_result", "failed", null, e.getClass().getSimpleName(), null, SystemClock.elapsedRealtime() - startedAt);
            throw e;
        } finally {
            // Runs on both success and failure, so the check result recorded just above is always
            // scheduled for upload.
            Observability.scheduleUpload(app);
        }
    }

    @Override
    public Snapshot restore(UpdateIo io) throws Exception {
        io.check();
        // Cached metadata only counts for the same edition and feed.
        if (!(policy.appId() + ':' + policy.feedUrl()).equals(prefs.getString("common_source_binding_v1", ""))) {
            return null;
        }
        byte[] feed = cache("common_feed_v1", 256 * 1024);
        if (feed == null) return null;
        AwakeUpdatePolicy.Release release = policy.parse(feed);
        JSONObject details = fallbackDetails(feed);
        byte[] registry = cache("common_registry_v1", 2 * 1024 * 1024);
        if (registry != null) {
            try {
                details = policy.details(release, registry);
            } catch (SecurityException staleRegistry) {
                // The cached registry no longer matches the cached feed. Only its history is
                // merged into the feed-only details.
                details.put("history", policy.history(registry));
            }
        }
        long verifiedAt = prefs.getLong("common_verified_at_v1", 0);
        long now = System.currentTimeMillis();
        // The time must be positive, not in the future (clock moved back) and under a day old. For
        // example, verified at 10:00 and restored at 09:00 the next day is 23 h, so it qualifies;
        // the selection is then marked RESTORE_PENDING.
        if (verifiedAt > 0 && verifiedAt <= now && now - verifiedAt < CACHE_LIFETIME_MS) {
            return snapshot(feed, release, details, verifiedAt, true);
        }
        // An expired baseline only restores the history, without a selection.
        return new Snapshot(null, history(details.optJSONArray("history")));
    }

    @Override
    public void checkCurrent(Selection expected) {
        // An offline check of a Selection against this edition. The version name must be
        // dot-separated digits with at least one dot: "1.2" passes but "1" does not. The asset tag
        // must be "v" plus that name, e.g. "v1.2", and the APK URL must still be an allowed
        // artifact.
        if (expected == null
                || !policy.appId().equals(expected.identity().appId())
                || !policy.packageId().equals(expected.identity().packageId())
                || !"public".equals(expected.channel())
                || expected.mode() != InstallMode.SYSTEM_INSTALLER
                || expected.nativeManifest() == null
                || !expected.identity().versionName().matches("[0-9]+(?:\\.[0-9]+)+")
                || !(BuildConfig.RELEASE_TAG_PREFIX + expected.identity().versionName()).equals(expected.assetTag())
                || !policy.appId().equals(expected.evidence().bindingId())
                || !policy.allowsArtifact(URI.create(expected.nativeManifest().apkUrl()))) {
            throw new SecurityException("Update no longer belongs to this edition");
        }
    }

    @Override
    public void assertCurrent(Selection expected, UpdateIo io) throws Exception {
        // Runs the offline checks first, so a foreign selection fails before any network read.
        checkCurrent(expected);
        io.check();
        byte[] feedBytes = io.read(URI.create(policy.feedUrl()), Purpose.METADATA, 256 * 1024);
        AwakeUpdatePolicy.Release feed = policy.parse(feedBytes);
        // Compares the live feed with the selection field by field: identity, tag, APK URL, size
        // and minSdk. Any drift since selection forces a new check instead of installing stale
        // data.
        if (!identity(feed).equals(expected.identity())
                || !feed.tag().equals(expected.assetTag())
                || expected.nativeManifest() == null
                || !feed.apkUrl().equals(expected.nativeManifest().apkUrl())
                || feed.size() != expected.nativeManifest().size()
                || feed.minSdk() != expected.nativeManifest().minSdk()) {
            throw new SecurityException("Edition update changed; check again");
        }
        io.check();
    }

    @Override
    public UpdateTransportAccess transportAccess(Purpose purpose) {
        return new UpdateTransportAccess() {
            @Override
            public HttpTransferClient.UriPolicy uriPolicy() {
                // Each purpose maps to its own policy check. Any other purpose is refused
                // outright.
                return uri -> switch (purpose) {
                    case METADATA -> policy.allowsMetadata(uri);
                    case APK -> policy.allowsArtifact(uri);
                    case IMAGE -> policy.allowsImage(uri);
                    default -> false;
                };
            }

            @Override
            public HttpTransferClient.HeaderProvider headers() {
                // The same no-cache headers are sent for every URI, so intermediaries should not
                // serve an outdated feed or artifact.
                return uri -> Map.of(
                        "Cache-Control", "no-cache, no-store, max-age=0",
                        "Pragma", "no-cache");
            }
        };
    }

    @Override
    public Path retainedDownload(Selection selected) {
        try {
            // A missing or malformed stored manifest throws here and ends in the catch, so absence
            // means "no reusable download".
            JSONObject metadata = new JSONObject(prefs.getString("downloaded_manifest", ""));
            UpdateManifest manifest = selected.nativeManifest();
            if (manifest == null
                    || !metadata.getString("version").equals(manifest.versionName())
                    || metadata.getLong("code") != manifest.versionCode()
                    || !metadata.getString("hash").equalsIgnoreCase(manifest.sha256())
                    || metadata.getLong("size") != manifest.size()
                    || !metadata.getString("file").equals(
                            URI.create(manifest.apkUrl()).getPath().substring(
                                    URI.create(manifest.apkUrl()).getPath().lastIndexOf('/') + 1))) {
                return null;
            }
            // This path is returned only after every recorded field has matched the selection's
            // manifest.
            return new File(app.getFilesDir(), "updates/update.apk").toPath();
        } catch (Exception ignored) {
            return null;
        }
    }

    private Identity identity(AwakeUpdatePolicy.Release release) {
        // Identity combines the edition's fixed app and package ids with the release's version,
        // code and hash. assertCurrent compares selections through this same identity.
        return new Identity(policy.appId(), policy.packageId(), release.version(), release.versionCode(), release.sha256());
    }

    private Snapshot snapshot(byte[] feedBytes, AwakeUpdatePolicy.Release release, JSONObject details,
                              long verifiedAt, boolean cacheRestored) throws Exception {
        List<Media> screenshots = new ArrayList<>();
        JSONArray media = details.optJSONArray("screenshots");
        if (media != null) {
            for (int i = 0; i < media.length(); i++) {
                JSONObject item = media.getJSONObject(i);
                screenshots.add(new Media(URI.create(item.getString("url")), item.getString("sha256"), item.getString("artifactSha256"),
                        item.getString("locale")));
            }
        }
        UpdateManifest apk = new UpdateManifest(1, policy.packageId(), release.versionCode(), release.version(),
                release.minSdk(), release.size(), release.sha256(), release.apkUrl(), "");
        StringBuilder digest = new StringBuilder();
        // Lowercase hex SHA-256 of the exact feed bytes, two digits per byte. The "& 0xFF" stops
        // negative bytes from sign-extending, so byte -1 prints as "ff".
        for (byte b : MessageDigest.getInstance("SHA-256").digest(feedBytes)) digest.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        JSONObject notes = details.getJSONObject("changelog");
        // Restored snapshots get RESTORE_PENDING and fresh ones get ALLOWED. The evidence's
        // validity window is verifiedAt through verifiedAt plus one day.
        Selection selection = new Selection(identity(release), "public", cacheRestored ? Access.RESTORE_PENDING : Access.ALLOWED,
                true, InstallMode.SYSTEM_INSTALLER, apk, release.tag(), new Notes(notes.optString("ru"), notes.optString("en")),
                details.optString("publishedAt"), screenshots,
                new Evidence("awake-public-feed-v1", digest.toString(), 0, verifiedAt, verifiedAt + CACHE_LIFETIME_MS, policy.appId()));
        return new Snapshot(selection, history(details.optJSONArray("history")));
    }

    /**
     * A null array yields an empty list. Entries missing changelog, versionName or versionCode
     * throw, while a missing sha256 or publishedAt becomes an empty string.
     */
    private static List<History> history(JSONArray values) throws Exception {
        List<History> result = new ArrayList<>();
        if (values == null) return result;
        for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.getJSONObject(i);
            JSONObject notes = item.getJSONObject("changelog");
            List<Media> screenshots = new ArrayList<>();
            JSONArray screenshotValues = item.optJSONArray("screenshots");
            if (screenshotValues != null) {
                for (int j = 0; j < screenshotValues.length(); j++) {
                    JSONObject value = screenshotValues.getJSONObject(j);
                    screenshots.add(new Media(URI.create(value.getString("url")), value.getString("sha256"),
                            value.getString("artifactSha256"), value.getString("locale")));
                }
            }
            result.add(new History(item.getString("versionName"), item.getLong("versionCode"), item.optString("sha256"),
                    new Notes(notes.optString("ru"), notes.optString("en")), item.optString("publishedAt"), screenshots));
        }
        return result;
    }

    /**
     * A minimal details object taken from the feed alone: notes and publish date, with empty
     * screenshots and history. It has the same keys snapshot and history read, so it can stand in
     * for registry details.
     */
    private static JSONObject fallbackDetails(byte[] feedBytes) throws Exception {
        JSONObject feed = AwakeUpdatePolicy.json(feedBytes, 256 * 1024);
        return new JSONObject()
                .put("changelog", AwakeUpdatePolicy.notes(feed))
                .put("publishedAt", feed.optString("publishedAt"))
                .put("screenshots", new JSONArray())
                .put("history", new JSONArray());
    }

    private byte[] cache(String key, int capacity) {
        String value = prefs.getString(key, "");
        // A UTF-8 byte count is never smaller than the char count, so a string over capacity in
        // chars is rejected before encoding. The byte check below catches multi-byte text that
        // grows past the cap.
        if (value.isEmpty() || value.length() > capacity) return null;
        byte[] result = value.getBytes(StandardCharsets.UTF_8);
        return result.length > capacity ? null : result;
    }

}
