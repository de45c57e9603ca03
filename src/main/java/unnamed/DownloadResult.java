package unnamed;

public class DownloadResult {
    private final String url;
    private final String title;
    private final String path;
    private final boolean vpnRequired;
    private final String message;
    private final FetchSource status;

    public DownloadResult(
            String url,
            String title,
            String path,
            boolean vpnRequired,
            String message,
            FetchSource status
    ) {
        this.url = url == null ? "" : url;
        this.title = title == null ? "" : title;
        this.path = path == null ? "" : path;
        this.vpnRequired = vpnRequired;
        this.message = message == null ? "" : message;
        this.status = status == null ? FetchSource.NONE : status;
    }

    public static DownloadResult empty() {
        return new DownloadResult("", "", "", false, "", FetchSource.NONE);
    }

    public static DownloadResult failed(String message) {
        return new DownloadResult("", "", "", false, message, FetchSource.FAILED);
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public boolean isVpnRequired() {
        return vpnRequired;
    }

    public String getMessage() {
        return message;
    }

    public FetchSource getStatus() {
        return status;
    }
}
