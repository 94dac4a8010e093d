package de.syvalio.gui;

import de.syvalio.gui.translation.Translatable;

import javax.swing.border.TitledBorder;

/**
 * A titled border whose title is translated whenever it is painted or measured, so it follows the locale.
 * {@link #setTitle(String)} replaces the translation for good.
 */
public class TranslatedTitledBorder extends TitledBorder {
    private static final long serialVersionUID = 1L;

    private transient Translatable source;

    public TranslatedTitledBorder(final String key) {
        this(new TranslatedString(key));
    }

    public TranslatedTitledBorder(final Translatable source) {
        super("");
        this.source = source;
    }

    @Override
    public String getTitle() {
        return source == null ? super.getTitle() : source.translate();
    }

    @Override
    public void setTitle(final String title) {
        source = null;
        super.setTitle(title);
    }
}
