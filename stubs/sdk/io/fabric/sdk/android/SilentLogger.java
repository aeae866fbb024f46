// Stand-in for Fabric's SilentLogger: the logger a release build gives Fabric, logging nothing.
package io.fabric.sdk.android;

public class SilentLogger implements Logger {
    @Override
    public boolean isLoggable(String tag, int level) {
        return false;
    }
}
