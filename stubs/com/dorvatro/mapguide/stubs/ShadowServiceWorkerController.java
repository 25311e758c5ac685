/*
 * Host stand-in: under Robolectric there is no WebView provider, so
 * ServiceWorkerController.getInstance() throws and MainActivity.onCreate fails. This shadow hands
 * out one controller whose service worker settings record the calls made on them.
 */
package com.dorvatro.mapguide.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Settings SETTINGS = new Settings();
    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return SETTINGS;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    /** Settings that keep what they are given. */
    public static final class Settings extends ServiceWorkerWebSettings {
        private int cacheMode;
        private boolean contentAccess;
        private boolean fileAccess;
        private boolean blockNetworkLoads;

        @Override public void setCacheMode(int mode) { cacheMode = mode; }
        @Override public int getCacheMode() { return cacheMode; }
        @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
        @Override public boolean getAllowContentAccess() { return contentAccess; }
        @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
        @Override public boolean getAllowFileAccess() { return fileAccess; }
        @Override public void setBlockNetworkLoads(boolean block) { blockNetworkLoads = block; }
        @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
    }
}
