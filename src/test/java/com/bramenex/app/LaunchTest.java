package com.bramenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchBuildsTheBridgeEdgeToEdgeWithItsChannels() {
        MainActivity activity = AppHost.launch();

        assertNotNull(activity.getBridge().getPlugin("ApkInstaller"));
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertEquals(R.style.AppTheme_NoActionBar, (int) shadowOf(activity).callGetThemeResId());
        assertEquals("com.bramenex.app:style/AppTheme.NoActionBar",
                activity.getResources().getResourceName(R.style.AppTheme_NoActionBar));

        Window window = activity.getWindow();
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                window.getAttributes().layoutInDisplayCutoutMode);
        WindowInsetsController insets = window.getInsetsController();
        assertEquals(WindowInsets.Type.statusBars(), insets.getRequestedVisibleTypes()
                & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()));
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.getSystemBarsBehavior());

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("fh_orders").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_MAX, notifications.getNotificationChannel("aegis_auth").getImportance());
    }

    @Test
    public void focusHidesTheNavigationBarAgain() {
        MainActivity activity = AppHost.launch();
        WindowInsetsController insets = activity.getWindow().getInsetsController();
        insets.show(WindowInsets.Type.navigationBars());

        activity.onWindowFocusChanged(true);

        assertEquals(0, insets.getRequestedVisibleTypes() & WindowInsets.Type.navigationBars());
    }
}
