/*
 * Checks that WUFIClimate reads the bundled .wac samples and small files written to a temporary
 * folder, covering header values, step count and size, start date, the channel values at a chosen
 * hour, the geodata passed to UserClimateLocation, and the translated messages that faulty or
 * missing files raise. The translator is set up once with English bundles, because user messages
 * and ClimateType names are compared as English text. Expected hourly values come from the row
 * helper, which reads the file itself, so the tests need no copied numbers. Each climate is opened
 * in try-with-resources, so it is closed even when an assertion fails.
 */
package de.syvalio.climate.ext;

import de.syvalio.climate.config.Config;
import de.syvalio.climate.data.UserClimateLocation;
import de.syvalio.climate.gui.translation.GuiBundle;
import de.syvalio.climate.gui.util.WufiDateAxis;
import de.syvalio.gui.translation.Translator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reading the sample climate files through WUFIClimate as the display, the analysis and the select
 * dialog do, and the messages a faulty file gives.
 */
class WUFIClimateTest {
    /**
     * Both sides of each comparison are parsed from the same text in the file, so a very tight
     * tolerance is enough.
     */
    private static final double EPS = 1e-9;

    @TempDir
    Path tmp;

    /** Language and bundles as the standalone start sets them. */
    @BeforeAll
    static void initTranslator() {
        // The default locale is set as well, so code that formats or looks up text with the
        // default locale gives the English text the assertions expect.
        Locale.setDefault(Locale.ENGLISH);
        // All bundle names are built from GuiBundle's package, so the bundles are looked up next
        // to that class; the base bundle goes to initTranslator before the other two are added.
        String base = GuiBundle.class.getPackageName() + ".";
        Translator.initTranslator(base + "climate", Locale.ENGLISH);
        Translator.addResourceBundle(base + "cityNames");
        Translator.addResourceBundle(base + "weatherDetails");
    }

    private static Path sample(String name) {
        // Samples are taken from the configured system climate folder, the same place the
        // application reads them from.
        return Config.getClimateSystemPath().resolve(name);
    }

