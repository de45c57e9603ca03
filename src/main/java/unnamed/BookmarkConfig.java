/*
 * Holds the application settings, read from and written to an XML file whose location AppPaths
 * picks, and keeps the list of bookmark sources to index. A single shared instance is created on
 * first use by loading the file. When no file exists, defaults are filled in, browsers are
 * detected and the result is written at once. Browser detection replaces the browser-type sources
 * with what BrowserScanner finds and keeps the others. Some getters clamp bad values to defaults,
 * and changes reach disk only when save is called.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class BookmarkConfig {
    private String indexDir = "bookmark-index";
    private int pageSize = 50;
    private int maxResults = 10_000;
    private boolean orOperator = false;
    private boolean autoDetectBrowsers = true;
    private boolean downloadContent = true;
    private String contentCacheDir = "content-cache";
    private int fetchTimeoutSeconds = 15;
    /**
     * One MiB, 1,048,576 bytes.
     */
    private int maxDownloadBytes = 1024 * 1024;
    private int maxIndexChars = 100_000;
    private boolean useSystemProxy = false;
    private String proxyType = "http";
    private String proxyHost = "";
    private int proxyPort = 0;
    private int httpPort = 8765;
    private boolean autoIndexOnStartup = true;
    private boolean useDefaultBrowserOnly = true;
    private boolean exitOnBrowserClose = true;
    private String defaultBrowser = "unknown";
    private String browserChoice = "none";
    private int fetchConcurrency = 12;
    private double ramBufferSizeMb = 128.0;
    /**
     * Order is kept for saving; getActiveSources drops disabled entries and path duplicates only
     * when reading.
     */
    private final List<BookmarkSource> bookmarkSources = new ArrayList<>();

    /**
     * Guarded by the class lock through getInstance.
     */
    private static BookmarkConfig instance;

    public static synchronized BookmarkConfig getInstance() {
        if (instance == null) {
            // Kept only once loaded, so a failed load is thrown again on the next call.
            BookmarkConfig config = new BookmarkConfig();
            config.load();
            instance = config;
        }
        return instance;
    }

    /**
     * Loading into an existing object overwrites each field found in the file and keeps the
     * current value for fields that are absent or blank, while the source list is rebuilt from
     * scratch.
     */
    public void load() {
        File file = AppPaths.getConfigFile().toFile();
        if (!file.isFile()) {
            // Packaged runs keep the index and content cache in the data folder as absolute paths;
            // otherwise the relative defaults stay.
            if (AppPaths.isPackaged()) {
                indexDir = AppPaths.getDataDir().resolve("index").toString();
                contentCacheDir = AppPaths.getDataDir().resolve("content-cache").toString();
            }
            autoDetectIfEnabled();
            save();
            return;
        }
        try {
            SAXReader reader = new SAXReader();
            // External entities are turned off so the config file cannot make the parser read
            // other files or URLs.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = reader.read(file);
            Element root = document.getRootElement();
            indexDir = readString(root, "IndexDir", indexDir);
            pageSize = readInt(root, "PageSize", pageSize);
            maxResults = readInt(root, "MaxResults", maxResults);
            // Flags are stored as integers and only 1 counts as true. Text that does not parse
            // falls back to the default given here, so "true" for OrOperator yields false while
            // "true" for AutoDetectBrowsers yields true.
            orOperator = readInt(root, "OrOperator", 0) == 1;
            autoDetectBrowsers = readInt(root, "AutoDetectBrowsers", 1) == 1;
            downloadContent = readInt(root, "DownloadContent", 1) == 1;
            contentCacheDir = readString(root, "ContentCacheDir", contentCacheDir);
            fetchTimeoutSeconds = readInt(root, "FetchTimeoutSeconds", fetchTimeoutSeconds);
            maxDownloadBytes = readInt(root, "MaxDownloadBytes", maxDownloadBytes);
            maxIndexChars = readInt(root, "MaxIndexChars", maxIndexChars);
            useSystemProxy = readInt(root, "UseSystemProxy", 0) == 1;
            proxyType = readString(root, "ProxyType", proxyType);
            proxyHost = readString(root, "ProxyHost", proxyHost);
            proxyPort = readInt(root, "ProxyPort", proxyPort);
            httpPort = readInt(root, "HttpPort", httpPort);
            autoIndexOnStartup = readInt(root, "AutoIndexOnStartup", 1) == 1;
            useDefaultBrowserOnly = readInt(root, "UseDefaultBrowserOnly", 1) == 1;
            exitOnBrowserClose = readInt(root, "ExitOnBrowserClose", 1) == 1;
            defaultBrowser = readString(root, "DefaultBrowser", defaultBrowser);
            browserChoice = readString(root, "c", browserChoice);
            // These two fall back to fixed defaults rather than to the current field values.
            fetchConcurrency = readInt(root, "FetchConcurrency", 12);
            ramBufferSizeMb = readDouble(root, "RamBufferSizeMB", 128.0);

            // Cleared first so that sources are replaced, not appended, when load runs again.
            bookmarkSources.clear();
            Element sources = root.element("BookmarkSources");
            if (sources != null) {
                for (Element src : sources.elements("Source")) {
                    String type = src.attributeValue("type");
                    String path = src.attributeValue("path");
                    // A missing enabled attribute means enabled; only "false" in any case disables
                    // a source.
                    boolean enabled = !"false".equalsIgnoreCase(src.attributeValue("enabled"));
                    // Entries lacking a type or with a blank path are dropped without notice.
                    if (type != null && path != null && !path.isBlank()) {
                        bookmarkSources.add(new BookmarkSource(type, path, enabled));
                    }
                }
            }
            // Sources detected here live only in memory; unlike the first-run branch, nothing is
            // saved.
            autoDetectIfEnabled();
        } catch (Exception ex) {
            // Covers parse errors and detection failures alike; getInstance does not keep the
            // object, so the next call tries again.
            throw new IllegalStateException("Failed to load config.xml", ex);
        }
    }

    public void save() {
        try {
            // Packaged runs need the data folder to exist before the file can be written there.
            AppPaths.ensureDataDir();
            Document document = DocumentHelper.createDocument();
            Element root = document.addElement("BookmarkSearch");
            root.addElement("IndexDir").setText(indexDir);
            root.addElement("PageSize").setText(String.valueOf(pageSize));
            root.addElement("MaxResults").setText(String.valueOf(maxResults));
            root.addElement("OrOperator").setText(orOperator ? "1" : "0");
            root.addElement("AutoDetectBrowsers").setText(autoDetectBrowsers ? "1" : "0");
            root.addElement("DownloadContent").setText(downloadContent ? "1" : "0");
            root.addElement("ContentCacheDir").setText(contentCacheDir);
            root.addElement("FetchTimeoutSeconds").setText(String.valueOf(fetchTimeoutSeconds));
            root.addElement("MaxDownloadBytes").setText(String.valueOf(maxDownloadBytes));
            root.addElement("MaxIndexChars").setText(String.valueOf(maxIndexChars));
            root.addElement("UseSystemProxy").setText(useSystemProxy ? "1" : "0");
            root.addElement("ProxyType").setText(proxyType);
            root.addElement("ProxyHost").setText(proxyHost);
            root.addElement("ProxyPort").setText(String.valueOf(proxyPort));
            root.addElement("HttpPort").setText(String.valueOf(httpPort));
            root.addElement("AutoIndexOnStartup").setText(autoIndexOnStartup ? "1" : "0");
            root.addElement("UseDefaultBrowserOnly").setText(useDefaultBrowserOnly ? "1" : "0");
            root.addElement("ExitOnBrowserClose").setText(exitOnBrowserClose ? "1" : "0");
            root.addElement("DefaultBrowser").setText(defaultBrowser);
            // A blank choice is stored as "none", the same value setBrowserChoice produces.
            root.addElement("c").setText(browserChoice == null || browserChoice.isBlank() ? "none" : browserChoice);
            root.addElement("FetchConcurrency").setText(String.valueOf(fetchConcurrency));
            root.addElement("RamBufferSizeMB").setText(String.valueOf(ramBufferSizeMb));

            Element sources = root.addElement("BookmarkSources");
            for (BookmarkSource source : bookmarkSources) {
                Element src = sources.addElement("Source");
                src.addAttribute("type", source.getType());
                src.addAttribute("path", source.getPath());
                src.addAttribute("enabled", source.isEnabled() ? "true" : "false");
            }

            Path configFile = AppPaths.getConfigFile();
            // A bare file name has no parent, so the directory step is skipped.
            if (configFile.getParent() != null) {
                Files.createDirectories(configFile.getParent());
            }
            try (BufferedWriter writer = Files.newBufferedWriter(configFile)) {
                XMLWriter xmlWriter = new XMLWriter(writer, OutputFormat.createPrettyPrint());
                xmlWriter.write(document);
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Failed to save config.xml", ex);
        }
    }

    private void autoDetectIfEnabled() {
        if (autoDetectBrowsers) {
            detectBrowsers();
        }
    }

    /**
     * When the scan finds nothing, the current sources are left untouched. Otherwise every source
     * whose type BrowserScanner counts as a browser is removed and the found ones are added as
     * enabled, while other sources stay.
     */
    public void detectBrowsers() {
        defaultBrowser = BrowserDetector.detectDefaultBrowser();
        BrowserScan scan = BrowserScanner.scan(useDefaultBrowserOnly);
        defaultBrowser = scan.getDefaultBrowser();
        List<BookmarkSource> found = scan.getSources();
        if (!found.isEmpty()) {
            bookmarkSources.removeIf(s -> BrowserScanner.isBrowserSource(s.getType()));
            for (BookmarkSource source : found) {
                addSource(source.getType(), source.getPath());
            }
        }
    }

    public DefaultBrowser getDefaultBrowser() {
        return new DefaultBrowser(defaultBrowser,
                BrowserDetector.displayName(defaultBrowser),
                useDefaultBrowserOnly);
    }

    /**
     * Skips blank paths and adds an enabled source unless an equal one is already listed.
     */
    private void addSource(String type, String path) {
        if (path == null || path.isBlank()) {
            return;
        }
        BookmarkSource source = new BookmarkSource(type, path, true);
        if (!bookmarkSources.contains(source)) {
            bookmarkSources.add(source);
        }
    }

    /**
     * Returns enabled sources and keeps only the first of any whose paths differ just in case, so
     * "C:\Bookmarks" and "c:\bookmarks" yield one entry. A disabled entry is skipped before its
     * path is recorded, so it does not hide a later enabled one with the same path.
     */
    public List<BookmarkSource> getActiveSources() {
        List<BookmarkSource> active = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (BookmarkSource source : bookmarkSources) {
            if (source.isEnabled() && seen.add(source.getPath().toLowerCase())) {
                active.add(source);
            }
        }
        return active;
    }

    /**
     * Unlike the private overload, this keeps the source's own enabled flag and does not check for
     * a blank path.
     */
    public void addSource(BookmarkSource source) {
        if (!bookmarkSources.contains(source)) {
            bookmarkSources.add(source);
        }
    }

    /**
     * Uses the trimmed text; a missing element or blank text gives the default.
     */
    private static String readString(Element root, String name, String defaultValue) {
        Element e = root.element(name);
        if (e == null || e.getTextTrim().isEmpty()) {
            return defaultValue;
        }
        return e.getTextTrim();
    }

    /**
     * Text that does not parse, such as "50 rows" or "1.5", also gives the default instead of
     * failing the load.
     */
    private static int readInt(Element root, String name, int defaultValue) {
        Element e = root.element(name);
        if (e == null || e.getTextTrim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(e.getTextTrim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    private static double readDouble(Element root, String name, double defaultValue) {
        Element e = root.element(name);
        if (e == null || e.getTextTrim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(e.getTextTrim());
        } catch (NumberFormatException ex) {
        	return defaultValue;
        }
    }

    public String getIndexDir() {
        return indexDir;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public boolean isOrOperator() {
        return orOperator;
    }

    public boolean isDownloadContent() {
        return downloadContent;
    }

    public String getContentCacheDir() {
        return contentCacheDir;
    }

    public int getFetchTimeoutSeconds() {
        return fetchTimeoutSeconds;
    }

    public int getMaxDownloadBytes() {
        return maxDownloadBytes;
    }

    public int getMaxIndexChars() {
        return maxIndexChars;
    }

    public boolean isUseSystemProxy() {
        return useSystemProxy;
    }

    public String getProxyType() {
        return proxyType;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public boolean isAutoIndexOnStartup() {
        return autoIndexOnStartup;
    }

    public boolean isExitOnBrowserClose() {
        return exitOnBrowserClose;
    }

    /**
     * Never returns null; an unset value reads as "none".
     */
    public String getBrowserChoice() {
        return browserChoice == null ? "none" : browserChoice.trim();
    }

    public void setBrowserChoice(String browserChoice) {
        this.browserChoice = browserChoice == null || browserChoice.isBlank() ? "none" : browserChoice.trim();
    }

    public int getFetchConcurrency() {
        // Zero or negative values from the file fall back to 12 here, while the stored value is
        // left as it is.
        return fetchConcurrency <= 0 ? 12 : fetchConcurrency;
    }

    public double getRamBufferSizeMb() {
        // Same rule as getFetchConcurrency, with 128 as the fallback.
        return ramBufferSizeMb <= 0 ? 128.0 : ramBufferSizeMb;
    }
}
