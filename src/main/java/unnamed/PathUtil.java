/*
 * Makes paths absolute and removes dot segments, for Path and File alike.
 */
package unnamed;

import java.io.File;
import java.nio.file.Path;

final class PathUtil {
    static Path normalize(Path path) {
        return path.toAbsolutePath().normalize();
    }

    static File normalize(File file) {
        return normalize(file.toPath()).toFile();
    }
}
