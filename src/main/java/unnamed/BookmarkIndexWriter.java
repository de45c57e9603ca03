/*
 * Turns imported bookmark entries into Lucene documents, fetching page text when downloading is
 * on, and keeps one document per bookmark id. indexAll imports every source, clears the index and
 * writes everything; indexChanged diffs the sources against the documents already in the index and
 * writes only new or changed entries, deleting ids no source still has. Both go through importAll
 * for deduplication and writeEntries for parallel fetching and writing, and report their counts in
 * an IndexStats. The writer stays open for the life of the instance.
 */
package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Writes bookmark documents into the Lucene index folder. Documents are keyed by their exact "id"
 * term, so writing an entry replaces the one with the same id. close() commits.
 */
public class BookmarkIndexWriter implements AutoCloseable {
    private final Directory directory;
    private final IndexWriter writer;

    @SneakyThrows
    public BookmarkIndexWriter(String indexDir) {
        this.directory = FSDirectory.open(Path.of(indexDir));
        // Lucene allows one open IndexWriter per directory through its write lock, so a second
        // writer on the same folder fails while this one is open.
        this.writer = new IndexWriter(directory, new IndexWriterConfig(new StandardAnalyzer()));
    }

    @SneakyThrows
    public static boolean indexExists(Path indexDir) {
        // A path that is not a folder returns false before Lucene is involved.
        if (!Files.isDirectory(indexDir)) {
            return false;
        }
        // The directory is opened only for this check and closed on return.
        try (Directory dir = FSDirectory.open(indexDir)) {
            return DirectoryReader.indexExists(dir);
        }
    }

    @SneakyThrows
    public void removeBookmark(String id) {
        // Deletes by exact id term; an unknown id deletes nothing.
        writer.deleteDocuments(new Term("id", id));
    }

    /**
     * The page text comes through PageFetcher as in indexing, so a cached page is read from the
     * content cache and not downloaded again.
     */
    @SneakyThrows
    public void addEntry(BookmarkEntry entry) {
        BookmarkConfig config = BookmarkConfig.getInstance();
        DownloadResult content = config.isDownloadContent()
                ? new PageFetcher(config).fetch(entry) : DownloadResult.empty();
        // updateDocument deletes any document with this id term and adds the new one as one
        // operation, so calling addEntry for an existing id acts as an edit.
        writer.updateDocument(new Term("id", entry.getId()), toDocument(entry, content));
    }

    /**
     * Replaces every document with the entries of all sources. The folder itself is kept, since
     * it also holds the user preferences.
     */
    @SneakyThrows
    public IndexStats indexAll(List<BookmarkSource> sources, BookmarkConfig config, ProgressListener listener) {
        // Applied to the live writer before the bulk write; a larger buffer means fewer flushes.
        writer.getConfig().setRAMBufferSizeMB(config.getRamBufferSizeMb());
        IndexStats stats = new IndexStats();
        // Imported before deleteAll, so an exception thrown while importing leaves the old
        // documents in place.
        List<BookmarkEntry> entries = importAll(sources, listener);
        // Drops every document but not the folder; the updateDocument calls that follow then
        // simply add.
        writer.deleteAll();
        writeEntries(entries, config, stats, listener);
        // Total is the deduplicated entry count, not the sum over sources.
        stats.setTotal(entries.size());
        return stats;
    }

    /**
     * Compares the sources with the indexed documents by id: new ones are added, those whose
     * title, url or folder changed are rewritten, and those in no source any more are deleted.
     * Pages are fetched only for the written entries.
     */
    @SneakyThrows
    public IndexStats indexChanged(List<BookmarkSource> sources, BookmarkConfig config, ProgressListener listener) {
        IndexStats stats = new IndexStats();
        List<BookmarkEntry> entries = importAll(sources, listener);
        Map<String, Bookmark> indexed = new HashMap<>();
        // A reader opened from the writer sees its uncommitted changes, so the diff runs against
        // the writer's current state; both are closed before any writing starts.
        try (DirectoryReader reader = DirectoryReader.open(writer);
             BookmarkSearcher searcher = new BookmarkSearcher(new IndexSearcher(reader), false, Integer.MAX_VALUE)) {
            for (Bookmark bookmark : searcher.listAll()) {
                indexed.put(bookmark.getId(), bookmark);
            }
        }

        int added = 0;
        List<BookmarkEntry> changed = new ArrayList<>();
        for (BookmarkEntry entry : entries) {
            // Removing each matched id leaves in the map only documents that no source still has,
            // which are deleted below.
            Bookmark old = indexed.remove(entry.getId());
            // Example: indexed 11, 12, 13 and sources with 11 renamed, 12 as is and a new 14 give
            // 14 added, 11 updated, 12 untouched and 13 removed.
            if (old == null) {
                added++;
                changed.add(entry);
            } else if (!Objects.equals(old.getTitle(), entry.getTitle())
                    || !Objects.equals(old.getUrl(), entry.getUrl())
                    || !Objects.equals(old.getFolder(), entry.getFolder())) {
                // Reached only when title, url or folder differ; a change in source or add date
                // alone leaves the document as it is.
                changed.add(entry);
            }
        }
        for (String id : indexed.keySet()) {
            removeBookmark(id);
        }

        // Pages are fetched only for these entries, so an unchanged bookmark keeps its old page
        // text.
        writeEntries(changed, config, stats, listener);
        stats.setAdded(added);
        // Example: two written entries of which one is new give updated 1.
        stats.setUpdated(changed.size() - added);
        // The map now holds exactly the ids deleted above.
        stats.setRemoved(indexed.size());
        stats.setTotal(entries.size());
        return stats;
    }

