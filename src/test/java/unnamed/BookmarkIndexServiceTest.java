/*
 * Drives BookmarkIndexService against real files. setUp starts a local HTTP server that serves
 * four pages and a 404 for anything else, writes a Chrome-format file with three links and an HTML
 * export with two, and builds a config naming both in a new folder. Each test builds its own
 * service or services on that config, and the page server is stopped after each test.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Indexing, search, overview, edits and preferences, through the service as the API calls it:
 * a Chrome-format file and an HTML export as sources, their pages served on localhost.
 */
class BookmarkIndexServiceTest {
    /**
     * Only these four paths answer 200; /missing, used by bookmark 13, gets a 404 and is the one
     * failed download.
     */
    private static final Map<String, String> PAGES = Map.of(
            "/lucene", "<html><head><title>Lucene</title></head><body>Inverted zebracorn index</body></html>",
            "/recipes", "<html><body>Tomato soup</body></html>",
            "/alpha", "<html><body>Alpha page</body></html>",
            "/beta", "<html><body>Beta page</body></html>");

    private HttpServer pages;
    private Path dir;
    private Path chromeFile;
    private BookmarkConfig config;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the bound one.
        pages = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        pages.createContext("/", exchange -> {
            String page = PAGES.get(exchange.getRequestURI().getPath());
            byte[] body = (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        pages.start();
        String base = "http://localhost:" + pages.getAddress().getPort();

        // Created under the working directory rather than the system temp folder.
        dir = Files.createTempDirectory(Path.of("").toAbsolutePath(), "index-test");
        chromeFile = dir.resolve("Bookmarks");
        // Tree: Bar holds folder Work with 11, then 12 and 13; Other is empty.
        Files.writeString(chromeFile, "{\"roots\":{\"bookmark_bar\":{\"id\":\"1\",\"name\":\"Bar\",\"type\":\"folder\",\"children\":["
                + "{\"id\":\"10\",\"name\":\"Work\",\"type\":\"folder\",\"children\":["
                + "{\"id\":\"11\",\"name\":\"Lucene docs\",\"type\":\"url\",\"url\":\"" + base + "/lucene\"}]},"
                + "{\"id\":\"12\",\"name\":\"Recipes\",\"type\":\"url\",\"url\":\"" + base + "/recipes\"},"
                + "{\"id\":\"13\",\"name\":\"Gone\",\"type\":\"url\",\"url\":\"" + base + "/missing\"}]},"
                + "\"other\":{\"id\":\"2\",\"name\":\"Other\",\"type\":\"folder\",\"children\":[]}}}");
        Path export = dir.resolve("export.html");
        // A browser's export, with DT and p left open.
        Files.writeString(export, "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n"
                + "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n<DL><p>\n"
                + "  <DT><H3>Work</H3>\n  <DL><p>\n    <DT><A HREF=\"" + base + "/alpha\">Alpha</A>\n  </DL><p>\n"
                + "  <DT><A HREF=\"" + base + "/beta\" ADD_DATE=\"1700000000\">Beta</A>\n"
                + "</DL><p>\n");
        // The JSON file is typed json, not chrome; BookmarkFiles searches both types alike.
        config = TestSupport.config(dir, "<BookmarkSources>"
                + "<Source type=\"json\" path=\"" + chromeFile + "\"/>"
                + "<Source type=\"html\" path=\"" + export + "\"/></BookmarkSources>");
    }

    @AfterEach
    void tearDown() {
        pages.stop(0);
    }

    /**
     * Returns only after TestSupport.awaitIndexed, so callers see a finished index.
     */
    private BookmarkIndexService indexed() throws Exception {
        BookmarkIndexService service = new BookmarkIndexService(config);
        service.rebuildIndex();
        TestSupport.awaitIndexed(service);
        return service;
    }

    private static List<Object> ids(List<Map<String, Object>> items) {
        return items.stream().map(item -> item.get("id")).toList();
    }

    @Test
    void rebuildDownloadsPagesAndFindsPageText() throws Exception {
        BookmarkIndexService service = new BookmarkIndexService(config);
        service.rebuildIndex();
        Map<String, Object> status = TestSupport.awaitIndexed(service);

        // Five is three links in the JSON file plus two in the export; four pages load and
        // /missing fails.
        assertEquals(5, status.get("total"));
        assertEquals(4, status.get("downloaded"));
        assertEquals(1, status.get("failedDownloads"));
        List<Map<String, Object>> hits = service.search("zebracorn", null, null, null);
        // zebracorn appears only in the body of /lucene, so this hit shows page text was indexed.
        assertEquals(List.of("11"), ids(hits));
        // The folder is the full path from the top folder, joined with a spaced slash.
        assertEquals("Bar / Work", hits.get(0).get("folder"));
        assertTrue(hits.get(0).get("snippet").toString().contains("zebracorn"));

        // The HTML export's link inside a DT folder comes once, in its folder.
        List<Map<String, Object>> alpha = service.search("alpha", null, null, null);
        assertEquals(1, alpha.size());
        assertEquals("Work", alpha.get(0).get("folder"));
    }

    @Test
    void syncOnLaunchAddsUpdatesAndRemoves() throws Exception {
        indexed();
        // Renaming 11 and swapping 13 for a new id 14 gives one of each change kind.
        String json = Files.readString(chromeFile)
                .replace("Lucene docs", "Lucene guide")
                .replace("{\"id\":\"13\",\"name\":\"Gone\"", "{\"id\":\"14\",\"name\":\"Fresh\"");
        Files.writeString(chromeFile, json);

        BookmarkIndexService restarted = new BookmarkIndexService(config);
        restarted.startOnLaunch();
        String message = TestSupport.awaitIndexed(restarted).get("message").toString();

        // The message has ApiError.getMessage form: the key, then the params map.
        assertTrue(message.startsWith("server.stats.synced"), message);
        assertTrue(message.contains("added=1, updated=1, removed=1"), message);
        assertEquals(List.of("11"), ids(restarted.search("guide", null, null, null)));
        // The document for 13 is gone.
        assertEquals(List.of(), restarted.search("gone", null, null, null));
    }

    @Test
    void searchFiltersAndPinnedFirst() throws Exception {
        BookmarkIndexService service = indexed();

        // Three: 11, 12 and 13 all sit under Bar; the export's two do not.
        assertEquals(3, service.search("", "Bar", null, null).size());
        // Two: 11 in Bar / Work and Alpha in the export's Work, so the lower-case filter still
        // matches both.
        assertEquals(2, service.search("", null, "work", null).size());
        // The exact folder path leaves only 11, not Alpha in the export's Work.
        assertEquals(List.of("11"), ids(service.search("", null, null, "Bar / Work")));

        // Pinning puts 12 ahead of the rest of an empty query's results and marks it pinned.
        service.togglePinned("12");
        List<Map<String, Object>> all = service.search("", null, null, null);
        assertEquals("12", all.get(0).get("id"));
        assertEquals(true, all.get(0).get("pinned"));
    }

    @Test
    void overviewCountsEachBookmarkOnce() throws Exception {
        Map<String, Object> overview = indexed().getOverview();

        assertEquals(5, overview.get("total"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> tree = (List<Map<String, Object>>) overview.get("folderTree");
        Map<String, Object> bar = tree.stream().filter(node -> "Bar".equals(node.get("name"))).findFirst().orElseThrow();
        // Three, since 11 in its Work subfolder counts toward Bar along with 12 and 13.
        assertEquals(3, bar.get("count"));
        Map<String, Object> work = tree.stream().filter(node -> "Work".equals(node.get("name"))).findFirst().orElseThrow();
        // Both Work nodes hold one link, so the count is 1 whichever one the stream finds first.
        assertEquals(1, work.get("count"));
    }

    @Test
    void moveAndDeleteChangeFileIndexAndPreferences() throws Exception {
        BookmarkIndexService service = indexed();

        // nope matches no bookmark, so it lands in errors while 12 and 13 still move.
        Map<String, Object> moved = service.moveBookmarks(List.of("12", "13", "nope"), "Bar / Work");
        assertEquals(List.of("12", "13"), moved.get("moved"));
        assertEquals("nope", ((List<Map<String, Object>>) moved.get("errors")).get(0).get("id"));
        // A backup named Bookmarks.bak appears beside the edited file.
        assertTrue(Files.isRegularFile(dir.resolve("Bookmarks.bak")));
        assertEquals("Bar / Work", service.search("recipes", null, null, null).get(0).get("folder"));
        // Page text survives the move: the moved document is still found by its page content.
        assertEquals(List.of("12"), ids(service.search("tomato", null, null, null)));
        // A target folder that does not exist fails the whole call with ServerException.
        assertThrows(ServerException.class, () -> service.moveBookmarks(List.of("11"), "Nowhere"));

        // Pinned first so the delete can be seen to drop 11 from the pinned list too.
        service.togglePinned("11");
        service.deleteBookmarks(List.of("11"));
        // The id is gone from the JSON file itself, not only from the index.
        assertFalse(Files.readString(chromeFile).contains("\"11\""));
        assertEquals(List.of(), service.search("zebracorn", null, null, null));
        assertEquals(List.of(), service.getUserInfo().get("pinned"));
    }

    @Test
    void recentVisitsSurviveRestart() throws Exception {
        // This instance records a visit and is dropped, so the next one must load it from the
        // saved preferences.
        new BookmarkIndexService(config).recordVisit("11", "Lucene docs", "http://a.example/");

        BookmarkIndexService restarted = new BookmarkIndexService(config);
        restarted.recordVisit("12", "Recipes", "http://b.example/");
        // Visiting 11 again moves it to the front instead of adding a duplicate, so two entries
        // remain with 11 first.
        restarted.recordVisit("11", "Lucene docs", "http://a.example/");

        List<?> recent = (List<?>) restarted.getUserInfo().get("recent");
        assertEquals(2, recent.size());
        assertEquals("11", ((RecentEntry) recent.get(0)).id);
    }
}
