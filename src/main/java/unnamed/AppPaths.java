/*
 * Works out, once at class load, an application root that holds the "public" folder and a per-user
 * data folder. It then uses the "bookmarksearch.packaged" system property to choose between the
 * two for the config and port files. Packaged runs keep those files in the data folder, and other
 * runs keep them beside the application.
 */
package unnamed;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

public final class AppPaths {
    private static final Path appDir = findAppRoot();
    /**
     * Must stay below appDir, because static fields initialize in order and resolveDataDir reads
     * appDir.
     */
    private static final Path dataDir = resolveDataDir();

    private AppPaths() {
    }

    public static boolean isPackaged() {
        // True only when the system property is set to "true", ignoring case.
        return Boolean.getBoolean("bookmarksearch.packaged");
    }

    public static Path getDataDir() {
        return dataDir;
    }

    public static Path getPublicDir() {
        return appDir.resolve("public");
    }

    public static Path getConfigFile() {
        return isPackaged()
                ? dataDir.resolve("config.xml")
                : appDir.resolve("config.xml");
    }

    public static Path getPortFile() {
        return isPackaged()
                ? dataDir.resolve(".bookmarksearch.port")
                : appDir.resolve(".bookmarksearch.port");
    }

    /**
     * Only packaged runs create the folder; other runs leave it alone.
     */
    public static void ensureDataDir() {
        try {
            if (isPackaged()) {
                Files.createDirectories(dataDir);
            }
        }
        catch (IOException ex) {
        	throw sneakyThrow(ex);
        }
    }

    /**
     * Tries the working directory, then the code location, then its parent, and takes the first
     * that contains "public". For example, a jar in app/lib with app/public beside it resolves to
     * app; with no match it falls back to the working directory.
     */
    private static Path findAppRoot() {
        Path cwd = Path.of(System.getProperty("user.dir")).toAbsolutePath().normalize();
        if (Files.isDirectory(cwd.resolve("public"))) {
            return cwd;
        }
        Path codeDir = findCodeDir();
        if (codeDir != null) {
            if (Files.isDirectory(codeDir.resolve("public"))) {
                return codeDir;
            }
            Path parent = codeDir.getParent();
            if (parent != null && Files.isDirectory(parent.resolve("public"))) {
                return parent;
            }
        }
        return cwd;
    }

    private static Path resolveDataDir() {
        // When the variable is unset or blank, data goes to "data" under the app root.
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData == null || localAppData.isBlank()) {
            return appDir.resolve("data");
        }
        return Path.of(localAppData, "BookMarkSearch");
    }

    private static Path findCodeDir() {
        try {
            URL codeSource = AppPaths.class.getProtectionDomain().getCodeSource().getLocation();
            if (codeSource == null) {
                return null;
            }
            Path path = Path.of(codeSource.toURI()).toAbsolutePath().normalize();
            // A jar resolves to a file, so its folder is used; a classes directory is used as is.
            if (!Files.isRegularFile(path)) {
                return path;
            }
            return path.getParent();
        }
        catch (Exception ex) {
        	// Any failure, including a missing code source, means no code directory.
        	return null;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
