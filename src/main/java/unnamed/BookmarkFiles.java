/*
 * Finds, among the configured sources, the bookmark file that holds a given id by reading each
 * existing JSON-type file whole as UTF-8 and handing its roots object to JsonBookmarks for the
 * search. Failure is reported through ServerException with a key that tells apart no sources, no
 * existing files and a missing id.
 */
package unnamed;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

public final class BookmarkFiles {
    /**
     * The source type is lower-cased before lookup, so a source typed Chrome is searched too.
     */
    private static final Set<String> JSON_TYPES = Set.of("chrome", "edge", "json");

    /**
     * Returns the JSON source file whose roots hold a url node with this id. Missing files are
     * passed over; other source types are never searched.
     */
    @SneakyThrows
    public static Path findBookmarkPath(List<BookmarkSource> sources, String id) {
        ErrorMapper.requireItems(sources, ApiError.of("error.noBookmarkSources"));
        // Decides between the two final error keys: no existing file at all versus files that lack
        // the id.
        boolean anyFile = false;
        for (BookmarkSource source : sources) {
            Path path = Path.of(source.getPath());
            if (!Files.isRegularFile(path)) {
                continue;
            }
            // Set before the type check, so an existing HTML source counts as a file even though
            // it is never searched.
            anyFile = true;
            if (!JSON_TYPES.contains(source.getType().toLowerCase(Locale.ROOT))) {
                continue;
            }
            // A file without a roots object is passed over rather than failing.
            JsonObject roots = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("roots");
            if (roots != null && JsonBookmarks.hasBookmarkInRoots(roots, id)) {
                return path;
            }
        }
        if (!anyFile) {
            throw new ServerException(ApiError.of("error.noBookmarkFiles"));
        }
        throw new ServerException(ApiError.of("error.bookmarkNotFoundInFiles", Map.of("id", id)));
    }
}
