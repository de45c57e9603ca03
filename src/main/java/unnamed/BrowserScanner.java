/*
 * Detects the default browser and collects the Chrome and Edge bookmark files found on this
 * machine as enabled sources, narrowed to the default browser's file when asked.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class BrowserScanner {

    /**
     * With defaultOnly and a default of chrome or edge, only that browser's file is taken;
     * otherwise every Bookmarks file found.
     */
    public static BrowserScan scan(boolean defaultOnly) {
        String defaultBrowser = BrowserDetector.detectDefaultBrowser();
        // A default that is neither chrome nor edge falls back to taking every file found, even
        // with defaultOnly.
        boolean onlyDefault = defaultOnly && isBrowserSource(defaultBrowser);
        List<BookmarkSource> sources = new ArrayList<>();
        if (!onlyDefault || "chrome".equals(defaultBrowser)) {
            addFound(sources, "chrome", BookmarkImporter.findChromeBookmarksPath());
        }
        if (!onlyDefault || "edge".equals(defaultBrowser)) {
            addFound(sources, "edge", BookmarkImporter.findEdgeBookmarksPath());
        }
        return new BrowserScan(defaultBrowser, sources);
    }

    public static boolean isBrowserSource(String type) {
        return "chrome".equalsIgnoreCase(type) || "edge".equalsIgnoreCase(type);
    }

    /**
     * A missing or unreadable file counts as size 0 rather than throwing.
     */
    public static long sizeOf(Path path) {
        try {
            return Files.size(path);
        } catch (IOException ex) {
            return 0L;
        }
    }

    private static void addFound(List<BookmarkSource> sources, String type, String path) {
        // A blank path means no file was found, so nothing is added.
        if (!path.isBlank()) {
            sources.add(new BookmarkSource(type, path, true));
        }
    }
}
