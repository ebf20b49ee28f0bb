// Stands in for the outside servers the app calls (none of them can be had here): the image-share
// JSON-RPC service and its user images, image reports, news and help files, and the billing back
// end with its caller-address lookup. One HTTPS server on 127.0.0.1:443 answers for every host
// name the code uses; the JVM's hosts file (-Djdk.net.hosts.file=stubs/server/hosts) points those
// names here, and its key is the build-made store that the JVM also trusts
// (-Djavax.net.ssl.trustStore=target/stub-keystore.p12). Requests go to a handler by path, and by
// host where a path alone does not tell (see routes()).
package replacementserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {
    /**
     * Set while a server runs in this JVM. A system property, so a second copy of these classes
     * (another Robolectric sandbox) sees it too and does not try to bind the port again.
     */
    private static final String RUNNING_PROPERTY = "replacementserver.running";
    private static final String KEY_ALIAS = "stub";

    private static final List<Route> ROUTES = new CopyOnWriteArrayList<>();
    private static HttpsServer server;
    private static ExecutorService executor;

    private ReplacementServer() {
    }

    /**
     * The handlers, by path (any host) or by host and path. To add a handler, add a line here.
     */
    private static void routes(Path dataDirectory) throws IOException, GeneralSecurityException {
        ImageShareService imageShare = new ImageShareService();
        route(null, "/ws/index.php", imageShare::rpc);
        route(null, "/quickmemo/ws/index.php", imageShare::rpc);
        route(null, "/api/endpoint.php", imageShare::rpc);
        route(null, "/quickmemo/ws/image/canvas/husen/img/user/", imageShare::userImage);
        route(null, "/reportimage.php", imageShare::reportImage);

        NewsService news = new NewsService(dataDirectory);
        route(null, "/twitter/tweetinfoget.php", news::tweetInfo);
        route(null, "/quickmemohelp_android.txt", news::helpIndex);
        route(null, "/quickmemohelp_android_en.txt", news::helpIndex);
        route("help.example", "/", news::helpPage);
        route("help.memo-app.example", "/", news::helpPage);

        BillingBackend billing = new BillingBackend(dataDirectory, playPublicKey());
        route(null, "/enablepurchase-android.txt", billing::enablePurchase);
        route(null, "/index-android.php", billing::validateReceipt);
        route("api.ipify.org", "/", billing::callerAddress);
        route("www.googleapis.com", "/", new DriveService()::handle);
    }

    /**
     * Adds a handler. host null matches any host; a path ending in "/" matches every path under
     * it, any other path only itself. A host match wins over any host, then the longest path.
     */
    private static void route(String host, String path, HttpHandler handler) {
        ROUTES.add(new Route(host, path, handler));
    }

    /**
     * Starts the server unless one already runs in this JVM. Tests and the start command call it.
     */
    public static synchronized void startOnce() throws IOException, GeneralSecurityException {
        if (System.getProperty(RUNNING_PROPERTY) != null) {
            return;
        }
        ROUTES.clear();
        routes(dataDirectory());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore(), storePassword());
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", ReplacementServer::dispatch);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "replacement-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        System.setProperty(RUNNING_PROPERTY, "127.0.0.1:443");
    }

    /**
     * Stops a server started by this copy of the class and forgets its state and routes.
     */
    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        executor.shutdownNow();
        server = null;
        ROUTES.clear();
        System.clearProperty(RUNNING_PROPERTY);
    }

    public static void main(String[] args) throws Exception {
        startOnce();
        System.out.println("Replacement server on https://127.0.0.1:443 (data " + dataDirectory() + ")");
    }

    /**
     * The private key of the stand-in Play licence key pair, for a test to sign a purchase with
     * (BillingStandIn.stagePurchase). It is the key in the build-made store, so every copy of this
     * class, and a server in another JVM, checks against the same public key.
     */
    public static PrivateKey playSigningKey() throws IOException, GeneralSecurityException {
        return (PrivateKey) keyStore().getKey(KEY_ALIAS, storePassword());
    }

    /**
     * Replaces the maintenance switch of enablepurchase-android.txt (read from the data file until
     * this is called): enable, or else the one address purchases are allowed from.
     */
    public static void setEnablePurchase(boolean enable, String ip) {
        System.setProperty(BillingBackend.ENABLE_PROPERTY, Boolean.toString(enable));
        System.setProperty(BillingBackend.IP_PROPERTY, ip);
    }

    /**
     * Goes back to the maintenance switch of the data file.
     */
    public static void clearEnablePurchase() {
        System.clearProperty(BillingBackend.ENABLE_PROPERTY);
        System.clearProperty(BillingBackend.IP_PROPERTY);
    }

    private static PublicKey playPublicKey() throws IOException, GeneralSecurityException {
        return keyStore().getCertificate(KEY_ALIAS).getPublicKey();
    }

    private static KeyStore keyStore() throws IOException, GeneralSecurityException {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null) {
            throw new IllegalStateException("set -Djavax.net.ssl.trustStore to target/stub-keystore.p12");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, storePassword());
        }
        return keyStore;
    }

    private static char[] storePassword() {
        return System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
    }

    /**
     * data/ next to the hosts file the JVM was given, or stubs/server/data under the working
     * directory.
     */
    private static Path dataDirectory() {
        String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (hostsFile != null) {
            return Paths.get(hostsFile).toAbsolutePath().getParent().resolve("data");
        }
        return Paths.get("stubs/server/data").toAbsolutePath();
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        // No connection is kept alive: a client that reused one before this server took it back
        // (as soon as an empty reply was sent) waited on a request that was never read.
        exchange.getResponseHeaders().set("Connection", "close");
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = exchange.getRequestURI().getPath();
            Route best = null;
            for (Route route : ROUTES) {
                if (route.matches(host, path) && (best == null || route.beats(best))) {
                    best = route;
                }
            }
            if (best == null) {
                System.err.println("replacement server: no handler for " + exchange.getRequestMethod()
                        + " https://" + host + path);
                send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                best.handler.handle(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The form fields of a form-urlencoded body, plus those of the query string.
     */
    static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String part : ((query == null ? "" : query) + "&" + readBody(exchange)).split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int equals = part.indexOf('=');
            String name = equals < 0 ? part : part.substring(0, equals);
            String value = equals < 0 ? "" : part.substring(equals + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /**
     * A file of data/, without its leading comment lines (those starting with #).
     */
    static String readDataFile(Path file) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    static void sendJson(HttpExchange exchange, Object value) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    private static final class Route {
        final String host;
        final String path;
        final HttpHandler handler;

        Route(String host, String path, HttpHandler handler) {
            this.host = host;
            this.path = path;
            this.handler = handler;
        }

        boolean matches(String requestHost, String requestPath) {
            if (host != null && !host.equals(requestHost)) {
                return false;
            }
            return path.endsWith("/") ? requestPath.startsWith(path) : requestPath.equals(path);
        }

        boolean beats(Route other) {
            if ((host != null) != (other.host != null)) {
                return host != null;
            }
            return path.length() > other.path.length();
        }
    }
}
