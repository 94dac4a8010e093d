/*
 * Checks the ASHRAE 160 tab's hourly indoor temperature and humidity against the T8760 outdoor
 * year, whose hour 1000 is at -20 °C and hour 6000 at 30 °C. All tests share one open editor and
 * one tab, so a setting left by one test is still there in the next. Tests run in method-name
 * order, so air conditioning comes first, then heating only, then typed set points. That keeps the
 * 22 and 25 typed at the end away from the 21.1 and 23.9 the earlier tests expect.
 */
package de.syvalio.climate.gui.generic;

import static de.syvalio.climate.EditorFixture.edt;
import static de.syvalio.climate.EditorFixture.find;
import static de.syvalio.climate.EditorFixture.first;
import static de.syvalio.climate.EditorFixture.type;
import static de.syvalio.climate.gui.generic.DerivedTabFixture.SUMMER;
import static de.syvalio.climate.gui.generic.DerivedTabFixture.WINTER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.syvalio.climate.data.ClimateTypeID;
import de.syvalio.climate.gui.generic.DerivedTabFixture.Curves;
import de.syvalio.gui.FormattedNumberField;

import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JSpinner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ASHRAE 160 tab (J22): indoor temperature from the outdoor mean and the offset within the set points, humidity
 * from the moisture generation of the dwelling. The test that types other set points runs last.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class Ashrae160Test {
    private static DerivedTabFixture fixture;
    private static JComboBox<?> systemType;

    @BeforeAll
    static void open(@TempDir final Path dir) throws Exception {
        fixture = DerivedTabFixture.open(ClimateTypeID.ASHRAE);
        fixture.loadT8760(dir);
        // The system type box is told apart from the tab's other combo boxes by having exactly
        // three items, the first shown as "Heating only".
        systemType = edt(() -> first(fixture.tab, JComboBox.class, c -> c.getItemCount() == 3
                && "Heating only".equals(String.valueOf(c.getItemAt(0)))));
    }

    @Test
    void heatingOnlyYearAndMoreBedroomsMoreMoisture() throws Exception {
        // The first spinner on the tab is taken as the bedroom count.
        final JSpinner bedrooms = edt(() -> first(fixture.tab, JSpinner.class, s -> true));
        edt(() -> {
            bedrooms.setValue(1);
            return null;
        });
        // The selection fires the listeners and waits for a redraw even if "Heating only" is
        // already selected.
        final Curves one = fixture.redrawnBySelecting(systemType, "Heating only");
        assertTrue(one.minT() >= 21.1 - 1e-9, "never below the heating set point: " + one.minT());
        // At the winter hour the outdoor mean is -20 °C, so the indoor temperature is held at the
        // 21.1 heating set point.
        assertEquals(21.1, one.t[WINTER], 1e-6);
        // Heating only sets no upper limit, so the summer hour gives 30 + 2.8 = 32.8 °C.
        assertEquals(30 + 2.8, one.t[SUMMER], 1e-6, "outdoor mean plus the offset");

        final Curves four = fixture.redrawnBy(() -> edt(() -> {
            bedrooms.setValue(4);
            return null;
        }));
        // More bedrooms generate more moisture, so the humidity must rise in both halves of the
        // year.
        assertTrue(four.rh[WINTER] > one.rh[WINTER] && four.rh[SUMMER] > one.rh[SUMMER],
                four.rh[WINTER] + " vs " + one.rh[WINTER]);
    }

    @Test
    void airConditioningKeepsTheSetPoints() throws Exception {
        final Curves ac = fixture.redrawnBySelecting(systemType, "Air conditioning");
        // With cooling, the summer value of 32.8 is capped at the 23.9 cooling set point, and
        // winter stays at 21.1.
        assertTrue(ac.minT() >= 21.1 - 1e-9 && ac.maxT() <= 23.9 + 1e-9, ac.minT() + " .. " + ac.maxT());
        assertEquals(23.9, ac.t[SUMMER], 1e-6);

        final Curves dry = fixture.redrawnBySelecting(systemType, "Air conditioning with dehumidification");
        assertTrue(Arrays.stream(dry.rh).max().orElseThrow() <= 50 + 1e-9, "capped at the dehumidification set point");
        // The summer humidity of plain air conditioning must be above 50, or the cap in the
        // previous assertion would prove nothing.
        assertTrue(ac.rh[SUMMER] > 50, "without dehumidification the summer is wetter: " + ac.rh[SUMMER]);
    }

    @Test
    void typedSetPointsReachTheCurveOnEnter() throws Exception {
        // Air conditioning is selected first so that both the heating and the cooling set point
        // limit the curve.
        fixture.redrawnBySelecting(systemType, "Air conditioning");
        // offset, heating, cooling, dehumidification set point: the temperature panel's fields
        final FormattedNumberField[] setPoints = edt(() -> find(fixture.tab, FormattedNumberField.class, f -> true)
                .subList(0, 4).toArray(new FormattedNumberField[0]));
        // Each Enter is waited out on its own, so that the second redraw is compared with the
        // curve drawn after the first one.
        fixture.redrawnBy(() -> {
            type(setPoints[1], "22", KeyEvent.VK_ENTER);
            return null;
        });
        final Curves curves = fixture.redrawnBy(() -> {
            type(setPoints[2], "25", KeyEvent.VK_ENTER);
            return null;
        });
        // Winter is now held at the typed heating set point of 22 and summer at the typed cooling
        // set point of 25.
        assertEquals(22, curves.t[WINTER], 1e-6);
        assertEquals(25, curves.t[SUMMER], 1e-6);
        assertTrue(curves.minT() >= 22 - 1e-9 && curves.maxT() <= 25 + 1e-9, curves.minT() + " .. " + curves.maxT());
    }
}
