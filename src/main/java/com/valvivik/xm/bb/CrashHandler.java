/*
 * Installs one shared handler as the process-wide uncaught exception handler. On a crash it posts
 * the stack trace, with the version, platform and channel, to a server, then passes the crash to
 * whatever handler was installed before it. SetReportInfo must run first, because it both fills
 * the report fields and performs the installation. The report is sent through
 * HttpRequest.sendPost, and the crashing thread joins that post for at most ten seconds.
 */
package com.valvivik.xm.bb;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Created eagerly, so getInstance never returns null and every caller configures the same
     * fields.
     */
    private static final CrashHandler instance = new CrashHandler();

    /**
     * The handler that was replaced at installation. When it is null, handling ends after the
     * report.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private String baseUrl;
    private String clientVersion;
    private String platform;
    private String channel;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void SetReportInfo(String baseUrl, String clientVersion, String platform, String channel) {
        this.baseUrl = baseUrl;
        this.clientVersion = clientVersion;
        this.platform = platform;
        this.channel = channel;
        // onCreate may run again; keep the handler that was there before the first call
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        try {
            // Each value is URL-encoded into a form body. If any field is still null, encode
            // throws; the catch below takes that, so the crash is still passed on.
            String content = "version=" + URLEncoder.encode(clientVersion, "UTF-8")
                    + "&platform=" + URLEncoder.encode(platform, "UTF-8")
                    + "&channel=" + URLEncoder.encode(channel, "UTF-8")
                    + "&stacktrace=" + URLEncoder.encode(trace.toString(), "UTF-8");
            // the post runs off this (possibly main) thread; wait a while for it before the process ends
            HttpRequest.sendPost(baseUrl, content).join(10000);
        } catch (Exception e) {
            Log.e("CrashHandler", "crash report failed: " + e);
        }
        // Chaining means whatever the earlier handler does still happens after the report.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
