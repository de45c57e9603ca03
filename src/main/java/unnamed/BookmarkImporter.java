/*
 * Reads a browser bookmark file and flattens it into a list of BookmarkEntry records, each
 * carrying its folder path as names joined by " / ". importBookmarks checks that the normalized
 * path is a regular file and picks a parser from the source type: JSON files go through
 * parseJsonBookmarks and collectJsonNode, and Netscape-style HTML goes through parseHtmlBookmarks
 * and collectHtmlNode. Both walks recurse depth-first, append to one shared list in document
 * order, and build each path from the parent's path plus the node's name. HTML entries, and JSON
 * entries without an id, get a name-based UUID from source, URL and folder, so re-importing the
 * same file yields the same ids. Two static helpers look for default browser bookmark files under
 * LOCALAPPDATA.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jsoup.Jsoup;
import org.jsoup.parser.ParseSettings;
import org.jsoup.parser.Parser;

public class BookmarkImporter {

    @SneakyThrows
    public List<BookmarkEntry> importBookmarks(BookmarkSource source) {
        Path path = PathUtil.normalize(Path.of(source.getPath()));

        if (!Files.isRegularFile(path)) {
            throw new IOException("Bookmark file not found: " + path);
        }

        // Lower-casing with Locale.ROOT makes the type case-insensitive, so "Chrome" and "HTML"
        // select the same parsers as their lower-case forms.
        String type = source.getType().toLowerCase(Locale.ROOT);
        return switch (type) {
            case "chrome", "edge", "json" -> parseJsonBookmarks(path, source.getDisplayName());
            case "html", "netscape" -> parseHtmlBookmarks(path, source.getDisplayName());
            default -> throw new IOException("Unsupported bookmark source type: " + type);
        };
    }

    /**
     * Reads the whole file as UTF-8 and expects a JSON object at the top; every value under roots
     * must also be an object, or getAsJsonObject throws. A file with no roots object gives an
     * empty list rather than an error. Each root is walked with an empty parent path, so the
     * root's own name becomes the first segment of every path beneath it.
     */
    @SneakyThrows
    public List<BookmarkEntry> parseJsonBookmarks(Path path, String source) {
        String json = Files.readString(path, StandardCharsets.UTF_8);
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonObject roots = root.getAsJsonObject("roots");
        List<BookmarkEntry> entries = new ArrayList<>();
        if (roots == null) {
            return entries;
        }

        for (Map.Entry<String, JsonElement> rootEntry : roots.entrySet()) {
            collectJsonNode(rootEntry.getValue().getAsJsonObject(), "", source, entries);
        }
        return entries;
    }

    /**
     * Depth-first walk of one node: url nodes become entries, the four folder-like types recurse
     * into their children, and any other type, or a node with no type, adds nothing. Example: a
     * root named Bar holding folder Dev holding url X gives X the folder "Bar / Dev".
     */
    private void collectJsonNode(JsonObject node, String parentPath, String source, List<BookmarkEntry> entries) {
        if (node == null) {
            return;
        }

        String name = getJsonString(node, "name");
        String type = getJsonString(node, "type");
        // A folder's path, handed to its children. A url node's own folder is parentPath; its
        // generated id still takes this path.
        String currentFolderPath = parentPath.isEmpty() ? name : parentPath + " / " + name;

        if ("url".equals(type)) {
            String url = getJsonString(node, "url");
            // A url node with a missing or empty url is dropped; the return below still runs, so
            // url nodes are never descended into.
            if (!url.isEmpty()) {
                long addDate = parseChromeDate(node.get("date_added"));
                String id = getJsonString(node, "id");
                // The browser's own id is kept when present. Otherwise two nodes with equal
                // source, url and path get the same generated id.
                if (id.isEmpty()) {
                    id = UUID.nameUUIDFromBytes((source + url + currentFolderPath).getBytes(StandardCharsets.UTF_8)).toString();
                }
                entries.add(new BookmarkEntry(id, name, url, parentPath, source, addDate));
            }
            return;
        }

        // Type names are compared exactly here, so a differently cased type is treated as unknown.
        // Children that are not JSON objects are skipped.
        if ("folder".equals(type) || "bookmark_bar".equals(type) || "other".equals(type) || "mobile".equals(type)) {
            JsonArray children = node.getAsJsonArray("children");
            if (children == null) {
                return;
            }
            for (JsonElement child : children) {
                if (child.isJsonObject()) {
                    collectJsonNode(child.getAsJsonObject(), currentFolderPath, source, entries);
                }
            }
        }
    }

    /**
     * Top-level links get an empty folder path, because collectHtmlNode starts from the body with
     * an empty path. A document without a body element gives an empty list.
     */
    @SneakyThrows
    public List<BookmarkEntry> parseHtmlBookmarks(Path path, String source) {
        SAXReader reader = new SAXReader();
        try {
            // Keep the parser from resolving external entities and DTDs
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            // A browser export is HTML, not XML (DT and p are left open), so jsoup parses it as a
            // browser would, keeping the names' case, and hands it on as XML. Every failure in
            // this block, parse errors included, is rethrown as IOException carrying the path.
            org.jsoup.nodes.Document html = Jsoup.parse(path.toFile(), null, "",
                    Parser.htmlParser().settings(ParseSettings.preserveCase));
            // XML syntax makes jsoup write void elements and attributes in a form that dom4j's XML
            // reader accepts.
            html.outputSettings().syntax(org.jsoup.nodes.Document.OutputSettings.Syntax.xml);
            Document document = reader.read(new StringReader(html.html()));

            List<BookmarkEntry> entries = new ArrayList<>();
            Element root = document.getRootElement();
            if (root == null) {
                return entries;
            }

            // Names keep the case they had in the file, so the body is tried as BODY and then
            // body; another spelling such as Body is not found and yields an empty list.
            Element body = root.element("BODY");
            if (body == null) {
                body = root.element("body");
            }
            if (body != null) {
                collectHtmlNode(body, "", source, entries);
            }
            return entries;
        } catch (Exception e) {
            throw new IOException("Failed to parse HTML bookmarks: " + path, e);
        }
    }

    /**
     * Walks one container's child elements with an explicit index, because a folder's H3 consumes
     * the DL that follows it. Tag names are upper-cased before comparison, so their case in the
     * file does not matter, but the attribute lookups use the exact names HREF and ADD_DATE.
     */
    private void collectHtmlNode(Element parent, String parentPath, String source, List<BookmarkEntry> entries) {
        List<Element> children = parent.elements();
        for (int i = 0; i < children.size(); i++) {
            Element child = children.get(i);
            String tagName = child.getName().toUpperCase(Locale.ROOT);

            if ("H3".equals(tagName)) {
                String folderName = child.getTextTrim();
                String folderPath = parentPath.isEmpty() ? folderName : parentPath + " / " + folderName;
                // The DL may be any later sibling, not only the next one, and siblings between the
                // H3 and that DL are skipped. Example: children [H3 "Dev", DL] at i=0 recurse into
                // the DL with path "Dev", i becomes 1, and the loop ends. An H3 with no later DL
                // adds nothing.
                Element nextDl = findNextDl(children, i + 1);
                if (nextDl != null) {
                    collectHtmlNode(nextDl, folderPath, source, entries);
                    // The folder's DL is read once, under the folder, and not again as a plain DL.
                    i = children.indexOf(nextDl);
                }
                continue;
            }

            if ("A".equals(tagName)) {
                String href = child.attributeValue("HREF");
                if (href == null || href.isBlank()) {
                    continue;
                }
                String title = child.getTextTrim();
                long addDate = parseAddDate(child.attributeValue("ADD_DATE"));
                // Unlike the JSON walk, the id always comes from source, href and the containing
                // folder path, so two identical links in the same folder get the same id.
                String id = UUID.nameUUIDFromBytes((source + href + parentPath).getBytes(StandardCharsets.UTF_8)).toString();
                entries.add(new BookmarkEntry(id, title, href, parentPath, source, addDate));
                continue;
            }

            // A DT wraps one H3 or A; a DL holds a folder's items.
            if ("DL".equals(tagName) || "DT".equals(tagName)) {
                collectHtmlNode(child, parentPath, source, entries);
            }
        }
    }

    /**
     * Returns the first DL at or after start, with its name matched in any case, or null if there
     * is none.
     */
    private Element findNextDl(List<Element> children, int start) {
        for (int i = start; i < children.size(); i++) {
            Element child = children.get(i);
            if ("DL".equalsIgnoreCase(child.getName())) {
                return child;
            }
        }
        return null;
    }

    /**
     * A missing key and a JSON null both read as an empty string; getAsString throws for an object
     * or array value.
     */
    private String getJsonString(JsonObject node, String key) {
        return node.has(key) && !node.get(key).isJsonNull() ? node.get(key).getAsString() : "";
    }

    /**
     * The value is a count of microseconds kept as a string. Dividing by 1000 gives milliseconds,
     * and subtracting the fixed offset moves them to the Unix epoch: 13300000000000000 becomes
     * 13300000000000, then 1655526400000. Missing, null or non-numeric values give 0.
     */
    private long parseChromeDate(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return 0L;
        }
        try {
            long chromeTime = Long.parseLong(value.getAsString());
            return (chromeTime / 1000L) - 11644473600000L;
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * ADD_DATE holds seconds, and multiplying by 1000 gives milliseconds, so "1700000000" becomes
     * 1700000000000. Blank or non-numeric text gives 0.
     */
    private long parseAddDate(String value) {
        if (value == null || value.isBlank()) {
            return 0L;
        }
        try {
            return Long.parseLong(value) * 1000L;
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Tries two profile locations in order and returns the absolute path of the first whose
     * normalized file BrowserScanner.sizeOf reports as larger than zero. An empty string means the
     * variable is unset or neither file qualifies.
     */
    public static String findChromeBookmarksPath() {
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData == null) {
            return "";
        }

        for (String suffix : new String[]{
                "Google\\Chrome\\User Data\\Default\\Bookmarks",
                "Google\\Chrome SxS\\User Data\\Default\\Bookmarks"
        }) {
            File file = PathUtil.normalize(new File(localAppData, suffix));
            if (file != null && BrowserScanner.sizeOf(file.toPath()) > 0) {
                return file.getAbsolutePath();
            }
        }
        return "";
    }

    /**
     * Checks only the Default profile and requires a regular file, with no size test and no
     * normalization. Returns an empty string when the variable is unset or the file is absent.
     */
    public static String findEdgeBookmarksPath() {
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData == null) {
            return "";
        }

        File file = new File(localAppData, "Microsoft\\Edge\\User Data\\Default\\Bookmarks");
        return file.isFile() ? file.getAbsolutePath() : "";
    }

}
