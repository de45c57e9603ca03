/*
 * Finds the user's default web browser on Windows by reading the http URL association's ProgId
 * with reg.exe, then maps it to a short key and maps keys to display names. On other systems
 * detection returns "unknown".
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class BrowserDetector {

    public static String detectDefaultBrowser() {
        if (!isWindows()) return "unknown";

        return browserKey(queryDefaultProgId());
    }

    /**
     * Matches the key ignoring case; an unrecognized key is returned as given.
     */
    public static String displayName(String browserKey) {
        if (browserKey == null) return "Unknown";
        return switch (browserKey.toLowerCase(Locale.ROOT)) {
            case "chrome" -> "Google Chrome";
            case "edge" -> "Microsoft Edge";
            case "firefox" -> "Mozilla Firefox";
            case "brave" -> "Brave";
            case "vivaldi" -> "Vivaldi";
            case "opera" -> "Opera";
            default -> browserKey;
        };
    }

    /**
     * Tests substrings of the lowercased ProgId in a fixed order, and the first match wins.
     * Example: "ChromeHTML" gives "chrome" and "MSEdgeHTM" gives "edge". Null, blank or unmatched
     * input gives "unknown".
     */
    static String browserKey(String progId) {
        if (progId == null || progId.isBlank()) return "unknown";
        String value = progId.toLowerCase(Locale.ROOT);

        if (value.contains("chrome")) return "chrome";
        if (value.contains("edge") || value.contains("msedge")) return "edge";
        if (value.contains("firefox")) return "firefox";
        if (value.contains("brave")) return "brave";
        if (value.contains("vivaldi")) return "vivaldi";
        if (value.contains("opera")) return "opera";

        return "unknown";
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * Waits at most 4 seconds for reg.exe and kills it on timeout. It then takes the last
     * whitespace-separated token on the first output line containing "ProgId", which is the value
     * column. It returns null on timeout, on any failure or when no such line exists.
     */
    private static String queryDefaultProgId() {
        Process process = null;
        try {
            process = new ProcessBuilder(
                    "reg", "query",
                    "HKCU\\Software\\Microsoft\\Windows\\Shell\\Associations\\UrlAssociations\\http\\UserChoice",
                    "/v", "ProgId"
            ).redirectErrorStream(true).start();

            if (!process.waitFor(4, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return null;
            }

            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            for (String line : output.split("\\R")) {
                String trimmed = line.trim();
                if (trimmed.contains("ProgId")) {
                    String[] parts = trimmed.split("\\s+");
                    if (parts.length > 0) return parts[parts.length - 1];
                }
            }
        } catch (Exception ignored) {
            if (process != null) process.destroyForcibly();
        }

        return null;
    }
}
