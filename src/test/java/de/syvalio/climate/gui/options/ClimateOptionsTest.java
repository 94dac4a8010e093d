/*
 * Checks that a temperature shift entered in the "Detailed options" dialog redraws the temperature
 * chart with shifted values and shows a red status line. OK applies the shift and Cancel discards
 * it. A shift back to 0 restores the data and hides the status again. One editor and one loaded
 * T48 file are shared by all steps in the class.
 */
package de.syvalio.climate.gui.options;

import static de.syvalio.climate.EditorFixture.button;
import static de.syvalio.climate.EditorFixture.clickLater;
import static de.syvalio.climate.EditorFixture.edt;
import static de.syvalio.climate.EditorFixture.first;
import static de.syvalio.climate.EditorFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.syvalio.climate.EditorFixture;
import de.syvalio.climate.gui.TopPanel;
import de.syvalio.climate.gui.WeatherDisplay;
import de.syvalio.gui.FormattedDecimalField;

import java.awt.Color;
import java.awt.Window;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JLabel;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The details dialog (J19): a temperature shift reloads the charts with the shifted data.
 */
class ClimateOptionsTest {
    @TempDir
    static Path dir;
    private static EditorFixture fixture;
    private static TopPanel top;
    private static ChartPanel temperature;

    @BeforeAll
    static void load() throws Exception {
        fixture = EditorFixture.open();
        // Only the top panel that is showing is used, so its Details button and status label are
        // the ones on screen.
        top = edt(() -> first(fixture.frame, TopPanel.class, TopPanel::isShowing));
        // The temperature chart is the first chart panel in the weather display.
        temperature = edt(() -> first(first(fixture.frame, WeatherDisplay.class, d -> true), ChartPanel.class, c -> true));
        fixture.load(EditorFixture.writeT48(dir, "T48.wac", true));
        // Waits until series 1 holds all 49 points of T48 before any shift is applied.
        waitFor("T48 drawn", () -> temperature.getChart().getXYPlot().getDataset().getItemCount(1) == 49);
    }

    /** Opens "Details", enters {@code shift} and closes the dialog with {@code button}. */
    private static void details(final String shift, final String button) throws Exception {
        // The dialog is found below by its title among all showing windows.
        clickLater(() -> button(top, "Details"));
        final JDialog dialog = waitFor("details dialog", () -> {
            for (final Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && "Detailed options".equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
            return null;
        });
        edt(() -> {
            assertTrue(first(dialog, JLabel.class, l -> "No detailed options are available for this climate.".equals(l.getText())).isShowing());
            final FormattedDecimalField field = first(dialog, FormattedDecimalField.class, f -> true);
            // wide enough to show what is typed
            assertTrue(field.getWidth() > field.getFontMetrics(field.getFont()).stringWidth("-12.5"), () -> "width " + field.getWidth());
            field.setText(shift);
            // Commits the typed text to the field's value before the dialog is closed.
            field.commitEdit();
            return null;
        });
        clickLater(() -> button(dialog, button));
        waitFor("details closed", () -> !dialog.isShowing());
    }

    private static double hour(final int item) throws Exception {
        // Reads hour item of series 1, the temperature values of the loaded climate.
        return edt(() -> temperature.getChart().getXYPlot().getDataset().getYValue(1, item));
    }

    @Test
    void shiftReloadsTheCharts() throws Exception {
        details("2", "OK");
        waitFor("shifted", () -> {
            final XYDataset t = temperature.getChart().getXYPlot().getDataset();
            // A shift of 2 turns the 10 at hour 0 into 12 and the 20 at hour 30 into 22.
            return t.getItemCount(1) == 49 && t.getYValue(1, 0) == 12 && t.getYValue(1, 30) == 22;
        });
        // The status label is the one in the top panel whose foreground is exactly Color.RED.
        final JLabel status = edt(() -> first(top, JLabel.class, l -> l.getForeground() == Color.RED));
        waitFor("status", status::isVisible);
        assertEquals("The details of the selected climate have been changed.", edt(status::getText));
        // Cancel keeps what is there; a shift back to 0 clears the status
        details("5", "Cancel");
        // Hour 0 still shows 12, so Cancel left the shift of 2 in place.
        assertEquals(12, hour(0));
        details("0", "OK");
        // A shift of 0 brings hour 0 back to 10 and hides the status.
        waitFor("unshifted", () -> temperature.getChart().getXYPlot().getDataset().getItemCount(1) == 49 && hour(0) == 10 && !status.isVisible());
        assertFalse(edt(status::isVisible));
    }
}
