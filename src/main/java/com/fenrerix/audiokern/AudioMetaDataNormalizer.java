package com.fenrerix.audiokern;

import com.fenrerix.core.lang.Articles;
import com.fenrerix.core.lang.DefiniteArticles;
import com.fenrerix.core.lang.IndefiniteArticles;
import com.fenrerix.core.lang.TermFrequency;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * Normalizes artist, album and song names and computes lyrics term frequencies.
 * </p>
 */
public class AudioMetaDataNormalizer {

    private static final Logger log = LoggerFactory.getLogger(AudioMetaDataNormalizer.class);
    /**
     * Characters like ", ', ... that are just removed.
     */
    private final static Character[] strippedCharacters = new Character[]{
            '\'',
            '"',
            '\uff02',
            '\u00ab',
            '\u00bb',
            '\u2018',
            '\u2019',
            '\u201a',
            '\u201b',
            '\u201c',
            '\u201d',
            '\u201e',
            '\u201f',
            '\u2039',
            '\u203a',
            '.'
    };
    /**
     * Built once from the array for constant-time lookup while scanning characters.
     */
    private final static Set<Character> strippedCharacterSet = new HashSet<Character>(Arrays.asList(strippedCharacters));

    /**
     * Caculates term frequencies without weights for each word of the words contained
     * in the given strings.
     *
     * @param lyrics the lyrics text to analyze
     * @return list of term frequencies in reverse natural order
     */
    public static List<TermFrequency> getLyricsTermFrequencies(final String lyrics) {

        BufferedReader br;
        String line;
        String trimLine;

        // initialisation
        final List<TermFrequency> tfs = new ArrayList<TermFrequency>();
        // Null or blank lyrics return an empty, mutable list instead of null.
        if (lyrics == null || lyrics.trim().length() == 0) return tfs;

        // copy lines without irrelevant lyric stuff to stringbuffer
        br = new BufferedReader(new StringReader(lyrics.toLowerCase()));
        final StringBuilder sb = new StringBuilder(lyrics.length());

        try {
            // Reading from a StringReader should not fail; an IOException is only logged, and
            // processing continues with the lines read so far.
            while ((line = br.readLine()) != null) {
                // skip whitespace and special lines
                if ((trimLine = line.trim()).length() == 0)
                    continue;
                if (trimLine.length() > 0) {
                    if (!(trimLine.contains("(c)") || trimLine.contains("\u00a9") || trimLine.contains("\u00ae") || trimLine.contains("lyricsfly"))) {
                        sb.append(trimLine);
                        sb.append('\n');
                    }
                }
            }
        } catch (IOException e) {
            log.error(e.toString(), e);
        }

        tfs.addAll(TermFrequency.getTermFrequencies(sb.toString(), null).values());
        Collections.sort(tfs);
        // Reversing after the ascending sort gives the most frequent terms first.
        Collections.reverse(tfs);
        return tfs;
    }

    public static String normalizeArtist(final String artist, final Locale locale) {
        if (artist == null) return null;
        // Lowercasing depends on locale (Turkish dotted i, for example), so a fixed default keeps
        // results repeatable when none is given.
        final Locale l = locale == null ? Locale.US : locale;
        String result = removeNonSpacingMarks(artist.toLowerCase(l).trim());
        // Articles are only stripped when the name has more than one word, so a one-word name such
        // as "the" itself is kept.
        final int spacePosition = result.indexOf(' ');
        if (spacePosition != -1) {
            // check, whether "the " is present
            if (result.startsWith("the ")) {
                // English "the " is checked first whatever the locale, e.g. "the beatles" becomes
                // "beatles".
                result = result.substring(4);
            } else {
                // we remove indefinite articles first and then definite ones
                int length = result.length();
                result = removeArticle(IndefiniteArticles.getArticles(l), result, spacePosition);
                // A definite article is only tried when no indefinite one was removed, so at most
                // one article is stripped.
                if (length == result.length()) {
                    result = removeArticle(DefiniteArticles.getArticles(l), result, spacePosition);
                }
            }
        }
        result = replaceSeparators(result);
        return result;
    }

    public static String normalizeAlbum(final String album, final Locale locale) {
        if (album == null) return null;
        final Locale l = locale == null ? Locale.US : locale;
        String result = removeNonSpacingMarks(album.toLowerCase(l).trim());
        result = replaceSeparators(result);
        return result;
    }

    public static String normalizeName(final String name, final Locale locale) {
        if (name == null) return null;
        final Locale l = locale == null ? Locale.US : locale;
        String result = removeNonSpacingMarks(name.toLowerCase(l).trim());
        result = replaceSeparators(result);
        return result;
    }

    /**
     * Strips accents from Characters by decomposing the string (NFD) and
     * removing all non-spacing marks.
     *
     * @param s string to process
     * @return string with nonspacing marks removed
     */
    public static String removeNonSpacingMarks(final String s) {
        final String decomposed = Normalizer.normalize(s, Normalizer.Form.NFD);
        final StringBuilder sb = new StringBuilder(decomposed.length());
        for (final char c : decomposed.toCharArray()) {
            if (Character.getType(c) != Character.NON_SPACING_MARK) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces sequences of characters below U+00FF that are not a letter or digit with one '_'.
     * Quote characters and dots are removed. Leading and trailing separators are dropped.
     * <p/>
     * For example, the string "---le--- dernier hiver" would turn into "le_dernier_hiver".
     *
     * @param s string to process
     * @return normalized string
     */
    private static String replaceSeparators(final String s) {
        StringBuilder sb = new StringBuilder();
        // Starting as though inside a separator drops leading separators.
        boolean inSpace = true;
        for (final char c : s.toCharArray()) {
            if (strippedCharacterSet.contains(c)) {
                // dropped; a separator around it stays one separator
            } else if (c >= 255 || Character.isLetterOrDigit(c)) {
                inSpace = false;
                sb.append(c);
            } else {
                if (!inSpace) sb.append('_');
                inSpace = true;
            }
        }
        // A trailing separator leaves one extra '_' at the end, which is cut off here; an
        // all-separator input gives "".
        return inSpace && sb.length() > 0 ? sb.substring(0, sb.length() - 1) : sb.toString();
    }

    private static String removeArticle(final Articles articles, final String s, final int spacePosition) {
        String result = s;
        // Quick length check before scanning the article list; an article only matches if it fills
        // the whole first word.
        if (articles != null && articles.isLengthDiffPossibleNumber(spacePosition + 1)) {
            for (final String article : articles.getArticleStrings()) {
                if (s.startsWith(article) && article.length() == spacePosition) {
                    // Keeps the space after the article; replaceSeparators drops it afterwards as
                    // a leading separator.
                    result = result.substring(spacePosition);
                    break;
                }
            }
        }
        return result;
    }

}
