/*
 * Stand-in for the ad server (not the real service): a small HTTPS/HTTP server on the JDK's
 * com.sun.net.httpserver that lets the library run here. The library keeps its own addresses;
 * the JVM's proxy setting (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT, and the same for
 * http) sends them to this server's proxy port, which tunnels CONNECT to the HTTPS server and
 * hands plain requests to the HTTP one. The HTTPS server's key and self-signed certificate (for
 * adserver.example and ads.example) are made once with the JDK's keytool in KEYSTORE; a client
 * trusts it with -Djavax.net.ssl.trustStore=KEYSTORE -Djavax.net.ssl.trustStorePassword=changeit.
 * Both servers answer by path whatever the host:
 *   .../init       a fresh uuid and initBackData
 *   .../adRequest  an ad for the asked adType, taken in turn from ADS below
 *   .../event, .../stat, /track/...  recorded
 * The ad API (/ad/ssp/...) answers over HTTPS only: a plain request to it gets 403 and is not recorded.
 * It prints every request it gets (path and body) and keeps them for in-process use.
 * Start (from the project's folder): java stubs/AdServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AdServer {

    /** The ads served in turn: adId, clickType, resUrl, downloadPackageName, downloadFileName, downloadVersion. */
    static final String[][] ADS = {
        {"ad-download", "1", "http://ads.example/apk/example-game.apk", "com.example.game", "Example Game", "3"},
        {"ad-page", "2", "http://ads.example/page/offer.html", "", "", "0"},
        {"ad-browser", "3", "http://ads.example/page/shop.html", "", "", "0"},
    };

    private static final Pattern AD_TYPE = Pattern.compile("\"adType\"\\s*:\\s*(\\d+)");
    private static final Pattern APP_KEY = Pattern.compile("\"appKey\"\\s*:\\s*\"([^\"]+)\"");

    /** The HTTPS server's key and certificate, relative to the project's folder. */
    private static final String KEYSTORE = "target/adserver.p12";
    private static final String PASSWORD = "changeit";

    private final HttpServer plain;
    private final HttpsServer secure;
    private final ServerSocket proxy;
    private final List<String> requests = new ArrayList<>();
    private final AtomicInteger nextAd = new AtomicInteger();

    private AdServer(int port) throws IOException {
        plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        for (HttpServer server : new HttpServer[] {plain, secure}) {
            server.createContext("/", this::handle);
            server.start();
        }
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                }
            } catch (IOException closed) {
                // stopped
            }
        });
    }

    public static AdServer start(int port) throws IOException {
        return new AdServer(port);
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException ignored) {
            // already closed
        }
        plain.stop(0);
        secure.stop(0);
    }

    /** The key and certificate for the HTTPS server, made with keytool when KEYSTORE is missing. */
    private static SSLContext tlsContext() throws IOException {
        File store = new File(KEYSTORE);
        try {
            if (!store.exists()) {
                store.getParentFile().mkdirs();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "adserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=adserver.example", "-ext", "SAN=dns:adserver.example,dns:ads.example",
                        "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", PASSWORD).inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool could not make " + KEYSTORE);
                }
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** One proxy connection: a CONNECT is tunnelled to the HTTPS server, a plain request handed to the HTTP one. */
    private void tunnel(Socket client) {
        try (Socket from = client) {
            InputStream in = from.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int last4 = 0; last4 != 0x0d0a0d0a;) { // up to the blank line "\r\n\r\n" that ends the head
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
                last4 = (last4 << 8) | b;
            }
            boolean connect = head.toString("ISO-8859-1").startsWith("CONNECT ");
            try (Socket to = new Socket(InetAddress.getLoopbackAddress(), (connect ? secure : plain).getAddress().getPort())) {
                if (connect) {
                    from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    to.getOutputStream().write(head.toByteArray());
                }
                daemon(() -> copy(to, from));
                copy(from, to);
            }
        } catch (IOException closed) {
            // the client or the server closed the connection
        }
    }

    /** Copies one side's bytes to the other until either closes, then closes both. */
    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException closed) {
            // closed
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
                // closed
            }
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "AdServer");
        thread.setDaemon(true);
        thread.start();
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
        boolean tls = exchange instanceof HttpsExchange;
        System.out.println("[AdServer] " + (tls ? "https " : "http ") + exchange.getRequestMethod() + " " + line);
        String answer;
        int status = 200;
        if (!tls && path.startsWith("/ad/ssp/")) {
            status = 403;
            answer = "{\"code\":403,\"msg\":\"the ad API answers over https only\"}";
        } else if (path.endsWith("/init")) {
            answer = "{\"code\":0,\"data\":{\"uuid\":\"" + UUID.randomUUID()
                    + "\",\"initBackData\":\"init-" + System.currentTimeMillis() + "\"}}";
        } else if (path.endsWith("/adRequest")) {
            answer = adResponse(body);
        } else {
            answer = "{\"code\":0}";
        }
        if (status == 200) {
            synchronized (requests) {
                requests.add(line);
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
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
        System.out.println("[AdServer] listening on 127.0.0.1:" + server.port() + " (proxy: CONNECT to HTTPS, plain to HTTP)");
    }
}
