/*
 * Checks the weather display against the generated 48-hour file, loaded once before all tests:
 * temperature and humidity charts with hourly values and their means, the time axis range, the
 * data info pane, the tooltip of a painted hour, and the extra diagrams chosen in the combo box,
 * including the histogram's class-width popup. All Swing access runs on the event thread through
 * edt, and waitFor polls for states that appear only after loading or painting. The tests share
 * the display and its first chart panel through static fields, and they depend on the order in
 * which chart panels are found.
 */
package de.syvalio.climate.gui;

import static de.syvalio.climate.EditorFixture.edt;
import static de.syvalio.climate.EditorFixture.first;
import static de.syvalio.climate.EditorFixture.valueOf;
import static de.syvalio.climate.EditorFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.syvalio.climate.EditorFixture;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.JWindow;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The weather display (J17) on the 48 h test file.
 */
class WeatherDisplayTest {
    @TempDir
    static Path dir;
    private static WeatherDisplay display;
    /**
     * The first ChartPanel found in the display, used as the temperature chart.
     */
    private static ChartPanel temperature;

    @BeforeAll
    static void load() throws Exception {
        final EditorFixture fixture = EditorFixture.open();
        display = edt(() -> first(fixture.frame, WeatherDisplay.class, d -> true));
        temperature = edt(() -> first(display, ChartPanel.class, c -> true));
        fixture.load(EditorFixture.writeT48(dir, "T48.wac", true));
        // 48 data lines give 49 drawn points, because the display reads one point past the last
        // step. The info pane is checked as well, so both parts have been updated.
        waitFor("T48 drawn", () -> temperature.getChart().getXYPlot().getDataset().getItemCount(1) == 49
                && "48".equals(valueOf(display.getDataInfoPane(), "Number of data lines")));
    }

