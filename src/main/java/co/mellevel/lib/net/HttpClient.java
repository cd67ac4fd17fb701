/*
 * Sends a JSON body as a UTF-8 POST with 15-second connect and read timeouts plus any extra
 * headers. It then reads the answer, unzipping it when the server reports gzip. The status splits
 * into three outcomes: 401 or 403 throws AuthException, any other non-200 throws IOException, and
 * 200 returns the body as a string. The one shared instance holds no state, so each post uses its
 * own connection.
 */
package co.mellevel.lib.net;

import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.storage.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts JSON to the VPN API and returns the answer's body.
 */
public class HttpClient {
    private static final HttpClient instance = new HttpClient();

    public static HttpClient getInstance() {
        return instance;
    }

    /**
     * Same as the three-argument post, with no extra headers.
     */
    public String post(String url, JSONObject data) throws URISyntaxException, JSONException, IOException {
        return post(url, Collections.<String, String>emptyMap(), data);
    }

    /**
     * Throws AuthException when the API refuses the credentials, IOException on any other error
     * status.
     */
    public String post(String url, Map<String, String> headers, JSONObject data) throws URISyntaxException, JSONException, IOException {
        HttpURLConnection connection = (HttpURLConnection) new URI(url).toURL().openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Extra headers are set after Content-Type, so a caller's own Content-Type would
            // replace the JSON one.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // getResponseCode sends the request, so the body must be fully written and the stream
            // closed before it.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data.toString().getBytes("UTF-8"));
            }

            int code = connection.getResponseCode();
            // AuthException is an IOException, so this check has to come before the generic one
            // for callers to tell the two apart.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new AuthException("HTTP " + code + " from " + url);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = connection.getInputStream();
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            // The finally closes the stream, or the gzip wrapper and the stream under it, even
            // when reading fails.
            try {
                return FileUtils.readString(in);
            } finally {
                in.close();
            }
        } finally {
            // Disconnect runs on every path, including the thrown status errors.
            connection.disconnect();
        }
    }
}
