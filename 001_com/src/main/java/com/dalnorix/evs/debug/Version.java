package com.dalnorix.evs.debug;

import com.dalnorix.evs.version.AppVersion;

public class Version {
    public static boolean API_CACHE_ENABLE = true;
    public static boolean API_PREFETCH_ENABLE = true;

    public static void config() {
        configBeta();
    }

    private static void configBeta() {
        if (isBeta()) {

        }
    }

    public static boolean isBeta() {
        return !isRelease();
    }

    /**
     * A build counts as release only if its N1A URL contains the release host. Every other build
     * counts as beta.
     */
    public static boolean isRelease() {
        return AppVersion.getN1AUrl().contains("release-host.example");
    }
}
