/*
 * Carries one search hit: the imported fields of a BookmarkEntry plus what the index adds, the
 * stored page snippet, a preview image reference and the score, all fixed at construction and read
 * through getters only.
 */
package unnamed;

/**
 * A bookmark as read back from the index, with its snippet and search score.
 */
public class Bookmark extends BookmarkEntry {
    private final String snippet;
    private final String previewImage;
    private final float score;

    public Bookmark(String id, String title, String url, String folder, String source, long addDate,
                    String snippet, String previewImage, float score) {
        super(id, title, url, folder, source, addDate);
        this.snippet = snippet;
        this.previewImage = previewImage;
        this.score = score;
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
