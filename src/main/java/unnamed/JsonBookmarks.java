/*
 * Edits a JSON bookmark file in place: it finds folders by their " / " joined name path, moves a
 * url bookmark into another folder, or deletes one. findFolderPath, moveBookmark and
 * deleteBookmark each validate their arguments, read the whole file into a Gson tree and locate
 * nodes under the roots object by depth-first search. The two editing operations change the tree
 * in memory and only then write it back. Writing refreshes the checksum, keeps a .bak copy of the
 * previous file and replaces the file through a temporary sibling. Failures surface as
 * ServerException carrying an ApiError key.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;

import lombok.SneakyThrows;

public final class JsonBookmarks {

    /**
     * Pretty printing makes the rewritten file indented.
     */
    private static final Gson gson =
            new GsonBuilder().setPrettyPrinting().create();

    /**
     * Returns the longest prefix of the target path that names an existing folder, dropping one
     * trailing segment at a time. Example: for "Bar / Dev / New" where only "Bar / Dev" exists,
     * the result is "Bar / Dev". If not even the first segment exists, the error names the
     * original, untrimmed target. Paths begin with the root's own name.
     */
    public static String findFolderPath(Path source, String targetFolder) {

        ErrorMapper.requireText(targetFolder, ApiError.of("error.targetFolderRequired"));

        requireRegularFile(source);

        JsonObject root = readBookmarkFile(source);

        JsonObject roots = getRoots(root);

        String folderPath = targetFolder.trim();

        // Walk up the " / " separated path until an existing folder is found
        while (!folderPath.isBlank()) {
            if (findFolderInRoots(roots, folderPath) != null) {
                return folderPath;
            }
            int index = folderPath.lastIndexOf(" / ");
            if (index < 0) {
                break;
            }
            // The cut part is trimmed again, so extra spaces around a separator do not stop the
            // match.
            folderPath = folderPath.substring(0, index).trim();
        }

        throw new ServerException(ApiError.of("error.targetFolderNotFound", Map.of("folder", targetFolder)));
    }

    /**
     * The target is located before anything is removed, so an unknown folder fails with the tree
     * untouched. The bookmark is then cut from wherever it sits and appended as the last child of
     * the target, which may be its own folder. targetFolder must match a full path exactly,
     * untrimmed. The file is written only after both lookups succeed.
     */
    public static void moveBookmark(Path source, String bookmarkId, String targetFolder) {

        ErrorMapper.requireText(bookmarkId, ApiError.of("error.bookmarkIdRequired"));
        ErrorMapper.requireText(targetFolder, ApiError.of("error.targetFolderRequired"));

        requireRegularFile(source);

        JsonObject root = readBookmarkFile(source);

        JsonObject roots = getRoots(root);

        JsonObject targetNode = findFolderInRoots(roots, targetFolder);

        if (targetNode == null) {
            throw new ServerException(ApiError.of("error.targetFolderNotFound", Map.of("folder", targetFolder)));
        }

        RemovedBookmark removed = extractBookmark(roots, bookmarkId);

        if (removed.getBookmark() == null) {
            throw new ServerException(ApiError.of("error.bookmarkNotFoundInBrowser", Map.of("id", bookmarkId)));
        }

        JsonArray targetChildren = targetNode.getAsJsonArray("children");

        // A folder node without a children array gets an empty one, so the append has a place to
        // go.
        if (targetChildren == null) {
            targetChildren = new JsonArray();
            targetNode.add("children", targetChildren);
        }

        targetChildren.add(removed.getBookmark());

        writeBookmarkFile(source, root);
    }

    /**
     * Only the first url node with that id, in depth-first order, is removed. The removal happens
     * in memory, and writeBookmarkFile makes it permanent.
     */
    public static void deleteBookmark(Path source, String bookmarkId) {

        ErrorMapper.requireText(bookmarkId, ApiError.of("error.bookmarkIdRequired"));

        requireRegularFile(source);

        JsonObject root = readBookmarkFile(source);

        JsonObject roots = getRoots(root);

        RemovedBookmark removed = extractBookmark(roots, bookmarkId);

        if (removed.getBookmark() == null) {
            throw new ServerException(ApiError.of("error.bookmarkNotFoundInBrowser", Map.of("id", bookmarkId)));
        }

        writeBookmarkFile(source, root);
    }

    /**
     * The whole file is parsed into memory; a top-level value that is not an object makes
     * getAsJsonObject throw.
     */
    @SneakyThrows
    private static JsonObject readBookmarkFile(Path source) {

        try (Reader reader = Files.newBufferedReader(source, StandardCharsets.UTF_8)) {

            return JsonParser.parseReader(new JsonReader(reader)).getAsJsonObject();
        }
    }

    private static void requireRegularFile(Path source) {

        if (!Files.isRegularFile(source)) {
            throw new ServerException(ApiError.of("error.bookmarkFileNotFound", Map.of("path", String.valueOf(source))));
        }
    }

    /**
     * A file without a roots object is rejected as invalid, whereas the importer returns an empty
     * list for it.
     */
    private static JsonObject getRoots(JsonObject root) {

        JsonObject roots = root.getAsJsonObject("roots");

        if (roots == null) {
            throw new ServerException(ApiError.of("error.invalidBookmarkFile"));
        }

        return roots;
    }

    /**
     * The checksum is recomputed from the edited tree, and version 1 is added only when the field
     * is absent. The old file is copied to name.bak, replacing any earlier backup, and the new
     * content goes to name.tmp, which is moved over the original atomically. A failure before the
     * move therefore leaves the original unchanged. Files.move throws if the file system cannot
     * move atomically.
     */
    @SneakyThrows
    private static void writeBookmarkFile(Path source, JsonObject root) {

        root.addProperty("checksum", BookmarkFingerprint.computeHash(root));

        if (!root.has("version")) {
            root.addProperty("version", 1);
        }

        Path backup = source.resolveSibling(source.getFileName() + ".bak");

        Files.copy(source, backup,
                StandardCopyOption.REPLACE_EXISTING);

        Path temp = source.resolveSibling(source.getFileName() + ".tmp");

        try (Writer writer =
                     Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {

            gson.toJson(root, writer);
        }

        Files.move(temp,
                source,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }


    /**
     * Works on an already parsed roots object and returns true if a url node at any depth has the
     * id. Unlike extractFromChildren it also tests the node it is given, so a url node placed
     * directly under roots is found.
     */
    public static boolean hasBookmarkInRoots(JsonObject roots, String bookmarkId) {
        for (Map.Entry<String, JsonElement> entry : roots.entrySet()) {
            if (entry.getValue().isJsonObject() && hasBookmarkInNode(entry.getValue().getAsJsonObject(), bookmarkId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasBookmarkInNode(JsonObject node, String bookmarkId) {
        if ("url".equals(getType(node)) && bookmarkId.equals(getString(node, "id"))) {
            return true;
        }
        JsonArray children = node.getAsJsonArray("children");
        if (children == null) {
            return false;
        }
        for (JsonElement child : children) {
            if (child.isJsonObject() && hasBookmarkInNode(child.getAsJsonObject(), bookmarkId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries each root in entry order and stops at the first removal. An empty RemovedBookmark,
     * whose getBookmark() is null, means no match.
     */
    private static RemovedBookmark extractBookmark(JsonObject roots, String bookmarkId) {
        for (Map.Entry<String, JsonElement> entry : roots.entrySet()) {
            if (entry.getValue().isJsonObject()) {
                RemovedBookmark removed = extractFromChildren(entry.getValue().getAsJsonObject(), bookmarkId);
                if (removed.getBookmark() != null) {
                    return removed;
                }
            }
        }
        return RemovedBookmark.empty();
    }

    /**
     * Depth-first: a child's whole subtree is searched before the next sibling, and only children
     * are tested, never the node passed in. The copy is taken before removal and returned with the
     * parent array and the index the bookmark held.
     */
    private static RemovedBookmark extractFromChildren(JsonObject node, String bookmarkId) {
        JsonArray children = node.getAsJsonArray("children");
        if (children == null) {
            return RemovedBookmark.empty();
        }
        for (int i = 0; i < children.size(); i++) {
            JsonElement child = children.get(i);
            if (!child.isJsonObject()) {
                continue;
            }
            JsonObject childObject = child.getAsJsonObject();
            if ("url".equals(getType(childObject)) && bookmarkId.equals(getString(childObject, "id"))) {
                JsonObject bookmark = childObject.deepCopy();
                children.remove(i);
                return new RemovedBookmark(bookmark, children, i);
            }
            RemovedBookmark removed = extractFromChildren(childObject, bookmarkId);
            if (removed.getBookmark() != null) {
                return removed;
            }
        }
        return RemovedBookmark.empty();
    }

    private static JsonObject findFolderInRoots(JsonObject roots, String folderPath) {
        for (Map.Entry<String, JsonElement> entry : roots.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject found = findFolderInNode(entry.getValue().getAsJsonObject(), "", folderPath);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Each folder's path is its parent's path plus its name, compared with folderPath exactly. A
     * non-folder node ends the search on that branch, so url nodes are never descended into. When
     * two folders share a path, the first in depth-first order wins.
     */
    private static JsonObject findFolderInNode(JsonObject node, String parentPath, String folderPath) {
        if (!isFolderType(getType(node))) {
            return null;
        }
        String name = getString(node, "name");
        String currentPath = parentPath.isBlank() ? name : parentPath + " / " + name;
        if (folderPath.equals(currentPath)) {
            return node;
        }
        JsonArray children = node.getAsJsonArray("children");
        if (children == null) {
            return null;
        }
        for (JsonElement child : children) {
            if (!child.isJsonObject()) {
                continue;
            }
            JsonObject found = findFolderInNode(child.getAsJsonObject(), currentPath, folderPath);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Type names match in any case, unlike the importer's exact comparison.
     */
    private static boolean isFolderType(String type) {
        if (type == null) {
            return false;
        }
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "folder", "bookmark_bar", "other", "mobile" -> true;
            default -> false;
        };
    }

    private static String getType(JsonObject node) {
        return getString(node, "type");
    }

    /**
     * A null node, a missing key and a JSON null all read as an empty string; getAsString throws
     * for an object or array value.
     */
    private static String getString(JsonObject node, String key) {
        if (node == null || !node.has(key) || node.get(key).isJsonNull()) {
            return "";
        }
        return node.get(key).getAsString();
    }
}
