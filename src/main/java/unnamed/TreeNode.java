package unnamed;

import java.util.Map;
import java.util.TreeMap;

/**
 * Node of a name tree whose children are kept sorted and matched case-insensitively, so "Docs" and
 * "docs" share one child. count and size are mutable tallies left to callers.
 */
final class TreeNode {
    final String name;
    final String path;
    int count;
    int size;
    final Map<String, TreeNode> children = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    TreeNode(String name, String path) {
        this.name = name;
        this.path = path;
    }

    final TreeNode childOrCreate(String key, String childPath) {
        // A child that matches case-insensitively is returned as is, keeping its original name and
        // path; childPath is used only when a new node is created.
        return children.computeIfAbsent(
                key,
                k -> new TreeNode(key, childPath)
        );
    }
}
