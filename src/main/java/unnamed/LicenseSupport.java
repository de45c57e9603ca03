package unnamed;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Binds a license key to this machine and app version through a certificate file in the data
 * directory, and calls the license server for checks and unregistration. register writes
 * HMAC-SHA256 lines derived from the key. verify recomputes them and accepts when the first line
 * matches the version and any later line matches a current machine id. Machine ids are the
 * formatted hardware addresses of network interfaces plus the host name. The static version must
 * be set before register or verify so both hash the same value.
 */
final class LicenseSupport {
    private static String version = "1.0.0";

    static void setVersion(String value) {
        if (value != null && !value.isBlank()) {
            version = value.trim();
        }
    }

    static void register(String key) throws IOException {
        List ids = machineIds();

        // With no machine id, no machine line could be written, so registration fails instead of
        // writing only the version line.
        if (ids.isEmpty()) {
            throw new IOException("Unable to obtain machine identifiers for license certificate");
        }

        Path certDir = certificatePath();
        // Creates the data directory if needed; Files.write then creates or overwrites the
        // certificate.
        Files.createDirectories(certDir.getParent());

        // First line binds the key to the app version, each further line to one machine id.
        List lines = new ArrayList();
        try {
            lines.add(hmacSha256(key, version));

            for (String id : (List<String>) ids) {
                lines.add(hmacSha256(key, id));
            }
        } catch (Exception err) {
            throw new IOException("Failed to generate license certificate", err);
        }

        Files.write(certDir, lines, StandardCharsets.UTF_8);
    }

    static boolean verify(String key) {
        Path certDir = certificatePath();

        // A missing certificate means unverified, and any I/O or crypto error below also yields
        // false rather than throwing.
        if (!Files.isRegularFile(certDir)) {
            return false;
        }

        try {
            List lines = Files.readAllLines(certDir, StandardCharsets.UTF_8);
            List ids = machineIds();

            if (lines.isEmpty() || ids.isEmpty()) {
                return false;
            }

            String expectedFirst = hmacSha256(key, version);
            // Only the first line is trimmed. Machine lines are compared exactly with
            // List.contains, so whitespace around them prevents a match.
            String actualFirst = ((String) lines.get(0)).trim();

            if (!expectedFirst.equals(actualFirst)) {
                return false;
            }

            // One matching id is enough, so the certificate still verifies after other interfaces
            // change, as long as one id hashed at registration is still present.
            for (String id : (List<String>) ids) {
                String expectedLine = hmacSha256(key, id);
                if (lines.contains(expectedLine)) {
                    return true;
                }
            }

            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    static String checkRemoteLicense(BookmarkConfig config, String key) {
        List ids = machineIds();
        if (ids.isEmpty()) {
            // No ids means no request; this reports "100", the same code as an unreachable server.
            return "100";
        }

        // The path joins the ids with an encoded comma, then the encoded key and a fixed 8,
        // separated by '='. For example, ids [AA-BB, host] and key "k 1" give
        // .../ChkLic/AA-BB%2Chost=k%201=8. The ids themselves are not URL-encoded.
        String url = licenseServer() + "/PassCheck/ps/ChkLic/"
                + String.join("%2C", ids)
                + "=" + encodeSegment(key.trim()) + "=8";

        try {
            return HttpFetcher.fetchText(config, url).trim();
        } catch (IOException err) {
            String msg = err.getMessage();
            // HttpFetcher's non-2xx message starts with this prefix, so server replies map to "99"
            // and all other I/O failures, including interrupts, map to "100".
            if (msg != null && msg.startsWith("License server HTTP")) {
                return "99";
            }
            return "100";
        }
    }

    static String unregisterRemote(BookmarkConfig config, String key) {
        List ids = machineIds();
        if (ids.isEmpty()) {
            return "100";
        }

        // Same encoding as checkRemoteLicense, but the key comes before the machine list and there
        // is no trailing field.
        String machineCode = String.join("%2C", ids);
        String url = licenseServer() + "/PassCheck/ps/UnRegister/"
                + encodeSegment(key.trim()) + "=" + machineCode;

        try {
            return HttpFetcher.fetchText(config, url).trim();
        } catch (IOException err) {
            String msg = err.getMessage();
            if (msg != null && msg.startsWith("License server HTTP")) {
                return "99";
            }
            return "100";
        }
    }

    static void deleteCertificate() throws IOException {
        Files.deleteIfExists(certificatePath());
    }

    // The licence server's base address, from the bookmarksearch.licenseServer property.
    private static String licenseServer() {
        return System.getProperty("bookmarksearch.licenseServer", "https://licensing.example");
    }

    private static Path certificatePath() {
        return AppPaths.getDataDir().resolve(".bms.cert");
    }

    private static String encodeSegment(String value) {
        // URLEncoder turns spaces into '+', so replacing it gives %20 in path segments; literal
        // plus signs are already %2B and stay unchanged.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * The key string is the HMAC message and the version or id is the HMAC secret. The result is
     * the Base64 of the 32-byte MAC.
     */
    private static String hmacSha256(String message, String secret) throws GeneralSecurityException {
        SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(secretKey);
        mac.update(message.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(mac.doFinal());
    }

    private static List machineIds() {
        List ids = new ArrayList();

        try {
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) interfaces.nextElement();
                byte[] mac = ni.getHardwareAddress();

                // Interfaces with no hardware address, or whose address can't be read, return null
                // and are skipped.
                if (mac == null) {
                    continue;
                }

                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < mac.length; i++) {
                    // Each byte becomes two uppercase hex digits joined by '-'; for example, bytes
                    // 0x0A, 0xFF, 0x3C give 0A-FF-3C. %X prints a negative byte as its unsigned
                    // value.
                    sb.append(String.format("%02X%s", mac[i], i < mac.length - 1 ? "-" : ""));
                }

                String id = sb.toString();

                // Duplicates are dropped since several interfaces can report the same address.
                if (isUsableAddress(id) && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        } catch (Exception ignored) {
        }

        // An enumeration failure keeps the ids found so far. The host name is appended last, so a
        // machine with no usable adapter still has one id.
        String hostName = HostNames.localHostName();

        if (!hostName.isBlank() && !ids.contains(hostName)) {
            ids.add(hostName);
        }

        return ids;
    }

    // Skips blank addresses and a few well-known virtual adapter addresses.
    private static boolean isUsableAddress(String address) {
        return !address.isBlank()
                && !"00-00-00-00-00-00-00-E0".equals(address)
                && !"00-50-56-C0-00-01".equals(address)
                && !"00-50-56-C0-00-08".equals(address)
                && !"0A-00-27-00-00-00".equals(address);
    }
}
