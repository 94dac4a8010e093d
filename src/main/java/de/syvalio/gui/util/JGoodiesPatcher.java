package de.syvalio.gui.util;

import com.jgoodies.looks.Options;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One-time settings of the JGoodies look and feel, made before it is installed.
 */
public final class JGoodiesPatcher {
    private static final AtomicBoolean DONE = new AtomicBoolean();

    private JGoodiesPatcher() {
    }

    /**
     * Uses the system fonts and turns the popup drop shadows off before the look and feel installs its popup factory
     * (they are made from screen snapshots, which fail or look wrong on many desktops). Later calls do nothing.
     */
    public static void looks() {
        if (DONE.compareAndSet(false, true)) {
            Options.setUseSystemFonts(true);
            Options.setPopupDropShadowEnabled(false);
        }
    }
}
