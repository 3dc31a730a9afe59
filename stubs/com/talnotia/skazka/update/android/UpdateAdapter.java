/*
 * Stand-in for the maker's update/theme library (not published): the app's side of an update
 * check and the values that pass between the two.
 */
package com.talnotia.skazka.update.android;

import com.talnotia.skazka.update.UpdateManifest;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;

public interface UpdateAdapter {
    Snapshot refresh(UpdateIo io) throws Exception;

    Snapshot restore(UpdateIo io) throws Exception;

    void checkCurrent(Selection expected);

    void assertCurrent(Selection expected, UpdateIo io) throws Exception;

    UpdateTransportAccess transportAccess(Purpose purpose);

    Path retainedDownload(Selection selected);

    enum Purpose { METADATA, APK, IMAGE }

    enum Access { ALLOWED, RESTORE_PENDING }

    enum InstallMode { SYSTEM_INSTALLER }

    record Snapshot(Selection selection, List<History> history) {
    }

    record Identity(String appId, String packageId, String versionName, long versionCode, String sha256) {
    }

    record Notes(String ru, String en) {
    }

    record Media(URI uri, String sha256, String artifactSha256, String locale) {
    }

    record History(String versionName, long versionCode, String sha256, Notes notes, String publishedAt,
                   List<Media> screenshots) {
    }

    record Evidence(String source, String digest, long sequence, long issuedAt, long expiresAt, String bindingId) {
    }

    record Selection(Identity identity, String channel, Access access, boolean verified, InstallMode mode,
                     UpdateManifest nativeManifest, String assetTag, Notes notes, String publishedAt,
                     List<Media> screenshots, Evidence evidence) {
    }
}
