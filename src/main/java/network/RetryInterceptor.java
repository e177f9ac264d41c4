/*
 * OkHttp interceptor that retries a call after transient network failures, at most twice, with
 * waits of 400 ms and then 1000 ms. A retry needs an uncanceled call, an error of one of the
 * listed socket or timeout types, and a repeatable request. GET, HEAD and OPTIONS pass that check
 * by method alone, while a POST passes only by the words in its path. Paths under /study/ are
 * further limited to connect-phase failures.
 */
package network;

import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RetryInterceptor implements Interceptor {
    private static final int MAX_RETRIES = 2;
    private static final long[] retryDelaysMs = {400, 1000};


    private static final String[] writeKeywords = {
            "submission", "submit", "commit", "collect", "create", "update", "delete", "remove", "save",
            "insert", "pay", "buy", "exchange", "receive", "sign", "upload", "clear", "erase", "restore",
            "bind", "join", "invite", "share", "like", "follow", "finish", "start", "confirm", "cancel",
            "apply", "withdraw", "freeze", "unlock", "touch", "track", "sync"
    };
    private static final String[] readPrefixes = {
            "get", "query", "list", "load", "find", "count", "check", "search", "info", "detail",
            "report", "index", "page", "static", "daily", "progress", "status", "products",
            "records", "items", "content", "category", "categories", "rank", "ranking", "home",
            "mine", "userinfo", "summary", "config", "hour"
    };

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        int attempt = 0;
        while (true) {
            try {
                // Each retry reissues the same Request object, so there are at most three attempts
                // in all.
                return chain.proceed(request);
            } catch (IOException e) {
                if (attempt >= MAX_RETRIES || !shouldRetry(chain, request, e)) {
                    throw e;
                }
                // The index clamps to the last delay, so raising MAX_RETRIES would reuse 1000 ms
                // for later retries.
                long delay = retryDelaysMs[Math.min(attempt, retryDelaysMs.length - 1)];
                attempt++;
                Log.i("app-http", "瞬时网络故障，重试(" + attempt + "/" + MAX_RETRIES + ") "
                        + request.method() + " " + request.url().encodedPath() + " : " + e);
                try {
                    // Sleeps on the calling thread, which blocks that call for the whole delay.
                    Thread.sleep(delay);
                } catch (InterruptedException ie) {
                    // On interrupt the flag is restored and the original network error is thrown,
                    // ending the retries.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    private boolean shouldRetry(Chain chain, Request request, IOException error) {
        // A canceled call is never retried, whatever the error.
        if (chain.call().isCanceled() || !isNetworkFailure(error) || !isRetryableRequest(request)) {
            return false;
        }

        // Under /study/ only failures before the request reached the server are retried.
        return isConnectFailure(error) || !request.url().encodedPath().startsWith("/study/");
    }

    private static boolean isNetworkFailure(IOException error) {
        return error instanceof ConnectException
                || error instanceof UnknownHostException
                || error instanceof NoRouteToHostException
                || error instanceof SocketTimeoutException
                || error instanceof InterruptedIOException
                || error instanceof SocketException;
    }

    private static boolean isConnectFailure(IOException error) {
        if (error instanceof ConnectException
                || error instanceof UnknownHostException
                || error instanceof NoRouteToHostException) {
            return true;
        }
        // A SocketTimeoutException counts as a connect failure only if its message contains
        // "connect" in any case; other timeouts do not.
        if (error instanceof SocketTimeoutException) {
            String message = error.getMessage();
            return message != null && message.toLowerCase(java.util.Locale.US).contains("connect");
        }
        return false;
    }

    // POST requests are retried only when the path looks like a read-only call.
    private static boolean isRetryableRequest(Request request) {
        String method = request.method();
        if ("GET".equals(method) || "HEAD".equals(method) || "OPTIONS".equals(method)) {
            return true;
        }
        if (!"POST".equals(method)) {
            return false;
        }

        String path = request.url().encodedPath().toLowerCase(java.util.Locale.US);
        // Write keywords are matched anywhere in the lowercased path and override the read
        // prefixes: /api/order/getsubmitlist is not retried though its last segment starts with
        // get, while /api/user/getinfo is.
        for (String keyword : writeKeywords) {
            if (path.contains(keyword)) {
                return false;
            }
        }
        String[] segments = path.split("/");
        // split drops trailing empty strings, so /api/list/ ends in "list" and a path of "/" gives
        // an empty array, hence the length check.
        String lastSegment = segments.length == 0 ? "" : segments[segments.length - 1];
        for (String prefix : readPrefixes) {
            if (lastSegment.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
