/*
 * Rewrites each outgoing request for a registered OTT API into a full request. The initial path is
 * looked up in OttApiMap and OttApi, and a clone takes its scheme, host, port, path and fixed
 * query strings from OttApi's ApiInfo. It then gets device, version, user and language parameters
 * and runs the entry's ApiChecker before being swapped into the context. Requests without an entry
 * in both tables are left untouched.
 */
package com.dalnorix.evs.ottapi;

import android.util.Pair;

import com.dalnorix.evs.utils.DeviceInfo;
import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.evs.version.AppVersion;
import com.dalnorix.plugins.app.PluginApplication;
import com.dalnorix.xulapp.http.XulHttpFilter;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.utils.XulLog;

public class OttApiRequestCompensator extends XulHttpFilter {

    private static final String TAG = OttApiRequestCompensator.class.getSimpleName();

    @Override
    public String name() {
        return "OTT request compensator";
    }

    @Override
    public int doRequest(XulHttpStack.XulHttpCtx ctx, XulHttpRequest req) {
        // The initial request's path is the API name used as the registry key. completeRequest
        // overwrites req.path with the server path, so the current request cannot serve for this
        // lookup.
        String path = ctx.getInitialRequest().path;
        OttApiMap.ApiDefinition apiDefinition = OttApiMap.getApiDefinition(path);
        if (apiDefinition == null) {
            return 0;
        }
        OttApi.ApiInfo apiInfo = OttApi.getApiInfo(path);
        if (apiInfo == null) {
            return 0;
        }

        // Works on a clone and installs it with replaceRequest, leaving the request object passed
        // in unchanged.
        req = req.makeClone();

        completeRequest(apiInfo, req);
        if (apiDefinition.apiChecker != null) {
            try {

                // Runs after completeRequest, so the checker sees the final address and query
                // strings; an exception is only logged and the request still goes out.
                apiDefinition.apiChecker.doCheck(req);
            } catch (Exception e) {
                XulLog.e(TAG, e);
            }
        }

        // modify request
        ctx.replaceRequest(req);

        return 0;
    }

    private static void completeRequest(OttApi.ApiInfo apiInfo, XulHttpRequest req) {
        req.schema = apiInfo.schema;
        req.host = apiInfo.host;
        req.port = apiInfo.port;
        req.path = apiInfo.path;
        if (apiInfo.queryStr != null) {
            for (Pair<String, String> itm : apiInfo.queryStr) {
                req.addQueryString(itm.first, itm.second);
            }
        }

        // The user id and token are appended only when set, so a request made while logged out
        // carries neither evs_user_id nor evs_token.
        String userId = EnvironmentsLoader.getEnvironmentAsString("@user_id");
        String token = EnvironmentsLoader.getEnvironmentAsString("@user_token");

        req.addQueryString("evs_device_id", DeviceInfo.getDeviceId())
                .addQueryString("evs_version", AppVersion.getVersion());
        if (userId != null) {
            req.addQueryString("evs_user_id", userId);
        }
        if (token != null) {
            req.addQueryString("evs_token", token);
        }

        PluginApplication appInstance = (PluginApplication) PluginApplication.getAppInstance();
        String lang = appInstance.getCurrentLang();
        req.addQueryString("evs_language_code", lang);
    }
}
