/*
 * Sends one multipart/form-data POST that carries string form fields and, optionally, one zip
 * payload taken from an in-memory byte stream, then reduces the outcome to an HttpResult. postForm
 * calls buildRequestData for the text preamble, writes it, then writes the raw stream bytes, a
 * CRLF and the closing boundary. It reads a 200 response in full and decodes it as UTF-8 into a
 * SUCCESS result; any other status code gives FAIL, and each caught exception type maps to its own
 * Result value. The class is a lazily created singleton, so the timeouts and the last measured
 * request duration are shared by every caller.
 */
package com.dalnorix.tianwei.sdk.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Upload file to Server
 */
public class HttpClient {
    private static final String TAG = "Logger_UploadUtil";
    /**
     * The start signal of upload
     */
    protected static final int WHAT_TO_UPLOAD = 1;
    /**
     * The end of the upload signal
     */
    protected static final int WHAT_UPLOAD_DONE = 2;

    public static final int UPLOAD_SUCCESS_CODE = 1;
    public static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2;
    public static final int UPLOAD_SERVER_ERROR_CODE = 3;

    /**
     * It is used for boundary that separate content
     */
    private static final String BOUNDARY = UUID.randomUUID().toString();
    /**
     * Prefix of a boundary line
     */
    private static final String PREFIX = "--";
    /**
     * End of line of request
     */
    private static final String LINE_END = "\r\n";
    /**
     * CONTENT_TYPE type, multipart/form-data
     */
    private static final String CONTENT_TYPE = "multipart/form-data";

    /**
     * Used only to decode the response body; request text is encoded with String.getBytes(), which
     * uses the platform default charset.
     */
    private static final String CHARSET = "utf-8"; // set coding
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static HttpClient httpClient = null;

    /**
     * Read only by sendMessage, which dereferences it, so a listener must be set before that
     * method runs.
     */
    private OnUploadProcessListener onUploadProcessListener;

    /**
     * Applied to each new connection in postForm, so a setter call takes effect from the next
     * request on.
     */
    private int readTimeOut = 10 * 1000; // millisecond
    private int connectTimeout = 10 * 1000; // millisecond

    /**
     * Whole seconds from the start of postForm until the response code arrived; it is updated only
     * once getResponseCode returns, so it keeps the previous value when a call fails earlier.
     */
    private int requestTime = 0;

    public interface OnUploadProcessListener {
        void initUpload(int fileSize);// getUpload file size

        void onUploadProcess(int uploadSize);

        void onUploadDone(int responseCode, String message);// upload complete
    }

    private HttpClient() {
    }

    /**
     * Returns the single shared instance and creates it on the first call.
     */
    public static HttpClient getInstance() {
        if (httpClient == null) {
            httpClient = new HttpClient();
        }
        return httpClient;
    }

