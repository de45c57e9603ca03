/*
 * Tags a fetch result with where its content came from, or marks it empty or failed.
 */
package unnamed;

public enum FetchSource {
    NONE,
    DOWNLOAD,
    CACHE,
    MANUAL,
    FAILED
}
