/*
 * Builds the DefaultData that the standalone start shows and checks both sides: the outdoor side
 * is a catalogue map climate on the sample year, and the indoor side is an EN 15026 climate
 * derived from the same weather file. assertSame is used so the checks fail if a side holds only
 * an equal copy instead of the catalogue's own object.
 */
package de.syvalio.climate.gui;

import de.syvalio.climate.config.Config;
import de.syvalio.climate.data.ClimateData;
import de.syvalio.climate.data.ClimateOrientation;
import de.syvalio.climate.data.ClimateTypeID;
import de.syvalio.climate.data.ReadData;
import de.syvalio.climate.data.Region;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The default project climate that the standalone start shows.
 */
class DefaultDataTest {

    @Test
    void defaultProjectOpensOnTheSampleYearWithAnIndoorSideDerivedFromIt() throws Exception {
        DefaultData data = new DefaultData();

        ClimateData outdoor = data.getClimateLeft();
        assertEquals(ClimateOrientation.OUTDOOR, outdoor.getOrientation());
        assertEquals(ClimateTypeID.MAP, outdoor.getClimateTypeID());
        assertEquals("Exampletown.wac", outdoor.fileName());
        // The outdoor weather file has id 1, and isDefault marks it as a catalogue system climate.
        assertEquals(1, outdoor.getWeatherFile().getId());
        assertTrue(outdoor.isDefault(), "a system climate of the catalogue");
        assertEquals(Config.getClimateSystemPath().resolve("Exampletown.wac"), outdoor.getFilePath());
        // The path is checked to point at a real file on disk, not just to be formed correctly.
        assertTrue(outdoor.getFilePath().toFile().isFile());
        // the same file object the catalogue holds, so the select dialog shows it as chosen
        assertSame(ReadData.getInstance().getContinentsData().get(Region.EUROPE).stream()
                        .filter(l -> l.getCityName().equals("Exampletown")).findFirst().orElseThrow().getSelectedWeather(),
                outdoor.getWeatherFile());

        ClimateData indoor = data.getClimateRight();
        assertEquals(ClimateOrientation.INDOOR, indoor.getOrientation());
        assertEquals(ClimateTypeID.EN15026, indoor.getClimateTypeID());
        assertTrue(indoor.isDerived());
        // The derived indoor side uses the very same WeatherFile instance as the outdoor side.
        assertSame(outdoor.getWeatherFile(), indoor.getWeatherFile());
    }
}
