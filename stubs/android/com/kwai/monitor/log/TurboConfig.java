/* Stand-in for Kuaishou TurboAgent's TurboConfig (com.kwai.monitor.log): not served by any registry; holds what it is given. */
package com.kwai.monitor.log;

import android.content.Context;

/**
 * Kuaishou start-up settings, made with {@link TurboConfigBuilder}.
 */
public class TurboConfig {
    final Context context;
    final String appId;
    final String appName;
    final String appChannel;
    final boolean enableDebug;
    final OAIDProxy oaidProxy;

    private TurboConfig(TurboConfigBuilder b) {
        this.context = b.context;
        this.appId = b.appId;
        this.appName = b.appName;
        this.appChannel = b.appChannel;
        this.enableDebug = b.enableDebug;
        this.oaidProxy = b.oaidProxy;
    }

    @Override
    public String toString() {
        return "TurboConfig{appId=" + appId + ", appName=" + appName + ", appChannel=" + appChannel
                + ", enableDebug=" + enableDebug + ", oaidProxy=" + (oaidProxy != null) + "}";
    }

    /**
     * Chained builder; every setter returns this.
     */
    public static class TurboConfigBuilder {
        private final Context context;
        private String appId;
        private String appName;
        private String appChannel;
        private boolean enableDebug;
        private OAIDProxy oaidProxy;

        private TurboConfigBuilder(Context context) {
            this.context = context;
        }

        public static TurboConfigBuilder create(Context context) {
            return new TurboConfigBuilder(context);
        }

        public TurboConfigBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public TurboConfigBuilder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public TurboConfigBuilder setAppChannel(String appChannel) {
            this.appChannel = appChannel;
            return this;
        }

        public TurboConfigBuilder setEnableDebug(boolean enableDebug) {
            this.enableDebug = enableDebug;
            return this;
        }

        public TurboConfigBuilder setOAIDProxy(OAIDProxy oaidProxy) {
            this.oaidProxy = oaidProxy;
            return this;
        }

        public TurboConfig build() {
            return new TurboConfig(this);
        }
    }
}
