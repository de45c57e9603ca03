/*
 * Test helpers that write and load a config, poll an index service until it is idle, and send GET
 * or POST requests to a server on localhost. Tests call config first, so the server they start
 * reads that file, and then talk to it with get and post.
 */
package unnamed;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Test helpers: config.xml in the scratch app root (surefire's working directory) and plain HTTP
 * calls to a running server.
 */
final class TestSupport {
    /**
     * A single client is reused for every request the tests send.
     */
    private static final HttpClient client = HttpClient.newHttpClient();

    /**
     * Writes config.xml with the given elements (browser detection off unless given) and loads it
     * the way the program does.
     */
    static BookmarkConfig config(Path dir, String extraXml) throws Exception {
        // The file goes to the program's fixed config location; dir only supplies the index and
        // cache paths. extraXml is placed after the defaults inside the root element.
        Files.writeString(AppPaths.getConfigFile(), "<BookmarkSearch>"
                + "<IndexDir>" + dir.resolve("index") + "</IndexDir>"
                + "<ContentCacheDir>" + dir.resolve("cache") + "</ContentCacheDir>"
                + "<AutoDetectBrowsers>0</AutoDetectBrowsers>"
                + extraXml + "</BookmarkSearch>");
        BookmarkConfig config = BookmarkConfig.getInstance();
        // Loading on every call makes the instance returned by getInstance reflect the file just
        // written.
        config.load();
        return config;
    }

    /**
     * Polls up to 300 times with 100 ms sleeps (about 30 s). It returns only when indexingComplete
     * is true and the service is not busy. A missing or null flag counts as not done.
     */
    static Map<String, Object> awaitIndexed(BookmarkIndexService service) throws Exception {
        for (int i = 0; i < 300; i++) {
            Map<String, Object> status = service.getStatus();
            if (Boolean.TRUE.equals(status.get("indexingComplete")) && !service.isBusy()) {
                return status;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("indexing did not finish");
    }

    static HttpResponse<String> get(int port, String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static JsonObject post(int port, String path, String json) throws Exception {
        HttpResponse<String> response = client.send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                        .POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString());
        // A body that is not a JSON object makes parsing throw. The HTTP status code is added as
        // "status" and replaces any field of that name in the body.
        JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
        body.addProperty("status", response.statusCode());
        return body;
    }
}
