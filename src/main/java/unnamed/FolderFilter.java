/*
 * Decides whether a bookmark belongs to a selected top-level folder by comparing the first " / "
 * segment of its folder path, ignoring case; a blank selection or "all" matches every bookmark.
 */
package unnamed;

public final class FolderFilter {

    public static boolean matchesFolder(String folder, Bookmark bookmark) {
        if (folder == null || folder.isBlank() || "all".equalsIgnoreCase(folder)) return true;

        String rootName = topFolderOf(bookmark.getFolder());
        return folder.equalsIgnoreCase(rootName);
    }

    /**
     * Example: "Work / Dev" gives "Work". A path without the spaced separator, such as "Work/Dev",
     * is returned whole and trimmed; null or blank gives "".
     */
    static String topFolderOf(String folderPath) {
        if (folderPath == null || folderPath.isBlank()) return "";
        int idx = folderPath.indexOf(" / ");
        return idx < 0 ? folderPath.trim() : folderPath.substring(0, idx).trim();
    }
}
