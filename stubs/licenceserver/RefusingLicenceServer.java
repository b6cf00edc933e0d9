/*
 * Stand-in for the licence server that the native licensing library (stubs/native/lic.c, standing in for
 * libLic) talks to through the app's HTTP callback. A small HTTP server on this machine that answers every
 * request with a refusal (403). Its address is the setting LIC_SERVER_URL (environment variable, or the
 * system property lic.server.url), e.g. http://127.0.0.1:8123; without one it listens on a free port of
 * the loopback address and publishes its address under that setting. The address is also put into this
 * process's environment, where the native library reads it. Tests start it; main() runs it alone.
 */
package licenceserver;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class RefusingLicenceServer {

    public static final String SETTING = "LIC_SERVER_URL";
    public static final String PROPERTY = "lic.server.url";

    private static final byte[] REFUSAL = "Licence request refused.".getBytes(StandardCharsets.UTF_8);

    /** setenv/unsetenv of the C library, so native code in this process sees the setting. */
    private interface CLibrary extends Library {
        int setenv(String name, String value, int overwrite);

        int unsetenv(String name);
    }

    private final HttpServer server;
    private final String url;
    private final boolean published;
    private boolean exported;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String lastRequest;

    private RefusingLicenceServer(HttpServer server, String url, boolean published) {
        this.server = server;
        this.url = url;
        this.published = published;
    }

    public static RefusingLicenceServer start() throws IOException {
        String setting = System.getProperty(PROPERTY, System.getenv(SETTING));
        InetSocketAddress address;
        if (setting != null && !setting.isEmpty()) {
            URI uri = URI.create(setting);
            address = new InetSocketAddress(uri.getHost(), uri.getPort());
        } else {
            address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        }
        HttpServer server = HttpServer.create(address, 0);
        boolean published = setting == null || setting.isEmpty();
        String url = published
                ? "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort()
                : setting;
        RefusingLicenceServer licenceServer = new RefusingLicenceServer(server, url, published);
        server.createContext("/", licenceServer::refuse);
        server.start();
        if (published) {
            System.setProperty(PROPERTY, url);
        }
        if (System.getenv(SETTING) == null) {
            // the native library reads the setting from the process environment only
            Native.load("c", CLibrary.class).setenv(SETTING, url, 1);
            licenceServer.exported = true;
        }
        return licenceServer;
    }

    private void refuse(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        requests.incrementAndGet();
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(403, REFUSAL.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(REFUSAL);
        }
    }

    public String getUrl() {
        return url;
    }

    /** The number of requests refused so far. */
    public int getRequestCount() {
        return requests.get();
    }

    /** Method, path and body of the last request. */
    public String getLastRequest() {
        return lastRequest;
    }

    public void stop() {
        server.stop(0);
        if (published) {
            System.clearProperty(PROPERTY);
        }
        if (exported) {
            Native.load("c", CLibrary.class).unsetenv(SETTING);
        }
    }

    public static void main(String[] args) throws IOException {
        RefusingLicenceServer licenceServer = start();
        System.out.println(SETTING + "=" + licenceServer.getUrl());
    }
}
