// Stand-in for the Adjust SDK's AdjustConfig.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    private final String appToken;
    private final String environment;
    private LogLevel logLevel = LogLevel.INFO;

    /**
     * The context argument is ignored and not stored in this stub, unlike the Adjust SDK's
     * AdjustConfig, which keeps the application context for the SDK to use once it starts.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel level) {
        logLevel = level;
    }
}
