package unnamed;

/**
 * Callback for progress updates, carrying the same values a ProgressInfo holds, in a different
 * order.
 */
public interface ProgressListener {
    void onProgress(
            int current,
            int total,
            String currentTitle,
            String phase,
            ApiError message
    );
}
