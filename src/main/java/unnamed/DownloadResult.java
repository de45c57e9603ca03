package unnamed;

/**
 * Immutable outcome of fetching one item: its text, a preview, an image URL, a content flag, a
 * message and the FetchSource it came from. The constructor turns each null string into "" and a
 * null source into FetchSource.NONE, so no getter returns null. empty() and failed() build the two
 * no-content cases, which differ only in the message and in a source of NONE versus FAILED.
 */
public class DownloadResult {
    private final String text;
    private final String preview;
    private final String imageUrl;
    /**
     * Passed in on its own rather than derived from text, so it can be false even when text is
     * non-empty.
     */
    private final boolean hasContent;
    private final String message;
    private final FetchSource source;

    public DownloadResult(
            String text,
            String preview,
            String imageUrl,
            boolean hasContent,
            String message,
            FetchSource source
    ) {
        this.text = text == null ? "" : text;
        this.preview = preview == null ? "" : preview;
        this.imageUrl = imageUrl == null ? "" : imageUrl;
        this.hasContent = hasContent;
        this.message = message == null ? "" : message;
        this.source = source == null ? FetchSource.NONE : source;
    }

    public static DownloadResult empty() {
        return new DownloadResult("", "", "", false, "", FetchSource.NONE);
    }

    public static DownloadResult failed(String message) {
        return new DownloadResult("", "", "", false, message, FetchSource.FAILED);
    }

    public String getText() {
        return text;
    }

    public String getPreview() {
        return preview;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean hasContent() {
        return hasContent;
    }

    public String getMessage() {
        return message;
    }

    public FetchSource getSource() {
        return source;
    }
}
