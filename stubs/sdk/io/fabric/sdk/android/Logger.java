// Stand-in for Fabric's Logger.
package io.fabric.sdk.android;

public interface Logger {
    boolean isLoggable(String tag, int level);
}
