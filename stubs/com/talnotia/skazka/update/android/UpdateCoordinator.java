/*
 * Stand-in for the maker's update/theme library (not published): runs one update check in the
 * background. It asks the app's adapter to restore its cached state, then to refresh it from the
 * network, and keeps the latest snapshot. Reads go over HttpURLConnection within the adapter's
 * transport rules.
 */
package com.talnotia.skazka.update.android;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

public final class UpdateCoordinator {
    private static UpdateCoordinator instance;
    private final Context app;
    private volatile UpdateAdapter.Snapshot latest;

    private UpdateCoordinator(Context app) {
        this.app = app;
    }

    public static synchronized UpdateCoordinator get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) instance = new UpdateCoordinator(app);
        return instance;
    }

    /** The snapshot of the last check that gave one, or null. */
    public UpdateAdapter.Snapshot snapshot() {
        return latest;
    }

    public void schedule() {
        Thread worker = new Thread(this::check, "update-check");
        worker.setDaemon(true);
        worker.start();
    }

    private void check() {
        UpdateAdapter adapter = ((UpdatePresentation) app).updateAdapter();
        UpdateIo io = new HttpIo(adapter);
        try {
            UpdateAdapter.Snapshot restored = adapter.restore(io);
            if (restored != null) latest = restored;
            latest = adapter.refresh(io);
        } catch (Exception error) {
            Log.w("UpdateCoordinator", "Update check failed", error);
        }
    }

    private static final class HttpIo implements UpdateIo {
        private final UpdateAdapter adapter;

        HttpIo(UpdateAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public byte[] read(URI uri, UpdateAdapter.Purpose purpose, int maxBytes) throws IOException, InterruptedException {
            check();
            UpdateTransportAccess access = adapter.transportAccess(purpose);
            if (!access.uriPolicy().allows(uri)) throw new IOException("Address refused: " + uri);
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            try {
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(30_000);
                connection.setInstanceFollowRedirects(false);
                access.headers().headers(uri).forEach(connection::setRequestProperty);
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status + " for " + uri);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        if (body.size() + read > maxBytes) throw new IOException("Body over " + maxBytes + " bytes: " + uri);
                        body.write(buffer, 0, read);
                        check();
                    }
                }
                return body.toByteArray();
            } finally {
                connection.disconnect();
            }
        }

        @Override
        public void check() throws InterruptedException {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Update check cancelled");
        }
    }
}
