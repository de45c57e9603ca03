/*
 * Converts exceptions into ApiError values keyed by message codes and wraps them in response
 * bodies. A ServerException's payload passes through unchanged, so the require helpers, which
 * throw ServerException, deliver exactly the error they were given. Any other exception is reduced
 * to its innermost cause, whose trimmed message is matched against fixed texts and prefixes. The
 * text after a matched prefix becomes the error's argument, and anything unmatched falls back to
 * error.unknown.
 */
package unnamed;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ErrorMapper {

    public static ApiError toApiError(Throwable e) {
        // Only the outer exception is checked here; a ServerException that appears only as a
        // nested cause goes through the message matching below.
        if (e instanceof ServerException serverEx) {
            return serverEx.getPayload();
        }

        Throwable root = rootCause(e);
        String msg = root.getMessage() == null ? "" : root.getMessage().trim();

        // With no usable message, the root's simple class name, e.g. NullPointerException, becomes
        // the detail.
        if (msg.isEmpty()) {
            return ApiError.of("error.unknown", Map.of("detail", root.getClass().getSimpleName()));
        }

        // Validation texts are tried only for IllegalArgumentException; a null result falls
        // through to the bookmark texts, which any exception type may match.
        if (root instanceof IllegalArgumentException) {
            ApiError validation = mapValidationMessage(msg);
            if (validation != null) {
                return validation;
            }
        }

        ApiError bookmark = mapBookmarkMessage(msg);
        if (bookmark != null) {
            return bookmark;
        }

        return ApiError.of("error.unknown", Map.of("detail", msg));
    }

    public static Map<String, Object> buildErrorBody(String id, Throwable e) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", id);
        // The body keeps insertion order: id first, then error.
        body.put("error", toApiError(e).body());
        return body;
    }

    public static void requireText(String value, ApiError error) {
        if (value == null || value.isBlank()) {
            throw new ServerException(error);
        }
    }

    public static void requireItems(Collection<?> items, ApiError error) {
        if (items == null || items.isEmpty()) {
            throw new ServerException(error);
        }
    }

    // Follows the cause chain down to the innermost exception.
    private static Throwable rootCause(Throwable e) {
        Throwable current = e;
        // The self-reference check stops at an exception that names itself as its cause.
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    private static ApiError mapValidationMessage(String msg) {
        // For "Missing field: url" the field argument is "url"; the message was already trimmed,
        // so trailing spaces never reach it.
        if (msg.startsWith("Missing field: ")) {
            return ApiError.of("error.missingField", Map.of("field", msg.substring("Missing field: ".length())));
        }
        switch (msg) {
            case "No bookmarks selected":
                return ApiError.of("error.noBookmarksSelected");
            // The same text is matched in mapBookmarkMessage, so it yields this code for any
            // exception type.
            case "Target folder is required":
                return ApiError.of("error.targetFolderRequired");
            default:
                return null;
        }
    }

    private static ApiError mapBookmarkMessage(String msg) {
        if (msg.startsWith("Bookmark not found in index: ")) {
            return ApiError.of("error.bookmarkNotFoundInIndex", Map.of("id", msg.substring("Bookmark not found in index: ".length())));
        }
        if (msg.startsWith("Bookmark not found in browser file: ")) {
            return ApiError.of("error.bookmarkNotFoundInBrowser", Map.of("id", msg.substring("Bookmark not found in browser file: ".length())));
        }
        // This prefix differs from the "browser file: " one at the character after "file", so
        // neither prefix matches the other's messages.
        if (msg.startsWith("Bookmark not found in browser files: ")) {
            return ApiError.of("error.bookmarkNotFoundInFiles", Map.of("id", msg.substring("Bookmark not found in browser files: ".length())));
        }
        if (msg.startsWith("Could not determine bookmark source for: ")) {
            return ApiError.of("error.bookmarkSourceUnknown", Map.of("id", msg.substring("Could not determine bookmark source for: ".length())));
        }
        if (msg.startsWith("Target folder not found: ")) {
            return ApiError.of("error.targetFolderNotFound", Map.of("folder", msg.substring("Target folder not found: ".length())));
        }
        if (msg.startsWith("Bookmark file not found: ")) {
            return ApiError.of("error.bookmarkFileNotFound", Map.of("path", msg.substring("Bookmark file not found: ".length())));
        }
        if (msg.startsWith("Unsupported bookmark source type: ")) {
            return ApiError.of("error.unsupportedSourceType", Map.of("type", msg.substring("Unsupported bookmark source type: ".length())));
        }
        if (msg.startsWith("Failed to parse HTML bookmarks: ")) {
            return ApiError.of("error.parseHtmlBookmarks", Map.of("path", msg.substring("Failed to parse HTML bookmarks: ".length())));
        }
        // "HTTP 404" maps to status "404"; any root message starting with "HTTP " lands here.
        if (msg.startsWith("HTTP ")) {
            return ApiError.of("error.httpStatus", Map.of("status", msg.substring("HTTP ".length())));
        }
        switch (msg) {
            case "Bookmark id is required":
                return ApiError.of("error.bookmarkIdRequired");
            case "Target folder is required":
                return ApiError.of("error.targetFolderRequired");
            case "Invalid bookmark file: missing roots":
                return ApiError.of("error.invalidBookmarkFile");
            case "No bookmark sources configured":
                return ApiError.of("error.noBookmarkSources");
            case "No bookmark files available":
                return ApiError.of("error.noBookmarkFiles");
            case "Unknown API path":
                return ApiError.of("error.apiNotFound");
            // null makes toApiError fall back to error.unknown with the raw message.
            default:
                return null;
        }
    }
}
