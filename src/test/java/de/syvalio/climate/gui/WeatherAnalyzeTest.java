/*
 * Drives the climate analysis tab in a live editor window that EditorFixture opens once. The tab
 * is fed a generated 48-hour file, the year sample and a file with only temperature and humidity,
 * and the tests then check the shown statistics and the datasets behind the radiation and
 * driving-rain roses. Swing state is touched only through edt. Because the analysis runs in a
 * background worker, waitFor polls until the expected mean temperature shows. All tests share the
 * fixture and the analysis panel, so each one loads its own file first.
 */
package de.syvalio.climate.gui;

import static de.syvalio.climate.EditorFixture.edt;
import static de.syvalio.climate.EditorFixture.first;
import static de.syvalio.climate.EditorFixture.valueOf;
import static de.syvalio.climate.EditorFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.syvalio.api.unit.SystemUnits;
import de.syvalio.climate.EditorFixture;
import de.syvalio.climate.data.WeatherFile;
import de.syvalio.gui.translation.Translator;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The climate analysis tab (J18): statistics, radiation rose and driving-rain rose of the 48 h test file.
 */
class WeatherAnalyzeTest {
    /**
     * The folder is static and shared by all tests, so files written by one test remain for the
     * others.
     */
    @TempDir
    static Path dir;
    private static EditorFixture fixture;
    private static WeatherAnalyze analyze;

    @BeforeAll
    static void open() throws Exception {
        fixture = EditorFixture.open();
        // The analysis panel is found by type anywhere in the frame; the predicate accepts the
        // first match.
        analyze = edt(() -> first(fixture.frame, WeatherAnalyze.class, a -> true));
    }

    /** Loads {@code file}, shows the analysis tab and waits for the mean temperature {@code meanTemperature}. */
    private static void analyze(final Path file, final String meanTemperature) throws Exception {
        // The panel's direct parent is taken as the tab pane; the cast fails if the panel is ever
        // wrapped in another container.
        final JTabbedPane tabs = edt(() -> (JTabbedPane) analyze.getParent());
        edt(() -> {
            // Tab 0 is selected before loading, so that selecting the analysis tab afterwards is a
            // real tab change even if that tab was showing before.
            tabs.setSelectedIndex(0);
            return null;
        });
        fixture.load(file);
        // Polled until the editor's weather file has the new path, so the tab is not shown while
        // the previous file is still set.
        waitFor("loaded", () -> fixture.data.getWeatherFile().getPath().equals(file));
        edt(() -> {
            tabs.setSelectedComponent(analyze);
            return null;
        });
        // The mean alone is not enough: the default cursor must also be back, so a panel still
        // marked busy does not count as finished.
        waitFor("analysis", () -> meanTemperature.equals(valueOf(analyze, "Mean temperature"))
                && analyze.getCursor().getType() == java.awt.Cursor.DEFAULT_CURSOR);
    }

    private static JFreeChart chart(final String title) throws Exception {
        // Charts are matched by title prefix; the null check skips charts that have no title
        // instead of throwing.
        return edt(() -> first(analyze, ChartPanel.class, c -> c.getChart().getTitle() != null
                && c.getChart().getTitle().getText().startsWith(title)).getChart());
    }

    /** Draws the chart, so the axes settle as on the screen. */
    private static NumberAxis drawnRadiusAxis(final JFreeChart chart) throws Exception {
        return edt(() -> {
            // Drawing to an off-screen 400×400 image makes JFreeChart work out the axis range and
            // tick unit as painting does; before a draw, the axis may still hold earlier values.
            final BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
            chart.draw(image.createGraphics(), new java.awt.Rectangle(400, 400));
            return (NumberAxis) ((PolarPlot) chart.getPlot()).getAxis();
        });
    }

