/*
 * Checks the normalizer's string rules through its static methods: names are lowercased, a leading
 * article is dropped even when the locale is null, accents and punctuation go, and the remaining
 * word gaps become single underscores. Lyrics are split into terms that are counted and ranked by
 * frequency.
 */
package com.fenrerix.audiokern;

import com.fenrerix.core.lang.TermFrequency;

import org.junit.Test;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class AudioMetaDataNormalizerTest {

    @Test
    public void normalizesNamesAndDropsArticles() {
        assertEquals("beatles", AudioMetaDataNormalizer.normalizeArtist("The Beatles", null));
        // The article here is not at the front, so it stays; the comma and space together become
        // one underscore.
        assertEquals("beatles_the", AudioMetaDataNormalizer.normalizeArtist("Beatles, The", null));
        // The umlaut is reduced to its base letter.
        assertEquals("arzte", AudioMetaDataNormalizer.normalizeArtist("Die Ärzte", Locale.GERMAN));
        assertEquals("negresses_vertes", AudioMetaDataNormalizer.normalizeArtist("Les Négresses Vertes", Locale.FRENCH));
        // an indefinite article goes first, and then no definite one is looked for
        assertEquals("tribe_called_quest", AudioMetaDataNormalizer.normalizeArtist("A Tribe Called Quest", Locale.ENGLISH));
        // one-word names keep their article
        assertEquals("die", AudioMetaDataNormalizer.normalizeArtist("Die", Locale.GERMAN));
        // Parentheses and periods vanish, and each gap between the remaining words becomes an
        // underscore.
        assertEquals("hello_feat_x", AudioMetaDataNormalizer.normalizeName("Hello (feat. X).", null));
        // The quotes and the lone period drop out, and the spaces around the period collapse into
        // one underscore.
        assertEquals("a_b", AudioMetaDataNormalizer.normalizeAlbum("\"A . B\"", null));
    }

    @Test
    public void countsLyricsTermsMostFrequentFirst() {
        // The (c) line adds no terms, so only la (3), love (2, with case folded) and you (1) are
        // left.
        final List<TermFrequency> terms = AudioMetaDataNormalizer.getLyricsTermFrequencies("La la la\nLove you, love\n(c) 2001 Someone");
        assertEquals("la", terms.get(0).getTerm());
        assertEquals(3, terms.get(0).getFrequency());
        assertEquals("love", terms.get(1).getTerm());
        assertEquals(3, terms.size());
    }
}