    /**
     * An id that comes twice is kept once, the first time it is met.
     */
    private List<BookmarkEntry> importAll(List<BookmarkSource> sources, ProgressListener listener) {
        BookmarkImporter importer = new BookmarkImporter();
        // LinkedHashMap keeps first-seen order, so entries are written in source order.
        Map<String, BookmarkEntry> entries = new LinkedHashMap<>();
        for (int i = 0; i < sources.size(); i++) {
            BookmarkSource source = sources.get(i);
            // Reports the sources finished so far, so the first call reports 0 of n.
            listener.onProgress(i, sources.size(), source.getDisplayName(), "index",
                    ApiError.of("server.importingSource", Map.of("source", source.getDisplayName())));
            for (BookmarkEntry entry : importer.importBookmarks(source)) {
                entries.putIfAbsent(entry.getId(), entry);
            }
        }
        return new ArrayList<>(entries.values());
    }

    /**
     * Up to FetchConcurrency pages are fetched at once; IndexWriter takes documents from several
     * threads.
     */
    private void writeEntries(List<BookmarkEntry> entries, BookmarkConfig config, IndexStats stats,
                              ProgressListener listener) throws Exception {
        // Null means downloading is off; each task then writes an empty result.
        PageFetcher fetcher = config.isDownloadContent() ? new PageFetcher(config) : null;
        // Shared by the pool threads, so each finished task gets a distinct progress number.
        AtomicInteger done = new AtomicInteger();
        // getFetchConcurrency must be at least 1, or newFixedThreadPool throws
        // IllegalArgumentException.
        ExecutorService pool = Executors.newFixedThreadPool(config.getFetchConcurrency());
        try {
            List<Future<Object>> tasks = new ArrayList<>();
            for (BookmarkEntry entry : entries) {
                tasks.add(pool.submit(() -> {
                    DownloadResult result = fetcher == null ? DownloadResult.empty() : fetcher.fetch(entry);
                    stats.record(result);
                    writer.updateDocument(new Term("id", entry.getId()), toDocument(entry, result));
                    // Counted when a task finishes, so progress numbers follow completion order,
                    // not list order, and the listener is called from pool threads.
                    int current = done.incrementAndGet();
                    listener.onProgress(current, entries.size(), entry.getTitle(), "index",
                            ApiError.of("server.indexingBookmarks", Map.of("current", current, "total", entries.size())));
                    return null;
                }));
            }
            // Waiting on each future in turn rethrows the first failure met as an
            // ExecutionException, which leaves this method.
            for (Future<Object> task : tasks) {
                task.get();
            }
        } finally {
            // After a failure this interrupts tasks still running; on success every task has
            // already finished.
            pool.shutdownNow();
        }
    }

    private static Document toDocument(BookmarkEntry entry, DownloadResult content) {
        Document doc = new Document();
        // StringField keeps the id as one untokenized term so Term lookups match exactly; the
        // TextFields are tokenized for search, and StoredFields are only returned, never searched.
        doc.add(new StringField("id", entry.getId(), Field.Store.YES));
        doc.add(new TextField("title", entry.getTitle(), Field.Store.YES));
        doc.add(new TextField("url", entry.getUrl(), Field.Store.YES));
        doc.add(new TextField("folder", entry.getFolder(), Field.Store.YES));
        doc.add(new TextField("source", entry.getSource(), Field.Store.YES));
        doc.add(new StoredField("addDate", String.valueOf(entry.getAddDate())));
        doc.add(new StoredField("snippet", content.getPreview()));
        doc.add(new StoredField("previewImage", content.getImageUrl()));
        // Indexed but not stored, so hits cannot return the page text; the stored snippet serves
        // for display instead.
        doc.add(new TextField("pageContent", content.getText(), Field.Store.NO));
        // One combined field holding title, url, folder and page text, for a search over all of
        // them at once.
        doc.add(new TextField("contents", String.join(" ",
                entry.getTitle(), entry.getUrl(), entry.getFolder(), content.getText()), Field.Store.NO));
        return doc;
    }

    @Override
    @SneakyThrows
    public void close() {
        // The writer is closed before the directory it writes to.
        writer.close();
        directory.close();
    }
}
