/*
 * Serves canned responses for a fixed set of API names from application assets instead of the
 * network. In doRequest, a request qualifies when its initial path is registered in OttApiMap and
 * listed in fakeDataApi. It then gets a new response with code 200 and the matching asset stream
 * as body, posted directly with -1 returned. All other requests pass through with 0.
 */
package com.dalnorix.evs.ottapi;

import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.http.XulHttpFilter;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;

import java.io.InputStream;
import java.util.HashSet;

public class OttFakeData extends XulHttpFilter {
    /**
     * Each name here must also be registered in OttApiMap, because doRequest checks the registry
     * before this set.
     */
    private static HashSet<String> fakeDataApi = new HashSet<String>();

    static {
        fakeDataApi.add("q300_category_test");
        fakeDataApi.add("q300_channel_test");
        fakeDataApi.add("q1000_a");
        fakeDataApi.add("q300_no_child_category");
    }

    @Override
    public String name() {
        return "OTT Fake Data";
    }

    @Override
    public int doRequest(XulHttpStack.XulHttpCtx ctx, XulHttpRequest req) {
        String path = ctx.getInitialRequest().path;
        OttApiMap.ApiDefinition apiDefinition = OttApiMap.getApiDefinition(path);
        if (apiDefinition == null || !fakeDataApi.contains(apiDefinition.name)) {
            return 0;
        }

        XulHttpResponse resp = new XulHttpResponse();
        InputStream assetsFiles;
        resp.code = 200;
        // path and apiDefinition.name are the same string, since the registry stores each
        // definition under its own name, so these comparisons match the set entries above.
        if (path.equals("q300_category_test")) {
            assetsFiles = XulApplication.getAppInstance().xulGetAssets("api/q300_category_test.json");
        } else if (path.equals("q300_channel_test")) {
            assetsFiles = XulApplication.getAppInstance().xulGetAssets("api/q300_channel_test.json");
        } else if (path.equals("q1000_a")) {
            assetsFiles = XulApplication.getAppInstance().xulGetAssets("api/q1000_a.json");
        } else if (path.equals("q300_no_child_category")) {
            assetsFiles = XulApplication.getAppInstance().xulGetAssets("api/q300_no_child_category.json");
        } else {
            // Fallback for names without their own branch: tries api/<name>.xml first, then
            // api/<name>.json when the XML asset is missing.
            assetsFiles = XulApplication.getAppInstance().xulGetAssets("api/" + path + ".xml");
            if (assetsFiles == null) {
                assetsFiles = XulApplication.getAppInstance().xulGetAssets("api/" + path + ".json");
            }
        }
        resp.data = assetsFiles;
        ctx.postResponse(resp);
        return -1;
    }

    @Override
    public int handleResponse(XulHttpStack.XulHttpCtx ctx, XulHttpResponse resp) {
        return super.handleResponse(ctx, resp);
    }
}
