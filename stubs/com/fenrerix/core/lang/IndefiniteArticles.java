/*
 * Stand-in for the maker's core library (com.fenrerix.core), which is not in this tree:
 * indefinite articles per language, or null for a language it doesn't know.
 */
package com.fenrerix.core.lang;

import java.util.Locale;

public final class IndefiniteArticles {

    private IndefiniteArticles() {
    }

    public static Articles getArticles(final Locale locale) {
        switch (locale.getLanguage()) {
            case "en": return new Articles("a", "an");
            case "de": return new Articles("ein", "eine");
            case "fr": return new Articles("un", "une");
            case "es": return new Articles("un", "una");
            case "it": return new Articles("un", "uno", "una");
            case "nl": return new Articles("een");
            default: return null;
        }
    }
}
