/*
 * An immutable description of one bookmark file: its type, its path and an enabled flag, with a
 * null type or path stored as an empty string. Equality and hashing use only type and path, so two
 * sources that differ only in enabled are equal.
 */
package unnamed;

import java.util.Objects;

public class BookmarkSource {
    private final String type;
    private final String path;
    private final boolean enabled;

    public BookmarkSource(String type, String path, boolean enabled) {
        this.type = type == null ? "" : type;
        this.path = path == null ? "" : path;
        this.enabled = enabled;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Builds "type:fileName" from the last path segment after turning backslashes into slashes.
     * Example: type "chrome" with path "C:\x\Bookmarks" gives "chrome:Bookmarks". If the path ends
     * with a separator, the whole normalized path is kept.
     */
    public String getDisplayName() {
        String normalized = path.replace('\\', '/');
        int index = normalized.lastIndexOf('/');
        String file = index >= 0 && index < normalized.length() - 1
                ? normalized.substring(index + 1)
                : normalized;
        return type + ":" + file;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BookmarkSource)) return false;

        BookmarkSource source = (BookmarkSource) other;
        return Objects.equals(type, source.type)
                && Objects.equals(path, source.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, path);
    }
}
