/*
 * Keeps key/value settings in two cache domains and serves them both through static helpers and as
 * a query provider. Global settings are stored under their plain key. Common settings are stored
 * under a key that joins domain and key. A single shared instance owns both domains, so values
 * written through the static insert methods are the ones a registered query reads back. A query
 * walks a list of domains in order and returns the first value it finds, falling back to the
 * global domain when no domain is given.
 */
package com.dalnorix.evs.provider;

import android.text.TextUtils;

import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;

public class EnvironmentsProvider extends DataProvider {
    public static final String TARGET_NAME = "com.dalnorix.evs.provider.EnvironmentsProvider";
    /**
     * Condition names a query reads: the domain condition may carry several values, tried in
     * order, and the key condition names the setting.
     */
    public static final String DK_SETTING_DOMAIN = "Setting_Domain";
    public static final String DK_SETTING_KEY = "Setting_Key";
    /**
     * Domain value that makes a lookup read the global domain instead of a prefixed common key.
     */
    public static final String DKV_SETTING_GLOBAL = "Setting_Global_Domain";

    /**
     * The two cache domain ids come out as 0x4001 for global and 0x4002 for common, so the two
     * stores never share entries.
     */
    private static final int SETTING_DOMAIN_ID_BASE = 0x4000;
    private static final int GLOBAL_SETTING_DOMAIN_ID = SETTING_DOMAIN_ID_BASE + 0x1;
    private static final int COMMON_SETTING_DOMAIN_ID = SETTING_DOMAIN_ID_BASE + 0x2;

    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, _instance);
    }

    /**
     * Every static helper goes through this instance, and register hands this same instance to the
     * data service.
     */
    static EnvironmentsProvider _instance = new EnvironmentsProvider();

    private XulCacheDomain globalCacheDomain = XulCacheCenter.buildCacheDomain(GLOBAL_SETTING_DOMAIN_ID)
            .setDomainFlags(65553)
            .build();
    private XulCacheDomain commonCacheDomain = XulCacheCenter.buildCacheDomain(COMMON_SETTING_DOMAIN_ID)
            .setDomainFlags(65553)
            .build();

    /**
     * Joins domain and key into one common-domain key: domain "player" and key "volume" give
     * "player_volume". A null domain is formatted as "null".
     */
    private static final String buildCommonSettingKey(String domain, String key) {
        return String.format("%s_%s", domain, key);
    }

    private void persistentGlobalSetting(String key, Object obj) {
        globalCacheDomain.put(key, obj);
    }

    private void persistentCommonSetting(String domain, String key, Object obj) {
        commonCacheDomain.put(buildCommonSettingKey(domain, key), obj);
    }

    private Object getGlobalSetting(String key) {
        Object val = globalCacheDomain.getAsObject(key);
        return val;
    }

    private String getGlobalSettingAsString(String key) {
        String val = globalCacheDomain.getAsString(key);
        return val;
    }

    private void removeGlobalKey(String key) {
        globalCacheDomain.remove(key);
    }

    private Object getCommonSetting(String domain, String key) {
        Object val = commonCacheDomain.getAsObject(buildCommonSettingKey(domain, key));
        return val;
    }

    private String getCommonSettingAsString(String domain, String key) {
        String val = commonCacheDomain.getAsString(buildCommonSettingKey(domain, key));
        return val;
    }

    public static void insertGlobalSetting(String key, Object obj) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("key can't be null or empty");
        }
        _instance.persistentGlobalSetting(key, obj);
    }

    /**
     * Only the key is checked here. The domain goes unchecked into the joined key.
     */
    public static void insertCommonSetting(String domain, String key, Object obj) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("key can't be null or empty");
        }
        _instance.persistentCommonSetting(domain, key, obj);
    }

    @Override
    public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        return _getSetting(ctx, clauseInfo);
    }

    private XulDataOperation _getSetting(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                XulClauseInfo.Conditions condition = clauseInfo.getCondition(DK_SETTING_DOMAIN);
                String[] domains = condition == null ? null : condition.getValues();
                String key = clauseInfo.getConditionValue(DK_SETTING_KEY);
                Object obj = getSetting(key, domains);
                XulDataNode node = null;
                // Only node values can be delivered to the callback. A setting stored as a String
                // or any other object arrives there as null.
                if (obj instanceof XulDataNode) {
                    node = (XulDataNode) obj;
                }
                ctx.deliverResult(callback, clauseInfo.getClause(), node);
                return super.exec(callback);
            }
        };
    }

    /**
     * Returns the first non-null value, trying domains in the order given. With domains {"player",
     * DKV_SETTING_GLOBAL} and key "volume", it first reads "player_volume" from the common domain
     * and reads "volume" from the global domain only if that is null. An empty key yields null,
     * and no domains means the global domain only.
     */
    public static Object getSetting(String key, String... domains) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        if (domains == null || domains.length == 0) {
            return _instance.getGlobalSetting(key);
        }

        Object obj = null;
        for (String domain : domains) {
            if (DKV_SETTING_GLOBAL.equals(domain)) {
                obj = _instance.getGlobalSetting(key);
            } else {
                obj = _instance.getCommonSetting(domain, key);
            }
            if (obj != null) {
                break;
            }
        }
        return obj;
    }

    /**
     * Same lookup order as getSetting, but each domain is read as a String.
     */
    public static String getSettingAsString(String key, String... domains) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        if (domains == null || domains.length == 0) {
            return _instance.getGlobalSettingAsString(key);
        }

        String obj = null;
        for (String domain : domains) {
            if (DKV_SETTING_GLOBAL.equals(domain)) {
                obj = _instance.getGlobalSettingAsString(key);
            } else {
                obj = _instance.getCommonSettingAsString(domain, key);
            }
            if (obj != null) {
                break;
            }
        }
        return obj;
    }

    /**
     * Removes from the global domain only. An empty key is ignored.
     */
    public static void removeGlobalConfig(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        _instance.removeGlobalKey(key);
    }
}
