package com.bramenex.app;

import com.getcapacitor.BridgeActivity;

final class UpdatePlugins {
    private UpdatePlugins() {
    }

    /**
     * Called from MainActivity before super.onCreate(), so registered plugins reach the bridge.
     */
    static void register(BridgeActivity activity) {
        activity.registerPlugin(ApkInstallerPlugin.class);
    }
}
