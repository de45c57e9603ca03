/*
 * Starts the whole program on a daemon thread with a scratch config, then waits for the port file
 * it writes. It checks the page and two API answers, and checks that the server runs on while a
 * registered page is present and stops once that page unregisters.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void startServesPageAndApiUntilTheLastPageLeaves() throws Exception {
        Path scratch = Files.createTempDirectory(Path.of("").toAbsolutePath(), "main-test");
        // Port 0 lets the system pick any free port, which is why the test reads the real port
        // from the port file.
        TestSupport.config(scratch, "<HttpPort>0</HttpPort><ExitOnBrowserClose>1</ExitOnBrowserClose>");
        Files.createDirectories(AppPaths.getPublicDir());
        Files.copy(Path.of(System.getProperty("project.dir"), "public", "index.html"),
                AppPaths.getPublicDir().resolve("index.html"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Deleting it first means the polling loop below can only find a file written by this run.
        Files.deleteIfExists(AppPaths.getPortFile());

        Thread main = new Thread(() -> {
            try {
                Main.main(new String[0]);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // A daemon thread cannot keep the test JVM alive if the server never stops.
        main.setDaemon(true);
        main.start();
        // Waits at most 100 × 100 ms = 10 s; if the file never appears, the read below throws.
        for (int i = 0; i < 100 && !Files.exists(AppPaths.getPortFile()); i++) {
            Thread.sleep(100);
        }
        int port = Integer.parseInt(Files.readString(AppPaths.getPortFile()).trim());
        String client = UUID.randomUUID().toString();
        // Registering a client before the checks means the server counts one open page when its
        // monitor runs.
        TestSupport.post(port, "/api/presence", "{\"clientId\":\"" + client + "\",\"action\":\"register\"}");

        assertTrue(TestSupport.get(port, "/").body().contains("<title>Bookmark Search</title>"));
        assertEquals(200, TestSupport.get(port, "/api/status").statusCode());
        assertTrue(TestSupport.get(port, "/api/license").body().contains("\"state\":\"trial\""));

        // The monitor checks every 5 seconds: the page keeps the server up, its leaving stops it.
        Thread.sleep(6000);
        assertTrue(main.isAlive());
        TestSupport.post(port, "/api/presence", "{\"clientId\":\"" + client + "\",\"action\":\"unregister\"}");
        // Waits up to 15 s for shutdown; the assertion below fails if the thread is still running
        // after that.
        main.join(15000);
        assertFalse(main.isAlive());
    }
}
