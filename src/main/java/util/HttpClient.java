/*
 * Sends one HTTP request per call through HttpURLConnection and keeps the answer's status and raw
 * bytes on the instance, so getStatusCode and getResponseText read the latest call. get, post,
 * execute and the save methods all go through request. request resets those fields, applies
 * headers and stored cookies, and sends any body. It treats a status of 400 or more as failure,
 * but only after reading the error body. Failures are caught rather than thrown: the public
 * methods return null or false, and the exception goes into the static lastError and
 * lastException. setUrl, and any optional setters, must be called before a request.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import u3.FileStorage;

/**
 * One HTTP(S) request: GET, or a form POST when a body is set. A failed request answers null and
 * leaves its cause in lastError (also lastException); the status and body stay readable. A cookie
 * store, when given, sends and keeps the server's cookies.
 */
public class HttpClient {
    public static final Exception NO_CONNECTION_ERROR = new IOException("No connection to the server");
    /**
     * Static and written only on failure, so it holds the latest failure of any instance; a later
     * success does not clear it.
     */
    public static Exception lastError;
    public static Exception lastException;

    private String url;
    private String body;
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Built over the caller's store; the null policy selects CookieManager's default policy.
     */
    private CookieManager cookies;
    private boolean rawDownload;
    /**
     * Stays 0 until a response arrives, including after a failure that happened before one.
     */
    private int statusCode;
    private byte[] response;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setCookieStore(CookieStore store) {
        cookies = new CookieManager(store, null);
    }

    /** Saves the bytes as sent; otherwise saveTo writes the answer as UTF-8 text. */
    public void setRawDownload(boolean raw) {
        rawDownload = raw;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The body of the last answer, also of an error answer. */
    public String getResponseText() {
        // Decoded as UTF-8. It is null before any request and when the connection failed before a
        // body was read.
        return response == null ? null : new String(response, StandardCharsets.UTF_8);
    }

    public String get() {
        return request("GET") ? getResponseText() : null;
    }

    /**
     * With no body set, POST sends an empty body.
     */
    public String post() {
        return request("POST") ? getResponseText() : null;
    }

    /** POST when a body is set, else GET. */
    public String execute() {
        return request(body == null ? "GET" : "POST") ? getResponseText() : null;
    }

    /** Fetches the URL into a file: an absolute path, or a name in the images folder. */
    public boolean saveTo(String fileName) {
        // A leading "/" marks an absolute path; any other name goes into the images folder, which
        // getImagesDir creates.
        File f = fileName.startsWith("/") ? new File(fileName) : new File(FileStorage.getImagesDir(), fileName);
        return save(f);
    }

    /** Fetches the URL into a file of the app's storage (see FileStorage). */
    public boolean saveToFile(boolean internal, String path) {
        return save(FileStorage.getFile(internal, path));
    }

    private boolean save(File f) {
        if (!request(body == null ? "GET" : "POST")) {
            return false;
        }
        // Folders are created only after a successful request, so a failed request leaves the file
        // system untouched.
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            // Without raw mode, the bytes are decoded as UTF-8 and encoded again, so content that
            // is not valid UTF-8 text keeps its exact bytes only when rawDownload is set.
            out.write(rawDownload ? response : getResponseText().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            lastError = e;
            lastException = e;
            return false;
        }
    }

    private boolean request(String method) {
        // Clears the previous answer first, so a failed call never leaves an older status or body
        // readable.
        response = null;
        statusCode = 0;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Allows 30 s to connect and 60 s for each read; a timeout becomes an IOException that
            // the catch below handles.
            c.setConnectTimeout(30000);
            c.setReadTimeout(60000);
            c.setRequestMethod(method);
            // The form content type is only a default: a caller's Content-Type header suppresses
            // it, and the header loop below would overwrite it anyway.
            if (!headers.containsKey("Content-Type") && body != null) {
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            for (Map.Entry<String, String> h : headers.entrySet()) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
            if (cookies != null) {
                // The cookie manager returns the stored cookies for this URL as header lists. Each
                // value is added rather than set, so one value does not replace another.
                for (Map.Entry<String, List<String>> h : cookies.get(URI.create(url), Collections.emptyMap()).entrySet()) {
                    for (String v : h.getValue()) {
                        c.addRequestProperty(h.getKey(), v);
                    }
                }
            }
            if ("POST".equals(method)) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
                }
            }
            statusCode = c.getResponseCode();
            if (cookies != null) {
                // Stores the Set-Cookie headers of every answer, including error answers, before
                // the body is read.
                cookies.put(URI.create(url), c.getHeaderFields());
            }
            // A status of 400 or more has its body on the error stream, which may be null. That
            // body is read before the exception is thrown, so getResponseText still shows the
            // server's error text.
            InputStream in = statusCode >= 400 ? c.getErrorStream() : c.getInputStream();
            response = in == null ? new byte[0] : readAll(in);
            if (statusCode >= 400) {
                throw new IOException("HTTP " + statusCode + " from " + url);
            }
            return true;
        } catch (IOException e) {
            lastError = e;
            lastException = e;
            return false;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // With an 8192-byte buffer, read never returns 0, so the loop ends only at end of
            // stream (-1); try-with-resources closes the given stream.
            for (int n; (n = input.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
