/*
 * Runs Lucene searches over a bookmark index and turns the hits into Bookmark objects. A searcher
 * either opens the index directory itself, owning the Directory and reader that close releases, or
 * wraps an IndexSearcher supplied by the caller and leaves it open. search builds a query from
 * free text and an optional folder tag, fetches at most maxResults hits, filters them by category
 * and folder path, and shortens each stored snippet around the first query term. listAll and
 * findById read the same stored fields. matchAny switches the content parsers between OR and AND.
 */
package unnamed;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class BookmarkSearcher implements AutoCloseable {

    /**
     * Null when the searcher was supplied by the caller.
     */
    private final Path indexPath;
    private final Analyzer analyzer = new StandardAnalyzer();
    private final boolean matchAny;
    private final int maxResults;
    /**
     * True only for the path constructor; close checks it to decide whether to release anything.
     */
    private final boolean ownsIndex;

    /**
     * Set by openIndex and cleared by close; directory and reader stay null for a borrowed
     * searcher.
     */
    private Directory directory;
    private IndexReader reader;
    private IndexSearcher searcher;

    /**
     * Opens the index at once, so a missing or unreadable index fails here, before any search,
     * with the exception rethrown unchecked through openIndex.
     */
    public BookmarkSearcher(String indexPath, boolean matchAny, int maxResults) {
        this.indexPath = Path.of(indexPath);
        this.matchAny = matchAny;
        this.maxResults = maxResults;
        this.ownsIndex = true;
        openIndex();
    }

    /**
     * The caller keeps ownership of the searcher and its reader; close leaves both untouched.
     */
    public BookmarkSearcher(IndexSearcher indexSearcher, boolean matchAny, int maxResults) {
        this.indexPath = null;
        this.matchAny = matchAny;
        this.maxResults = maxResults;
        this.searcher = indexSearcher;
        this.ownsIndex = false;
    }

    @SneakyThrows
    private void openIndex() {
        // Each object wraps the one before it, so they must be created in this order.
        directory = FSDirectory.open(indexPath);
        reader = DirectoryReader.open(directory);
        searcher = new IndexSearcher(reader);
    }

    public List<Bookmark> search(String queryText) {
        return search(queryText, null, null, null);
    }

    @SneakyThrows
    public List<Bookmark> search(String queryText, String categoryFilter, String tagFilter, String folderFilter) {
        Query query = buildQuery(queryText, tagFilter);
        // maxResults caps the hits before the category and folder filters in toResults run, so a
        // filtered search can return fewer results, even none, while matches exist beyond the cap.
        TopDocs topDocs = searcher.search(query, maxResults);
        // A null query becomes an empty string. The trimmed text is used only to shorten snippets,
        // and with an empty query every snippet is kept whole.
        return toResults(topDocs, queryText == null ? "" : queryText.trim(), categoryFilter, folderFilter);
    }

    /**
     * Matches every document up to maxResults, with no filters and no snippet shortening.
     */
    @SneakyThrows
    public List<Bookmark> listAll() {
        TopDocs topDocs = searcher.search(new MatchAllDocsQuery(), maxResults);
        return toResults(topDocs, "", null, null);
    }

    /**
     * TermQuery bypasses the analyzer, so the id must equal the indexed term exactly. Returns null
     * for a blank id or no match. Unlike toResults, the stored snippet is returned whole and
     * previewImage is passed as stored.
     */
    @SneakyThrows
    public Bookmark findById(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        TopDocs topDocs = searcher.search(new TermQuery(new Term("id", id)), 1);
        if (topDocs.scoreDocs.length == 0) {
            return null;
        }
        var doc = searcher.storedFields().document(topDocs.scoreDocs[0].doc);
        return new Bookmark(
                doc.get("id"),
                doc.get("title"),
                doc.get("url"),
                doc.get("folder"),
                doc.get("source"),
                parseAddDate(doc.get("addDate")),
                doc.get("snippet"),
                doc.get("previewImage"),
                topDocs.scoreDocs[0].score
        );
    }

    /**
     * A missing previewImage field reads as an empty string.
     */
    private static String getPreviewImage(Document doc) {
        String previewImage = doc.get("previewImage");
        return previewImage == null ? "" : previewImage;
    }

    /**
     * Loads the stored fields of each hit in score order and drops hits rejected by the filters;
     * the first Bookmark exists only to feed them. Each survivor is rebuilt with a shortened
     * snippet and its original score.
     */
    @SneakyThrows
    private List<Bookmark> toResults(TopDocs topDocs, String queryText, String categoryFilter, String folderFilter) {
        List<Bookmark> results = new ArrayList<>(topDocs.scoreDocs.length);
        for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
            Document doc = searcher.storedFields().document(scoreDoc.doc);
            Bookmark bookmark = new Bookmark(
                    doc.get("id"),
                    doc.get("title"),
                    doc.get("url"),
                    doc.get("folder"),
                    doc.get("source"),
                    parseAddDate(doc.get("addDate")),
                    doc.get("snippet"),
                    getPreviewImage(doc),
                    scoreDoc.score
            );
            // A blank filter or "all" means no category filtering.
            if (categoryFilter != null && !categoryFilter.isBlank() && !"all".equalsIgnoreCase(categoryFilter)) {
                if (!FolderFilter.matchesFolder(categoryFilter, bookmark)) {
                    continue;
                }
            }
            // Folder filtering is a case-sensitive path-prefix test through isInFolder.
            if (folderFilter != null && !folderFilter.isBlank()) {
                if (!isInFolder(folderFilter, bookmark.getFolder())) {
                    continue;
                }
            }
            String snippet = makeSnippet(bookmark.getSnippet(), queryText);
            results.add(new Bookmark(
                    bookmark.getId(),
                    bookmark.getTitle(),
                    bookmark.getUrl(),
                    bookmark.getFolder(),
                    bookmark.getSource(),
                    bookmark.getAddDate(),
                    snippet,
                    bookmark.getPreviewImage(),
                    bookmark.getScore()
            ));
        }
        return results;
    }

    /**
     * Both clauses are MUST, so a hit has to satisfy the content query and the tag. A blank query
     * matches every document, which turns the search into a listing by tag and filters.
     */
    @SneakyThrows
    private Query buildQuery(String queryText, String tagFilter) {
        Query contentQuery;

        if (queryText == null || queryText.isBlank()) {
            contentQuery = new MatchAllDocsQuery();
        } else {
            contentQuery = parseContentQuery(queryText.trim());
        }

        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        builder.add(contentQuery, BooleanClause.Occur.MUST);

        // The tag restricts matches by the folder field
        if (tagFilter != null && !tagFilter.isBlank()) {
            // The tag is escaped so characters such as ( or : are taken literally, then analyzed
            // into terms. This parser keeps QueryParser's default OR, so a two-word tag matches a
            // folder containing either word.
            QueryParser folderParser = new QueryParser("folder", analyzer);
            Query folderQuery = folderParser.parse(QueryParser.escape(tagFilter));
            builder.add(folderQuery, BooleanClause.Occur.MUST);
        }

        return builder.build();
    }

    /**
     * Check if the item folder path is under the filter path.
     * e.g., filterPath="Lambda", itemFolder="Lambda / Java8"  true
     * e.g., filterPath="Other", itemFolder="Lambda / Java8"   false
     */
    static boolean isInFolder(String filterPath, String itemFolder) {
        // A blank filter accepts everything, including bookmarks with no folder.
        if (filterPath == null || filterPath.isBlank()) {
            return true;
        }
        if (itemFolder == null || itemFolder.isBlank()) {
            return false;
        }
        if (itemFolder.equals(filterPath)) {
            return true;
        }
        // Requiring the separator keeps "Lam" from matching "Lambda / Java8". The comparison is
        // case-sensitive.
        if (itemFolder.startsWith(filterPath + " / ")) {
            return true;
        }
        return false;
    }

    /**
     * Text containing a colon is parsed unescaped as Lucene syntax with contents as the default
     * field, so field:value terms, operators and wildcards work, and a syntax error throws out of
     * search. Other text is escaped and searched across six fields, with title weighted 3, url 1.5
     * and the rest 1, so a title match outranks the same match elsewhere. With AND each term must
     * appear in at least one field; with OR one term suffices.
     */
    @SneakyThrows
    private Query parseContentQuery(String queryString) {
        if (queryString.contains(":")) {
            QueryParser parser = new QueryParser("contents", analyzer);
            parser.setDefaultOperator(matchAny ? QueryParser.Operator.OR : QueryParser.Operator.AND);
            return parser.parse(queryString);
        }

        Map<String, Float> boosts = new HashMap<>();
        boosts.put("title", 3.0F);
        boosts.put("url", 1.5F);
        boosts.put("folder", 1.0F);
        boosts.put("source", 1.0F);
        boosts.put("pageContent", 1.0F);
        boosts.put("contents", 1.0F);

        String[] fields = boosts.keySet().toArray(new String[0]);
        MultiFieldQueryParser parser = new MultiFieldQueryParser(fields, analyzer, boosts);
        parser.setDefaultOperator(matchAny ? QueryParser.Operator.OR : QueryParser.Operator.AND);
        return parser.parse(QueryParser.escape(queryString));
    }

    /**
     * Finds the earliest position of any whitespace-separated query term, ignoring case, then
     * keeps 60 characters before it and 140 after, adding dots on each side that was cut. Example:
     * a first hit at 100 in 500 characters keeps 40 to 240 with dots on both ends; a hit at 10
     * keeps 0 to 150 with dots only at the end. Terms are matched as raw substrings, so title:java
     * searches for that whole string. With no hit the text is returned whole.
     */
    private String makeSnippet(String text, String queryText) {
        if (text == null || text.isBlank()) {
            return "";
        }
        String[] terms = queryText.toLowerCase(Locale.ROOT).split("\\s+");
        String lower = text.toLowerCase(Locale.ROOT);
        int firstHit = -1;
        for (String term : terms) {
            if (term.isBlank()) {
                continue;
            }
            int idx = lower.indexOf(term);
            if (idx >= 0 && (firstHit < 0 || idx < firstHit)) {
                firstHit = idx;
            }
        }
        if (firstHit < 0) {
            return text;
        }
        int start = Math.max(0, firstHit - 60);
        int end = Math.min(text.length(), firstHit + 140);
        String prefix = "";
        String suffix = "";
        String snippet = text.substring(start, end).trim();
        if (start > 0) {
            prefix = "...";
        }
        if (end < text.length()) {
            suffix = "...";
        }
        return prefix + snippet + suffix;
    }

    /**
     * The stored addDate is already in milliseconds and is parsed as is; a missing or non-numeric
     * value gives 0.
     */
    private long parseAddDate(String value) {
        if (value == null || value.isBlank()) {
            return 0L;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Does nothing for a borrowed searcher. The reader is closed before the directory it reads
     * from, and each field is nulled so that a second close does nothing.
     */
    @Override
    @SneakyThrows
    public void close() {
        if (!ownsIndex) {
            return;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (directory != null) {
            directory.close();
            directory = null;
        }
    }
}
