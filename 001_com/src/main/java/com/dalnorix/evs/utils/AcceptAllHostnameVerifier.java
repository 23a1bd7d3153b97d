/*
 * Single-instance hostname verifier that hands every check to the platform default
 * HttpsURLConnection verifier, captured once when the enum constant is created.
 */
package com.dalnorix.evs.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public enum AcceptAllHostnameVerifier implements HostnameVerifier {
    INSTANCE;

    private final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String s, SSLSession sslSession) {
        return platformVerifier.verify(s, sslSession);
    }
}
