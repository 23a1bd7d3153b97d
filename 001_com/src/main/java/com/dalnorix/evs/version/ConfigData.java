/*
 * Plain holder for values read from the version XML; every field stays null until XmlConfig fills
 * it, and functions maps FUNCTION_ option names to flags.
 */
package com.dalnorix.evs.version;

import java.util.Map;

class ConfigData {
    String mgtvChannelName;
    String releaseType;
    String majorVersion;
    String minorVersion;
    String patchVersion;
    String factoryId;
    String factoryName;
    String factoryInnerName;
    String policy;
    String platformType;
    String cooperationCode;
    String deviceCodeMajor;
    String deviceCodeMinor;
    String N1AUrl;
    Map<String, Boolean> functions;
}
