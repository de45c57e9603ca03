package unnamed;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Fetches a URL's body as text with a GET, routed through the proxy that ProxySettings builds from
 * the config, with 5 seconds to connect, 15 for the request, and normal redirects followed. Any
 * status outside 200–299 becomes an IOException whose message starts with "License server HTTP", a
 * prefix LicenseSupport checks to tell server replies from network failures. A null body comes
 * back as "".
 */
final class HttpFetcher {
    static String fetchText(BookmarkConfig config, String url) throws IOException {
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .proxy(ProxySettings.fromSettings(config).createProxySelector())
                .build();

        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "text/plain,*/*")
                .GET()
                .build();

        try {
            HttpResponse<String> res = client.send(
                    req,
                    HttpResponse.BodyHandlers.ofString()
            );

            if (res.statusCode() < 200 || res.statusCode() >= 300) {
                throw new IOException("License server HTTP " + res.statusCode());
            }

            return res.body() == null ? "" : res.body();
        } catch (InterruptedException err) {
            // Restores the interrupt flag before rethrowing as an IOException, so callers up the
            // stack can still see the interrupt.
            Thread.currentThread().interrupt();
            throw new IOException("License request interrupted", err);
        }
    }
}
