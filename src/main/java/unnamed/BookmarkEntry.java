/*
 * Holds the six fields of one imported bookmark, immutable once built; BookmarkIndexWriter turns
 * it into a document and compares it with indexed Bookmarks by id, title, url and folder.
 */
package unnamed;

/**
 * A bookmark as imported from a source file, before it is indexed.
 */
public class BookmarkEntry {
    /**
     * Key of the index document: writing an entry with the same id replaces the earlier one.
     */
    private final String id;
    private final String title;
    private final String url;
    private final String folder;
    private final String source;
    /**
     * Stored in the index as its decimal string.
     */
    private final long addDate;

    public BookmarkEntry(String id, String title, String url, String folder, String source, long addDate) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.folder = folder;
        this.source = source;
        this.addDate = addDate;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getFolder() {
        return folder;
    }

    public String getSource() {
        return source;
    }

    public long getAddDate() {
        return addDate;
    }
}
