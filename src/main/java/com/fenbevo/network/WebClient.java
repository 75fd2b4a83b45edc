/*
 * Makes one blocking HTTP request and answers the whole response body as UTF-8 text. It answers
 * null on any status other than 200 or on an IOException. A non-null body turns the request into a
 * JSON POST, and a null body leaves it a GET.
 */
package com.fenbevo.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebClient {
    static final int TIMEOUT = 15 * 1000;

    /** The body of a GET, or null where it fails. */
    public static String getHttpContent(String url) {
        return request(url, null);
    }

    /** Posts the JSON text and answers the reply's body, or null where it fails. */
    public static String httpPost(String url, String body) {
        return request(url, body);
    }

    static String request(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The connect and read steps each time out after 15 seconds, so a dead host fails
            // instead of holding the calling thread indefinitely.
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            // getResponseCode sends the request if it has not yet been sent; any status other than
            // 200, including other 2xx codes, counts as failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            is.close();
            return bos.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            // disconnect runs on every path, including the early null returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
