package unnamed;

import java.util.List;

/**
 * What a browser scan found: the default browser's key and its Bookmarks files as sources.
 */
public final class BrowserScan {
    private final String defaultBrowser;
    private final List<BookmarkSource> sources;

    public BrowserScan(String defaultBrowser, List<BookmarkSource> sources) {
        this.defaultBrowser = defaultBrowser;
        this.sources = sources;
    }

    public String getDefaultBrowser() {
        return defaultBrowser;
    }

    public List<BookmarkSource> getSources() {
        return sources;
    }
}
