/*
 * Stand-in for the maker's core library (com.fenrerix.core), which is not in this tree:
 * the articles of one language, lower case, without the space that follows them.
 */
package com.fenrerix.core.lang;

public class Articles {

    private final String[] articles;

    public Articles(final String... articles) {
        this.articles = articles;
    }

    public String[] getArticleStrings() {
        return articles;
    }

    /**
     * @param n length of an article plus the space after it
     * @return true if some article has that length
     */
    public boolean isLengthDiffPossibleNumber(final int n) {
        for (final String article : articles) {
            if (article.length() + 1 == n) return true;
        }
        return false;
    }
}
