package com.bramenex.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.InstallSourceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * ApkInstallerPlugin — Capacitor plugin for APK self-update.
 *
 * Uses Android's {@link DownloadManager} system service to download the APK
 * to external-files storage, then fires an ACTION_VIEW intent with the
 * content URI so the system PackageInstaller prompts for install confirmation.
 *
 * Methods exposed to JS:
 *   downloadAndInstall(url)     → start DownloadManager download; resolves
 *                                 after the system has queued the task.
 *   checkDownloadStatus(id)     → poll the download status constants from
 *                                 {@link DownloadManager} ({@code STATUS_*}).
 *   getInstallerInfo()           → which app installed us (empty = unknown).
 */
@CapacitorPlugin(name = "ApkInstaller")
public class ApkInstallerPlugin extends Plugin {

    private static final String TAG = "ApkInstaller";

    // ── Public API ──────────────────────────────────────────────────────────────

    /**
     * downloadAndInstall — Download the APK via {@link DownloadManager}
     * and fire an install intent on completion.
     *
     * Resolves immediately after the system accepts the download request;
     * the actual transfer happens out-of-process in {@code DownloadManager}.
     *
     * @param call PluginCall with a "url" key pointing to the APK download URL.
     *             Resolves with "downloadId" so JS can poll status.
     */
    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        // A missing or empty url is rejected before any parsing, cleanup or disk work happens.
        final String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("url is required");
            return;
        }

        // Only proceed for trusted origins
        try {
            final Uri parsed = Uri.parse(url);
            final String host = parsed.getHost() == null ? "" : parsed.getHost();
            final String path = parsed.getPath() == null ? "" : parsed.getPath();
            // Every part must match: https scheme, the exact update host, a path starting with the
            // fixed name prefix and ending in .apk. A null host or path becomes empty, so the
            // checks fail instead of throwing.
            if (!"https".equals(parsed.getScheme())
                    || !host.equals("updates.example")
                    || !path.startsWith("/fresas-honey-")
                    || !path.endsWith(".apk")) {
                call.reject("untrusted update url");
                return;
            }
        } catch (Exception e) {
            call.reject("invalid update url");
            return;
        }

        final Context context = getContext();
        final DownloadManager dm =
                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            call.reject("DownloadManager is not available on this device");
            return;
        }

        // The millisecond timestamp gives each call its own file name. The prefix and suffix must
        // stay in step with the cleanup filter below, or older downloads are never removed.
        final String filename = "aegis-update-" + System.currentTimeMillis() + ".apk";

        // Remove previously downloaded update APKs.
        try {
            // Every file matching the update pattern is deleted, whatever its age, before the new
            // request is queued. A failure here is only logged, and the download still goes ahead.
            File dlDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dlDir != null && dlDir.exists()) {
                for (File f : dlDir.listFiles()) {
                    if (f.getName().startsWith("aegis-update-") && f.getName().endsWith(".apk")) {
                        f.delete();
                        Log.d(TAG, "Deleted stale APK: " + f.getName());
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not clean stale APKs: " + e.getMessage());
        }
        DownloadManager.Request req;
        try {
            req = new DownloadManager.Request(Uri.parse(url))
                    .setTitle("AEGIS Update")
                    .setDescription("Downloading latest version…")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    // App-specific external files dir, no storage permission needed
                    .setDestinationInExternalFilesDir(
                            context, Environment.DIRECTORY_DOWNLOADS, filename);
        } catch (Exception e) {
            Log.e(TAG, "Failed to build DownloadManager request: " + e.getMessage());
            call.reject("Failed to prepare download: " + e.getMessage());
            return;
        }

        final long downloadId;
        try {
            downloadId = dm.enqueue(req);
        } catch (Exception e) {
            Log.e(TAG, "DownloadManager.enqueue failed: " + e.getMessage());
            call.reject("DownloadManager.enqueue failed: " + e.getMessage());
            return;
        }

        // A negative id means nothing was queued, so no receiver is registered and no install can
        // follow.
        if (downloadId < 0) {
            call.reject("DownloadManager returned invalid id — DownloadManager may be disabled");
            return;
        }
        Log.d(TAG, "Download enqueued: id=" + downloadId + " file=" + filename);

        // Register a BroadcastReceiver to pick up the completed download and
        // fire the install intent.
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Each call registers its own receiver, and a completion broadcast can be for any
                // download. The id check keeps this receiver to the one download it was created
                // for.
                if (id != downloadId) return;

                // Unregistering on the first matching broadcast makes the install prompt fire at
                // most once per download.
                try { ctx.unregisterReceiver(this); } catch (Exception ignored) {}

                // Check download status
                DownloadManager.Query q =
                        new DownloadManager.Query().setFilterById(downloadId);
                Cursor cursor = dm.query(q);
                if (cursor == null || !cursor.moveToFirst()) {
                    if (cursor != null) cursor.close();
                    return;
                }
                int colIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                // A missing status column yields 0, which matches no STATUS_* constant, so no
                // install is attempted.
                int status = (colIdx >= 0) ? cursor.getInt(colIdx) : 0;
                cursor.close();

                Log.d(TAG, "Download broadcast: id=" + id + " status=" + status);

                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // Content URI from DownloadManager for the install intent
                    Uri fileUri = dm.getUriForDownloadedFile(downloadId);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(fileUri, "application/vnd.android.package-archive");
                    // NEW_TASK is needed because the receiver context is not an activity. The read
                    // grant lets the package installer open the content URI.
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        // A failed launch is only logged, because the JS promise has already
                        // resolved by this point.
                        ctx.startActivity(install);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to start install intent: " + e.getMessage());
                    }
                }
            }
        };

        // API 33+ requires an explicit export flag; the receiver is registered
        // as exported, as the completion broadcast comes from the download provider, another app.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver,
                        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                        Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver,
                        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not register broadcast receiver: " + e.getMessage());
        }

        // Resolve immediately with the download id
        JSObject ret = new JSObject();
        // The promise resolves whether or not the receiver above was registered.
        ret.put("downloadId", downloadId);
        call.resolve(ret);
    }

    /**
     * checkDownloadStatus — Polls download progress by download id.
     *
     * @param call PluginCall with a numeric "downloadId" key.
     */
    @PluginMethod
    public void checkDownloadStatus(PluginCall call) {
        // JS numbers arrive as doubles, and the cast truncates, so 42.7 becomes 42. A missing key
        // defaults to -1 and is rejected.
        final double downloadIdDouble = call.getDouble("downloadId", -1.0);
        final long downloadId = (long) downloadIdDouble;
        if (downloadId < 0) {
            call.reject("downloadId is required");
            return;
        }

        final DownloadManager dm =
                (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            call.reject("DownloadManager not available");
            return;
        }

        DownloadManager.Query q =
                new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = dm.query(q);
        JSObject ret = new JSObject();

        if (cursor != null && cursor.moveToFirst()) {
            int statusCol  = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int reasonCol  = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            int bytesCol   = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int totalCol   = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

            int status = (statusCol >= 0) ? cursor.getInt(statusCol) : 0;
            int reason = (reasonCol >= 0) ? cursor.getInt(reasonCol) : 0;
            long bytes  = (bytesCol >= 0) ? cursor.getLong(bytesCol) : 0;
            long total  = (totalCol >= 0) ? cursor.getLong(totalCol) : 0;
            // Fraction from 0.0 to 1.0, e.g. 5242880 of 10485760 bytes gives 0.5. While the total
            // is zero or negative, progress stays 0.0 instead of dividing by it.
            double progress = total > 0 ? (double) bytes / total : 0.0;

            Log.d(TAG, "checkStatus: id=" + downloadId + " status=" + status
                    + " reason=" + reason + " bytes=" + bytes + "/" + total);

            ret.put("status", status);
            ret.put("reason", reason);
            ret.put("bytes", bytes);
            ret.put("total", total);
            ret.put("progress", progress);
            cursor.close();
        } else {
            // For an unknown id the result carries status 0 and has no bytes or total keys, so
            // callers must not rely on those fields.
            ret.put("status", 0);
            ret.put("reason", 0);
            ret.put("progress", 0.0);
            if (cursor != null) cursor.close();
        }

        call.resolve(ret);
    }

    /**
     * getInstallerInfo — Report which app installed this APK.
     *
     * @param call PluginCall with no arguments.
     */
    @PluginMethod
    public void getInstallerInfo(PluginCall call) {
        final Context context = getContext();
        String source = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ (API 30+): use getInstallSourceInfo instead of the
                // deprecated getInstallerPackageName.
                InstallSourceInfo info =
                        context.getPackageManager().getInstallSourceInfo(
                                context.getPackageName());
                // This is null when the system records no installer, and it is reported as an
                // empty string below.
                source = info.getInstallingPackageName();
            } else {
                source =
                    context.getPackageManager().getInstallerPackageName(context.getPackageName());
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not determine installer package: " + e.getMessage());
        }
        JSObject ret = new JSObject();
        // Any failure above also ends as an empty source, never as a rejection.
        ret.put("source", source == null ? "" : source);
        call.resolve(ret);
    }

}
