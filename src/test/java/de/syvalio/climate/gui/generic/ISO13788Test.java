/*
 * Checks the ISO 13788 tab. The mean temperature field and the humidity class box drive the indoor
 * year drawn, and the mean temperature is written to the project data. Both tests share one open
 * tab, and neither relies on the other running first. The empty-entry test reads its expected
 * value back from the model.
 */
package de.syvalio.climate.gui.generic;

import static de.syvalio.climate.EditorFixture.edt;
import static de.syvalio.climate.EditorFixture.first;
import static de.syvalio.climate.EditorFixture.type;
import static de.syvalio.climate.EditorFixture.waitFor;
import static de.syvalio.climate.gui.generic.DerivedTabFixture.SUMMER;
import static de.syvalio.climate.gui.generic.DerivedTabFixture.WINTER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.syvalio.api.unit.SystemUnits;
import de.syvalio.climate.data.ClimateTypeID;
import de.syvalio.climate.gui.generic.DerivedTabFixture.Curves;
import de.syvalio.gui.FormattedDecimalField;

import java.awt.event.KeyEvent;
import java.nio.file.Path;

import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ISO 13788 tab (J21): constant indoor temperature, humidity from the outdoor vapour and the excess of the
 * humidity class.
 */
class ISO13788Test {
    private static DerivedTabFixture fixture;

    @BeforeAll
    static void open(@TempDir final Path dir) throws Exception {
        // Opens the editor on the ISO 13788 tab and loads the T8760 outdoor year, which all tests
        // in this class reuse.
        fixture = DerivedTabFixture.open(ClimateTypeID.ISO13788);
        fixture.loadT8760(dir);
    }

    @Test
    void drawsAFlatTemperatureAndMoreHumidityForAWetterClass() throws Exception {
        final JComboBox<?> humidityClass = edt(() -> first(fixture.tab, JComboBox.class, c -> true));
        // The mean temperature is the first editable decimal field; the other fields on the tab
        // are not editable.
        final FormattedDecimalField mean = edt(() -> first(fixture.tab, FormattedDecimalField.class, f -> f.isEditable()));
        fixture.redrawnBy(() -> edt(() -> {
            mean.setText("20");
            // Posting the action event fires the field's action listeners, as Enter would, so 20
            // reaches the model before the classes are compared.
            mean.postActionEvent();
            return null;
        }));
        final Curves class1 = fixture.redrawnBySelecting(humidityClass, "Humidity class 1");
        // The temperature curve is flat, so its minimum and maximum both equal the mean.
        assertEquals(20, class1.minT(), 1e-6);
        assertEquals(20, class1.maxT(), 1e-6);

        final Curves class5 = fixture.redrawnBySelecting(humidityClass, "Humidity class 5");
        // Class 5 adds more moisture than class 1, which raises the winter humidity by more than
        // 10 points.
        assertTrue(class5.rh[WINTER] > class1.rh[WINTER] + 10, class5.rh[WINTER] + " vs " + class1.rh[WINTER]);
        assertTrue(class5.rh[SUMMER] > class1.rh[SUMMER], class5.rh[SUMMER] + " vs " + class1.rh[SUMMER]);

        // a new mean temperature moves the line
        final Curves warmer = fixture.redrawnBy(() -> edt(() -> {
            mean.setText("22");
            mean.postActionEvent();
            return null;
        }));
        assertEquals(22, warmer.minT(), 1e-6);
        assertEquals(22, warmer.maxT(), 1e-6);
        // The model keeps the new mean in SI units, so the line and the project data agree.
        assertEquals(22, fixture.editor.data.getIso13788Data().getTemperature().getValue(SystemUnits.SI).doubleValue(), 1e-9);
    }

    @Test
    void anEmptyMeanLeavesTheModelAsItWas() throws Exception {
        final FormattedDecimalField mean = edt(() -> first(fixture.tab, FormattedDecimalField.class, f -> f.isEditable()));
        final double before = edt(() -> fixture.editor.data.getIso13788Data().getTemperature().getValue(SystemUnits.SI).doubleValue());
        // Tab moves the focus away, which is when a field on its own would try to commit the empty
        // text.
        type(mean, "", KeyEvent.VK_TAB);
        waitFor("focus gone", () -> !mean.isFocusOwner());
        edt(() -> {
            assertEquals("", mean.getText(), "the entry stays as typed");
            // An empty entry is neither validated nor committed, so the temperature in the model
            // keeps its earlier value.
            assertFalse(mean.isValidated());
            assertEquals(before, fixture.editor.data.getIso13788Data().getTemperature().getValue(SystemUnits.SI).doubleValue(), 1e-9);
            return null;
        });
    }
}
