package de.syvalio.util;

import java.util.Locale;

/**
 * The languages the host program passes by id. The project's translation bundles are English only, so English is
 * the only language; any other id falls back to it.
 */
public enum WufiLanguage {
    ENGLISH(0, Locale.ENGLISH);

    private final int id;
    private final Locale locale;

    WufiLanguage(final int id, final Locale locale) {
        this.id = id;
        this.locale = locale;
    }

    /**
     * @return the language of {@code languageId}, {@link #ENGLISH} for an unknown id; never {@code null}
     */
    public static WufiLanguage of(final int languageId) {
        for (final WufiLanguage language : values()) {
            if (language.id == languageId) {
                return language;
            }
        }
        return ENGLISH;
    }

    public Locale locale() {
        return locale;
    }

    @Override
    public String toString() {
        return name() + "(" + id + ", " + locale + ")";
    }
}
