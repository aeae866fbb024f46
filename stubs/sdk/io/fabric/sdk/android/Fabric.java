// Stand-in for Fabric (no server): holds the kits the app starts with.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric singleton;

    private final List<Kit> kits;
    private final String appIdentifier;
    private final Logger logger;

    private Fabric(List<Kit> kits, String appIdentifier, Logger logger) {
        this.kits = kits;
        this.appIdentifier = appIdentifier;
        this.logger = logger;
    }

    public static Fabric with(Fabric fabric) {
        // Only stores the instance, unlike Fabric.with, which also initialises every kit.
        singleton = fabric;
        return fabric;
    }

    public static class Builder {
        private Kit[] kits = new Kit[0];
        private String appIdentifier;
        private Logger logger;

        /**
         * The context is ignored, unlike Fabric's Builder, which keeps it.
         */
        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder appIdentifier(String appIdentifier) {
            this.appIdentifier = appIdentifier;
            return this;
        }

        public Fabric build() {
            return new Fabric(Arrays.asList(kits), appIdentifier, logger);
        }
    }
}
