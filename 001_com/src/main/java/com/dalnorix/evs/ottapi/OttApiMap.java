/*
 * Holds a static, process-wide registry that maps each API name to an ApiDefinition describing how
 * a request for that name is prepared: an optional initial URL, a transform flag, an output type,
 * a no-cache flag and an ApiChecker run on the outgoing request. The static block fills the
 * registry when the class is first loaded. At run time, addApiUrlNode and addNoCacheApiUrlNode
 * append further entries and also register the name with OttApi. Request filters look entries up
 * by the request's initial path, so a name must be registered here before those filters act on it.
 */
package com.dalnorix.evs.ottapi;

import android.text.TextUtils;

import com.dalnorix.evs.version.AppVersion;
import com.dalnorix.xulapp.http.XulHttpRequest;

import java.util.Collection;
import java.util.LinkedHashMap;

public class OttApiMap {
    /**
     * A single shared checker whose doCheck body is empty, for callers that need a non-null
     * ApiChecker.
     */
    public static final ApiChecker DUMMY_API_CHECKER = new DummyChecker();

    /**
     * Immutable description of one API entry; all fields are final and set only through the
     * constructors, so an entry cannot change after it is put in the registry.
     */
    public static class ApiDefinition {
        public final String name;
        public final String initUrl;
        public final boolean transform;
        public final ApiChecker apiChecker;
        /**
         * Null unless one of the outputType overloads is used; the values declared here are
         * OUTPUT_TYPE_XML and OUTPUT_TYPE_JSON.
         */
        public final String outputType;
        /**
         * True only for entries made through the NoCache helpers; every helper passes a literal
         * true or false here.
         */
        public final boolean noCache;

        public static final String OUTPUT_TYPE_XML = "xml";
        public static final String OUTPUT_TYPE_JSON = "json";

        /**
         * Delegates with a null outputType, so definitions made through this constructor carry no
         * output type.
         */
        public ApiDefinition(String name, String initUrl, boolean transform, ApiChecker apiChecker, boolean noCache) {
            this(name, initUrl, transform, apiChecker, null, noCache);
        }

        public ApiDefinition(String name, String initUrl, boolean transform, ApiChecker apiChecker, String outputType, boolean noCache) {
            this.name = name;
            this.initUrl = initUrl;
            this.transform = transform;
            this.apiChecker = apiChecker;
            this.outputType = outputType;
            this.noCache = noCache;
        }
    }

    /**
     * Hook that OttApiRequestCompensator runs on a cloned request after filling in its address and
     * common query strings, so a checker can read or add to them before the request is sent.
     */
    public static abstract class ApiChecker {
        public abstract void doCheck(XulHttpRequest request);
    }

    private static class DummyChecker extends ApiChecker {
        @Override
        public void doCheck(XulHttpRequest request) {

        }
    }

    /**
     * Gives POST-style entries a JSON body type. A Content-Type the caller already set is kept,
     * and only a null or empty one becomes application/json;charset=UTF-8.
     */
    public static class PostRequestChecker extends ApiChecker {
        @Override
        public void doCheck(XulHttpRequest request) {
            // 未设置Content-Type时，默认设置为JSON类型
            String contentType = request.getHeaderParam("Content-Type");
            if (TextUtils.isEmpty(contentType)) {
                request.addHeaderParam("Content-Type", "application/json;charset=UTF-8");
            }
        }
    }

    /**
     * Checker assigned to most registry entries; rule patterns are built through
     * VERIFY_PATTERN_BEGIN and handed back through addPattern.
     */
    public static class ApiParameterChecker extends ApiChecker {

        @Override
        public void doCheck(XulHttpRequest request) {

        }

        /**
         * Fluent builder for one parameter rule set. It is an inner, non-static class, so
         * VERIFY_PATTERN_END can reach the owning checker through ApiParameterChecker.this. Each
         * rule method returns this so calls chain, e.g.
         * VERIFY_PATTERN_BEGIN().exist("a").number("b").VERIFY_PATTERN_END().
         */
        public class ApiCheckPattern {
            public ApiCheckPattern exist(String name) {
                return this;
            }

