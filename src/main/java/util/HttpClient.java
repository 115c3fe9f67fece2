package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP(S) request: GET, or a form POST when a body is set. A failed request answers null and
 * leaves its cause in lastError (also lastException).
 */
public class HttpClient {
    public static final Exception NO_CONNECTION_ERROR = new IOException("No connection to the server");
    public static Exception lastError;
    public static Exception lastException;

    private String url;
    private String body;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setPostData(String body) {
        setBody(body);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public String get() {
        return request("GET");
    }

    public String post() {
        return request("POST");
    }

    /** POST when a body is set, else GET. */
    public String execute() {
        return request(body == null ? "GET" : "POST");
    }

    public String getResponse() {
        return execute();
    }

    private String request(String method) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(30000);
            c.setReadTimeout(60000);
            c.setRequestMethod(method);
            if (!headers.containsKey("Content-Type") && body != null) {
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            for (Map.Entry<String, String> h : headers.entrySet()) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
            if ("POST".equals(method)) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = c.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            lastError = e;
            lastException = e;
            return null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
