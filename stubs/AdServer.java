/*
 * Stand-in for the ad server (not the real service): a small HTTP server on the JDK's
 * com.sun.net.httpserver that lets the library run here. The library keeps its own addresses;
 * the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT) sends them to this
 * server, which answers by path whatever the host:
 *   .../init       a fresh uuid and initBackData
 *   .../adRequest  an ad for the asked adType, taken in turn from ADS below
 *   .../event, .../stat, /track/...  recorded
 * It prints every request it gets (path and body) and keeps them for in-process use.
 * Start: java stubs/AdServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AdServer {

    /** The ads served in turn: adId, clickType, resUrl, downloadPackageName, downloadFileName, downloadVersion. */
    static final String[][] ADS = {
        {"ad-download", "1", "http://ads.example/apk/example-game.apk", "com.example.game", "Example Game", "3"},
        {"ad-page", "2", "http://ads.example/page/offer.html", "", "", "0"},
        {"ad-browser", "3", "http://ads.example/page/shop.html", "", "", "0"},
    };

    private static final Pattern AD_TYPE = Pattern.compile("\"adType\"\\s*:\\s*(\\d+)");
    private static final Pattern APP_KEY = Pattern.compile("\"appKey\"\\s*:\\s*\"([^\"]+)\"");

    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private final AtomicInteger nextAd = new AtomicInteger();

    private AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AdServer start(int port) throws IOException {
        return new AdServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests received so far, each as "path body". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = path + (query == null ? "" : "?" + query) + " " + body;
        synchronized (requests) {
            requests.add(line);
        }
        System.out.println("[AdServer] " + exchange.getRequestMethod() + " " + line);
        String answer;
        if (path.endsWith("/init")) {
            answer = "{\"code\":0,\"data\":{\"uuid\":\"" + UUID.randomUUID()
                    + "\",\"initBackData\":\"init-" + System.currentTimeMillis() + "\"}}";
        } else if (path.endsWith("/adRequest")) {
            answer = adResponse(body);
        } else {
            answer = "{\"code\":0}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An ad for the asked adType, or an error without data when the request names no app. */
    private String adResponse(String body) {
        Matcher appKey = APP_KEY.matcher(body);
        Matcher adType = AD_TYPE.matcher(body);
        if (!appKey.find() || !adType.find()) {
            return "{\"code\":400,\"msg\":\"appKey and adType are required\"}";
        }
        int n = nextAd.getAndIncrement();
        String[] ad = ADS[n % ADS.length];
        String base = "http://ads.example";
        String click = base + "/click?clickFlag=galrovel&adId=" + ad[0];
        String html = "<html><body style=\"margin:0\"><a href=\"" + click + "\">"
                + "<div style=\"width:100%;height:100%;background:#2b6cb0;color:#fff\">" + ad[0] + "</div></a></body></html>";
        return "{\"code\":0,\"data\":{"
                + "\"requestId\":\"req-" + n + "\",\"requestBackData\":\"back-" + n + "\",\"adId\":\"" + ad[0] + "\","
                + "\"adWidth\":300,\"adHeight\":250,\"adType\":" + adType.group(1) + ","
                + "\"html\":\"" + html.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"url\":\"" + click + "\","
                + "\"resUrl\":\"" + ad[2] + "\","
                + "\"displayTrackerUrl\":\"" + base + "/track/display?adId=" + ad[0] + "\","
                + "\"clickTrackerUrl\":\"" + base + "/track/click?adId=" + ad[0] + "\","
                + "\"clickType\":" + ad[1] + ",\"supportPreDoload\":0,"
                + "\"downloadPackageName\":\"" + ad[3] + "\",\"downloadFileName\":\"" + ad[4] + "\","
                + "\"downloadVersion\":" + ad[5] + ",\"isServerSupport\":1}}";
    }

    public static void main(String[] args) throws IOException {
        AdServer server = start(Integer.parseInt(args[0]));
        System.out.println("[AdServer] listening on 127.0.0.1:" + server.port());
    }
}
