// Stand-in for the licence server, which cannot be reached here. It knows no key, so it answers
// every check with "0", which the program reads as a refused (invalid) key. Nothing here can
// activate a licence.
// Start: java stubs/LicenseServerStub.java <port>
// Point the program at it: java -Dbookmarksearch.licenseServer=http://localhost:<port> -jar ...

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] refusal = "0".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, refusal.length);
            exchange.getResponseBody().write(refusal);
            exchange.close();
        });
        server.start();
        System.out.println("Licence server stand-in listening on port " + args[0]);
    }
}
