/*
 * Stand-in for the CT ad server (not reachable here), on 127.0.0.1: serves the template config
 * and ads and native ads for the slots it is given (other slots have no template), encrypted as
 * the SDK's Decryptor reads them, and images, click links and landing pages; records every
 * request it gets, tracking and clicks included. Point the SDK at it with
 * UrlConfig.setBaseUrl(server.baseUrl()).
 */
package com.calvanor.adserver;

import com.calvanor.null_.config.Const;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class AdServer {

    /** An ad slot and the ad it serves. */
    public static final class Slot {
        public final String id;
        // "1" or "3" is open, anything else closed
        public String active = "1";
        // "html" or "image", or null for no ad
        public String creative = "html";
        // where the click link leads; null: a landing page of this server
        public String landing;
        public String deepLink;
        public boolean preClick;

        Slot(String id) {
            this.id = id;
        }
    }

    private final HttpServer server;
    private final Map<String, Slot> slots = new ConcurrentHashMap<>();
    private final List<String> hits = new CopyOnWriteArrayList<>();

    private AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (Exception e) {
                    exchange.sendResponseHeaders(500, -1);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public static AdServer start() throws IOException {
        return new AdServer();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public Slot addSlot(String id) {
        Slot slot = new Slot(id);
        slots.put(id, slot);
        return slot;
    }

    /** Each request as "METHOD /path?query", a POST's body after a space. */
    public List<String> hits() {
        return hits;
    }

    private void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String hit = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        if ("POST".equals(exchange.getRequestMethod())) {
            hit += " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        hits.add(hit);
        Map<String, String> params = parse(query);
        Slot slot = slots.get(params.containsKey("token") ? params.get("token") : String.valueOf(params.get("slot")));
        if (path.equals("/v3/template/get")) {
            send(exchange, 200, "application/json", template().toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/v3/ad/get") || path.equals("/v3/native/get")) {
            sendEncrypted(exchange, ads(slot, path.startsWith("/v3/native"), params));
        } else if (path.equals("/img")) {
            send(exchange, 200, "image/png", image(Integer.parseInt(params.get("w")), Integer.parseInt(params.get("h"))));
        } else if (path.equals("/click") && slot != null) {
            exchange.getResponseHeaders().set("Location", slot.landing != null ? slot.landing : baseUrl() + "landing?slot=" + slot.id);
            exchange.sendResponseHeaders(302, -1);
        } else if (path.equals("/landing")) {
            send(exchange, 200, "text/html", ("<html><body>Landing page of slot " + slot.id + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/track/") || path.equals("/android/v2/click_redirect")) {
            send(exchange, 200, "text/plain", new byte[0]);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private JSONObject template() throws Exception {
        JSONObject config = new JSONObject();
        config.put("status", "1");
        config.put("update", System.currentTimeMillis());
        String tpl = "<html><body style=\"margin:0\">{html}</body></html>";
        JSONObject template = new JSONObject().put("id", "tpl1")
                .put("tpl", Base64.getEncoder().encodeToString(tpl.getBytes(StandardCharsets.UTF_8)));
        config.put("template", new JSONArray().put(template));
        JSONArray slotArray = new JSONArray();
        for (Slot slot : slots.values()) {
            slotArray.put(new JSONObject().put("id", slot.id).put("active", slot.active)
                    .put("tpl_id", "tpl1"));
        }
        config.put("slot", slotArray);
        config.put("conf", new JSONObject().put("ct", 0));
        config.put("ag", new JSONObject().put("stc_tr", 1).put("dyn_tr", 1));
        // where the SDK reports click redirects: this server
        config.put("tbk", Base64.getEncoder().encodeToString(encrypt(baseUrl().getBytes(StandardCharsets.UTF_8), "")));
        return config;
    }

    private JSONObject ads(Slot slot, boolean nativeAd, Map<String, String> params) throws Exception {
        JSONArray ads = new JSONArray();
        if (slot != null && slot.creative != null) {
            String base = baseUrl();
            String query = "?slot=" + slot.id;
            String image = base + "img?w=" + (params.containsKey("imgw") ? params.get("imgw") : "500") + "&h=" + params.get("imgh");
            JSONObject ad = new JSONObject();
            ad.put("bak_type", slot.creative);
            ad.put("bak_html", "<a href=\"javascript:ct.open()\">Ad of slot " + slot.id + "</a>");
            ad.put("bak_img", image);
            ad.put("clk_url", base + "click" + query);
            ad.put("clk_tbk", base + "track/click" + query);
            ad.put("dl_url", slot.deepLink);
            ad.put("pre_click", slot.preClick ? 1 : 0);
            ad.put("close", 1);
            for (String event : new String[]{"pre_imp", "imp", "clk", "dl_succ", "dl_fail"}) {
                ad.put(event + "_tks", new JSONArray().put(base + "track/" + event + query));
            }
            if (nativeAd) {
                ad.put("native", new JSONObject().put("title", "Ad of slot " + slot.id)
                        .put("desc", "An ad served for slot " + slot.id).put("icon", base + "img?w=100&h=100")
                        .put("image", image).put("button", "Install").put("rate", "4.5").put("offer_type", 1)
                        .put("adchoice_url", base + "adchoice"));
            }
            ads.put(ad);
        }
        return new JSONObject().put("ad", ads).put("error", ads.length() == 0 ? "no fill" : "");
    }

    /** The body gzipped inside, then encrypted under a fresh pass sent as CT-Encrypt. */
    private void sendEncrypted(HttpExchange exchange, JSONObject answer) throws Exception {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("CT-Accept-Encoding"))) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("CT-Content-Encoding", "gzip");
        }
        String pass = UUID.randomUUID().toString();
        exchange.getResponseHeaders().set("CT-Encrypt", pass);
        send(exchange, 200, "application/octet-stream", encrypt(body, pass));
    }

    /** AES (ECB, PKCS5 padding) under the MD5 of the common password and the pass. */
    public static byte[] encrypt(byte[] data, String pass) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest((Const.commonPwd + pass).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private static byte[] image(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.ORANGE);
        graphics.fillRect(0, 0, width, height);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }
}