    @Test
    void statisticsAndRosesOfTheFile() throws Exception {
        // The 48-hour file is written with its flag set to true, and its mean temperature shows as
        // 15.
        analyze(EditorFixture.writeT48(dir, "T48.wac", true), "15");
        edt(() -> {
            assertEquals("20", valueOf(analyze, "Maximum temperature"));
            assertEquals("10", valueOf(analyze, "Minimum temperature"));
            assertEquals("50", valueOf(analyze, "Mean relative humidity"));
            assertEquals("5", valueOf(analyze, "Mean wind speed"));
            assertEquals("10", valueOf(analyze, "Sum of normal rain"));
            // 48 hours are no whole year
            assertTrue(first(analyze, JLabel.class, l -> l.getText() != null && l.getText().contains("whole years")).isVisible());
            return null;
        });
        // radiation: a cell per direction and inclination; a horizontal one holds 48 h of 100 W/m² in kWh/m²a
        final XYSeriesCollection radiation = (XYSeriesCollection) ((PolarPlot) chart("Solar radiation").getPlot()).getDataset();
        // One series per cell: 16 directions × 7 inclinations = 112 series.
        assertEquals(16 * 7, radiation.getSeriesCount());
        // 48 h × 100 W/m² = 4800 Wh/m² = 4.8 kWh/m² for the horizontal cell; the 0.3 tolerance
        // allows for how the sum is converted.
        assertEquals(4.8, radiation.getSeries(Integer.valueOf(6)).getX(1).doubleValue(), 0.3);
        // The legend is a CategoryPlot chart; it is visible once the analysis has finished.
        assertTrue(edt(() -> first(analyze, ChartPanel.class, c -> c.getChart().getPlot() instanceof CategoryPlot).isVisible()));
        // driving rain: the lobe points to the west, where the wind comes from
        final XYDataset rain = ((PolarPlot) chart("Driving rain").getPlot()).getDataset();
        // Strict > keeps the first of several equal maxima as the lobe direction.
        int max = 0;
        for (int i = 0; i < rain.getItemCount(0); i++) {
            if (rain.getYValue(0, i) > rain.getYValue(0, max)) {
                max = i;
            }
        }
        assertEquals(CardinalDirections.W.getDegree(), rain.getXValue(0, max));
        // With 16 directions, index + 8 is the opposite direction, and % 16 wraps it (for example
        // 12 → 4). The lee side gets no driving rain.
        assertEquals(0, rain.getYValue(0, (max + 8) % 16), 1e-9);
    }

    /** {@code true} while an analysis worker is inside its background run. */
    private static boolean analysing() {
        // Scans a snapshot of every thread's stack for a frame of a class ending in AnalyzeWorker
        // inside doInBackground; the result may change right after the call returns.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(f -> f.getClassName().endsWith("AnalyzeWorker") && f.getMethodName().equals("doInBackground"));
    }

    @Test
    void fileChosenDuringAnAnalysisKeepsItsOwnResults() throws Exception {
        final Path analysed = EditorFixture.writeT48(dir, "Analysed.wac", true);
        analyze(analysed, "15");
        // The WeatherFile object of the first analysis is kept, so the same object can be chosen
        // again later.
        final WeatherFile kept = fixture.data.getWeatherFile();
        // a year is being analysed when the file analysed before is chosen again
        final Path year = Files.copy(Path.of("climate", "Exampletown.wac"), dir.resolve("Year.wac"));
        fixture.load(year);
        waitFor("year loaded", () -> fixture.data.getWeatherFile().getPath().equals(year));
        final JTabbedPane tabs = edt(() -> (JTabbedPane) analyze.getParent());
        edt(() -> {
            tabs.setSelectedComponent(analyze);
            return null;
        });
        // Waits until the year's worker is actually running, so the switch below happens in the
        // middle of an analysis.
        waitFor("year analysis", WeatherAnalyzeTest::analysing);
        edt(() -> {
            // The earlier file is chosen again on the event thread while the year is still being
            // analysed.
            fixture.data.setWeather(kept);
            return null;
        });
        waitFor("saved analysis", () -> "15".equals(valueOf(analyze, "Mean temperature")));
        // The test also waits for the year's worker to end, so a late year result has had its
        // chance to overwrite the saved one before the checks.
        waitFor("year analysis ended", () -> !analysing());
        // An empty task on the event thread runs only after events already queued, so updates the
        // finished worker posted are applied first.
        edt(() -> null);
        edt(() -> {
            assertEquals("15", valueOf(analyze, "Mean temperature"));
            // the saved file has no counter radiation, unlike the year
            assertEquals(Translator.EMPTY, valueOf(analyze, "Sum of counter radiation"));
            // and no whole year, unlike the year shown before
            assertTrue(first(analyze, JLabel.class, l -> l.getText() != null && l.getText().contains("whole years")).isVisible());
            return null;
        });
        // The kept file's own analysis data still gives a mean of 15 °C in SI, so the year's
        // result was not stored into it.
        assertEquals(15, kept.getAnalysisData(fixture.data.weatherFileBinding().get().getExtendedData())
                .getMeanTemperature().getValue(SystemUnits.SI), 1e-9);
    }

