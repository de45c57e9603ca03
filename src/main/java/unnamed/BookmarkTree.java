/*
 * Turns a flat list of bookmarks into folder summaries returned as plain maps. buildFolderTree
 * builds a node tree from each folder path, counts each bookmark on its deepest node, and rolls
 * those counts up into subtree sizes before converting the tree to nested maps, so sumCounts must
 * run before sortedChildren and nodeToMap read size. countByTopFolder tallies only top-level
 * folders, with no tree.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class BookmarkTree {

    public static List<Map<String, Object>> buildFolderTree(List<Bookmark> bookmarks) {
        // The root has an empty name and path and is never emitted; its children become the
        // top-level entries.
        TreeNode root = new TreeNode("", "");

        for (Bookmark bookmark : bookmarks) {
            // Only the deepest node counts the bookmark. For "A / B", B gets count 1, and
            // sumCounts then gives A size 1.
            addPath(root, bookmark.getFolder());
        }

        for (TreeNode child : root.children.values()) {
            sumCounts(child);
        }

        List<Map<String, Object>> out = new ArrayList<>();
        for (TreeNode child : sortedChildren(root)) {
            out.add(nodeToMap(child));
        }
        return out;
    }

    public static List<Map<String, Object>> countByTopFolder(List<Bookmark> bookmarks) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Bookmark bookmark : bookmarks) {
            String folder = FolderFilter.topFolderOf(bookmark.getFolder());
            // Bookmarks whose top folder is blank are left out of the tally.
            if (folder.isBlank()) {
                continue;
            }
            counts.merge(folder, 1, Integer::sum);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        // The sort is stable, so folders with equal counts keep the order in which they were first
        // seen.
        counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(entry -> out.add(folderEntry(entry.getKey(), entry.getValue())));
        return out;
    }

    // Splits a "A / B / C" folder path and counts each bookmark on its deepest node.
    private static void addPath(TreeNode root, String folderPath) {
        if (folderPath == null || folderPath.isBlank()) {
            return;
        }
        // The separator needs whitespace on both sides, so "A/B" stays one folder named "A/B";
        // rebuilding path with " / " normalizes spacing, e.g. "Work  /  Projects" gets path "Work
        // / Projects".
        String[] parts = folderPath.split("\\s+/\\s+");
        TreeNode node = root;
        StringBuilder path = new StringBuilder();
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.isBlank()) {
                continue;
            }
            if (path.length() > 0) {
                path.append(" / ");
            }
            path.append(trimmed);
            node = node.childOrCreate(trimmed, path.toString());
        }
        // If every part was blank, node is still root, whose count is never output.
        node.count++;
    }

    // Stores the node's own count plus all descendants' counts in size.
    private static int sumCounts(TreeNode node) {
        int total = node.count;
        for (TreeNode child : node.children.values()) {
            total += sumCounts(child);
        }
        node.size = total;
        return total;
    }

    private static Map<String, Object> nodeToMap(TreeNode node) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", node.name);
        map.put("path", node.path);
        // count holds the subtree total rather than the node's own count: for folders "A", "A / B"
        // and "A / B", A shows 3 and B shows 2.
        map.put("count", node.size);

        List<Map<String, Object>> children = new ArrayList<>();
        for (TreeNode child : sortedChildren(node)) {
            children.add(nodeToMap(child));
        }
        map.put("children", children);
        return map;
    }

    private static Map<String, Object> folderEntry(String folder, int count) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", folder);
        map.put("path", folder);
        map.put("count", count);
        return map;
    }

    private static List<TreeNode> sortedChildren(TreeNode node) {
        // Larger subtrees come first; ties are ordered by lower-cased name using Locale.ROOT, so
        // the order does not depend on the default locale.
        return node.children.values().stream()
                .sorted(Comparator.comparingInt((TreeNode child) -> child.size).reversed()
                        .thenComparing(child -> child.name.toLowerCase(Locale.ROOT)))
                .toList();
    }
}
