/*
 * Holds static build flags and classifies the build as release or beta from the configured URL,
 * logging that result.
 */
package com.dalnorix.evs.debug;

import com.dalnorix.evs.version.AppVersion;
import com.dalnorix.xulapp.utils.XulLog;

public class Version {
    public static boolean API_CACHE_ENABLE = true;
    public static boolean API_PREFETCH_ENABLE = true;

    /**
     * Logs the app version and whether this build is release or beta.
     */
    public static void printVersion() {
        XulLog.i("Version", "version " + AppVersion.getVersion() + (isRelease() ? " release" : " beta"));
    }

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
     * A build counts as release only when getN1AUrl contains the release host string; any other
     * URL means beta.
     */
    public static boolean isRelease() {
        return AppVersion.getN1AUrl().contains("release-host.example");
    }
}