    @Test
    void fileWithoutRadiationRainAndWindIsAnalyzed() throws Exception {
        // 24 rows at 12 °C and 24 at 22 °C give a mean of (12·24 + 22·24) / 48 = 17.
        final String rows = "12 0.5\n".repeat(24) + "22 0.5\n".repeat(24);
        final Path file = Files.writeString(dir.resolve("TaRh.wac"),
                "StationName=TaRh\nLatitude=47.88\nLongitude=11.73\nAltitude=680\nTimeZone=1\nColumns=TA HREL\n" + rows);
        analyze(file, "17");
        edt(() -> {
            assertEquals(Translator.EMPTY, valueOf(analyze, "Mean wind speed"));
            assertEquals(Translator.EMPTY, valueOf(analyze, "Sum of normal rain"));
            return null;
        });
        // The file has no radiation or rain columns, so both rose datasets are empty rather than
        // missing.
        assertEquals(0, ((PolarPlot) chart("Solar radiation").getPlot()).getDataset().getSeriesCount());
        assertEquals(0, ((PolarPlot) chart("Driving rain").getPlot()).getDataset().getSeriesCount());
        // the analysis runs to its end: the (empty) legend of the radiation rose is shown
        waitFor("legend", () -> first(analyze, ChartPanel.class, c -> c.getChart().getPlot() instanceof CategoryPlot).isVisible());
    }

    @Test
    void rainRoseRadiusFollowsTheLargestSumInBothUnitSystems() throws Exception {
        // The year sample is read through a path relative to the working directory; its mean shows
        // as 7.6.
        analyze(Path.of("climate", "Exampletown.wac").toAbsolutePath(), "7.6");
        final JFreeChart rainChart = chart("Driving rain");
        final PolarPlot plot = (PolarPlot) rainChart.getPlot();
        final RainPolarItemRenderer renderer = (RainPolarItemRenderer) plot.getRenderer();
        final double maxRain = edt(() -> {
            double max = 0;
            for (int i = 0; i < plot.getDataset().getItemCount(0); i++) {
                max = Math.max(max, plot.getDataset().getYValue(0, i));
            }
            return max;
        });
        // four rings of a round step, the outer one just beyond the largest sum
        NumberAxis axis = drawnRadiusAxis(rainChart);
        // A tick of 100 and an upper bound of 400 give four rings, with the outer one just above
        // the largest sum, which lies between 300 and 380.
        assertEquals(100, axis.getTickUnit().getSize());
        assertEquals(400, axis.getUpperBound());
        assertTrue(maxRain > 300 && maxRain < 380, () -> "largest sum " + maxRain);
        // The sum is converted from mm to inches: 300/25.4 ≈ 11.8 and 380/25.4 ≈ 15.0, which gives
        // a tick of 5 and an upper bound of 15.
        final double inches = maxRain / 25.4;
        edt(() -> {
            renderer.setCalculatedTickUnit(inches, SystemUnits.IP);
            return null;
        });
        axis = drawnRadiusAxis(rainChart);
        assertEquals(5, axis.getTickUnit().getSize());
        assertEquals(15, axis.getUpperBound());
        edt(() -> {
            // Switching back to SI restores the 400 bound, so the unit change does not stick once
            // the unit is set again.
            renderer.setCalculatedTickUnit(maxRain, SystemUnits.SI);
            return null;
        });
        assertEquals(400, drawnRadiusAxis(rainChart).getUpperBound());
    }
}
