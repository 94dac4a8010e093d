package de.syvalio.gui;

import de.syvalio.gui.translation.Translatable;

import javax.swing.JCheckBox;

/**
 * A check box showing the translation of a key, renewed on every locale change. {@link #setText(String)} replaces
 * the translation for good.
 */
public class JTranslatedCheckbox extends JCheckBox {
    private static final long serialVersionUID = 1L;

    private transient Translatable source;
    /** held so that the weakly registered listener lives as long as this object */
    private final transient Updater updater;

    public JTranslatedCheckbox(final String key) {
        source = new TranslatedString(key);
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