    /** The numbers of data row {@code index} (0-based) of a .wac file. */
    private static double[] row(Path file, int index) throws IOException {
        // Reads the whole file on every call, which is acceptable for a test that calls it only a
        // few times.
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        int columns = 0;
        // Finds the Columns= header; data rows begin on the next line. If no such header exists,
        // lines.get eventually throws IndexOutOfBoundsException.
        while (!lines.get(columns).startsWith("Columns=")) {
            columns++;
        }
        // For example, with Columns= at list index 3, row 0 is list index 4. The line is trimmed
        // first, so leading blanks do not produce an empty first token.
        return Arrays.stream(lines.get(columns + 1 + index).trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray();
    }

    @Test
    void sampleYearGivesItsStepsStartAndTheValuesOfEachHour() throws Exception {
        Path file = sample("Exampletown.wac");
        try (WUFIClimate climate = new WUFIClimate(file.toString())) {
            // The climate type and station name are taken from the file's extension and header,
            // and the rest of the test reads it as a full sampled year.
            assertEquals(ClimateType.WAC, climate.getType());
            assertEquals("Exampletown", climate.getStationName());
            // 8760 steps is 365 × 24 hourly rows.
            assertEquals(8760, climate.getNTimeSteps());
            assertEquals(1.0, climate.getTimeStepSize(), EPS);
            // The start is compared as an Instant, so the check does not depend on the default
            // time zone.
            assertEquals(Instant.parse("2004-01-01T00:00:00Z"), climate.getStartDate().toInstant());

            // columns: TA HREL ISGH ISDH ISD ILAH RN WD WS PMSL CI; hour 4380 is 1 July, 12:00
            int hour = 4380;
            // nextStep(0.0) loads row 0 without advancing. Each later nextStep(1.0) moves one row,
            // so 4380 calls land on row 4380.
            climate.nextStep(0.0);
            double[] first = row(file, 0);
            assertEquals(first[0], climate.getTeta(), EPS);
            for (int i = 0; i < hour; i++) {
                climate.nextStep(1.0);
            }
            double[] r = row(file, hour);
            // This guards the choice of hour: with radiation above zero, the radiation assertions
            // cannot pass just by comparing zero with zero.
            assertTrue(r[2] > 0, "a sunny hour of the sample");
            assertEquals(r[0], climate.getTeta(), EPS);
            assertEquals(r[1], climate.getPhi(), EPS);
            assertEquals(r[2], climate.getISGH(), EPS);
            assertEquals(r[3], climate.getISDH(), EPS);
            assertEquals(r[4], climate.getISD(), EPS);
            assertEquals(r[5], climate.getILAH(), EPS);
            assertEquals(r[6], climate.getRN(), EPS);
            assertEquals(r[7], climate.getWD(), EPS);
            assertEquals(r[8], climate.getWS(), EPS);
            assertEquals(r[9], climate.getPMSL(), EPS);
            assertEquals(r[10], climate.getCI(), EPS);
            // PSTA is not among the file's columns, so its getter gives 0, which is why the
            // tolerance is exact.
            assertEquals(0.0, climate.getPSTA(), 0.0, "a channel the file lacks reads 0");
            // readClimateElements reports which elements the file supplied: one index is set and
            // another is clear.
            assertTrue(climate.readClimateElements().get(11));
            assertFalse(climate.readClimateElements().get(24));

            // the display reads one point past the last step: it wraps to the first hour
            for (int i = hour; i < 8760; i++) {
                climate.nextStep(1.0);
            }
            // The second loop adds 8760 − 4380 = 4380 more steps, 8760 in all from row 0. That is
            // one past the last row (8759), and it lands back on row 0.
            assertEquals(first[0], climate.getTeta(), EPS);
        }
    }

    @Test
    void chartTimeAxisLabelsTheStartAsFirstOfJanuaryInAnyZone() throws Exception {
        // The default zone is global JVM state, so it is saved here and restored in finally, so
        // that later tests do not run in Denver time.
        TimeZone saved = TimeZone.getDefault();
        try (WUFIClimate climate = new WUFIClimate(sample("Sampleville.wac").toString())) {
            // The zone is changed after the file is read, so only the formatting sees it. In a
            // zone west of UTC, midnight UTC falls on the previous day, so "01-Jan" shows that the
            // label is not shifted.
            TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
            assertEquals("01-Jan", WufiDateAxis.defaultDateFormat().format(climate.getStartDate()));
            // 744 = 31 × 24 hourly steps, one month of data.
            assertEquals(744, climate.getNTimeSteps());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    void stationGeoDataComesFromTheFileHeaderAndMissingKeysStayEmpty() throws Exception {
        try (WUFIClimate climate = new WUFIClimate(sample("Exampletown.wac").toString())) {
            UserClimateLocation location = UserClimateLocation.readClimate(climate);
            assertEquals("Exampletown", location.getCityName());
            assertEquals(47.88, location.getLatitude(), EPS);
            assertEquals(11.73, location.getLongitude(), EPS);
            assertEquals(680.0, location.getAltitude(), EPS);
            assertEquals(1.0, location.getTimeZone(), EPS);
            // All four geo values are present here. The file written below lacks latitude and
            // altitude, and there isValid is false.
            assertTrue(location.isValid());
        }
        try (WUFIClimate climate = new WUFIClimate(sample("Sampleville.wac").toString())) {
            UserClimateLocation location = UserClimateLocation.readClimate(climate);
            assertEquals(-105.27, location.getLongitude(), EPS, "west is negative");
            assertEquals(-7.0, location.getTimeZone(), EPS);
            assertEquals(1650.0, location.getAltitude(), EPS);
        }

        // a file without latitude and altitude: the select dialog asks the user for them
        Path file = tmp.resolve("nogeo.wac");
        // The file has no TimeStep or DataLines header, yet the three rows are still counted as
        // three steps.
        Files.writeString(file, "StationName=Nowhere\nLongitude=8.5\nTimeZone=1\nColumns=TA HREL\n"
                + "1.0 0.8\n2.0 0.7\n3.0 0.6\n");
        try (WUFIClimate climate = new WUFIClimate(file.toString())) {
            UserClimateLocation location = UserClimateLocation.readClimate(climate);
            assertNull(location.getLatitude());
            assertNull(location.getAltitude());
            assertEquals(8.5, location.getLongitude(), EPS);
            assertFalse(location.isValid());
            assertEquals(3, climate.getNTimeSteps());
        }
        // Reading must not create a side file named after the climate file with a .agd suffix.
        assertFalse(Files.exists(tmp.resolve("nogeo.wac.agd")), "reading writes no geo file");
    }

    @Test
    void faultyFileGivesAUserMessageNamingTheLine() throws Exception {
        // line 6 holds a value that is no number
        Path bad = tmp.resolve("bad.wac");
        Files.writeString(bad, "# test\nStationName=Bad\nTimeStep=1\nColumns=TA HREL\n1.0 0.8\n2.0 x\n3.0 0.6\n");
        ClimateException e = assertThrows(ClimateException.class, () -> new WUFIClimate(bad.toString()));
        String message = e.getUserMessage();
        assertTrue(message.contains(bad.toString()), message);
        // The message names both the file path and the line number, so the user can locate the
        // fault.
        assertTrue(message.endsWith("Faulty line: 6"), message);

        // a row count that differs from DataLines names the DataLines line
        Path shortFile = tmp.resolve("short.wac");
        Files.writeString(shortFile, "StationName=Short\nDataLines=5\nColumns=TA HREL\n1.0 0.8\n2.0 0.7\n");
        e = assertThrows(ClimateException.class, () -> new WUFIClimate(shortFile.toString()));
        assertTrue(e.getUserMessage().endsWith("Faulty line: 2"), e.getUserMessage());

        e = assertThrows(ClimateException.class, () -> new WUFIClimate(tmp.resolve("missing.wac").toString()));
        // A missing file gives only the translated fileNotFound text, with no line number.
        assertEquals(Translator.translate("error.select.fileNotFound"), e.getUserMessage());
        // Unknown keys come back unchanged (see the next test), so a message starting with
        // "error." would mean the key was not found in the bundles.
        assertFalse(e.getUserMessage().startsWith("error."), "the message is translated");
    }

    @Test
    void translatorFillsArgumentsAndPassesUnknownKeys() {
        // ClimateType's name is the key "file" with the type as {0}
        assertEquals("WAC file", ClimateType.WAC.toString());
        // ClimateType.of identifies the type from the File object; here it recognises the sample
        // as WAC.
        assertEquals(ClimateType.WAC, ClimateType.of(sample("Exampletown.wac").toFile()));
        // An unknown key is returned as is, with or without arguments; a plain fragment such as "
        // (" passes through unchanged.
        assertEquals("no.such.key", Translator.translate("no.such.key"));
        assertEquals("no.such.key", Translator.translate("no.such.key", "arg"));
        assertEquals(" (", Translator.translate(" ("));
        // A null key gives an empty string rather than throwing.
        assertEquals("", Translator.translate((String) null));
    }
}
