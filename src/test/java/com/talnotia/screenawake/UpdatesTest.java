/*
 * Tests the update adapter that AwakeApplication configures, feeding it an in-memory UpdateIo that
 * serves a release feed and a releases registry. refresh checks the feed against the app's
 * identity and URL policy, takes notes and screenshots from the registry entry that matches the
 * release, and stores feed, registry, source binding and verification time in the
 * "screen_awake_updates" preferences that restore later reads back. Other tests cover current
 * checks, retained downloads, install status broadcasts, export into Downloads and the transport
 * URL policy. setUp first waits for the start-up check to fail offline, so its log and telemetry
 * do not land in a test.
 */
package com.talnotia.screenawake;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore.Downloads;

import com.talnotia.skazka.android.theme.SkazkaThemeCore;
import com.talnotia.skazka.update.UpdateManifest;
import com.talnotia.skazka.update.android.*;
import com.talnotia.skazka.update.android.UpdateAdapter.*;

import java.io.*;
import java.math.BigInteger;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * FEED and REG are the only metadata URLs Io serves; VERIFIED is the preference holding the
     * time restore measures a cached selection's age from.
     */
    static final String PKG = "com.talnotia.screenawake", HOST = "https://updates.example",
            DIR = HOST + "/open-source/releases/screen-awake-releases/", FEED = DIR + "latest-current.json",
            REG = HOST + "/api/releases", VERIFIED = "common_verified_at_v1";
    static final long HOUR = 3_600_000L;
    /**
     * The identity every valid selection must carry; its hash "aa41" is what feed() puts as sha256
     * for code 41.
     */
    static final Identity ID = new Identity("screen-awake", PKG, "0.1.40", 41, "aa41");
    Application app;
    UpdateAdapter adapter;

    /** Serves the feed, then the registry, to METADATA reads. */
    static final class Io extends HashMap<String, byte[]> implements UpdateIo {
        Io(Object... bodies) {
            // With more than two bodies, the last one stays under REG.
            for (int i = 0; i < bodies.length; i++) put(i == 0 ? FEED : REG, bytes(bodies[i]));
        }

        public byte[] read(URI uri, Purpose purpose, int maxBytes) throws IOException {
            byte[] body = get(uri.toString());
            // Any other URL, or any purpose besides METADATA, throws as if the host were
            // unreachable, so new Io() fails every read.
            if (body == null || purpose != Purpose.METADATA) throw new IOException("unreachable " + uri);
            return body;
        }

        public void check() {
        }
    }

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        adapter = ((AwakeApplication) app).updateAdapter();
        awaitFailedChecks(1); // the start's own check, offline: it must not record into a test
    }

    /**
     * "dark" turns the light flag off and "system" turns it back on under the default light
     * configuration; the "+ru-night" qualifiers together with onConfigurationChanged switch to
     * Russian and dark, and the palette and configuration backgrounds must agree.
     */
    @Test public void appStartConfiguresLibraryAndChecksInBackground() throws Exception {
        var awake = (AwakeApplication) app;
        var c = awake.updateConfiguration();
        assertTrue(c.appId().equals("screen-awake") && c.english() && c.light());
        theme("dark");
        assertFalse(awake.updateConfiguration().light());
        assertEquals(SkazkaThemeCore.resolve("dark", false).background, awake.updatePalette().background);
        theme("system");
        assertTrue(awake.updateConfiguration().light());
        RuntimeEnvironment.setQualifiers("+ru-night");
        awake.onConfigurationChanged(app.getResources().getConfiguration());
        c = awake.updateConfiguration();
        assertFalse(c.english() || c.light());
        assertEquals(awake.updatePalette().background, c.background());
        // Started with a verified release cached: restore offers it, then refresh fails offline.
        adapter.refresh(new Io(feed()));
        awake.onCreate();
        awaitFailedChecks(2);
        assertEquals(Access.RESTORE_PENDING, UpdateCoordinator.get(app).snapshot().selection().access());
    }

    @Test public void refreshGivesSelectionAndStoresIt() throws Exception {
        Observability.setExtendedEnabled(app, true);
        JSONObject feed = feed();
        long before = System.currentTimeMillis();
        // The registry holds this release, an older one and an entry for another appId; history
        // keeps only this app's two versions, newest first.
        Snapshot snapshot = adapter.refresh(new Io(feed, registry(entry(feed), entry(feed("0.1.39", 40)), entry(feed().put("appId", "x")))));
        Selection s = snapshot.selection();
        assertEquals(ID, s.identity());
        assertEquals("v0.1.40", s.assetTag());
        assertEquals(apk(DIR + "screen-awake-0.1.40.apk"), s.nativeManifest());
        assertEquals(new Notes("reg ru", "reg en"), s.notes());
        assertEquals(List.of(new Media(URI.create(DIR + "s.png"), "s1", "aa41", "en")), s.screenshots());
        // "%064x" pads the hex of the SHA-256 of the exact feed bytes to 64 digits, keeping
        // leading zeros that BigInteger drops.
        assertEquals(String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes(feed)))),
                s.evidence().digest());
        assertEquals(Access.ALLOWED, s.access());
        assertEquals(List.of("0.1.40", "0.1.39"), versions(snapshot));
        SharedPreferences p = prefs();
        assertEquals(feed.toString(), p.getString("common_feed_v1", null));
        assertTrue(p.getString("common_registry_v1", "").contains("0.1.39"));
        assertEquals("screen-awake:" + FEED, p.getString("common_source_binding_v1", null));
        assertTrue(p.getLong(VERIFIED, 0) >= before);
        assertEquals("update.check_result available 0.1.40", event("name", "result", "targetVersion"));
    }

    /**
     * A selection verified 23 h ago comes back as RESTORE_PENDING; one verified 25 h ago, or
     * stamped an hour ahead of the clock, gives no selection but keeps the history. A binding to
     * another app's id makes restore return null altogether.
     */
    @Test public void restoreOffersSelectionOnlyUnderADay() throws Exception {
        JSONObject feed = feed();
        adapter.refresh(new Io(feed, registry(entry(feed), entry(feed("0.1.39", 40)))));
        long now = System.currentTimeMillis();
        prefs().edit().putLong(VERIFIED, now - 23 * HOUR).commit();
        Selection s = adapter.restore(new Io()).selection();
        assertEquals(Access.RESTORE_PENDING, s.access());
        assertEquals(ID, s.identity());
        assertEquals(new Notes("reg ru", "reg en"), s.notes());
        for (long verified : new long[] {now - 25 * HOUR, now + HOUR}) { // expired; clock moved back
            prefs().edit().putLong(VERIFIED, verified).commit();
            Snapshot old = adapter.restore(new Io());
            assertNull(old.selection());
            assertEquals(List.of("0.1.40", "0.1.39"), versions(old));
        }
        prefs().edit().putLong(VERIFIED, now).putString("common_source_binding_v1", "screen-awake-lite:" + FEED).commit();
        assertNull(adapter.restore(new Io()));
    }

    /**
     * Each bad selection changes one thing: appId, tag, version name with its matching tag, or an
     * APK URL off the release host. Both checks throw SecurityException; assertCurrent does so
     * with an empty Io, so it rejects before reading. A reread feed whose size or hash changed is
     * rejected too.
     */
    @Test public void currentChecksAndRetainedDownload() throws Exception {
        JSONObject feed = feed();
        Selection s = adapter.refresh(new Io(feed, registry(entry(feed)))).selection();
        adapter.checkCurrent(s);
        adapter.assertCurrent(s, new Io(feed));
        for (Selection bad : List.of(with(s, new Identity("other", PKG, "0.1.40", 41, "aa41"), "v0.1.40", s.nativeManifest()),
                with(s, ID, "v0.1.41", s.nativeManifest()), with(s, new Identity("screen-awake", PKG, "40", 41, "aa41"), "v40", s.nativeManifest()),
                with(s, ID, "v0.1.40", apk("https://evil.example/a.apk")))) {
            assertThrows(SecurityException.class, () -> adapter.checkCurrent(bad));
            assertThrows(SecurityException.class, () -> adapter.assertCurrent(bad, new Io())); // before any read
        }
        for (JSONObject changed : List.of(feed().put("size", 99), feed().put("sha256", "bb"))) {
            assertThrows(SecurityException.class, () -> adapter.assertCurrent(s, new Io(changed)));
        }
        assertNull(adapter.retainedDownload(s));
        // The hash here is upper case and still matches "aa41"; changing any one of the five
        // fields to 7 makes the retained file no longer count.
        JSONObject download = new JSONObject().put("version", "0.1.40").put("code", 41).put("hash", "AA41")
                .put("size", 1234).put("file", "screen-awake-0.1.40.apk");
        prefs().edit().putString("downloaded_manifest", download.toString()).commit();
        assertEquals(new File(app.getFilesDir(), "updates/update.apk").toPath(), adapter.retainedDownload(s));
        for (String key : List.of("version", "code", "hash", "size", "file")) {
            prefs().edit().putString("downloaded_manifest", new JSONObject(download.toString()).put(key, 7).toString()).commit();
            assertNull(key, adapter.retainedDownload(s));
        }
    }

    /**
     * A pending user action posts notification 1002 and starts the confirmation intent the
     * broadcast carried; success removes that notification. Each status stores its result text and
     * queues an install_result event.
     */
    @Test public void installStatusIsStoredAndPrompted() throws Exception {
        Observability.setExtendedEnabled(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        var notifications = app.getSystemService(NotificationManager.class);
        Intent confirm = new Intent("confirm");
        install(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm, "confirmation");
        assertNotNull(shadowOf(notifications).getNotification(1002));
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        install(PackageInstaller.STATUS_SUCCESS, null, "success");
        assertNull(shadowOf(notifications).getNotification(1002));
        assertEquals("update.install_result success", event("name", "result"));
        install(PackageInstaller.STATUS_FAILURE_ABORTED, null, "cancelled");
        // The trailing space comes from joining an empty reason; a storage failure's reason
        // carries the raw installer status.
        assertEquals("cancelled ", event("result", "reason"));
        install(PackageInstaller.STATUS_FAILURE_STORAGE, null, "failed");
        assertEquals("failed installer_status_6", event("result", "reason"));
    }

    /**
     * The first insert is expected to get id 1, so the registered stream catches the copy. The
     * saved name comes from the manifest's version, not from the URL's file name, and IS_PENDING
     * is updated to 0 after the bytes are written.
     */
    @Test public void exportCopiesApkIntoDownloads() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File apk = new File(app.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        var resolver = shadowOf(activity.getContentResolver());
        var copy = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.parse(Downloads.EXTERNAL_CONTENT_URI + "/1"), copy);
        ((AwakeApplication) app).exportUpdate(activity, apk, apk(DIR + "a.apk"));
        var values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("screen-awake-0.1.40.apk", values.getAsString(Downloads.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_DOWNLOADS, values.getAsString(Downloads.RELATIVE_PATH));
        assertArrayEquals(new byte[] {1, 2, 3}, copy.toByteArray());
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(Downloads.IS_PENDING));
    }

    /**
     * Each bad feed changes one thing: another appId, another package, a tag without "v", an APK
     * outside the release directory, or a 256 KiB field. Each is refused, logged as failed, and
     * never cached.
     */
    @Test public void refreshRefusesFeedsOutsideThePolicy() throws Exception {
        Observability.setExtendedEnabled(app, true);
        for (JSONObject bad : List.of(feed().put("appId", "screen-awake-lite"), feed().put("packageId", "com.other"),
                feed().put("tag", "0.1.40"), feed().put("apkUrl", HOST + "/a.apk"), feed().put("publishedAt", "x".repeat(256 * 1024)))) {
            assertThrows(SecurityException.class, () -> adapter.refresh(new Io(bad, registry(entry(bad)))));
            assertEquals("update.check_result failed", event("name", "result"));
        }
        assertFalse(prefs().contains("common_feed_v1"));
    }

    /**
     * For release 0.1.41 the registry is unreachable or has no entry with our appId, code and
     * hash, so notes come from the feed, and history stays the cached 0.1.40 and 0.1.39. With the
     * registry unreachable again, the cached one matches 0.1.40 and supplies its notes.
     */
    @Test public void registryMustMatchTheRelease() throws Exception {
        JSONObject feed = feed(), next = feed("0.1.41", 42);
        adapter.refresh(new Io(feed, registry(entry(feed), entry(feed("0.1.39", 40)))));
        // Unreachable, or no entry of ours with this version, code and hash: feed notes, cached history.
        for (Io io : List.of(new Io(next), new Io(next, registry(entry(next).put("sha256", "bb"))),
                new Io(next, registry(entry(next).put("versionCode", 43))),
                new Io(next, registry(entry(next).put("appId", "other"))))) {
            Snapshot s = adapter.refresh(io);
            assertEquals(new Notes("feed ru", "feed en"), s.selection().notes());
            assertEquals(List.of("0.1.40", "0.1.39"), versions(s));
        }
        // A cached registry that matches stands in for an unreachable one.
        assertEquals(new Notes("reg ru", "reg en"), adapter.refresh(new Io(feed)).selection().notes());
    }

    /**
     * METADATA allows only the exact https feed and registry URLs; APK allows https .apk files at
     * or below the release directory, refusing plain and encoded "..", other extensions and other
     * hosts; IMAGE allows any https path on the update host.
     */
    @Test public void transportReachesOnlyThePolicysUrls() {
        allows(Purpose.METADATA, true, FEED, REG);
        allows(Purpose.METADATA, false, "http://updates.example/api/releases", "https://evil.example/api/releases", DIR + "a.json");
        allows(Purpose.APK, true, DIR + "a.apk", DIR + "sub/a.apk");
        allows(Purpose.APK, false, DIR + "a.zip", DIR + "../a.apk", DIR + "%2e%2e/a.apk", HOST + "/a.apk",
                DIR.replace("https", "http") + "a.apk", "https://evil.example/a.apk");
        allows(Purpose.IMAGE, true, HOST + "/img/s.png");
        allows(Purpose.IMAGE, false, "https://cdn.example/s.png", "http://updates.example/s.png");
        var headers = adapter.transportAccess(Purpose.APK).headers().headers(URI.create(DIR + "a.apk"));
        assertTrue(headers.get("Pragma").equals("no-cache") && headers.get("Cache-Control").contains("no-store"));
    }

    void theme(String mode) {
        // updateConfiguration and updatePalette read theme_mode from these preferences.
        AwakeSettings.prefs(app).edit().putString("theme_mode", mode).commit();
    }

    void allows(Purpose purpose, boolean allowed, String... urls) {
        for (String url : urls) assertEquals(purpose + " " + url, allowed, adapter.transportAccess(purpose).uriPolicy().allows(URI.create(url)));
    }

    void install(int status, Intent confirm, String result) {
        // setPackage makes the broadcast explicit for the app's receiver; idling then runs it
        // before the stored result is checked.
        Intent intent = new Intent(UpdateInstallReceiver.ACTION).setPackage(PKG).putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (confirm != null) intent.putExtra(Intent.EXTRA_INTENT, confirm);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(result, prefs().getString("install_result", null));
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("screen_awake_updates", 0);
    }

    /** Fields of the last queued telemetry event. */
    String event(String... keys) throws Exception {
        // The newest queued event is the last element; optString gives "" for an absent key.
        JSONArray queue = new JSONArray(app.getSharedPreferences("screen_awake_observability", 0).getString("queue", "[]"));
        JSONObject last = queue.getJSONObject(queue.length() - 1);
        return Arrays.stream(keys).map(last::optString).collect(Collectors.joining(" "));
    }

    static void awaitFailedChecks(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        // Counts every "check_result=failed" line logged under the update tag and waits until
        // there are count of them, failing after 20 s.
        while (ShadowLog.getLogsForTag("ScreenAwakeUpdate").stream().filter(l -> l.msg.equals("check_result=failed")).count() < count) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    static JSONObject feed() throws Exception {
        return feed("0.1.40", 41);
    }

    static JSONObject feed(String version, long code) throws Exception {
        // The tag is "v" plus the version, the APK sits in the release directory, and the hash is
        // "aa" plus the code, so each version has its own values.
        return new JSONObject().put("appId", "screen-awake").put("packageId", PKG).put("versionName", version)
                .put("versionCode", code).put("tag", "v" + version).put("apkUrl", DIR + "screen-awake-" + version + ".apk")
                .put("sha256", "aa" + code).put("size", 1234).put("minSdk", 33).put("publishedAt", "2026-12-01")
                .put("changelog", new JSONObject().put("ru", "feed ru").put("en", "feed en"));
    }

    /** The registry's entry for a feed: its own notes and one screenshot. */
    static JSONObject entry(JSONObject feed) throws Exception {
        // Copies the feed through its JSON text, so the caller's object keeps its own changelog;
        // the screenshot's artifact hash ties it to the 0.1.40 APK.
        return new JSONObject(feed.toString()).put("changelog", new JSONObject().put("ru", "reg ru").put("en", "reg en"))
                .put("screenshots", new JSONArray().put(new JSONObject().put("url", DIR + "s.png").put("sha256", "s1")
                        .put("artifactSha256", "aa41").put("locale", "en")));
    }

    static JSONObject registry(JSONObject... entries) throws Exception {
        return new JSONObject().put("releases", new JSONArray(List.of(entries)));
    }

    static UpdateManifest apk(String url) {
        // A 0.1.40 manifest for code 41 whose only varying part is the URL.
        return new UpdateManifest(1, PKG, 41, "0.1.40", 33, 1234, "aa41", url, "");
    }

    static Selection with(Selection s, Identity identity, String tag, UpdateManifest apk) {
        // Keeps every field of s except identity, APK manifest and tag.
        return new Selection(identity, s.channel(), s.access(), s.verified(), s.mode(), apk, tag, s.notes(), s.publishedAt(),
                s.screenshots(), s.evidence());
    }

    static List<String> versions(Snapshot snapshot) {
        return snapshot.history().stream().map(History::versionName).toList();
    }

    static byte[] bytes(Object json) {
        // UTF-8 bytes of the JSON text: the bytes Io serves and the bytes whose SHA-256 refresh
        // must report.
        return json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
