/*
 * Checks that the EN 15026 tab maps the T8760 outdoor year to its fixed indoor values for each
 * moisture load, and that the chosen load is stored in the project.
 */
package de.syvalio.climate.gui.generic;

import static de.syvalio.climate.EditorFixture.edt;
import static de.syvalio.climate.EditorFixture.first;
import static de.syvalio.climate.gui.generic.DerivedTabFixture.SUMMER;
import static de.syvalio.climate.gui.generic.DerivedTabFixture.WINTER;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.syvalio.climate.data.ClimateTypeID;
import de.syvalio.climate.gui.generic.DerivedTabFixture.Curves;

import java.nio.file.Path;

import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The EN 15026 tab (J20): indoor temperature and humidity over the daily mean outdoor temperature.
 */
class EN15026Test {
    private static DerivedTabFixture fixture;

    @BeforeAll
    static void open(@TempDir final Path dir) throws Exception {
        fixture = DerivedTabFixture.open(ClimateTypeID.EN15026);
        fixture.loadT8760(dir);
    }

    @Test
    void drawsTheIndoorYearForTheChosenMoistureLoad() throws Exception {
        // The moisture load box is the tab's first combo box.
        final JComboBox<?> load = edt(() -> first(fixture.tab, JComboBox.class, c -> true));
        final Curves normal = fixture.redrawnBySelecting(load, "Normal moisture load");
        // Winter at -20 °C outdoors gives 20 °C and 30 %, summer at 30 °C gives 25 °C and 60 %.
        assertEquals(20, normal.t[WINTER], 1e-6);
        assertEquals(25, normal.t[SUMMER], 1e-6);
        assertEquals(30, normal.rh[WINTER], 1e-6);
        assertEquals(60, normal.rh[SUMMER], 1e-6);

        final Curves high = fixture.redrawnBySelecting(load, "High moisture load");
        assertEquals(20, high.t[WINTER], 1e-6);
        assertEquals(25, high.t[SUMMER], 1e-6);
        // The high load keeps the same temperatures and raises both humidities by 10 points, to 40
        // % and 70 %.
        assertEquals(40, high.rh[WINTER], 1e-6);
        assertEquals(70, high.rh[SUMMER], 1e-6);
        assertEquals(1, fixture.editor.data.getEn15026Data().getMoistureLoadID(), "the project keeps the high load as id 1");
    }
}
