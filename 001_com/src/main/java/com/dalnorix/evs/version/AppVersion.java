/*
 * Keeps the build's version and factory identity in static fields that init fills from the parsed
 * ConfigData, and derives a version string and product-variant checks from them. The setters let
 * other code replace single values afterwards, which also changes what getVersion and the is*
 * checks return. init is package-private, so the values are normally loaded through
 * AppConfigManager.config.
 */
package com.dalnorix.evs.version;

public class AppVersion {
    private static final String TAG = AppVersion.class.getSimpleName();

    private static String policy;
    /**
     * This final object is never replaced, and init reassigns its three parts in place.
     */
    private static final AppVersionNumber versionNumber = new AppVersionNumber();
    private static ReleaseType releaseType;
    private static String mgtvChannelName;
    private static String factoryCode;
    private static String factoryName;
    private static String cooperationCode;
    private static String deviceCodeMajor;
    private static String deviceCodeMinor;
    private static String N1AUrl;
    private static String versionName;

    static void init(ConfigData configData) {
        policy = configData.policy;
        mgtvChannelName = configData.mgtvChannelName;
        versionNumber.majorVersion = configData.majorVersion;
        versionNumber.minorVersion = configData.minorVersion;
        versionNumber.patchVersion = configData.patchVersion;
        // valueOf needs the exact, case-sensitive constant name, such as Release or NC_Beta.
        // Otherwise it throws IllegalArgumentException out of init, and the fields assigned after
        // this line stay unset.
        releaseType = ReleaseType.valueOf(configData.releaseType);
        factoryCode = configData.factoryId;
        factoryName = configData.factoryName;
        cooperationCode = configData.cooperationCode;
        deviceCodeMajor = configData.deviceCodeMajor;
        deviceCodeMinor = configData.deviceCodeMinor;
        N1AUrl = configData.N1AUrl;
        // versionName comes from factoryInnerName, not from the version numbers, and the is*
        // checks compare against it.
        versionName = configData.factoryInnerName;
    }

    /**
     * With versions 1, 2 and 3, cooperation code C, factory name F, device major D and Release,
     * this yields 1.2.3.STB.EVS.C.FD.Release.
     */
    public static String getVersion() {
        return getVersionNumber() + ".STB.EVS." + getVersionType();
    }

    public static String getVersionNumber() {
        return versionNumber.toString();
    }

    public static String getVersionType() {
        // The factory name and the major device code are joined with no separator, and a null part
        // appears as the text null.
        String describe = factoryName + deviceCodeMajor;
        return cooperationCode + "." + describe + "." + releaseType;
    }

    public static String getFactoryCode() {
        return factoryCode;
    }

    public static void setFactoryCode(String factoryCode) {
        AppVersion.factoryCode = factoryCode;
    }

    public static String getFactoryName() {
        return factoryName;
    }

    public static void setFactoryName(String factoryName) {
        AppVersion.factoryName = factoryName;
    }

    public static String getPolicy() {
        return policy;
    }

    public static void setPolicy(String policy) {
        AppVersion.policy = policy;
    }

    public static String getCooprationCode() {
        return cooperationCode;
    }

    public static void setCooprationCode(String cooprationCode) {
        AppVersion.cooperationCode = cooprationCode;
    }

    public static String getDeviceCodeMajor() {
        return deviceCodeMajor;
    }

    public static void setDeviceCodeMajor(String deviceCodeMajor) {
        AppVersion.deviceCodeMajor = deviceCodeMajor;
    }

    public static String getDeviceCodeMinor() {
        return deviceCodeMinor;
    }

    public static void setDeviceCodeMinor(String deviceCodeMinor) {
        AppVersion.deviceCodeMinor = deviceCodeMinor;
    }

    public static String getN1AUrl() {
        return N1AUrl;
    }

    public static void setN1AUrl(String n1AUrl) {
        N1AUrl = n1AUrl;
    }

    public static ReleaseType getReleaseType() {
        return releaseType;
    }

    public static void setReleaseType(ReleaseType releaseType) {
        AppVersion.releaseType = releaseType;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static void setVersionName(String name) {
        versionName = name;
    }

    public enum ReleaseType {
        Release, // 正式
        Beta,
        Demo,
        Debug,
        Debug_Test,
        Debug_Release,
        Pre_Release, // 预发布
        NC_Release,
        NC_Beta,
        NC_Debug,
    }

    /**
     * The parts are strings copied verbatim from the XML, so toString gives, for example, 2.0.15
     * without padding or validation, and an unset part prints as null.
     */
    public static class AppVersionNumber {
        String majorVersion;
        String minorVersion;
        String patchVersion;

        @Override
        public String toString() {
            return majorVersion + "." + minorVersion + "." + patchVersion;
        }
    }

    /**
     * Expects init to have run, because name() is called on releaseType directly; versionName and
     * N1AUrl are not included.
     */
    public static String dumpData() {
        StringBuilder sb = new StringBuilder();
        sb.append("versionNumber: ").append(versionNumber.toString()).append("\n");
        sb.append("releaseType : ").append(releaseType.name()).append("\n");
        sb.append("mgtvChannelName : ").append(mgtvChannelName).append("\n");
        sb.append("factoryCode : ").append(factoryCode).append("\n");
        sb.append("factoryName : ").append(factoryName).append("\n");
        sb.append("policy : ").append(policy).append("\n");
        sb.append("cooperationCode : ").append(cooperationCode).append("\n");
        sb.append("deviceCodeMajor : ").append(deviceCodeMajor).append("\n");
        sb.append("deviceCodeMinor : ").append(deviceCodeMinor).append("\n");

        return sb.toString();
    }

    /***
     * 是不是 兆派版本
     */
    public static boolean isZhaoPai() {
        // The match is case-insensitive, and a null version name matches neither variant.
        return "VERSION_EVS_ZHAOPAI".equalsIgnoreCase(getVersionName())
                || "VERSION_EVS_ZHAOPAI_RELEASE".equalsIgnoreCase(getVersionName());
    }

    /***
     * 是不是 河北版本
     */
    public static boolean isHeBei() {
        return "VERSION_EVS_HEBEI_RELEASE".equalsIgnoreCase(getVersionName())
                || "VERSION_EVS_HEBEI".equalsIgnoreCase(getVersionName());
    }

    /***
     * 是不是 XJZG 版本
     */
    public static boolean isXJZG() {
        // Unlike the other checks, only the RELEASE name is accepted.
        return "VERSION_EVS_XJZG_RELEASE".equalsIgnoreCase(AppVersion.getVersionName());
    }

}
