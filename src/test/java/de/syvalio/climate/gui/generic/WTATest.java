/*
 * Checks the sine-curve tab, which draws its year from the sine parameters alone, so no outdoor
 * climate is loaded. The preset curve is checked by its range and by the day of its peak. A
 * user-defined curve must follow a new mean temperature and the "constant" switch. Every check
 * runs in the same EDT task as the change, so the plot must be redrawn before the change call
 * returns.
 */
package de.syvalio.climate.gui.generic;

import static de.syvalio.climate.EditorFixture.edt;
import static de.syvalio.climate.EditorFixture.first;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.syvalio.api.unit.SystemUnits;
import de.syvalio.climate.data.ClimateTypeID;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.jfree.data.xy.XYSeries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sine-curve tab (J23): a year of indoor temperature and humidity from the sine parameters alone.
 */
class WTATest {
    private static DerivedTabFixture fixture;
    private static WTA wta;

    @BeforeAll
    static void open() throws Exception {
        fixture = DerivedTabFixture.open(ClimateTypeID.SINE);
        // The tab's component is the WTA panel itself.
        wta = (WTA) fixture.tab;
    }

    @Test
    void drawsThePresetAndTheUserCurves() throws Exception {
        final JComboBox<?> preset = edt(() -> first(wta, JComboBox.class, c -> true));
        edt(() -> {
            DerivedTabFixture.select(preset, "Indoor climate, low moisture load");
            final XYSeries t = series(0);
            final XYSeries rh = series(1);
            // The preset curve is drawn from 480 points.
            assertEquals(480, t.getItemCount());
            assertEquals(20, min(t), 0.01);
            assertEquals(22, max(t), 0.01);
            // The date of the highest sample must fall within three days of the expected peak of
            // the temperature curve.
            assertNear(LocalDate.of(2004, 6, 3), peak(t));
            assertEquals(30, min(rh), 0.01);
            assertEquals(60, max(rh), 0.01);
            assertNear(LocalDate.of(2004, 8, 16), peak(rh));
            return null;
        });

        // the user curves are editable; a new mean moves the temperature, "constant" flattens it
        final SineParameter<?, ?> temperature = edt(() -> first(wta, SineParameter.class, p -> true));
        edt(() -> {
            DerivedTabFixture.select(preset, "User-defined");
            final JTextField mean = first(temperature, JTextField.class, f -> true);
            assertTrue(mean.isEditable() && mean.isEnabled());
            // The amplitude is read from the model in SI units, so the expected range is the new
            // mean plus or minus the amplitude.
            final double amplitude = temperature.getModel().getAmplitude().getValue(SystemUnits.SI).doubleValue();
            mean.setText("25");
            mean.postActionEvent();
            assertEquals(25 - amplitude, min(series(0)), 0.01);
            assertEquals(25 + amplitude, max(series(0)), 0.01);

            final JCheckBox constant = first(temperature, JCheckBox.class, c -> true);
            // Clicked only when unchecked, so after this block "constant" is on whatever its state
            // was before.
            if (!constant.isSelected()) {
                constant.doClick();
            }
            assertEquals(25, min(series(0)), 1e-9);
            assertEquals(25, max(series(0)), 1e-9);
            // The final click turns "constant" off again, so the curve is a sine once more.
            constant.doClick();
            return null;
        });
    }

    private static XYSeries series(final int dataset) {
        // Unlike the fixture's lookup, this one does not check for an empty dataset, so the plot
        // must already hold a series.
        return first(wta, GenericPlot.class, p -> true).getDataset()[dataset].getSeries(0);
    }

    private static double min(final XYSeries series) {
        double min = Double.POSITIVE_INFINITY;
        for (int i = 0; i < series.getItemCount(); i++) {
            min = Math.min(min, series.getY(i).doubleValue());
        }
        return min;
    }

    private static double max(final XYSeries series) {
        return series.getY(maxIndex(series)).doubleValue();
    }

    private static int maxIndex(final XYSeries series) {
        int max = 0;
        for (int i = 0; i < series.getItemCount(); i++) {
            // The strict comparison keeps the earliest index when several samples share the
            // highest value.
            if (series.getY(i).doubleValue() > series.getY(max).doubleValue()) {
                max = i;
            }
        }
        return max;
    }

    private static LocalDate peak(final XYSeries series) {
        // X values are epoch milliseconds; they are turned into a day in the system default time
        // zone.
        return Instant.ofEpochMilli(series.getX(maxIndex(series)).longValue()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** The curve is drawn from 480 samples of the year, so its peak is found to within a few days. */
    private static void assertNear(final LocalDate expected, final LocalDate actual) {
        assertTrue(Math.abs(ChronoUnit.DAYS.between(expected, actual)) <= 3, "peak on " + actual + ", expected about " + expected);
    }
}