    @Test
    void chartsShowTheHoursTheirMeansAndTheDataInfo() throws Exception {
        edt(() -> {
            final XYDataset t = temperature.getChart().getXYPlot().getDataset();
            // Series 1 holds the hourly values (10 °C at hour 0, 20 °C at hour 30); series 0 holds
            // the mean, about 15 at hour 24.
            assertEquals(10, t.getYValue(1, 0));
            assertEquals(20, t.getYValue(1, 30));
            assertEquals(15, t.getYValue(0, 24), 0.6);
            // one year from 1 Jan 2004, padded
            final Range x = temperature.getChart().getXYPlot().getDomainAxis().getRange();
            // The start is taken in UTC milliseconds, and the axis must cover at least 365 days
            // from it.
            final double start = LocalDateTime.of(2004, 1, 1, 0, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
            assertTrue(x.getLowerBound() <= start && x.getUpperBound() >= start + Duration.ofDays(365).toMillis(), x::toString);
            // The second panel in find order is the humidity chart.
            final ChartPanel humidity = EditorFixture.find(display, ChartPanel.class, c -> true).get(1);
            final XYDataset h = humidity.getChart().getXYPlot().getDataset();
            assertEquals(50, h.getYValue(1, 7), 1e-9);
            assertEquals(50, h.getYValue(0, 7), 1e-9);
            assertEquals("Test", valueOf(display.getDataInfoPane(), "Location"));
            assertEquals("TA", valueOf(display.getDataInfoPane(), "Temperature"));
            assertEquals("WS, WD", valueOf(display.getDataInfoPane(), "Wind"));
            return null;
        });
        // an hour of the temperature chart has its tooltip
        final XYItemEntity hour = waitFor("painted temperature", () -> {
            // Painting fills the chart's entity collection, which stays null until a paint has
            // happened, so the lambda returns null and waitFor tries again.
            temperature.paintImmediately(temperature.getVisibleRect());
            if (temperature.getChartRenderingInfo().getEntityCollection() == null) {
                return null;
            }
            for (final Object e : temperature.getChartRenderingInfo().getEntityCollection().getEntities()) {
                // An hourly item past hour 24 is taken from series 1, not from the mean series.
                if (e instanceof XYItemEntity && ((XYItemEntity) e).getSeriesIndex() == 1 && ((XYItemEntity) e).getItem() > 24) {
                    return (XYItemEntity) e;
                }
            }
            return null;
        });
        final Rectangle area = hour.getArea().getBounds();
        final int x = (int) area.getCenterX();
        final int y = (int) area.getCenterY();
        // neighbouring entities may overlap: the tip is that of the entity the chart finds at the point
        final Object[] tipAndValue = edt(() -> {
            // The entity at the centre point may not be the one found above, so the expected value
            // is read from the entity the chart returns.
            final XYItemEntity at = (XYItemEntity) temperature.getEntityForPoint(x, y);
            // A synthetic mouse-moved event at that point asks the panel for the same tooltip a
            // hovering user would see.
            return new Object[] {temperature.getToolTipText(new MouseEvent(temperature, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false)),
                    temperature.getChart().getXYPlot().getDataset().getYValue(at.getSeriesIndex(), at.getItem())};
        });
        final String tip = (String) tipAndValue[0];
        assertNotNull(tip);
        // The tip ends with the y value formatted to two decimals, in the default locale of
        // String.format.
        assertTrue(tip.startsWith("x = ") && tip.endsWith(String.format("y = %.2f", tipAndValue[1])), tip);
    }

    @Test
    void extraDiagramsStartAtRadiationAndHistogramsFollowTheInterval() throws Exception {
        @SuppressWarnings("unchecked")
        final JComboBox<DataType> combo = edt(() -> first(display, JComboBox.class, c -> true));
        // Chart panels 2 to 4 in find order are the histogram, the bar chart and the trend chart.
        final ChartPanel[] extra = edt(() -> EditorFixture.find(display, ChartPanel.class, c -> true).subList(2, 5).toArray(new ChartPanel[0]));
        final ChartPanel histogram = extra[0];
        final ChartPanel bars = extra[1];
        final ChartPanel trend = extra[2];
        edt(() -> {
            // The combo box starts on global radiation; its bar at item 3 shows 100.
            assertEquals(DataType.ISGH, combo.getSelectedItem());
            assertTrue(bars.isVisible());
            assertEquals(100, bars.getChart().getXYPlot().getDataset().getYValue(0, 3), 1e-9);
            // not in the file: the choice is refused
            combo.setSelectedItem(DataType.PMSL);
            // PMSL is not in the file, so setting it leaves the selection on ISGH.
            assertEquals(DataType.ISGH, combo.getSelectedItem());
            combo.setSelectedItem(DataType.RN);
            assertEquals(1, bars.getChart().getXYPlot().getDataset().getYValue(0, 3), 1e-9);
            combo.setSelectedItem(DataType.WD);
            // Wind direction is shown as a trend line, not as bars, so only the trend panel is
            // visible.
            assertTrue(trend.isVisible() && !bars.isVisible());
            assertEquals(270, trend.getChart().getXYPlot().getDataset().getYValue(0, 3), 1e-9);
            combo.setSelectedItem(DataType.HistTemp);
            assertTrue(histogram.isVisible());
            // 10 °C for 25 of the 49 points drawn, 20 °C for 24, in classes of 2 K
            final IntervalXYDataset bins = (IntervalXYDataset) histogram.getChart().getXYPlot().getDataset();
            // With 2 K classes from 10 to 20 °C there are 5 classes: the 25 points at 10 °C fill
            // the first and the 24 at 20 °C fill the last.
            assertEquals(5, bins.getItemCount(0));
            assertEquals(25, bins.getYValue(0, 0));
            assertEquals(24, bins.getYValue(0, 4));
            // right click opens the class-width popup
            histogram.dispatchEvent(new MouseEvent(histogram, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON3_DOWN_MASK,
                    40, 40, 1, false, MouseEvent.BUTTON3));
            return null;
        });
        final JWindow popup = waitFor("class width popup", () -> {
            // The popup is taken to be the first showing JWindow; any other JWindow shown at the
            // same time would be picked instead.
            for (final Window w : Window.getWindows()) {
                if (w instanceof JWindow && w.isShowing()) {
                    return (JWindow) w;
                }
            }
            return null;
        });
        edt(() -> {
            final JTextField width = first(popup, JTextField.class, t -> true);
            assertEquals("2", width.getText());
            // a width of 0 is refused: the popup stays and so do the classes
            width.setText("0");
            // A key-pressed Enter is dispatched straight to the field, so the field's key handling
            // runs without real keyboard focus.
            width.dispatchEvent(new KeyEvent(width, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            assertTrue(popup.isShowing());
            assertEquals(5, histogram.getChart().getXYPlot().getDataset().getItemCount(0));
            width.setText("5");
            width.dispatchEvent(new KeyEvent(width, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            assertTrue(!popup.isShowing());
            final XYPlot plot = histogram.getChart().getXYPlot();
            // With 5 K classes only two classes remain: the 10 °C points in the first and the 20
            // °C points in the second.
            assertEquals(2, plot.getDataset().getItemCount(0));
            assertEquals(25, plot.getDataset().getYValue(0, 0));
            assertEquals(24, plot.getDataset().getYValue(0, 1));
            return null;
        });
    }
}
