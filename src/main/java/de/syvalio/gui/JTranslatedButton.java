package de.syvalio.gui;

import de.syvalio.gui.translation.Translatable;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button showing the translation of a key, renewed on every locale change. {@link #setText(String)} replaces the
 * translation for good.
 */
public class JTranslatedButton extends JButton {
    private static final long serialVersionUID = 1L;

    private transient Translatable source;
    /** held so that the weakly registered listener lives as long as this object */
    private final transient Updater updater;

    public JTranslatedButton(final String key) {
        this(key, null);
    }

    public JTranslatedButton(final String key, final Icon icon) {
        super(icon);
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