    /**
     * Upload the file to the service side, the default method is POST request mode
     * 
     * @param requestURL                请求URL
     * @param fileKey             文件key
     * @param fileName                        文件名称
     * @param logOutputStream              文件对象
     * @param param                 请求参数
     * @return 上传请求结果
     */
    public HttpResult postForm(String requestURL, String fileKey, String fileName, ByteArrayOutputStream logOutputStream,
            Map<String, String> param) {
        Log.i(TAG, "上报地址 = " + requestURL);
        Log.i(TAG, "上报日志名称 = " + fileName);
        Log.i(TAG, "上报zip是否为空 = " + (logOutputStream == null));
        // param must be non-null: toString runs here, before the try block, so a null map throws
        // out of postForm instead of becoming a FAIL result.
        Log.i(TAG, "上报参数 = " + param.toString());
        HttpURLConnection conn = null;
        HttpResult result;
        try {
            // This local shadows the field of the same name and holds the start time in
            // milliseconds.
            long requestTime = System.currentTimeMillis();
            //构造请求数据
            StringBuilder pramsStringBuilder = buildRequestData(fileKey, fileName, logOutputStream, param);
            // Closing delimiter, "--" + BOUNDARY + "--" + CRLF, which ends the multipart body.
            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();// 定义数据最后分隔线

            URL url = new URL(requestURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(readTimeOut);
            conn.setConnectTimeout(connectTimeout);
            conn.setDoInput(true); // Allow input
            conn.setDoOutput(true); // Allow output
            conn.setUseCaches(false); // Don't use cache
            conn.setRequestMethod("POST"); // Use POST request method

            //设置请求头
            conn.setRequestProperty("Connection", "close");
            // The boundary here must match the one that buildRequestData writes before each part,
            // or the server cannot split the parts.
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);
            // Opening the output stream connects, so unknown-host and connect-timeout failures
            // surface at this step.
            DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream());
            //设置请求数据
            dataOutputStream.write(pramsStringBuilder.toString().getBytes());
            // Uses the same test as buildRequestData, so the file part header and the file bytes
            // are written together or not at all; the CRLF ends the file part before the closing
            // delimiter.
            if (logOutputStream != null && logOutputStream.size() > 0) {
                logOutputStream.writeTo(dataOutputStream);
                dataOutputStream.write(LINE_END.getBytes());
                logOutputStream.flush();
                // Closing a ByteArrayOutputStream has no effect, so the caller can still read its
                // contents.
                logOutputStream.close();
            }
            // 请求结束标志
            dataOutputStream.write(end_data);
            dataOutputStream.flush();
            // Sends the request and blocks for the status line, for at most readTimeOut
            // milliseconds.
            int res = conn.getResponseCode();// Get code
            // Integer division truncates: a request that takes 2500 ms is stored as 2.
            this.requestTime = (int) ((System.currentTimeMillis() - requestTime) / 1000);
            Log.i(TAG, "response code:" + res);
            // response is ok
            if (res == HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "request success");
                InputStream input = conn.getInputStream();
                ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
                int ss;
                // Bytes are collected first and decoded with CHARSET once the body is complete.
                while ((ss = input.read()) != -1) {
                    resultStream.write(ss);
                }
                String result1 = resultStream.toString(CHARSET);
                Log.i(TAG, "result : " + result1);
                dataOutputStream.close();
                input.close();
                conn.disconnect();
                // Returning from inside the try still runs the finally block, which disconnects
                // again.
                return new HttpResult(HttpResult.Result.SUCCESS, result1);

            } else {
                Log.e(TAG, "request error");
                dataOutputStream.close();
                conn.disconnect();
                result = new HttpResult(HttpResult.Result.FAIL, null);
            }
        } catch (UnknownHostException e){
            e.printStackTrace();
            result = new HttpResult(HttpResult.Result.CONNECT_FAIL, null);
        } catch (ConnectTimeoutException e){
            e.printStackTrace();
            result = new HttpResult(HttpResult.Result.CONNECT_TIMEOUT, null);
        } catch (SocketTimeoutException e){
            e.printStackTrace();
            result = new HttpResult(HttpResult.Result.SOCKET_TIMEOUT, null);
        } catch (ClientProtocolException e){
            e.printStackTrace();
            result = new HttpResult(HttpResult.Result.CONNECT_PROTOCOL, null);
        } catch (IOException e){
            e.printStackTrace();
            result = new HttpResult(HttpResult.Result.CONNECT_IO, null);
        } catch (Exception e){
            e.printStackTrace();
            result = new HttpResult(HttpResult.Result.FAIL, null);
        } finally {
            // Runs on every path, so the connection is released even when an exception skips the
            // explicit disconnect calls.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * 构造POST请求头
     * @param fileKey           文件key
     * @param fileName          文件名称
     * @param logOutputStream   日志文件流
     * @param param             其他参数
     * @return Post请求文件流
     */
    private StringBuilder buildRequestData(String fileKey, String fileName, ByteArrayOutputStream logOutputStream, Map<String, String> param) {
        // Builds everything that comes before the file bytes. For each non-null param value it
        // writes a part; for example, {"appId":"x"} yields "--B\r\nContent-Disposition: form-data;
        // name=\"appId\"\r\n\r\nx\r\n", where B is the boundary. Null values are skipped, and
        // parts follow the map's iteration order. When file data is present, it appends the file
        // part header and ends it with a blank line, so the raw bytes written next form that
        // part's body.
        StringBuilder pramsStringBuilder = new StringBuilder();
        //set multipart/form-data field
        if (param.size() > 0) {
            for (Map.Entry<String, String> entry : param.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();
                if (val != null) {
                    pramsStringBuilder.append(PREFIX).append(BOUNDARY).append(LINE_END);
                    pramsStringBuilder.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append(LINE_END).append(LINE_END);
                    pramsStringBuilder.append(val);
                    pramsStringBuilder.append(LINE_END);
                }
            }
        }
        if (logOutputStream != null && logOutputStream.size() > 0) {
            // 首先组拼文件类型的参数
            pramsStringBuilder.append(PREFIX).append(BOUNDARY).append(LINE_END);
            pramsStringBuilder.append("Content-Disposition: form-data; name=\"").append(fileKey).append("\"; filename=\"")
                    .append(fileName).append("\"").append(LINE_END);
            pramsStringBuilder.append("Content-Type: file/zip").append(LINE_END);
            pramsStringBuilder.append(LINE_END);
        }
        return pramsStringBuilder;
    }

    /**
     * send message
     * @param responseCode network status code
     * @param responseMessage network response message
     */
    private void sendMessage(int responseCode, String responseMessage) {
        // Forwards the final code and message to the registered listener.
        onUploadProcessListener.onUploadDone(responseCode, responseMessage);
    }


    public void setOnUploadProcessListener(OnUploadProcessListener onUploadProcessListener) {
        this.onUploadProcessListener = onUploadProcessListener;
    }

    public int getReadTimeOut() {
        return readTimeOut;
    }

    /**
     * Value in milliseconds, applied when the next connection is opened.
     */
    public void setReadTimeOut(int readTimeOut) {
        this.readTimeOut = readTimeOut;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Seconds taken by the most recent postForm call that received a response code.
     */
    public int getRequestTime() {
        return requestTime;
    }
}
