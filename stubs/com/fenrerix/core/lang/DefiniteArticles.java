/*
 * Stand-in for the maker's core library (com.fenrerix.core), which is not in this tree:
 * definite articles per language, or null for a language it doesn't know.
 */
package com.fenrerix.core.lang;

import java.util.Locale;

public final class DefiniteArticles {

    private DefiniteArticles() {
    }

    public static Articles getArticles(final Locale locale) {
        switch (locale.getLanguage()) {
            case "en": return new Articles("the");
            case "de": return new Articles("der", "die", "das");
            case "fr": return new Articles("le", "la", "les");
            case "es": return new Articles("el", "la", "los", "las");
            case "it": return new Articles("il", "lo", "la", "i", "gli", "le");
            case "nl": return new Articles("de", "het");
            default: return null;
        }
    }
}
