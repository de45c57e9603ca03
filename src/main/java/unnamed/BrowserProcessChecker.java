/*
 * Tells whether the default browser is running by listing processes with the Windows tasklist
 * command, filtered by image name. Only the chrome and edge keys map to an image name, so every
 * other browser, including a null or blank key, reports false.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

final class BrowserProcessChecker {

    static boolean isRunning(DefaultBrowser browser) {
        if (browser == null) return false;

        String key = browser.getKey();
        if (key == null || key.isBlank()) return false;

        String imageName = switch (key.toLowerCase(Locale.ROOT)) {
            case "chrome" -> "chrome.exe";
            case "edge" -> "msedge.exe";
            default -> "";
        };

        if (imageName.isBlank()) return false;

        return isProcessRunning(imageName);
    }

    private static boolean isProcessRunning(String imageName) {
        ProcessBuilder builder = new ProcessBuilder(
                "tasklist",
                "/FI",
                "IMAGENAME eq " + imageName,
                "/NH"
        );

        builder.redirectErrorStream(true);

        try {
            Process process = builder.start();

            String output;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // Joins all output lines in lowercase. The result is true only if the image name
                // appears somewhere in that text.
                output = reader.lines().reduce("", (a, b) -> a + b).toLowerCase(Locale.ROOT);
            }

            // Waits at most 5 seconds and ignores the result, since the output has already been
            // read.
            process.waitFor(5, TimeUnit.SECONDS);

            return output.contains(imageName.toLowerCase(Locale.ROOT));
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so the calling thread can still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException ignored) {
            return false;
        }
    }
}
