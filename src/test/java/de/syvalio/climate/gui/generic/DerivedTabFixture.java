package de.syvalio.climate.gui.generic;

import static de.syvalio.climate.EditorFixture.edt;
import static de.syvalio.climate.EditorFixture.first;
import static de.syvalio.climate.EditorFixture.waitFor;

import de.syvalio.climate.EditorFixture;
import de.syvalio.climate.data.ClimateTypeID;

import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JTabbedPane;

import org.jfree.data.xy.XYSeries;

/**
 * The standalone editor showing one derived-climate tab, its outdoor climate the year T8760 (TA -20 °C in the first
 * half, 30 °C in the second, RH 50 %), and the curves that tab draws.
 */
final class DerivedTabFixture {
    /** Hours of T8760 inside each half, away from the running means over the change and the year's end. */
    static final int WINTER = 1000;
    static final int SUMMER = 6000;

    final EditorFixture editor;
    final Container tab;

    /** The indoor year drawn: temperature and relative humidity in %, one value an hour. */
    static final class Curves {
        final double[] t;
        final double[] rh;

        Curves(final double[] t, final double[] rh) {
            this.t = t;
            this.rh = rh;
        }

        double minT() {
            return Arrays.stream(t).min().orElseThrow();
        }

        double maxT() {
            return Arrays.stream(t).max().orElseThrow();
        }
    }

    private DerivedTabFixture(final EditorFixture editor, final Container tab) {
        this.editor = editor;
        this.tab = tab;
    }

    static DerivedTabFixture open(final ClimateTypeID type) throws Exception {
        final EditorFixture editor = EditorFixture.open();
        final Container tab = edt(() -> {
            // The editor's tab pane is the one with five tabs.
            final JTabbedPane tabs = first(editor.frame, JTabbedPane.class, t -> t.getTabCount() == 5);
            tabs.setSelectedIndex(type.tabIndex());
            return (Container) tabs.getSelectedComponent();
        });
        return new DerivedTabFixture(editor, tab);
    }

    /** Loads T8760 as the outdoor climate, as the select dialog hands over a user file, and waits for the year. */
    Curves loadT8760(final Path dir) throws Exception {
        final StringBuilder sb = new StringBuilder("StationName=T8760\nLatitude=47.88\nLongitude=11.73\nAltitude=680\n"
                + "TimeZone=1\nTimeStep=1\nDataLines=8760\nColumns=TA HREL ISGH RN WS WD\n");
        for (int i = 0; i < 8760; i++) {
            // Hours 0 to 4379 are -20 °C and hours 4380 to 8759 are 30 °C; HREL 0.5 is the 50 %
            // relative humidity.
            sb.append(i < 4380 ? "-20" : "30").append(" 0.5 100 0 5 270\n");
        }
        final Path file = Files.writeString(dir.resolve("T8760.wac"), sb.toString());
        // Loading counts as done only once the tab has drawn a full year from the file.
        return redrawnBy(() -> {
            editor.load(file);
            return null;
        });
    }

    /** Runs the change (on the test thread; it may call the EDT) and waits for the year the tab draws afterwards. */
    Curves redrawnBy(final Callable<?> change) throws Exception {
        // The series drawn before the change. The wait needs a different object, so a tab that
        // refilled the same series in place would never count as redrawn.
        final XYSeries before = edt(() -> series(0));
        change.call();
        return waitFor("the year drawn again", () -> {
            final XYSeries t = series(0);
            final XYSeries rh = series(1);
            // Returning null keeps the wait going, also while a new series is still shorter than a
            // full year.
            if (t == null || t == before || rh == null || t.getItemCount() < 8760 || rh.getItemCount() < 8760) {
                return null;
            }
            // The values are copied, so later redraws leave these curves as they were.
            final Curves curves = new Curves(new double[8760], new double[8760]);
            for (int i = 0; i < 8760; i++) {
                curves.t[i] = t.getY(i).doubleValue();
                curves.rh[i] = rh.getY(i).doubleValue();
            }
            return curves;
        });
    }

    /** Selects the combo box item shown as {@code text} on the EDT and waits for the year the tab draws afterwards. */
    Curves redrawnBySelecting(final JComboBox<?> combo, final String text) throws Exception {
        return redrawnBy(() -> edt(() -> {
            select(combo, text);
            return null;
        }));
    }

    /** Selects the combo box item shown as {@code text}; a combo box tells its listeners even when it was selected. */
    static void select(final JComboBox<?> combo, final String text) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (text.equals(String.valueOf(combo.getItemAt(i)))) {
                combo.setSelectedIndex(i);
                return;
            }
        }
        // An unknown text fails at once, rather than leaving the old item selected while the
        // caller waits for a redraw.
        throw new IllegalArgumentException(text);
    }

    /** Series 0 of the temperature (0) or humidity (1) dataset of the tab's plot; null while there is none. */
    private XYSeries series(final int dataset) {
        final GenericPlot plot = first(tab, GenericPlot.class, p -> true);
        return plot.getDataset()[dataset].getSeriesCount() == 0 ? null : plot.getDataset()[dataset].getSeries(0);
    }
}
