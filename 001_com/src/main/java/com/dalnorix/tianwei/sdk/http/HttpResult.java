/*
 * Pairs an outcome code with an optional body; postForm fills data with the decoded response only
 * for SUCCESS and leaves it null otherwise. to() exposes each Result's numeric value.
 */
package com.dalnorix.tianwei.sdk.http;

public class HttpResult {

    public final Result code;
    public final String data;

    public HttpResult(Result code, String data) {
        this.code = code;
        this.data = data;
    }

    public enum Result {
        SUCCESS(0),
        FAIL(1),

        NO_NETWORK(30),
        NO_DATA(31),
        DATA_ERROR(32),
        PARAM_ERROR(33),
        CONNECT_FAIL(34),
        PARSE_ERROR(35),
        CONNECT_TIMEOUT(36),
        SOCKET_TIMEOUT(37),
        CONNECT_IO(38),
        CONNECT_PROTOCOL(39)
        ;

        private final int value;

        Result(int val) {
            this.value = val;
        }

        public int to() {
            return value;
        }
    }
}
