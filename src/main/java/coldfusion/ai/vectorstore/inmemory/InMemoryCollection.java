/*
 * Keeps entries in a LinkedHashMap by id and fixes the dimension from the first vector ever
 * stored. Every mutating and searching method synchronizes on the collection, so one instance can
 * serve several clients at once. search scores every entry with cosine in one linear pass.
 * Entry.vector may be assigned after construction, so the client can fill in embeddings before
 * calling putAll.
 */
package coldfusion.ai.vectorstore.inmemory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The entries of one in-memory collection, by id, in the order they were added. All vectors of a
 * collection have the dimension of the first one stored.
 */
class InMemoryCollection {

    static class Entry {
        /**
         * text is null when only an embedding was given, and metadata may be null; search and
         * matches allow for both.
         */
        final String id;
        final String text;
        float[] vector;
        final Map<?, ?> metadata;

        Entry(String id, String text, float[] vector, Map<?, ?> metadata) {
            this.id = id;
            this.text = text;
            this.vector = vector;
            this.metadata = metadata;
        }
    }

    record Match(Entry entry, double score) {
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * 0 means no vector has been stored yet. It is never reset, even after every entry is removed.
     */
    private int dimension;

    /**
     * An entry whose id is stored already replaces it.
     */
    synchronized void putAll(List<Entry> added) {
        // All vectors are checked before any is stored, so one bad entry stores none. Example: an
        // empty collection given lengths 384, 384, 512 fails on the third, stores nothing and
        // keeps dimension 0.
        int expected = dimension;
        for (Entry entry : added) {
            if (expected == 0) {
                expected = entry.vector.length;
            } else if (entry.vector.length != expected) {
                throw InMemoryVectorStoreClient.error("dimensionMismatch", entry.vector.length, expected);
            }
        }
        dimension = expected;
        for (Entry entry : added) {
            // Replacing an existing id keeps that id's original position, as LinkedHashMap does,
            // so tie order still follows the first add.
            entries.put(entry.id, entry);
        }
    }

    synchronized void remove(String id) {
        entries.remove(id);
    }

    /**
     * Removes the entries whose metadata holds every key of filter with an equal value (compared
     * as text), or all entries when filter is null or empty.
     */
    synchronized void removeMatching(Map<?, ?> filter) {
        Iterator<Entry> it = entries.values().iterator();
        while (it.hasNext()) {
            if (matches(it.next(), filter)) {
                it.remove();
            }
        }
    }

    private static boolean matches(Entry entry, Map<?, ?> filter) {
        // An empty filter also matches, because the loop below finds no conditions.
        if (filter == null) {
            return true;
        }
        for (Map.Entry<?, ?> condition : filter.entrySet()) {
            Object value = entry.metadata == null ? null : entry.metadata.get(condition.getKey());
            // Values are compared as text: metadata 5 matches filter "5", but 5.0 becomes "5.0"
            // and does not. A missing key never matches.
            if (value == null || !Objects.equals(String.valueOf(value), String.valueOf(condition.getValue()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The topK entries of highest cosine similarity to query that score at least minScore, highest
     * first; equal scores keep the order of adding.
     */
    synchronized List<Match> search(float[] query, int topK, double minScore) {
        // A dimension of 0 means nothing was ever stored, so any query length passes and the loop
        // finds no entries.
        if (dimension != 0 && query.length != dimension) {
            throw InMemoryVectorStoreClient.error("dimensionMismatch", query.length, dimension);
        }
        List<Match> matches = new ArrayList<>();
        for (Entry entry : entries.values()) {
            double score = cosine(query, entry.vector);
            // minScore is inclusive: a score exactly equal to it is kept.
            if (score >= minScore) {
                matches.add(new Match(entry, score));
            }
        }
        // List.sort is stable, so entries with equal scores keep their order of adding.
        matches.sort(Comparator.comparingDouble(Match::score).reversed());
        // A copy rather than a subList view, so the caller holds no reference into the full list.
        return matches.size() > topK ? new ArrayList<>(matches.subList(0, topK)) : matches;
    }

    /**
     * Loops over a's length only; search guarantees both lengths match. Example: a=(1,0) and
     * b=(1,1) give 1/sqrt(1*2), about 0.707. A zero vector scores 0, not NaN. Each product is
     * computed in float before it is added to the double sums.
     */
    static double cosine(float[] a, float[] b) {
        double dot = 0, normA = 0, normB = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        return normA == 0 || normB == 0 ? 0 : dot / Math.sqrt(normA * normB);
    }
}