            public ApiCheckPattern notExist(String name) {
                return this;
            }

            public ApiCheckPattern empty(String name) {
                return this;
            }

            public ApiCheckPattern notEmpty(String name) {
                return this;
            }

            public ApiCheckPattern number(String name) {
                return this;
            }

            public ApiCheckPattern matchRegex(String name, String regex) {
                return this;
            }

            public ApiCheckPattern minimumLength(String name, int length) {
                return this;
            }

            /**
             * Hands the finished pattern to the owning checker and returns that checker, which
             * ends the chain.
             */
            public ApiParameterChecker VERIFY_PATTERN_END() {
                addPattern(this);
                return ApiParameterChecker.this;
            }

            /**
             * Ends the current pattern and starts a fresh one on the same checker in one call, for
             * rule sets written back to back.
             */
            public ApiCheckPattern VERIFY_PATTERN_NEXT() {
                return VERIFY_PATTERN_END().VERIFY_PATTERN_BEGIN();
            }
        }

        ApiCheckPattern VERIFY_PATTERN_BEGIN() {
            return new ApiCheckPattern();
        }

        private void addPattern(ApiCheckPattern apiParameterItem) {

        }
    }

    /**
     * Keyed by API name. LinkedHashMap keeps insertion order, so getApiDefinitions iterates
     * entries in the order they were defined. Putting a name twice replaces the earlier definition
     * but keeps its original position.
     */
    private final static LinkedHashMap<String, ApiDefinition> _ottApis = new LinkedHashMap<String, ApiDefinition>();

    /**
     * The defineApi* overloads differ only in the constructor arguments they fix. The Function
     * forms pass a null initUrl, forms without a transform argument pass false, and the NoCache
     * forms pass noCache true.
     */
    private static void defineApiFunction(String apiName, boolean transform, ApiChecker checker) {
        _ottApis.put(apiName, new ApiDefinition(apiName, null, transform, checker, false));
    }

    private static void defineApiFunction(String apiName, boolean transform, ApiChecker checker, String outputType) {
        _ottApis.put(apiName, new ApiDefinition(apiName, null, transform, checker, outputType, false));
    }

    private static void defineApiFunction(String apiName, ApiChecker checker) {
        _ottApis.put(apiName, new ApiDefinition(apiName, null, false, checker, false));
    }

    private static void defineApiFunction(String apiName, ApiChecker checker, String outputType) {
        _ottApis.put(apiName, new ApiDefinition(apiName, null, false, checker, outputType, false));
    }

    private static void defineApiUrl(String apiName, String initUrl, boolean transform, ApiChecker checker) {
        _ottApis.put(apiName, new ApiDefinition(apiName, initUrl, transform, checker, false));
    }

    private static void defineApiFunctionNoCache(String apiName, ApiChecker checker) {
        _ottApis.put(apiName, new ApiDefinition(apiName, null, false, checker, true));
    }

    private static void defineApiFunctionNoCache(String apiName, ApiChecker checker, String outputType) {
        _ottApis.put(apiName, new ApiDefinition(apiName, null, false, checker, outputType, true));
    }

    private static void defineApiUrlNoCache(String apiName, String initUrl, boolean transform, ApiChecker checker) {
        _ottApis.put(apiName, new ApiDefinition(apiName, initUrl, transform, checker, true));
    }

