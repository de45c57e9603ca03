/*
 * Runs a WebServer on a free port with a fresh config and licence manager, then drives the licence
 * API over HTTP. A new install is in trial; registration is answered first by a stub licence
 * server run as a separate Java process, then by nothing at that address; and a trial past its
 * term turns feature endpoints into 403. The licence server address comes from a system property,
 * which tearDown clears along with stopping the server.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The trial and the licence calls through the API, as the program joins them.
 */
class LicenseTest {
    private WebServer server;
    private int port;

    @BeforeEach
    void setUp() throws Exception {
        BookmarkConfig config = TestSupport.config(
                Files.createTempDirectory(Path.of("").toAbsolutePath(), "license-test"), "");
        LicenseManager licenses = new LicenseManager(config);
        // A null version, as when the jar manifest carries none.
        licenses.setVersion(null);
        server = new WebServer();
        // Port 0 binds a free port; no presence monitor is passed.
        port = server.start(0, AppPaths.getPublicDir().toString(), new BookmarkIndexService(config), licenses, null);
    }

    @AfterEach
    void tearDown() throws Exception {
        server.stop();
        System.clearProperty("bookmarksearch.licenseServer");
    }

    private JsonObject license() throws Exception {
        return JsonParser.parseString(TestSupport.get(port, "/api/license").body()).getAsJsonObject();
    }

    @Test
    void trialRunsWithDaysLeft() throws Exception {
        JsonObject license = license();

        assertEquals("trial", license.get("state").getAsString());
        assertTrue(license.get("featureAllowed").getAsBoolean());
        long days = license.get("daysRemaining").getAsLong();
        // A new trial has between 1 and 30 days left.
        assertTrue(days > 0 && days <= 30, "days left: " + days);
        // During the trial a feature endpoint answers 200.
        assertEquals(200, TestSupport.get(port, "/api/search?q=x").statusCode());
    }

    @Test
    void registrationIsRefusedByTheLicenseServer() throws Exception {
        int stubPort;
        // Binding port 0 finds a free port, which is released for the stub to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            stubPort = socket.getLocalPort();
        }
        // Runs the stub's source file directly with the current JDK's java launcher; project.dir
        // must be set for the path to resolve.
        Process stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of(System.getProperty("project.dir"), "stubs", "LicenseServerStub.java").toString(),
                String.valueOf(stubPort)).redirectErrorStream(true).start();
        try {
            // The stub's first output line is taken as the sign that it is ready.
            new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
            // Set only once the stub is up, so the register call goes to it.
            System.setProperty("bookmarksearch.licenseServer", "http://localhost:" + stubPort);

            JsonObject refused = TestSupport.post(port, "/api/license/register", "{\"key\":\"ABCD-1234\"}");
            assertEquals(false, refused.get("ok").getAsBoolean());
            assertEquals("license.invalid", refused.get("messageKey").getAsString());
            // A refused key leaves the state in trial.
            assertEquals("trial", license().get("state").getAsString());
        } finally {
            stub.destroy();
            stub.waitFor(5, TimeUnit.SECONDS);
        }

        // Nothing listens there any more.
        JsonObject offline = TestSupport.post(port, "/api/license/register", "{\"key\":\"ABCD-1234\"}");
        // No server at that address gives license.offline rather than license.invalid.
        assertEquals("license.offline", offline.get("messageKey").getAsString());

        JsonObject noKey = TestSupport.post(port, "/api/license/register", "{}");
        // A body without key gives a 400 whose error text is the getMessage form of
        // error.missingField.
        assertEquals(400, noKey.get("status").getAsInt());
        assertEquals("error.missingField {field=key}", noKey.get("error").getAsString());
    }

    @Test
    void expiredTrialGatesFeatures() throws Exception {
        // The trial's own file format: an AES key and the start date encrypted with it.
        Path dataDir = AppPaths.getDataDir();
        Files.createDirectories(dataDir);
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The start is set 40 days back, beyond the 30 days a new trial is shown to allow.
        String started = String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40));
        Files.write(dataDir.resolve(".bms.config.1"), key.getEncoded());
        Files.write(dataDir.resolve(".bms.config.2"), cipher.doFinal(started.getBytes()));
        try {
            // Once the trial is over, search answers 403 carrying the licenceRequired key.
            assertEquals(403, TestSupport.get(port, "/api/search?q=x").statusCode());
            assertTrue(TestSupport.get(port, "/api/search?q=x").body().contains("error.licenseRequired"));
            // Rebuilding the index is gated in the same way.
            assertEquals(403, TestSupport.post(port, "/api/rebuild", "").get("status").getAsInt());
            assertEquals("expired", license().get("state").getAsString());
        } finally {
            // The next check restores the trial from its copies in the home folder.
            Files.delete(dataDir.resolve(".bms.config.1"));
            Files.delete(dataDir.resolve(".bms.config.2"));
        }
    }
}
