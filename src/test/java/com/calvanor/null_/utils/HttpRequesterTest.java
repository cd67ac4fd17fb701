/*
 * Tests HttpRequester's asynchronous GET and POST against a loopback HttpServer whose handler
 * picks a reply by path. The replies are a gzip body, an echo of the posted body, a chain of
 * redirects, a 404, an encrypted gzip body, and a body flagged as encrypted that is not. Each
 * request's listener stores its outcome under a name in a TreeMap, prefixed with whether the
 * callback ran on the main looper. The test waits until all seven requests have answered. Because
 * the map is sorted by key, the final string comparison does not depend on the order in which the
 * responses arrived.
 */
package com.calvanor.null_.utils;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.calvanor.adserver.AdServer;
import com.calvanor.null_.CtTestBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

public class HttpRequesterTest extends CtTestBase {

    /**
     * Compresses UTF-8 text in memory; closing the stream at the end of try-with-resources writes
     * the gzip trailer before the bytes are read out.
     */
    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return zipped.toByteArray();
    }

    /**
     * The status and exact length are sent before the body, and closing the body stream ends the
     * exchange.
     */
    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Listener callbacks write to this map and the await condition reads it; sorted keys give
     * toString a fixed order.
     */
    private final Map<String, String> results = new TreeMap<>();

    private void request(final String name, String url, String postBody) {
        HttpRequester.Listener listener = new HttpRequester.Listener() {
            public void onGetDataSucceed(byte[] data) {
                // The leading boolean shows which thread delivered the callback; every expected
                // value starts with true, so all callbacks must arrive on the main looper.
                results.put(name, (Looper.myLooper() == Looper.getMainLooper()) + " " + new String(data, StandardCharsets.UTF_8));
            }

            public void onGetDataFailed(String error) {
                results.put(name, (Looper.myLooper() == Looper.getMainLooper()) + " failed: " + error);
            }
        };
        if (postBody == null) {
            HttpRequester.executeAsync(url, listener);
        } else {
            HttpRequester.postAsync(url, postBody, listener);
        }
    }

    @Test
    public void getPostRedirectsErrorsGzipAndEncryptedBodies() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                try {
                    if (path.equals("/zipped")) {
                        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                        reply(exchange, 200, gzip("zipped text"));
                    } else if (path.equals("/echo")) {
                        reply(exchange, 200, exchange.getRequestBody().readAllBytes());
                    } else if (path.startsWith("/hop/")) {
                        // /hop/N replies with a 302 to /hop/N-1 until N reaches 0, which answers
                        // arrived. So /hop/9 takes nine redirects and succeeds, while /hop/10
                        // takes ten and hits the requester's redirect limit.
                        int left = Integer.parseInt(path.substring(5));
                        // The Location uses the port the request arrived on, because the server
                        // listens on a system-chosen port.
                        exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/hop/" + (left - 1));
                        reply(exchange, left == 0 ? 200 : 302, left == 0 ? "arrived".getBytes() : new byte[0]);
                    } else if (path.equals("/secret")) {
                        // The body is gzipped and then encrypted with the value sent in
                        // CT-Encrypt, so the requester has to decrypt and then unzip it to get
                        // secret text.
                        exchange.getResponseHeaders().set("CT-Encrypt", "pass1");
                        exchange.getResponseHeaders().set("CT-Content-Encoding", "gzip");
                        reply(exchange, 200, AdServer.encrypt(gzip("secret text"), "pass1"));
                    } else if (path.equals("/garbled")) {
                        exchange.getResponseHeaders().set("CT-Encrypt", "pass1");
                        // The body is flagged as encrypted but sent as plain text, so decryption
                        // yields null and the listener receives the failure.
                        reply(exchange, 200, "not encrypted".getBytes());
                    } else {
                        reply(exchange, 404, new byte[0]);
                    }
                } catch (Exception e) {
                    // Any exception in the handler becomes a 500, so every request still gets an
                    // answer.
                    reply(exchange, 500, new byte[0]);
                }
            }
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            request("get", base + "/zipped", null);
            request("post", base + "/echo", "{\"a\":1}");
            request("redirects", base + "/hop/9", null);
            request("redirect limit", base + "/hop/10", null);
            request("missing", base + "/missing", null);
            request("secret", base + "/secret", null);
            request("garbled", base + "/garbled", null);
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return results.size() == 7;
                }
            });
        } finally {
            // The server is stopped in finally, so the port is released even if the wait throws.
            http.stop(0);
        }
        assertEquals("{garbled=true failed: decryptByType result is null, get=true zipped text, "
                + "missing=true failed: request error code : 404, post=true {\"a\":1}, redirect limit=true failed: Too many redirects: 10, "
                + "redirects=true arrived, secret=true secret text}", results.toString());
    }
}