    static {
        // The only entry given an initial URL, taken from AppVersion when the class loads; every
        // other entry in this block passes null.
        defineApiUrlNoCache("n1_a_1", AppVersion.getN1AUrl(), false, new ApiParameterChecker());

        defineApiFunctionNoCache("q2_a_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q2_a_2", new ApiParameterChecker());
        defineApiFunctionNoCache("q4_a_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q5_a_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q6_a_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q200_a_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q200_sign_a_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q200_a_2", new ApiParameterChecker());
        defineApiFunctionNoCache("q200_a_3", new ApiParameterChecker());
        defineApiFunctionNoCache("q200_a_4", new ApiParameterChecker());
        defineApiFunctionNoCache("q200_a_5", new ApiParameterChecker());
        defineApiFunctionNoCache("q200_d_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q200_e_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q200_g_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q201_a_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q204_a_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q205_a_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q205_b_1", new ApiParameterChecker());
        // Together with q304_a_1 below, these are the only entries in this block registered with
        // noCache false.
        defineApiFunction("q300_a_1", new ApiParameterChecker());
        defineApiFunction("q301_a_1", new ApiParameterChecker());
        defineApiFunction("q301_b_1", new ApiParameterChecker());
        // PostRequestChecker is attached here and to the other entries below that use it, so those
        // requests default to a JSON Content-Type.
        defineApiFunctionNoCache("q302_a_1", new PostRequestChecker());
        defineApiFunctionNoCache("q302_b_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q302_c_1", new PostRequestChecker());

        defineApiFunctionNoCache("q303_a_1", new PostRequestChecker());
        defineApiFunctionNoCache("q303_b_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q303_c_1", new PostRequestChecker());

        defineApiFunction("q304_a_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q400_a_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q500_a_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q501_a_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q502_a_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q503_a_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q504_a_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q3_a_1", new ApiParameterChecker());
        // This name and the three q300_*test/no_child entries below are also listed in
        // OttFakeData, which answers them from bundled assets. They need an entry here because
        // that filter looks them up in this map first.
        defineApiFunctionNoCache("q1000_a", new ApiParameterChecker());
        defineApiFunctionNoCache("q300_category_test", new ApiParameterChecker());
        defineApiFunctionNoCache("q300_channel_test", new ApiParameterChecker());
        defineApiFunctionNoCache("q300_no_child_category", new ApiParameterChecker());
        defineApiFunctionNoCache("q505_a_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q306_a_1", new PostRequestChecker());
        defineApiFunctionNoCache("q305_a_1", new PostRequestChecker());
        defineApiFunctionNoCache("q305_a_2", new PostRequestChecker());

        defineApiFunctionNoCache("q307_a_1", new PostRequestChecker());

        defineApiFunctionNoCache("q308_a_1", new PostRequestChecker());

        defineApiFunctionNoCache("q309_a_1", new ApiParameterChecker());
        defineApiFunctionNoCache("q310_a_1", new ApiParameterChecker());

        defineApiFunctionNoCache("q310_b_1", new ApiParameterChecker());

        defineApiFunctionNoCache("q311_a_1", new ApiParameterChecker());


        defineApiFunctionNoCache("q601_a_1", new ApiParameterChecker());

        defineApiFunctionNoCache("q701_a_1", new ApiParameterChecker());

        defineApiFunctionNoCache("z1_a_1", new ApiParameterChecker());
    }

    /**
     * Registers a name at run time with caching allowed and a fresh ApiParameterChecker, then adds
     * it to OttApi with false. The path is lowercased first, so "Q9_A_1" and "q9_a_1" end up as
     * the same key; a null path throws on toLowerCase.
     */
    public static void addApiUrlNode(String path) {
        path = path.toLowerCase();
        defineApiFunction(path, new ApiParameterChecker());
        OttApi.addOttApi(path, false);
    }

    /**
     * Same as addApiUrlNode, except the entry is marked noCache.
     */
    public static void addNoCacheApiUrlNode(String path) {
        path = path.toLowerCase();
        defineApiFunctionNoCache(path, new ApiParameterChecker());
        OttApi.addOttApi(path, false);
    }

    /**
     * Returns the map's live values view in definition order, so entries added later through
     * addApiUrlNode appear in it as well.
     */
    public static Collection<ApiDefinition> getApiDefinitions() {
        return _ottApis.values();
    }

    /**
     * Exact, case-sensitive lookup by stored name, returning null for unknown names; the filters
     * then pass the request on. Names added at run time are lowercased, so a mixed-case path will
     * not match them.
     */
    public static ApiDefinition getApiDefinition(String fullPath) {
        return _ottApis.get(fullPath);
    }
}
