/*
 * Serves a JSON HTTP API by mapping the path after the servlet mapping to calls on the bookmark
 * index, the license manager and the presence monitor. GET routes read status, metadata, user
 * settings, license state and search results. POST routes first parse the whole request body as a
 * JSON object, then take their arguments from it through requireString, optString and readIds.
 * Most data-changing routes call checkLicense first and return as soon as it has written a 403.
 * Replies go out through writeJson or writeError, each of which sets status and content type and
 * then closes the writer; failures become 500 on GET and 400 on POST, with messages from
 * ErrorMapper.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApiServlet extends HttpServlet {
    /**
     * One Gson instance serializes every reply and is shared across request threads.
     */
    private static final Gson gson = new Gson();

    private final BookmarkIndexService index;
    private final LicenseManager licenses;
    /**
     * May be null; presenceUpdate then reports presence as disabled instead of failing.
     */
    private final ClientPresenceMonitor presence;

    public ApiServlet(BookmarkIndexService index, LicenseManager licenses, ClientPresenceMonitor presence) {
        this.index = index;
        this.licenses = licenses;
        this.presence = presence;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        // With no extra path, as for a request to the servlet root, the empty string matches no
        // case and falls to the 404 default.
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        try {
            switch (path) {
                case "/status":
                    writeJson(response, index.getStatus());
                    break;
                case "/meta":
                    writeJson(response, index.getOverview());
                    break;
                case "/user":
                    writeJson(response, index.getUserInfo());
                    break;
                case "/license":
                    writeJson(response, licenses.toStatusMap());
                    break;
                // The four filters come straight from query parameters, so any absent one reaches
                // search as null; the result is wrapped under "items".
                case "/search":
                    if (!checkLicense(response)) {
                        return;
                    }
                    writeJson(response, Map.of(
                            "items", index.search(
                                    request.getParameter("q"),
                                    request.getParameter("category"),
                                    request.getParameter("tag"),
                                    request.getParameter("folder"))));
                    break;
                default:
                    writeError(response, 404, ApiError.of("error.apiNotFound"));
            }
        }
        catch (Exception ex) {
            // Any exception from a service or from writing the reply becomes a 500 whose message
            // ErrorMapper derives from the exception.
            writeError(response, 500, ex);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        try {
            // A malformed or non-object body is a 400 like any other bad input. A blank body gives
            // an empty object, and required fields then fail.
            JsonObject body = readJsonBody(request);
            switch (path) {
                case "/license/register": {
                    Map<String, Object> result = licenses.activate(requireString(body, "key"));
                    // Boolean.TRUE.equals treats a missing, null or non-Boolean "ok" as failure,
                    // so the index is started only after a confirmed activation.
                    if (Boolean.TRUE.equals(result.get("ok"))) {
                        index.startOnLaunch();
                    }
                    writeJson(response, result);
                    break;
                }
                case "/license/revoke":
                    writeJson(response, licenses.checkOnline());
                    break;
                case "/rebuild":
                    if (!checkLicense(response)) {
                        return;
                    }
                    index.rebuildIndex();
                    writeJson(response, Map.of("ok", true));
                    break;
                case "/pin":
                    if (!checkLicense(response)) {
                        return;
                    }
                    index.togglePinned(requireString(body, "id"));
                    // The user info is read after the toggle, so the reply carries the new value.
                    writeJson(response, Map.of("ok", true, "user", index.getUserInfo()));
                    break;
                case "/read-later":
                    if (!checkLicense(response)) {
                        return;
                    }
                    index.toggleReadLater(requireString(body, "id"));
                    writeJson(response, Map.of("ok", true, "user", index.getUserInfo()));
                    break;
                case "/visit":
                    if (!checkLicense(response)) {
                        return;
                    }
                    index.recordVisit(
                            requireString(body, "id"),
                            optString(body, "title"),
                            optString(body, "url"));
                    writeJson(response, Map.of("ok", true, "user", index.getUserInfo()));
                    break;
                case "/theme":
                    if (!checkLicense(response)) {
                        return;
                    }
                    index.setTheme(requireString(body, "theme"));
                    writeJson(response, Map.of("ok", true, "user", index.getUserInfo()));
                    break;
                // The language and sidebar settings skip checkLicense, so they work without a
                // license.
                case "/language":
                    index.setLanguage(requireString(body, "language"));
                    writeJson(response, Map.of("ok", true, "user", index.getUserInfo()));
                    break;
                case "/sidebars":
                    // Boolean.parseBoolean is true only for "true" in any case; a JSON true
                    // arrives as the text "true", while "yes", "1" or false all give false.
                    index.setShowSidebars(Boolean.parseBoolean(requireString(body, "visible")));
                    writeJson(response, Map.of("ok", true, "user", index.getUserInfo()));
                    break;
                case "/move":
                    if (!checkLicense(response)) {
                        return;
                    }
                    // An empty id list is passed on as is; a missing "folder" throws before
                    // moveBookmarks is called and yields a 400.
                    writeJson(response, index.moveBookmarks(
                            readIds(body),
                            requireString(body, "folder")));
                    break;
                case "/delete":
                    if (!checkLicense(response)) {
                        return;
                    }
                    writeJson(response, index.deleteBookmarks(readIds(body)));
                    break;
                case "/presence":
                    writeJson(response, presenceUpdate(body));
                    break;
                default:
                    writeError(response, 404, ApiError.of("error.apiNotFound"));
            }
        }
        catch (Exception ex) {
            // Parse errors, missing fields and failures thrown by the services themselves all map
            // to 400 here.
            writeError(response, 400, ex);
        }
    }

    /**
     * Writes the 403 reply itself and returns false; callers must return at once, because the
     * response has already been written and closed.
     */
    private boolean checkLicense(HttpServletResponse response) {
        if (licenses.isFeatureAllowed()) {
            return true;
        }
        writeError(response, 403, ApiError.of("error.licenseRequired"));
        return false;
    }

    private Map<String, Object> presenceUpdate(JsonObject body) {
        // Without a monitor the reply reports zero clients and enabled false, and clientId is not
        // required.
        if (presence == null) {
            return Map.of("ok", true, "clients", 0, "enabled", false);
        }
        String id = requireString(body, "clientId");
        String action = optString(body, "action");
        // A missing, empty or whitespace-only action counts as a heartbeat.
        if (action.isBlank()) {
            action = "heartbeat";
        }
        // Each branch returns the client count reported by the monitor; an unrecognized action
        // such as "ping" also calls heartbeat.
        int count = switch (action) {
            case "register" -> presence.register(id);
            case "unregister" -> presence.unregister(id);
            case "heartbeat" -> presence.heartbeat(id);
            default -> presence.heartbeat(id);
        };
        return Map.of("ok", true, "clients", count, "enabled", true);
    }

    private JsonObject readJsonBody(HttpServletRequest request) {
        try {
            // Reads the whole body into memory and decodes it as UTF-8, whatever charset the
            // request declares.
            String text = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (text.isBlank()) {
                return new JsonObject();
            }
            return JsonParser.parseString(text).getAsJsonObject();
        }
        catch (IOException ex) {
           // Rethrown unchecked so that doPost's catch turns a read failure into a 400.
           throw sneakyThrow(ex);
        }
    }

    /**
     * Throws IllegalArgumentException for an absent key or a JSON null; numbers and booleans come
     * back as their text, so {"id": 7} gives "7".
     */
    private static String requireString(JsonObject body, String name) {
        if (!body.has(name) || body.get(name).isJsonNull()) {
            throw new IllegalArgumentException("Missing field: " + name);
        }
        return body.get(name).getAsString();
    }

    /**
     * Same lookup as requireString, but it answers "" where that would throw, so callers never see
     * null.
     */
    private static String optString(JsonObject body, String name) {
        if (!body.has(name) || body.get(name).isJsonNull()) {
            return "";
        }
        return body.get(name).getAsString();
    }

    /**
     * Collects ids from both an "ids" array and a single "id" field, array first:
     * {"ids":["a","b"],"id":"c"} gives [a, b, c]. Null array entries are skipped, a non-array
     * "ids" is ignored, duplicates are kept, and a body with neither field yields an empty list.
     */
    private static List<String> readIds(JsonObject body) {
        List<String> ids = new ArrayList<>();
        if (body.has("ids") && body.get("ids").isJsonArray()) {
            body.getAsJsonArray("ids").forEach(e -> {
                if (!e.isJsonNull()) {
                    ids.add(e.getAsString());
                }
            });
        }
        if (body.has("id") && !body.get("id").isJsonNull()) {
            ids.add(body.get("id").getAsString());
        }
        return ids;
    }

    /**
     * Always answers 200. Closing the writer through try-with-resources finishes the response, so
     * nothing can be added to it afterwards.
     */
    private static void writeJson(HttpServletResponse response, Object value) {
        try {
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            response.setContentType("application/json");
            response.setStatus(200);
            try (PrintWriter writer = response.getWriter()) {
                writer.write(gson.toJson(value));
            }
        }
        catch (IOException ex) {
        	throw sneakyThrow(ex);
        }
    }

    /**
     * Maps the exception to an ApiError, then writes it like any other error.
     */
    private static void writeError(HttpServletResponse response, int status, Exception ex) {
        writeError(response, status, ErrorMapper.toApiError(ex));
    }

    private static void writeError(HttpServletResponse response, int status, ApiError error) {
        try {
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            response.setContentType("application/json");
            response.setStatus(status);
            // The reply body is a single "error" field holding the ApiError message.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error", error.getMessage());
            try (PrintWriter writer = response.getWriter()) {
                writer.write(gson.toJson(body));
            }
        }
        catch (IOException ex) {
        	throw sneakyThrow(ex);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns. The RuntimeException return type only lets call sites write "throw
        // sneakyThrow(ex)" so the compiler sees the branch end, and T is inferred as
        // RuntimeException there, so the checked exception escapes undeclared.
        throw (T) thrown;
    }
}
