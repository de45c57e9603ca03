/*
 * Serves bookmark search and dashboard data from a Lucene index, stores per-user preferences, and
 * runs indexing on a background daemon thread. Reads share one SearcherManager, opened lazily once
 * an index exists and refreshed on each later use. Every index write (move, delete or a finished
 * indexing run) closes it, so the next read reopens against the new index state. Indexing
 * publishes its state through atomics (busy, phase, progress, message, last stats), which
 * getStatus reads for polling clients. Moves and deletes look the bookmark up in the index, change
 * the browser's bookmark file, then update the index.
 */
package unnamed;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.FSDirectory;

public class BookmarkIndexService {
    private final BookmarkConfig config;
    private final UserPreferences preferences;

    /**
     * Stops two indexing runs from overlapping: startIndexing claims it with compareAndSet, and
     * the worker's finally block clears it.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * False from the moment a run starts until it ends, whether it succeeded, failed or found no
     * sources; it is also false before the first run.
     */
    private final AtomicBoolean indexingComplete = new AtomicBoolean(false);
    /**
     * Latest user-facing status text, replaced at each indexing step and read by getStatus.
     */
    private final AtomicReference<ApiError> message =
            new AtomicReference<>(ApiError.of("server.ready"));
    /**
     * Stats of the last indexing run that completed; null until one does, which getStatus treats
     * as zero failed downloads and omits the stats fields.
     */
    private final AtomicReference<IndexStats> indexResult = new AtomicReference<>();
    /**
     * Holds "idle", "discover", "index" or whatever phase name the writer's progress callback
     * passes in.
     */
    private final AtomicReference<String> phase = new AtomicReference<>("idle");
    private final AtomicReference<ProgressInfo> progress =
            new AtomicReference<>(ProgressInfo.initial());

    /**
     * Shared reader manager, read and changed only inside the synchronized open and close methods;
     * it is null after any index write until the next read reopens it.
     */
    private SearcherManager searcherManager;

    public BookmarkIndexService(BookmarkConfig config) {
        this.config = config;
        this.preferences = new UserPreferences(config.getIndexDir());
    }

