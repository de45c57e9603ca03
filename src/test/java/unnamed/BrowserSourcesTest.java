/*
 * Checks where bookmark sources come from: a first start with no config file picks up the Chrome
 * file under LOCALAPPDATA and writes it into a new config, a saved default browser is read back,
 * and findBookmarkPath returns the file or the error key for each failing case.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class BrowserSourcesTest {

    @Test
    void firstStartWritesTheChromeFileFoundUnderLocalAppData() throws Exception {
        // Surefire points LOCALAPPDATA at a scratch folder; off Windows the name is one file name.
        Path chrome = Path.of(System.getenv("LOCALAPPDATA"), "Google\\Chrome\\User Data\\Default\\Bookmarks");
        // The parent folders are made so that a first start finds the file where Chrome keeps it.
        Files.createDirectories(chrome.getParent());
        Files.writeString(chrome, "{\"roots\":{}}");
        // Without a config file, load() acts as a first start.
        Files.deleteIfExists(AppPaths.getConfigFile());
        try {
            BookmarkConfig config = new BookmarkConfig();
            config.load();

            // assertEquals relies on BookmarkSource equality over type, path and the enabled flag.
            assertEquals(List.of(new BookmarkSource("chrome", chrome.toString(), true)), config.getActiveSources());
            assertTrue(Files.readString(AppPaths.getConfigFile())
                    .contains("<Source type=\"chrome\" path=\"" + chrome + "\""));
        } finally {
            Files.delete(chrome);
        }
    }

    @Test
    void savedDefaultBrowserIsLoadedWithDetectionOff() throws Exception {
        Path dir = Files.createTempDirectory(Path.of("").toAbsolutePath(), "browser-test");
        // The config text sets the browser directly.
        BookmarkConfig config = TestSupport.config(dir, "<DefaultBrowser>firefox</DefaultBrowser>");

        assertEquals("firefox", config.getDefaultBrowser().getKey());
    }

    @Test
    void findBookmarkPathNamesWhatIsMissing() throws Exception {
        Path dir = Files.createTempDirectory(Path.of("").toAbsolutePath(), "files-test");
        Path file = dir.resolve("Bookmarks");
        Files.writeString(file, "{\"roots\":{\"other\":{\"type\":\"folder\",\"name\":\"Other\",\"children\":["
                + "{\"id\":\"5\",\"type\":\"url\",\"name\":\"A\",\"url\":\"http://a.example/\"}]}}}");
        BookmarkSource present = new BookmarkSource("chrome", file.toString(), true);
        BookmarkSource missing = new BookmarkSource("json", dir.resolve("none").toString(), true);

        // The missing source comes first and is passed over, since its file does not exist.
        assertEquals(file, BookmarkFiles.findBookmarkPath(List.of(missing, present), "5"));
        assertEquals("error.noBookmarkSources", errorKey(() -> BookmarkFiles.findBookmarkPath(List.of(), "5")));
        // With only a file that does not exist, no file is seen, which gives noBookmarkFiles.
        assertEquals("error.noBookmarkFiles", errorKey(() -> BookmarkFiles.findBookmarkPath(List.of(missing), "5")));
        // The file exists but has no id 6, which gives the not-found key.
        assertEquals("error.bookmarkNotFoundInFiles", errorKey(() -> BookmarkFiles.findBookmarkPath(List.of(present), "6")));
    }

    /**
     * Returns the key of the thrown ServerException's payload; the test fails if nothing is
     * thrown.
     */
    private static String errorKey(Supplier<Path> call) {
        return assertThrows(ServerException.class, call::get).getPayload().getKey();
    }
}
