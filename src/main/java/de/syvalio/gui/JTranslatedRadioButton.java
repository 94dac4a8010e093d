package de.syvalio.gui;

import de.syvalio.gui.translation.Translatable;

import javax.swing.JRadioButton;

/**
 * A radio button showing the translation of a key or {@link Translatable}, renewed on every locale change.
 * {@link #setText(String)} replaces the translation for good.
 */
public class JTranslatedRadioButton extends JRadioButton {
    private static final long serialVersionUID = 1L;

    private transient Translatable source;
    /** held so that the weakly registered listener lives as long as this object */
    private final transient Updater updater;

    public JTranslatedRadioButton(final String key) {
        this(new TranslatedString(key));
    }

    public JTranslatedRadioButton(final Translatable source) {
        this.source = source;
        updater = Updater.onLocale(this::retranslate);
        retranslate();
    }

    @Override
    public void setText(final String text) {
        source = null;
        super.setText(text);
    }

    private void retranslate() {
        if (source != null) {
            super.setText(source.translate());
        }
    }
}
