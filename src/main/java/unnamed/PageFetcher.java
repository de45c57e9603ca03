/*
 * Turns a bookmark's http(s) URL into indexable plain text plus a representative image URL. fetch
 * tries a per-URL cache file first, then a hand-saved page under the manual folder, then an HTTP
 * download through a client whose proxy comes from ProxySettings. Downloaded pages are parsed with
 * jsoup into text and an image link, and both are written back to the cache. Cache and manual file
 * names all derive from cacheKey, so one URL maps to the same files on every call. buildResult
 * cuts text to the configured length and derives a 300-character preview.
 */
package unnamed;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class PageFetcher {
    /**
     * Matches runs of spaces, tabs and newlines so they collapse to one space.
     */
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

    private final Path cacheDir;
    private final Path manualDir;
    private final int timeoutSeconds;
    private final int maxBodyBytes;
    private final int maxTextLength;
    /**
     * Always true here; it gates both the cache read and the cache write in fetch.
     */
    private final boolean cacheEnabled;
    private final HttpClient client;

    public PageFetcher(BookmarkConfig config) {
        this.cacheDir = Path.of(config.getContentCacheDir());
        // Manual overrides live in a manual subfolder of the cache directory and are named by the
        // same key as cache files.
        this.manualDir = cacheDir.resolve("manual");
        this.timeoutSeconds = config.getFetchTimeoutSeconds();
        this.maxBodyBytes = config.getMaxDownloadBytes();
        this.maxTextLength = config.getMaxIndexChars();
        this.cacheEnabled = true;
        // The same seconds value bounds connecting here and each whole request in download. NORMAL
        // follows redirects except from https to http.
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(timeoutSeconds))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .proxy(ProxySettings.fromSettings(config).createProxySelector())
                .build();
    }

    /**
     * Checks run in a fixed order: local cache, then a manual override, then the network. The
     * manual override is checked again if the download fails. Anything other than an http(s) URL
     * returns empty without touching the disk.
     */
    public DownloadResult fetch(BookmarkEntry entry) {
        if (!isHttpUrl(entry.getUrl())) {
            return DownloadResult.empty();
        }
        Path textFile = cachePath(entry);
        Path imageFile = imagePath(entry);
        // A cached text file takes priority over a manual file, so a manual override added later
        // is ignored until the matching .txt in the cache directory is removed.
        if (cacheEnabled && Files.isRegularFile(textFile)) {
            // A read error here falls through to the manual override and the download instead of
            // failing the fetch.
            try {
                // The image file is optional, and it is only read when cached text exists.
                String imageUrl = Files.isRegularFile(imageFile)
                        ? Files.readString(imageFile, StandardCharsets.UTF_8).trim() : "";
                return buildResult(Files.readString(textFile, StandardCharsets.UTF_8), imageUrl, FetchSource.CACHE, "");
            } catch (IOException e) {
            }
        }
        DownloadResult manual = loadManualOverride(entry);
        // Only a manual result with content stops the download. An empty or failed one is thrown
        // away here.
        if (manual.hasContent()) {
            return manual;
        }

        try {
            // Non-2xx statuses, timeouts and connection errors all surface as exceptions from
            // download and land in the catch below.
            String html = download(entry.getUrl());
            String text = extractText(html);
            String imageUrl = findImageUrl(html, entry.getUrl());
            // A cache write failure keeps the fetched text; the page is downloaded again next time.
            // Empty text is still written, so a page with no text and no image then returns empty
            // from the cache on every later call.
            if (cacheEnabled) {
                try {
                    saveText(textFile, text);
                    saveImage(imageFile, imageUrl);
                } catch (IOException e) {
                }
            }
            return buildResult(text, imageUrl, FetchSource.DOWNLOAD, "");
        } catch (Exception e) {
            // A second manual check lets a page saved by hand stand in for a site that cannot be
            // reached. If it still has no content, the download error is reported.
            DownloadResult fallback = loadManualOverride(entry);
            if (fallback.hasContent()) {
                return fallback;
            }
            return DownloadResult.failed(failureMessage(entry.getUrl(), e));
        }
    }

    /**
     * Looks for <key>.txt, then .html, then .htm, and uses the first one that exists. A .txt file
     * is taken as plain text, so it never supplies an image. The HTML forms go through the same
     * extraction as a download, with relative image links resolved against the bookmark URL. A
     * read error yields a failed result, which fetch handles like a missing override.
     */
    private DownloadResult loadManualOverride(BookmarkEntry entry) {
        String key = cacheKey(entry.getUrl());
        Path html = manualDir.resolve(key + ".html");
        Path htm = manualDir.resolve(key + ".htm");
        Path txt = manualDir.resolve(key + ".txt");
        try {
            if (Files.isRegularFile(txt)) {
                return buildResult(Files.readString(txt, StandardCharsets.UTF_8), "", FetchSource.MANUAL, "");
            }
            if (Files.isRegularFile(html)) {
                String page = Files.readString(html, StandardCharsets.UTF_8);
                return buildResult(extractText(page), findImageUrl(page, entry.getUrl()), FetchSource.MANUAL, "");
            }
            if (Files.isRegularFile(htm)) {
                String page = Files.readString(htm, StandardCharsets.UTF_8);
                return buildResult(extractText(page), findImageUrl(page, entry.getUrl()), FetchSource.MANUAL, "");
            }
        } catch (IOException e) {
            return DownloadResult.failed("Manual override read failed: " + e.getMessage());
        }
        return DownloadResult.empty();
    }

    /**
     * Appends a hint that names the manual .html file this URL's key maps to, so the user knows
     * where to save the page by hand.
     */
    private String failureMessage(String url, Exception e) {
        return (e.getMessage() == null ? "Download failed" : e.getMessage())
                + ". If this site needs VPN, connect VPN or set ProxyHost/ProxyPort in config.xml, then rebuild. "
                + "Or save the page to content-cache/manual/"
                + cacheKey(url) + ".html";
    }

    /**
     * Builds the shared file name from the hash of the trimmed, lower-cased URL, printed as eight
     * hex digits. A negative hash such as -1 prints as ffffffff, so every key, the blank one
     * included, is exactly eight characters. URLs that differ only in case or surrounding spaces
     * share a key, and so do different URLs whose hashes collide.
     */
    public static String cacheKey(String url) {
        if (url == null || url.isBlank()) {
            return "00000000";
        }
        String normalized = url.trim().toLowerCase(Locale.ROOT);
        return String.format("%08x", normalized.hashCode());
    }

    public static boolean isHttpUrl(String url) {
        if (url == null || url.isBlank()) {
            return false;
        }
        try {
            URI uri = URI.create(url.trim());
            String scheme = uri.getScheme();
            if (scheme == null) {
                return false;
            }
            String s = scheme.toLowerCase(Locale.ROOT);
            return "http".equals(s) || "https".equals(s);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Returns the body decoded as text; the Accept header asks for HTML or plain text ahead of
     * other types.
     */
    private String download(String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url.trim()))
                .timeout(Duration.ofSeconds(timeoutSeconds))
                .header("User-Agent", "BookMarkSearch/1.0")
                .header("Accept", "text/html,application/xhtml+xml,text/plain;q=0.9,*/*;q=0.8")
                .GET()
                .build();

        HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
        // Anything outside 200-299 becomes an IOException such as "HTTP 404", which fetch turns
        // into the failure message.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("HTTP " + response.statusCode());
        }

        byte[] body = response.body();
        // The whole body is received first and only then cut to maxBodyBytes, so the limit bounds
        // what is decoded and parsed, not what is transferred.
        if (body.length > maxBodyBytes) {
            byte[] truncated = new byte[maxBodyBytes];
            System.arraycopy(body, 0, truncated, 0, maxBodyBytes);
            body = truncated;
        }

        // Charset order: the Content-Type header first, then a charset= in the page head, then
        // UTF-8.
        Charset charset = charsetFromHeader(response);
        if (charset == null) {
            charset = charsetFromHtml(body);
        }
        if (charset == null) {
            charset = StandardCharsets.UTF_8;
        }
        return new String(body, charset);
    }

    /**
     * Takes the text after charset= in the first Content-Type header, up to any semicolon. For
     * example, "text/html; charset=Shift_JIS; x=y" gives Shift_JIS. An unknown or illegal name
     * yields null rather than an error.
     */
    private Charset charsetFromHeader(HttpResponse<?> response) {
        return response.headers().firstValue("Content-Type")
                .flatMap(ct -> {
                    int idx = ct.toLowerCase(Locale.ROOT).indexOf("charset=");
                    if (idx < 0) {
                        return Optional.empty();
                    }
                    String name = ct.substring(idx + 8).trim();
                    int semi = name.indexOf(';');
                    if (semi >= 0) {
                        name = name.substring(0, semi).trim();
                    }
                    try {
                        return Optional.of(Charset.forName(name));
                    } catch (Exception e) {
                        return Optional.empty();
                    }
                })
                .orElse(null);
    }

    private Charset charsetFromHtml(byte[] body) {
        int len = Math.min(body.length, 4096);
        // Only the first 4096 bytes are scanned. They are decoded as ISO-8859-1 so each byte
        // becomes exactly one char, and an ASCII meta tag reads correctly whatever the page's real
        // encoding.
        String head = new String(body, 0, len, StandardCharsets.ISO_8859_1);
        int idx = head.toLowerCase(Locale.ROOT).indexOf("charset=");
        if (idx < 0) {
            return null;
        }
        int start = idx + 8;
        // Skips spaces and an opening quote, then takes letters, digits, '-' and '_' as the name,
        // so charset="utf-8"> gives utf-8. Any other first character leaves an empty name and
        // null.
        while (start < head.length() && (Character.isWhitespace(head.charAt(start))
                || head.charAt(start) == '"' || head.charAt(start) == '\'')) {
            start++;
        }
        int end = start;
        while (end < head.length() && (Character.isLetterOrDigit(head.charAt(end))
                || head.charAt(end) == '-' || head.charAt(end) == '_')) {
            end++;
        }
        if (start == end) {
            return null;
        }
        try {
            return Charset.forName(head.substring(start, end));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Puts the page title in front of the body text and collapses whitespace. Script, style,
     * noscript, svg and iframe elements are removed from the body first, so their content is not
     * indexed.
     */
    String extractText(String html) {
        if (html == null || html.isBlank()) {
            return "";
        }
        Document doc = Jsoup.parse(html);
        Element body = doc.body();
        // Without a body element, the whole document's text is used with no elements removed.
        if (body == null) {
            return normalizeWhitespace(doc.text());
        }
        body.select("script, style, noscript, svg, iframe").remove();
        String title = doc.title();
        String bodyText = body.text();
        String combined = title == null || title.isBlank() ? bodyText : title + " " + bodyText;
        return normalizeWhitespace(combined);
    }

    /**
     * Returns an absolute http(s) image URL or an empty string. Social-preview meta tags are tried
     * first, in the listed order, then img elements in document order. The page URL serves as
     * jsoup's base URI and as the base for resolveUrl.
     */
    String findImageUrl(String html, String pageUrl) {
        if (html == null || html.isBlank() || !isHttpUrl(pageUrl)) {
            return "";
        }
        Document doc = Jsoup.parse(html, pageUrl.trim());
        String[] metaSelectors = {
                "meta[property=og:image]",
                "meta[name=og:image]",
                "meta[property=og:image:url]",
                "meta[name=twitter:image]",
                "meta[property=twitter:image]",
                "meta[name=twitter:image:src]",
                "link[rel=image_src]"
        };
        for (String selector : metaSelectors) {
            Element element = doc.selectFirst(selector);
            if (element != null) {
                // Meta tags carry the URL in content and the link form carries it in href. A tag
                // whose value does not resolve moves on to the next selector.
                String raw = element.hasAttr("content") ? element.attr("content") : element.attr("href");
                String candidate = resolveUrl(raw, pageUrl);
                if (!candidate.isBlank()) {
                    return candidate;
                }
            }
        }
        for (Element img : doc.select("img[src], img[data-src]")) {
            // data-src wins over src when an image has both.
            String raw = img.hasAttr("data-src") ? img.attr("data-src") : img.attr("src");
            String candidate = resolveUrl(raw, pageUrl);
            if (!candidate.isBlank() && !isDecorativeImage(img, candidate)) {
                return candidate;
            }
        }
        return "";
    }

    private static String resolveUrl(String raw, String pageUrl) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String value = raw.trim();
        // Protocol-relative links are forced to https rather than taking the page's own scheme.
        if (value.startsWith("//")) {
            value = "https:" + value;
        }
        try {
            URI page = URI.create(pageUrl.trim());
            URI resolved = page.resolve(value);
            String scheme = resolved.getScheme();
            if (scheme == null) {
                return "";
            }
            String s = scheme.toLowerCase(Locale.ROOT);
            if (!"http".equals(s) && !"https".equals(s)) {
                return "";
            }
            return resolved.toString();
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    // true for icons, sprites, tracking pixels and images declared smaller than 80x80
    private static boolean isDecorativeImage(Element img, String url) {
        String lower = url.toLowerCase(Locale.ROOT);
        // These substring tests match anywhere in the URL, so any path containing "pixel" or
        // "sprite" is skipped as well.
        if (lower.contains("favicon") || lower.contains("sprite") || lower.contains("pixel")
                || lower.contains("1x1") || lower.endsWith(".svg") || lower.endsWith(".ico")) {
            return true;
        }
        String width = img.attr("width");
        String height = img.attr("height");
        // Size is only judged when both attributes exist, and only their digits are kept.
        // width="100px" height="60" reads as 100x60, so the image counts as decorative. A zero
        // size counts as not decorative, and a value with no digits such as "auto" fails parsing
        // and also counts as not decorative.
        if (!width.isBlank() && !height.isBlank()) {
            try {
                int w = Integer.parseInt(width.replaceAll("[^0-9]", ""));
                int h = Integer.parseInt(height.replaceAll("[^0-9]", ""));
                return !(w <= 0 || h <= 0 || (w >= 80 && h >= 80));
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    private String normalizeWhitespace(String text) {
        if (text == null) {
            return "";
        }
        return WHITESPACE_PATTERN.matcher(text.trim()).replaceAll(" ");
    }

    /**
     * Returns empty when there is neither text nor image. The indexed text is cut at
     * maxTextLength. The preview is the first 300 characters plus "...", so 1000 characters of
     * text give a 303-character preview, while 300 or fewer are kept whole.
     */
    private DownloadResult buildResult(String text, String imageUrl, FetchSource source, String message) {
        String normalized = normalizeWhitespace(text);
        String image = imageUrl == null ? "" : imageUrl.trim();
        if (normalized.isEmpty() && image.isBlank()) {
            return DownloadResult.empty();
        }
        String indexed = normalized.length() > maxTextLength
                ? normalized.substring(0, maxTextLength)
                : normalized;
        String preview = normalized.length() > 300
                ? normalized.substring(0, 300) + "..."
                : normalized;
        return new DownloadResult(indexed, preview, image, true, message, source);
    }

    /**
     * Cache files sit directly in cacheDir as <key>.txt and <key>.image, next to the manual
     * subfolder.
     */
    private Path cachePath(BookmarkEntry entry) {
        return cacheDir.resolve(cacheKey(entry.getUrl()) + ".txt");
    }

    private Path imagePath(BookmarkEntry entry) {
        return cacheDir.resolve(cacheKey(entry.getUrl()) + ".image");
    }

    private void saveText(Path file, String text) throws IOException {
        // Creates the cache directory on the first write.
        Files.createDirectories(cacheDir);
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    private void saveImage(Path file, String imageUrl) throws IOException {
        // Nothing is written for a blank image URL, so no .image file is created for that page.
        if (imageUrl == null || imageUrl.isBlank()) {
            return;
        }
        Files.createDirectories(cacheDir);
        Files.writeString(file, imageUrl, StandardCharsets.UTF_8);
    }
}
