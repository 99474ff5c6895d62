/*
 * Stand-in for the maker's core library (com.fenrerix.core), which is not in this tree:
 * how often a term occurs in a text; ordered by frequency, ascending.
 */
package com.fenrerix.core.lang;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TermFrequency implements Comparable<TermFrequency> {

    private final String term;
    private int frequency;

    public TermFrequency(final String term) {
        this.term = term;
    }

    public String getTerm() {
        return term;
    }

    public int getFrequency() {
        return frequency;
    }

    /**
     * Counts the words of a text.
     *
     * @param text      text
     * @param stopWords words not to count, or null for none
     * @return term to its frequency
     */
    public static Map<String, TermFrequency> getTermFrequencies(final String text, final Set<String> stopWords) {
        final Map<String, TermFrequency> map = new LinkedHashMap<String, TermFrequency>();
        for (final String word : text.split("[^\\p{L}\\p{N}']+")) {
            if (word.isEmpty() || (stopWords != null && stopWords.contains(word))) continue;
            map.computeIfAbsent(word, TermFrequency::new).frequency++;
        }
        return map;
    }

    @Override
    public int compareTo(final TermFrequency o) {
        return Integer.compare(frequency, o.frequency);
    }
}
