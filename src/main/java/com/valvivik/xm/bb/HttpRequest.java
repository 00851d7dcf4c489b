/*
 * Sends a form-encoded body by HTTP POST on its own thread and logs either the response code or
 * the I/O failure. The caller gets back only the started thread, which it can join to wait for the
 * post. The target URL passes through BaseAction.serverUrl, so the velrito.server system property
 * can redirect it.
 */
package com.valvivik.xm.bb;

import android.util.Log;

import com.velrito.core.BaseAction;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {
    static final String TAG = "HttpRequest";

    /** Posts content to url on a new thread, which is returned already started. */
    public static Thread sendPost(final String url, final String content) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                post(url, content);
            }
        };
        thread.start();
        return thread;
    }

    private static void post(String url, String content) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(BaseAction.serverUrl(url)).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The connect and the read each may take up to ten seconds, so one post can outlast a
            // single ten-second wait.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            OutputStream out = conn.getOutputStream();
            out.write(content.getBytes("UTF-8"));
            out.close();
            // getResponseCode is the call that waits for the server's answer.
            Log.i(TAG, "sendPost " + url + " answered " + conn.getResponseCode());
        } catch (IOException e) {
            Log.e(TAG, "sendPost " + url + " failed: " + e);
        } finally {
            // conn is still null if building the URL or opening the connection threw.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
