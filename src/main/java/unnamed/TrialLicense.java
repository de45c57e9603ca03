/*
 * Counts down a 30-day trial from a start timestamp kept AES-encrypted in the app data directory:
 * the key sits in one file and the ciphertext in another. Backup copies, plus a marker file
 * holding providerUrl, sit in the user's home directory. If no readable start is found,
 * ensureTrialFiles either restores the files from the home copies or records now as a new start,
 * and then the read is repeated. initCipher must run first, because every encrypt and decrypt goes
 * through the shared cipher.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class TrialLicense {

    /**
     * A single shared Cipher that is re-initialised before each use. initCipher() must run first, and
     * calls must not overlap.
     */
    private static Cipher cipher;

    static void initCipher() {
        try {
            cipher = Cipher.getInstance("AES");
        } catch (Exception e) {
            throw new IllegalStateException("Failed to initialize trial security", e);
        }
    }

    static long remainingTrialDays(String providerUrl) {
        long startMillis = readTrialStartMillis(providerUrl);
        // toDays truncates, so 29.9 elapsed days give 1 day left and 45 days give -15; the result
        // goes negative after expiry.
        return 30 - TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - startMillis);
    }

    private static long readTrialStartMillis(String providerUrl) {
        String stored = readStoredStartDate();
        if (stored.isBlank()) {
            ensureTrialFiles(providerUrl);
            stored = readStoredStartDate();
        }
        // If even a fresh start cannot be read back, the trial counts from now, which gives 30.
        if (stored.isBlank()) {
            return System.currentTimeMillis();
        }
        // Decrypted text that is not a number throws NumberFormatException to the caller.
        return Long.parseLong(stored.trim());
    }

    // restores the trial files from the copies in the home directory, or starts a new trial and backs it up there
    private static void ensureTrialFiles(String providerUrl) {
        Path privateDir = licenseDir();
        Path keyFile = privateDir.resolve(".bms.config.1");
        Path dataFile = privateDir.resolve(".bms.config.2");
        Path markerFile = userHomeDir().resolve(".bmsq");
        Path shadowKeyFile = userHomeDir().resolve(".bms-t1");
        Path shadowDataFile = userHomeDir().resolve(".bms-t2");

        try {
            Files.createDirectories(privateDir);
            // The home copies are restored only when all three home files exist and the marker
            // text equals providerUrl. Otherwise a new start is written.
            if (Files.isRegularFile(markerFile) && providerUrl.equals(Files.readString(markerFile).trim())
                    && Files.isRegularFile(shadowKeyFile) && Files.isRegularFile(shadowDataFile)) {
                Files.copy(shadowKeyFile, keyFile, StandardCopyOption.REPLACE_EXISTING);
                Files.copy(shadowDataFile, dataFile, StandardCopyOption.REPLACE_EXISTING);
            } else {
                String now = String.valueOf(System.currentTimeMillis());

                writeEncryptedStartDate(now);
                Files.writeString(markerFile, providerUrl);
                // The copies are taken after the new files are written, so the home directory and
                // the data directory hold the same key and data.
                Files.copy(keyFile, shadowKeyFile, StandardCopyOption.REPLACE_EXISTING);
                Files.copy(dataFile, shadowDataFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to initialize trial period", e);
        }
    }

    private static void writeEncryptedStartDate(String startDate) throws IOException {

        try {
            // Each new start gets a freshly generated key, written to .bms.config.1, with the
            // ciphertext in .bms.config.2.
            SecretKey key = KeyGenerator.getInstance("AES").generateKey();
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(startDate.getBytes());

            Path d = licenseDir();
            Files.write(d.resolve(".bms.config.1"), key.getEncoded());
            Files.write(d.resolve(".bms.config.2"), encrypted);
        } catch (Exception e) {
            throw new IOException("Failed to encrypt trial start date", e);
        }

    }

    private static String readStoredStartDate() {
        Path dir = licenseDir();
        Path keyFile = dir.resolve(".bms.config.1");
        Path dataFile = dir.resolve(".bms.config.2");

        if (!Files.isRegularFile(keyFile) || !Files.isRegularFile(dataFile)) {
            return "";
        }

        // Any read or decryption error, such as a mismatched key, comes back as an empty string,
        // which sends the caller to ensureTrialFiles.
        try {
            byte[] keyBytes = Files.readAllBytes(keyFile);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            byte[] encrypted = Files.readAllBytes(dataFile);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return new String(cipher.doFinal(encrypted));
        } catch (Exception ignored) {
            return "";
        }
    }

    private static Path licenseDir() {
        AppPaths.ensureDataDir();
        return AppPaths.getDataDir();
    }

    private static Path userHomeDir() {
        String home = System.getProperty("user.home");
        // Without a usable home directory, the marker and the copies land in the data directory
        // beside the primary files.
        if (home == null || home.isBlank()) {
            return licenseDir();
        }
        return Path.of(home);
    }

}
