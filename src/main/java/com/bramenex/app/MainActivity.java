package com.bramenex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Install the AndroidX Splash Screen before super.onCreate().
        SplashScreen.installSplashScreen(this);
        
        // Switch from the launch theme before super.onCreate().
        setTheme(R.style.AppTheme_NoActionBar);

        // Plugins must be registered before super.onCreate(), which builds the Capacitor bridge
        // from the plugins registered so far.
        UpdatePlugins.register(this);
        super.onCreate(savedInstanceState);
        
        // Let content draw behind the status bar and navigation bar
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        
        // Make system bars transparent so our CSS insets manage the padding
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        
        hideSystemBars();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = 
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Remote WebView debugging is on only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // SSL errors are only tolerated for the app's own backend hosts when
        // their certificate is issued by the bundled CA
        WebView webView = getBridge().getWebView();
        webView.setWebViewClient(new BridgeWebViewClient(this.getBridge()) {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                String url = error.getUrl() != null ? error.getUrl() : "";
                int primaryError = error.getPrimaryError();
                Log.w("FH_SSL", "onReceivedSslError code=" + primaryError + " url=" + url);
                // A missing URL parses to a null host, which matches neither backend name, so the
                // connection is cancelled.
                String host = Uri.parse(url).getHost();
                boolean backendHost = "vault.example".equals(host)
                        || "vault-worker.example".equals(host);
                // All three conditions must hold. A hostname mismatch is never accepted, even when
                // the certificate comes from the bundled CA.
                if (backendHost
                        && !error.hasError(SslError.SSL_IDMISMATCH)
                        && isIssuedByAppCa(error)) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }
        });

        // Create notification channels for Android 8.0+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Orders channel
            NotificationChannel orders = new NotificationChannel(
                "fh_orders", "Pedidos",
                NotificationManager.IMPORTANCE_HIGH);
            orders.setDescription("Estado de tus pedidos de fresas y miel");
            orders.enableVibration(true);
            // Channel ids stay fixed once created. Calling this again with the same id does not
            // reapply importance or vibration, so later edits to those reach only fresh installs.
            nm.createNotificationChannel(orders);

            // Account security channel
            NotificationChannel auth = new NotificationChannel(
                "aegis_auth", "Seguridad de la cuenta",
                NotificationManager.IMPORTANCE_MAX);
            auth.enableVibration(true);
            nm.createNotificationChannel(auth);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The system can bring the navigation bar back while the window is unfocused, e.g.
            // behind a dialog, so it is hidden again each time focus returns.
            hideSystemBars();
        }
    }

    private boolean isIssuedByAppCa(SslError error) {
        // getX509Certificate() exists only from API 29, so on older devices every SSL error is
        // cancelled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || error.getCertificate() == null) {
            return false;
        }
        X509Certificate cert = error.getCertificate().getX509Certificate();
        if (cert == null) {
            return false;
        }
        // The raw resource may hold several certificates. The first CA whose key verifies the
        // server certificate's signature wins.
        try (InputStream in = getResources().openRawResource(R.raw.aegis_ca)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (Certificate ca : cf.generateCertificates(in)) {
                try {
                    // An expired or not-yet-valid certificate fails here and is treated like a
                    // failed signature check.
                    cert.checkValidity();
                    cert.verify(ca.getPublicKey());
                    return true;
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            // A missing or unreadable bundle falls through to false, which cancels the connection.
            Log.w("FH_SSL", "Could not load bundled CA: " + e.getMessage());
        }
        return false;
    }

    private void hideSystemBars() {
        WindowInsetsControllerCompat insetsController = 
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            
        if (insetsController != null) {
            // Hide only the navigation bar, keep the status bar
            insetsController.hide(WindowInsetsCompat.Type.navigationBars());
            // A swipe shows the navigation bar for a moment, and it hides again without app code.
            insetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            );
            
            // Light icons on both system bars
            insetsController.setAppearanceLightStatusBars(false);
            insetsController.setAppearanceLightNavigationBars(false);
        }
    }
}
