/*
 * Turns placeholder query parameters into path segments. For a key written as {name}, every
 * occurrence of that key in the path becomes its value; for {/name}, it becomes a slash plus the
 * value. Matched keys are removed from the query map, so they are not also sent as query strings.
 */
package com.dalnorix.evs.ottapi;

import android.text.TextUtils;

import com.dalnorix.xulapp.http.XulHttpFilter;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpStack;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Restful风格参数适配
 */
public class OttApiRequestRestfulAdapter extends XulHttpFilter {
    @Override
    public String name() {
        return "OTT restful api adapter";
    }

    @Override
    public int doRequest(XulHttpStack.XulHttpCtx ctx, XulHttpRequest req) {
        req = req.makeClone();

        LinkedHashMap<String, String> queries = req.queries;
        if (queries != null && req.path != null) {
            String path = req.path;
            // Iterates over a copy of the key set because entries are removed from queries inside
            // the loop.
            Set<String> keys = new HashSet<String>(queries.keySet());
            for (String queryKey : keys) {
                // A {/name} key also passes isMustRestfulParams, so optional keys are excluded
                // here and handled by the else branch. Example: path "/vod/{id}/list{/page}" with
                // {id}=42 and {/page}=3 becomes "/vod/42/list/3".
                if (isMustRestfulParams(queryKey) && !isOptionalRestfulParams(queryKey)) {
                    path = path.replace(queryKey, queries.get(queryKey));
                    queries.remove(queryKey);
                } else if (isOptionalRestfulParams(queryKey)) {
                    path = path.replace(queryKey, "/" + queries.get(queryKey));
                    queries.remove(queryKey);
                }
            }
            req.path = path;
            ctx.replaceRequest(req);
        }
        return 0;
    }

    private static boolean isOptionalRestfulParams(String queryKey) {
        return queryKey != null && queryKey.startsWith("{/") && queryKey.endsWith("}");
    }

    private static boolean isMustRestfulParams(String queryKey) {
        return queryKey != null && queryKey.startsWith("{") && queryKey.endsWith("}");
    }

    private static String filterOptionalParams(String path) {
        if (!TextUtils.isEmpty(path)) {
            int begin = 0;
            while (begin >= 0) {
                begin = path.indexOf("{/", begin);
                if (begin >= 0) {
                    int end = path.indexOf("}", begin);
                    String params = path.substring(begin, end + 1);
                    path = path.replace(params, "");
                }
            }
        }
        return path;
    }
}
