package stubs.directory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for a CA's HTTP CRL distribution point, on 127.0.0.1: GET /NAME.crl answers a fresh CRL
 * (application/pkix-crl, DER) of the revocation list published under NAME, with every revocation
 * made so far; another path is answered 404.
 */
public class CrlDistributionPoint {

    private final HttpServer server;

    private final Map lists = new ConcurrentHashMap();

    /** Starts listening on 127.0.0.1 at the port, 0 for any free one. */
    public CrlDistributionPoint(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the CRLs of a list under a name; returns their URL (for a CRL distribution points extension). */
    public String publish(String name, RevocationList list) {
        lists.put("/" + name + ".crl", list);
        return "http://127.0.0.1:" + getPort() + "/" + name + ".crl";
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        RevocationList list = (RevocationList) lists.get(exchange.getRequestURI().getPath());
        if (list == null || !"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] crl;
        try {
            crl = list.toCRL();
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/pkix-crl");
        exchange.sendResponseHeaders(200, crl.length);
        OutputStream out = exchange.getResponseBody();
        out.write(crl);
        out.close();
    }
}
