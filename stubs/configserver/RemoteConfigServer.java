/*
 * Stand-in for the SDK's remote config server (not the real service): a plain local HTTP server on
 * 127.0.0.1 and a free port. It answers every request with one settings JSON in CasSettings's
 * format. The app's Robolectric launcher and the tests start it.
 */
package configserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RemoteConfigServer {

    /** Unity and IronSource (stand-in SDKs) for every format; only Unity for banners. */
    public static final String DEFAULT_SETTINGS = """
            {"providers": [
              {"net": "Unity", "label": "", "lvl": 0,
               "settings": "{\\"banner_Id\\": \\"Banner_Android\\", \\"inter_Id\\": \\"Interstitial_Android\\", \\"reward_Id\\": \\"Rewarded_Android\\"}"},
              {"net": "IronSource", "label": "", "lvl": 0, "settings": "{}"}],
             "bEcpm": [1.0, -1.0], "iEcpm": [1.0, 0.5], "rEcpm": [1.0, 0.5],
             "Location": "US", "userCountry": "USA", "userIP": "127.0.0.1", "consentFlow": 0,
             "banner_refresh": 30, "inter_delay": 0}
            """;

    private final HttpServer server;
    private final String settingsJson;

    /** Query of each request: id, package, formats, sdk, framework, frameworkVersion. */
    public final List<String> queries = new CopyOnWriteArrayList<>();

    public RemoteConfigServer(String settingsJson) throws IOException {
        this.settingsJson = settingsJson;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            byte[] body = this.settingsJson.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Starts a server with the given settings and points the SDK at it (system property cas.settings.url). */
    public static RemoteConfigServer start(String settingsJson) throws IOException {
        RemoteConfigServer config = new RemoteConfigServer(settingsJson);
        System.setProperty("cas.settings.url", config.url());
        return config;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/settings";
    }

    public void stop() {
        server.stop(0);
    }
}
