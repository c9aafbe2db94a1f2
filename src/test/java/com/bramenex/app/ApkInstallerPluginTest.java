package com.bramenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerPluginTest {

    private static final String APK = "application/vnd.android.package-archive";

    private final MainActivity activity = AppHost.launch();

    @Test
    public void downloadAndInstallQueuesTheApkAndInstallsItOnceItsDownloadSucceeds() throws Exception {
        File downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File stale = new File(downloads, "aegis-update-1700000000000.apk");
        File kept = new File(downloads, "notes.txt");
        assertTrue(stale.createNewFile() && kept.createNewFile());

        long id = call("downloadAndInstall", "{\"url\":\"https://updates.example/fresas-honey-2.4.0.apk\"}")
                .getJSONObject("data").getLong("downloadId");

        ShadowDownloadManager.ShadowRequest request =
                shadowOf(shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(id));
        assertEquals(APK, request.getMimeType());
        assertEquals(downloads, new File(request.getDestination().getPath()).getParentFile());
        assertFalse(stale.exists());
        assertTrue(kept.exists());

        // The download provider is another app: only an exported receiver hears its broadcast.
        ShadowApplication application = shadowOf(activity.getApplication());
        assertEquals(Context.RECEIVER_EXPORTED, application.getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).findFirst().get().flags);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(application.getNextStartedActivity());

        AppHost.completeDownload(activity, id);
        Intent install = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
    }

    @Test
    public void downloadAndInstallRejectsAMissingOrUntrustedUrl() throws Exception {
        assertEquals("url is required", call("downloadAndInstall", "{\"url\":\"\"}")
                .getJSONObject("error").getString("message"));
        assertEquals("untrusted update url", call("downloadAndInstall",
                "{\"url\":\"https://updates.example.evil/fresas-honey-2.4.0.apk\"}").getJSONObject("error").getString("message"));
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void checkDownloadStatusReportsTheDownloadManagersFigures() throws Exception {
        long id = call("downloadAndInstall", "{\"url\":\"https://updates.example/fresas-honey-2.4.0.apk\"}")
                .getJSONObject("data").getLong("downloadId");
        ShadowDownloadManager.ShadowRequest request =
                shadowOf(shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(id));
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setBytesSoFar(5242880);
        request.setTotalSize(10485760);

        JSONObject status = call("checkDownloadStatus", "{\"downloadId\":" + id + "}").getJSONObject("data");
        assertEquals(DownloadManager.STATUS_RUNNING, status.getInt("status"));
        assertEquals(0, status.getInt("reason"));
        assertEquals(5242880, status.getLong("bytes"));
        assertEquals(10485760, status.getLong("total"));
        assertEquals(0.5, status.getDouble("progress"), 0);

        assertEquals("downloadId is required", call("checkDownloadStatus", "{}")
                .getJSONObject("error").getString("message"));
        assertEquals(0, call("checkDownloadStatus", "{\"downloadId\":" + (id + 1) + "}")
                .getJSONObject("data").getInt("status"));
    }

    @Test
    public void getInstallerInfoNamesTheInstallingPackage() throws Exception {
        assertEquals("", call("getInstallerInfo", "{}").getJSONObject("data").getString("source"));

        shadowOf(activity.getPackageManager())
                .setInstallSourceInfo("com.bramenex.app", "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending", call("getInstallerInfo", "{}").getJSONObject("data").getString("source"));
    }

    private JSONObject call(String method, String options) throws Exception {
        return AppHost.post(activity, "{\"callbackId\":\"" + method + "\",\"pluginId\":\"ApkInstaller\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
    }
}
