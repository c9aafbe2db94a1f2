package com.bramenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start. Robolectric is the Android host, and this class does the host's part and no
 * more: it gives the host a WebView package, launches MainActivity and prints the URL its WebView
 * loads; then it posts each line of the file named by -Dcalls to the bridge, as the page's JS does,
 * and prints the answer that goes back to the WebView. When a call has queued a download, it ends
 * that download as the device's DownloadManager does and prints the activity that the app started.
 *
 * <pre>mvn -q test -Dtest=AppHost -Dcalls=calls.jsonl</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        MainActivity activity = launch();
        System.out.println("loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        String calls = System.getProperty("calls");
        if (calls == null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(calls))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("posted: " + line);
            JSONObject answer = post(activity, line);
            System.out.println("answer: " + answer);
            JSONObject data = answer == null ? null : answer.optJSONObject("data");
            if (data != null && data.has("downloadId") && "downloadAndInstall".equals(answer.optString("methodName"))) {
                completeDownload(activity, data.getLong("downloadId"));
                Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
                System.out.println("started: " + (started == null ? "nothing" : started.getAction() + " type="
                        + started.getType() + " data=" + started.getData() + " flags=0x" + Integer.toHexString(started.getFlags())));
            }
        }
    }

    /**
     * Launches MainActivity as the device's launcher does, on a host that has a WebView package: the
     * activity is created, resumed and shown, and then its window gets focus.
     */
    static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.7339.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
    }

    /**
     * Posts one message to the bridge's MessageHandler, the page's "androidBridge", and returns the
     * answer that the bridge sends back to the WebView (null if none comes within five seconds).
     */
    static JSONObject post(MainActivity activity, String message) throws Exception {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        String before = webView.getLastEvaluatedJavascript();
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = webView.getLastEvaluatedJavascript();
            // Each answer is a new string, so a new answer is told by identity, even one like the last.
            if (script != null && script != before) {
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Ends a download as the device's DownloadManager does: marks it successful and broadcasts it. */
    static void completeDownload(Context context, long id) {
        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
