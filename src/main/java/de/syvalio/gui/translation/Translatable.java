package de.syvalio.gui.translation;

/**
 * Something that yields a text in the current language.
 */
public interface Translatable {
    /**
     * @return the text in the current language; looked up on every call
     */
    String translate();
}
