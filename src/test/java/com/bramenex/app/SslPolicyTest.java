package com.bramenex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSslErrorHandler;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

@RunWith(RobolectricTestRunner.class)
public class SslPolicyTest {

    private final MainActivity activity = AppHost.launch();

    @Test
    public void onlyTheBackendHostsWithTheAppCaCertificateProceed() throws Exception {
        assertTrue(proceeds("/vault-app-ca.pem", "https://vault.example/api"));
        assertTrue(proceeds("/vault-app-ca.pem", "https://vault-worker.example/jobs"));

        assertFalse(proceeds("/vault-app-ca.pem", "https://vault.example/api", SslError.SSL_IDMISMATCH));
        assertFalse(proceeds("/vault-app-ca.pem", "https://shop.example/"));
        assertFalse(proceeds("/vault-other-ca.pem", "https://vault.example/api"));
        assertFalse(proceeds("/vault-app-ca.pem", null));
    }

    /** Hands an SSL error to the WebView's client, and tells whether it went on (else it cancelled). */
    private boolean proceeds(String certificate, String url, int... moreErrors) throws Exception {
        X509Certificate cert;
        try (InputStream in = getClass().getResourceAsStream(certificate)) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(cert), url);
        for (int more : moreErrors) {
            error.addError(more);
        }
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        WebView webView = activity.getBridge().getWebView();
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, error);
        ShadowSslErrorHandler answered = Shadow.extract(handler);
        assertNotEquals(answered.wasProceedCalled(), answered.wasCancelCalled());
        return answered.wasProceedCalled();
    }
}
