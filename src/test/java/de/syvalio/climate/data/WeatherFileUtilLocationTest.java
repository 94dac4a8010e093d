package de.syvalio.climate.data;

import de.syvalio.util.DbVersion;
import de.syvalio.util.WufiIni;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * A system climate named in a project that the catalogue does not list keeps the location read
 * from the file.
 */
class WeatherFileUtilLocationTest {

    @TempDir
    static Path installation;

    /** A system climate folder of its own, holding one file the catalogue does not know. */
    @BeforeAll
    static void systemClimateFolder() throws IOException {
        Path sample = WufiIni.climatePath(DbVersion.IBP_27).resolve("Sampleville.wac");
        Path climate = Files.createDirectory(installation.resolve("climate"));
        // The copy gets a name the catalogue does not list, so its location can only come from the
        // file's own header.
        Files.copy(sample, climate.resolve("Othertown.wac"));
        Files.writeString(installation.resolve("WUFIData.ini"), "ClimatePath=climate\n");
        // This is a JVM-wide property. It is set only after the ini file exists, so the first
        // lookup finds ClimatePath.
        System.setProperty(WufiIni.INI_DIR_PROPERTY, installation.toString());
    }

    @Test
    void systemClimateOutsideTheCatalogueKeepsItsLocation() {
        WeatherFile weather = WeatherFileUtil.get(7, "Othertown.wac", ClimateSelectionType.DEFAULT);

        assertEquals(installation.resolve("climate").resolve("Othertown.wac"), weather.getPath());
        ClimateLocation location = weather.getLocation();
        assertNotNull(location.getLatitude(), "latitude");
        // These are the header values of Sampleville.wac, which travel with the copied file.
        assertEquals(40.02, location.getLatitude(), 1e-9);
        assertEquals(-105.27, location.getLongitude(), 1e-9);
        assertEquals(1650, location.getAltitude(), 1e-9);
        assertEquals(-7, location.getTimeZone(), 1e-9);
    }
}
