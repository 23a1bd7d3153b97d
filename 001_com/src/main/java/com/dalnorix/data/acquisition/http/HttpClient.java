/*
 * Sends JSON POST requests on a shared worker pool. getInstance makes one HttpClient, and
 * newRequest gives a Request that url and body fill in. enqueue then hands a task to the pool. The
 * task calls post once per try until one returns, and reports the outcome to the callback on the
 * pool thread. Each try opens and closes its own connection.
 */
package com.dalnorix.data.acquisition.http;

import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.data.acquisition.http.callback.ResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts report bodies as JSON, off the caller's thread. A request that throws or gets no 2xx
 * answer is tried again up to STCBigDataConfig.getRetryTime() times, each try with
 * getTimeOutInterval() seconds to connect and to read; then the callback hears the last failure.
 */
public class HttpClient {
    /**
     * Volatile, so a thread that skips the lock still sees a fully built instance.
     */
    private static volatile HttpClient instance;
    /**
     * The pool is sized once, when the single instance is made.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(STCBigDataConfig.getThreadPoolSize());

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    public Request newRequest() {
        return new Request();
    }

    /**
     * Inner and not static, so each Request runs on its own client's executor.
     */
    public class Request {
        private String url;
        private String body;

        public Request url(String url) {
            this.url = url;
            return this;
        }

        public Request body(String body) {
            this.body = body;
            return this;
        }

        public Request build() {
            return this;
        }

        public void enqueue(final ResponseCallback callback) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String answer = null;
                    Exception failure = null;
                    // At most getRetryTime() + 1 tries, stopping at the first answer: 0 gives one
                    // try and 2 gives up to three. A response body of "" still counts as an
                    // answer.
                    for (int i = 0; i <= STCBigDataConfig.getRetryTime() && answer == null; i++) {
                        try {
                            answer = post();
                        } catch (Exception e) {
                            // Only the last failure is kept for onFailure; a null body or url also
                            // lands here as a failed try.
                            failure = e;
                        }
                    }
                    if (answer != null) {
                        callback.onSuccess(answer);
                    } else {
                        callback.onFailure(failure);
                    }
                }
            });
        }

        private String post() throws IOException {
            // Seconds to milliseconds, e.g. 10 gives 10000.
            int timeout = STCBigDataConfig.getTimeOutInterval() * 1000;
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                // Any 2xx passes, e.g. 204 / 100 = 2; 304 or 500 throw and count as a failed try.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " from " + url);
                }
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[4096];
                    // Copies until read reports the end of the stream.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        answer.write(buf, 0, n);
                    }
                }
                return answer.toString("UTF-8");
            } finally {
                // Runs after a success or any throw.
                conn.disconnect();
            }
        }
    }
}
