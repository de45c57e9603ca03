package unnamed;

/**
 * A bookmark as read back from the index, with its snippet and search score.
 */
public class Bookmark {
    private final String id;
    private final String title;
    private final String url;
    private final String folder;
    private final String source;
    private final long addDate;
    private final String snippet;
    private final String previewImage;
    private final float score;

    public Bookmark(String id, String title, String url, String folder, String source, long addDate,
                    String snippet, String previewImage, float score) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.folder = folder;
        this.source = source;
        this.addDate = addDate;
        this.snippet = snippet;
        this.previewImage = previewImage;
        this.score = score;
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

    public String getSnippet() {
        return snippet;
    }

    public String getPreviewImage() {
        return previewImage;
    }

    public float getScore() {
        return score;
    }
}