    /**
     * Returns null when no index exists, and callers then open a one-off searcher on the index
     * directory. The first call opens the directory. Later calls run maybeRefresh so searches see
     * commits made since; a refresh failure is ignored and the previous searcher stays in use.
     */
    private synchronized SearcherManager openSearcherManager() {
        if (!isIndexReady()) return null;

        if (searcherManager == null) {
            Path indexPath = Path.of(config.getIndexDir());

            if (Files.isDirectory(indexPath)) {
                try {
                    FSDirectory dir = FSDirectory.open(indexPath);

                    if (DirectoryReader.indexExists(dir)) {
                        // A null factory makes Lucene use its default SearcherFactory.
                        searcherManager = new SearcherManager(dir, null);
                    }
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
            }
        } else {
            try {
                searcherManager.maybeRefresh();
            } catch (IOException ignored) {
            }
        }

        return searcherManager;
    }

    /**
     * Called after every index write. The field is cleared even if close fails, so the next read
     * always builds a fresh manager.
     */
    public synchronized void closeSearcherManager() {
        if (searcherManager != null) {
            try {
                searcherManager.close();
            } catch (IOException ignored) {
            }

            searcherManager = null;
        }
    }

    /**
     * Runs the query, marks each hit as pinned or read-later from preferences, then sorts pinned
     * hits first and each group by title, ignoring case. Example: hits "beta" (pinned), "alpha2",
     * "Alpha" come out as beta, Alpha, alpha2. An IOException is rethrown unchecked.
     */
    public List<Map<String, Object>> search(String query, String category, String tag, String folder) {
        try {
            if (!isIndexReady()) return List.of();

            SearcherManager sm = openSearcherManager();
            List<Bookmark> results;

            if (sm != null) {
                // The acquired searcher must be released in the finally block, or the manager can
                // never close readers that a refresh replaced.
                IndexSearcher searcher = sm.acquire();

                try (BookmarkSearcher bookmarkSearcher =
                             new BookmarkSearcher(searcher, config.isOrOperator(), config.getMaxResults())) {

                    results = bookmarkSearcher.search(query, category, tag, folder);
                } finally {
                    sm.release(searcher);
                }
            } else {
                try (BookmarkSearcher bookmarkSearcher =
                             new BookmarkSearcher(config.getIndexDir(), config.isOrOperator(), config.getMaxResults())) {

                    results = bookmarkSearcher.search(query, category, tag, folder);
                }
            }

            Set<String> pinnedIds = preferences.getPinned();
            Set<String> readLaterIds = preferences.getReadLater();
            List<Map<String, Object>> output = new ArrayList<>();

            for (Bookmark bookmark : results) {
                output.add(toBookmarkMap(
                        bookmark,
                        pinnedIds.contains(bookmark.getId()),
                        readLaterIds.contains(bookmark.getId())));
            }

            // Pinned items get sort key 0 and the rest get 1. String.valueOf turns a null title
            // into the text "null", so the title comparison never throws.
            output.sort(Comparator
                    .comparingInt((Map<String, Object> item) -> Boolean.TRUE.equals(item.get("pinned")) ? 0 : 1)
                    .thenComparing(item -> String.valueOf(item.get("title")).toLowerCase(Locale.ROOT)));

            return output;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Without an index it returns the same keys with empty values, so clients need no separate
     * shape; quickFilters then holds only the "all" entry with count 0.
     */
    public Map<String, Object> getOverview() {
        try {
            if (!isIndexReady()) {
                Map<String, Object> response = new LinkedHashMap<>();

                response.put("total", 0);
                response.put("folders", List.of());
                response.put("folderTree", List.of());
                response.put("popularTags", List.of());
                response.put("quickFilters", List.of(allFolderEntry(0)));
                response.put("indexReady", false);
                response.put("sources", getSourceInfo());

                DefaultBrowser browser = config.getDefaultBrowser();
                response.put("defaultBrowser", browser.getKey());
                response.put("defaultBrowserName", browser.getDisplayName());
                response.put("useDefaultBrowserOnly", browser.isDefaultOnly());

                return response;
            }

            SearcherManager sm = openSearcherManager();
            List<Bookmark> all;

            if (sm != null) {
                IndexSearcher searcher = sm.acquire();

                try (BookmarkSearcher bookmarkSearcher =
                             new BookmarkSearcher(searcher, config.isOrOperator(), config.getMaxResults())) {

                    all = bookmarkSearcher.listAll();
                } finally {
                    sm.release(searcher);
                }
            } else {
                try (BookmarkSearcher bookmarkSearcher =
                             new BookmarkSearcher(config.getIndexDir(), config.isOrOperator(), config.getMaxResults())) {

                    all = bookmarkSearcher.listAll();
                }
            }

            // Tags are the distinct folder-path segments from splitTags, counted once per
            // bookmark. For example, folders "Work / Dev" and "Work" give Work=2, Dev=1.
            Map<String, Integer> tagCounts = new HashMap<>();

            for (Bookmark bookmark : all) {
                for (String tag : splitTags(bookmark.getFolder())) {
                    tagCounts.merge(tag, 1, Integer::sum);
                }
            }

            // Keeps the 12 highest counts. Ties come out in HashMap iteration order, so their
            // order is unspecified.
            List<Map<String, Object>> popularTags = tagCounts.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(12)
                    .map(entry -> {
                        Map<String, Object> item = new LinkedHashMap<>();
                        item.put("name", entry.getKey());
                        item.put("count", entry.getValue());
                        return item;
                    })
                    .collect(Collectors.toList());

            List<Map<String, Object>> tree = BookmarkTree.buildFolderTree(all);
            List<Map<String, Object>> folders = BookmarkTree.countByTopFolder(all);

            Map<String, Object> response = new LinkedHashMap<>();

            response.put("total", all.size());
            response.put("folders", folders);
            response.put("folderTree", tree);
            response.put("popularTags", popularTags);
            response.put("quickFilters", buildQuickFilters(all.size(), folders));
            response.put("indexReady", isIndexReady());
            response.put("sources", getSourceInfo());

            DefaultBrowser browser = config.getDefaultBrowser();
            response.put("defaultBrowser", browser.getKey());
            response.put("defaultBrowserName", browser.getDisplayName());
            response.put("useDefaultBrowserOnly", browser.isDefaultOnly());

            return response;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public Map<String, Object> getUserInfo() {
        return preferences.toMap();
    }

    public void togglePinned(String id) {
        preferences.togglePinned(id);
    }

    public void toggleReadLater(String id) {
        preferences.toggleReadLater(id);
    }

    public void setTheme(String theme) {
        preferences.setTheme(theme);
    }

    public void setLanguage(String language) {
        preferences.setLanguage(language);
    }

    public void setShowSidebars(boolean showSidebars) {
        preferences.setShowSidebars(showSidebars);
    }

    public boolean isBusy() {
        return busy.get();
    }

    /**
     * The recent list needs only id, title and url, so every other Bookmark field is set empty or
     * zero.
     */
    public void recordVisit(String id, String title, String url) {
        preferences.addRecent(new Bookmark(
                id,
                title,
                url,
                "",
                "",
                0L,
                "",
                "",
                0.0f));
    }

    /**
     * Each non-blank id is trimmed and moved on its own, and a failure is collected into errors
     * without stopping the rest. It throws only when nothing moved and at least one id failed.
     * Example: three ids with one failing returns ok with two moved and one error. Ids that are
     * all blank return ok with both lists empty.
     */
    public Map<String, Object> moveBookmarks(List<String> ids, String newFolder) {
        ErrorMapper.requireItems(ids, ApiError.of("error.noBookmarksSelected"));
        ErrorMapper.requireText(newFolder, ApiError.of("error.targetFolderRequired"));

        List<String> moved = new ArrayList<>();
        List<Map<String, Object>> errors = new ArrayList<>();

        for (String id : ids) {
            if (id == null || id.isBlank()) continue;

            try {
                moveBookmark(id.trim(), newFolder.trim());
                moved.add(id.trim());
            } catch (Exception error) {
                errors.add(ErrorMapper.buildErrorBody(id.trim(), error));
            }
        }

        if (moved.isEmpty() && !errors.isEmpty()) {
            throw new ServerException(ApiError.of(
                    "error.operationsFailed",
                    Map.of("count", errors.size())));
        }

        Map<String, Object> response = new LinkedHashMap<>();

        response.put("ok", true);
        response.put("moved", moved);
        response.put("errors", errors);
        // browserUpdated is true when at least one bookmark file changed. browserRunning can only
        // be true for the chrome and edge keys.
        response.put("browserUpdated", !moved.isEmpty());
        response.put("browserRunning", BrowserProcessChecker.isRunning(config.getDefaultBrowser()));

        return response;
    }

    /**
     * Follows the same per-id pattern as moveBookmarks. The response also carries the user
     * preferences, because deleteBookmark removes each deleted id from them.
     */
    public Map<String, Object> deleteBookmarks(List<String> ids) {
        ErrorMapper.requireItems(ids, ApiError.of("error.noBookmarksSelected"));

        List<String> deleted = new ArrayList<>();
        List<Map<String, Object>> errors = new ArrayList<>();

        for (String id : ids) {
            if (id == null || id.isBlank()) continue;

            try {
                deleteBookmark(id.trim());
                deleted.add(id.trim());
            } catch (Exception error) {
                errors.add(ErrorMapper.buildErrorBody(id.trim(), error));
            }
        }

        if (deleted.isEmpty() && !errors.isEmpty()) {
            throw new ServerException(ApiError.of(
                    "error.operationsFailed",
                    Map.of("count", errors.size())));
        }

        Map<String, Object> response = new LinkedHashMap<>();

        response.put("ok", true);
        response.put("deleted", deleted);
        response.put("errors", errors);
        response.put("browserUpdated", !deleted.isEmpty());
        response.put("browserRunning", BrowserProcessChecker.isRunning(config.getDefaultBrowser()));
        response.put("user", preferences.toMap());

        return response;
    }

    /**
     * The steps run in this order: confirm the id is in the index, remove it from its source file,
     * remove it from the index, drop it from preferences, then close the searcher manager. If the
     * bookmark is already missing from the file or the browser, those two error keys are swallowed
     * so the index entry can still be removed. Any other file error aborts before the index is
     * touched.
     */
    private void deleteBookmark(String id) {
        Bookmark bookmark;

        try (BookmarkSearcher bookmarkSearcher =
                     new BookmarkSearcher(config.getIndexDir(), config.isOrOperator(), config.getMaxResults())) {

            bookmark = bookmarkSearcher.findById(id);
        }

        if (bookmark == null) {
            throw new ServerException(ApiError.of(
                    "error.bookmarkNotFoundInIndex",
                    Map.of("id", id)));
        }

        try {
            JsonBookmarks.deleteBookmark(BookmarkFiles.findBookmarkPath(config.getActiveSources(), id), id);
        } catch (ServerException error) {
            String key = error.getPayload().getKey();

            if (!"error.bookmarkNotFoundInFiles".equals(key)
                    && !"error.bookmarkNotFoundInBrowser".equals(key)) {
                throw error;
            }
        }

        try (BookmarkIndexWriter writer = new BookmarkIndexWriter(config.getIndexDir())) {
            writer.removeBookmark(id);
        }

        preferences.removeEverywhere(id);
        closeSearcherManager();
    }

    /**
     * Resolves the target folder to its path inside the source file and moves the bookmark there.
     * It then writes an index entry with the new folder path and the original id, title, url,
     * source and add date. The index is written only after the file move succeeds.
     */
    private void moveBookmark(String id, String newFolder) {
        Bookmark bookmark;

        try (BookmarkSearcher bookmarkSearcher =
                     new BookmarkSearcher(config.getIndexDir(), config.isOrOperator(), config.getMaxResults())) {

            bookmark = bookmarkSearcher.findById(id);
        }

        if (bookmark == null) {
            throw new ServerException(ApiError.of(
                    "error.bookmarkNotFoundInIndex",
                    Map.of("id", id)));
        }

        Path sourcePath = BookmarkFiles.findBookmarkPath(config.getActiveSources(), id);
        String folderPath = JsonBookmarks.findFolderPath(sourcePath, newFolder);

        JsonBookmarks.moveBookmark(sourcePath, id, folderPath);

        BookmarkEntry entry = new BookmarkEntry(
                bookmark.getId(),
                bookmark.getTitle(),
                bookmark.getUrl(),
                folderPath,
                bookmark.getSource(),
                bookmark.getAddDate());

        try (BookmarkIndexWriter writer = new BookmarkIndexWriter(config.getIndexDir())) {
            writer.addEntry(entry);
        }

        closeSearcherManager();
    }

    /**
     * Checks the disk on every call; nothing is cached.
     */
    public boolean isIndexReady() {
        return BookmarkIndexWriter.indexExists(Path.of(config.getIndexDir()));
    }

    public void rebuildIndex() {
        startIndexing(false, true);
    }

    /**
     * When auto-indexing is off, it builds an index only if none exists and no run is active. When
     * it is on, it rediscovers browsers first and then syncs.
     */
    public void startOnLaunch() {
        if (!config.isAutoIndexOnStartup()) {
            indexIfMissing();
            return;
        }

        startIndexing(true, false);
    }

    /**
     * If a run already holds busy, the method returns at once, so concurrent triggers are dropped
     * rather than queued. The phase, progress and message are set before the thread starts, so a
     * status poll right after this call already sees the run. The searcher manager is closed so no
     * reader stays open while the index is rewritten.
     */
    private void startIndexing(boolean discoverBrowser, boolean rebuild) {
        if (!busy.compareAndSet(false, true)) return;

        indexingComplete.set(false);

        phase.set(discoverBrowser ? "discover" : "index");

        progress.set(new ProgressInfo(
                0,
                0,
                ApiError.of("server.startingIndex"),
                "",
                phase.get()));

        message.set(ApiError.of("server.startingIndex"));

        closeSearcherManager();

        // Runs browser discovery only for launch runs, saving the detected config. It then chooses
        // a full index or an incremental indexChanged sync.
        Thread thread = new Thread(() -> {
            try {
                if (discoverBrowser) {
                    phase.set("discover");

                    progress.set(new ProgressInfo(
                            0,
                            0,
                            ApiError.of("server.scanningBrowserShort"),
                            "",
                            "discover"));

                    DefaultBrowser browser = config.getDefaultBrowser();
                    message.set(ApiError.of("server.scanningBrowser", Map.of("browser", browser.getDisplayName())));

                    config.detectBrowsers();
                    config.save();
                }

                List<BookmarkSource> sources = config.getActiveSources();

                // With no active sources the run ends early with a no-bookmarks message; the
                // finally block still clears busy.
                if (sources.isEmpty()) {
                    phase.set("idle");
                    progress.set(ProgressInfo.initial());

                    message.set(ApiError.of("server.noBookmarksFound"));
                    indexingComplete.set(true);

                    return;
                }

                phase.set("index");

                boolean indexExists = isIndexReady();
                // A rebuild request or a missing index forces a full index; otherwise only changes
                // are synced.
                boolean fullIndex = rebuild || !indexExists;

                try (BookmarkIndexWriter writer = new BookmarkIndexWriter(config.getIndexDir())) {
                    IndexStats stats;

                    if (fullIndex) {
                        progress.set(new ProgressInfo(
                                0,
                                0,
                                ApiError.of("server.sourcesFound", Map.of("count", sources.size())),
                                "",
                                "index"));

                        message.set(ApiError.of("server.sourcesFoundIndexing", Map.of("count", sources.size())));

                        // Each progress callback updates phase, progress and message together, so
                        // pollers see consistent step text.
                        stats = writer.indexAll(sources, config, (current, total, currentTitle, currentPhase, progressText) -> {
                            phase.set(currentPhase);
                            progress.set(new ProgressInfo(current, total, progressText, currentTitle, currentPhase));
                            message.set(progressText);
                        });
                    } else {
                        progress.set(new ProgressInfo(
                                0,
                                0,
                                ApiError.of("server.checkingChanges"),
                                "",
                                "index"));

                        message.set(ApiError.of("server.checkingNewBookmarks"));

                        stats = writer.indexChanged(sources, config, (current, total, currentTitle, currentPhase, progressText) -> {
                            phase.set(currentPhase);
                            progress.set(new ProgressInfo(current, total, progressText, currentTitle, currentPhase));
                            message.set(progressText);
                        });
                    }

                    indexResult.set(stats);
                    updateProgressMessage(stats, sources, fullIndex);
                    closeSearcherManager();
                }
            } catch (Exception e) {
                ApiError error = ErrorMapper.toApiError(e);

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("cause", error.getMessage());
                message.set(ApiError.of("server.indexFailed", params));
            } finally {
                phase.set("idle");
                progress.set(ProgressInfo.initial());
                busy.set(false);
                indexingComplete.set(true);
            }
        }, discoverBrowser ? "bookmark-startup" : "bookmark-rebuild");

        // A daemon thread, so the JVM can exit while indexing is still running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A total of zero produces a message naming the first source's profile. The download-failure
     * flag is true only when some downloads failed and content download is enabled. The wording
     * then depends on whether the run was incremental or full.
     */
    private void updateProgressMessage(IndexStats stats, List<BookmarkSource> sources, boolean fullIndex) {
        if (stats.getTotal() == 0) {
            message.set(noBookmarksMessage(sources));
            return;
        }

        boolean hasVpnIssue = stats.getFailed() > 0 && config.isDownloadContent();

        if (!fullIndex) {
            message.set(stats.toSyncedResult(hasVpnIssue));
            return;
        }

        message.set(stats.toIndexedResult(hasVpnIssue));
    }

    /**
     * Each field is read from its own atomic, so a snapshot taken during a run can mix values from
     * neighbouring steps.
     */
    public Map<String, Object> getStatus() {
        Map<String, Object> response = new LinkedHashMap<>();

        IndexStats stats = indexResult.get();
        int failedDownloads = stats == null ? 0 : stats.getFailed();

        response.put("busy", busy.get());
        response.put("indexingComplete", indexingComplete.get());
        response.put("phase", phase.get());
        response.put("message", message.get().getMessage());
        response.put("progress", progress.get().toMap());
        response.put("indexReady", isIndexReady());
        response.put("failedDownloads", failedDownloads);
        response.put("vpnRequired", failedDownloads > 0 && config.isDownloadContent());
        response.put("sources", getSourceInfo());

        DefaultBrowser browser = config.getDefaultBrowser();
        response.put("defaultBrowser", browser.getKey());
        response.put("defaultBrowserName", browser.getDisplayName());
        response.put("useDefaultBrowserOnly", browser.isDefaultOnly());

        if (stats != null) {
            response.put("stats", stats.toIndexedResult(failedDownloads > 0 && config.isDownloadContent()).getMessage());
            response.put("total", stats.getTotal());
            response.put("downloaded", stats.getDownloaded());
        }

        return response;
    }

    public void indexIfMissing() {
        if (isIndexReady()) return;
        if (busy.get()) return;

        rebuildIndex();
    }

    /**
     * Uses the profile name from the first source's path, or the whole path when no name can be
     * taken from it.
     */
    private ApiError noBookmarksMessage(List<BookmarkSource> sources) {
        if (sources.isEmpty()) {
            return ApiError.of("server.noBookmarkFile");
        }

        BookmarkSource first = sources.get(0);
        String profileName = profileNameOf(first.getPath());

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("profile", profileName.isBlank() ? first.getPath() : profileName);

        return ApiError.of("server.noBookmarksInProfile", params);
    }

    /**
     * Takes the part after "/User Data/" and strips a trailing "/Bookmarks" or
     * "/AccountBookmarks". Example: "C:\Apps\Browser\User Data\Profile 1\Bookmarks" gives "Profile
     * 1". Paths without that segment are returned unchanged.
     */
    private static String profileNameOf(String bookmarksPath) {
        if (bookmarksPath == null || bookmarksPath.isBlank()) return "";

        String path = bookmarksPath.replace('\\', '/');
        int userData = path.indexOf("/User Data/");

        if (userData < 0) return bookmarksPath;

        String name = path.substring(userData + "/User Data/".length());

        if (name.endsWith("/Bookmarks")) {
            name = name.substring(0, name.length() - "/Bookmarks".length());
        } else if (name.endsWith("/AccountBookmarks")) {
            name = name.substring(0, name.length() - "/AccountBookmarks".length());
        }

        return name.isBlank() ? bookmarksPath : name;
    }

    private static Map<String, Object> allFolderEntry(int total) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("name", "all");
        item.put("count", total);
        return item;
    }

    /**
     * The "all" entry comes first, followed by up to 8 folders in their given order, so there are
     * at most 9 filters.
     */
    private static List<Map<String, Object>> buildQuickFilters(int total, List<Map<String, Object>> folders) {
        List<Map<String, Object>> filters = new ArrayList<>();

        filters.add(allFolderEntry(total));

        int limit = Math.min(8, folders.size());
        for (int i = 0; i < limit; i++) {
            // Adds the same map objects held in folders, so the response's "folders" and
            // "quickFilters" share these entries.
            filters.add(folders.get(i));
        }

        return filters;
    }

    /**
     * Lists type, path and display name for each active source, in config order.
     */
    private List<Map<String, Object>> getSourceInfo() {
        List<Map<String, Object>> list = new ArrayList<>();

        for (BookmarkSource source : config.getActiveSources()) {
            Map<String, Object> item = new LinkedHashMap<>();

            item.put("type", source.getType());
            item.put("path", source.getPath());
            item.put("name", source.getDisplayName());

            list.add(item);
        }

        return list;
    }

    /**
     * Tags are taken from the folder path with the same rule getOverview uses to count popular
     * tags.
     */
    private Map<String, Object> toBookmarkMap(Bookmark bookmark, boolean pinned, boolean readLater) {
        Map<String, Object> map = new LinkedHashMap<>();

        map.put("id", bookmark.getId());
        map.put("title", bookmark.getTitle());
        map.put("url", bookmark.getUrl());
        map.put("folder", bookmark.getFolder());
        map.put("source", bookmark.getSource());
        map.put("snippet", bookmark.getSnippet());
        map.put("previewImage", bookmark.getPreviewImage());
        map.put("tags", splitTags(bookmark.getFolder()));
        map.put("favicon", faviconUrl(bookmark.getUrl()));
        map.put("pinned", pinned);
        map.put("readLater", readLater);
        map.put("addDate", bookmark.getAddDate());

        return map;
    }

    public static String faviconUrl(String url) {
        try {
            String host = URI.create(url.trim()).getHost();
            if (host == null || host.isBlank()) return "";

            return "https://www.google.com/s2/favicons?domain=" + host + "&sz=64";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Splits only on slashes with whitespace on both sides, drops blank segments and segments
     * longer than 32 characters, and removes duplicates in first-seen order. Example: "Work / Dev
     * / Work" gives [Work, Dev], while "a/b" stays one tag.
     */
    private static List<String> splitTags(String folder) {
        if (folder == null || folder.isBlank()) return List.of();

        Set<String> tags = new LinkedHashSet<>();
        String[] parts = folder.split("\\s+/\\s+");

        for (String part : parts) {
            String tag = part.trim();

            if (!tag.isBlank() && tag.length() <= 32) {
                tags.add(tag);
            }
        }

        return new ArrayList<>(tags);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns; the RuntimeException return type lets callers write "throw
        // sneakyThrow(e)" so the compiler treats that branch as ending.
        throw (T) thrown;
    }
}
