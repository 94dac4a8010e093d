package de.syvalio.climate.data;

import de.syvalio.gui.translation.format.DecimalScientificFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class for Additional Geographic Data (AGD) file. <br>
 * Reads the file with the first charset that decodes it, keeps that charset for writing
 * and parses the known keys for longitude, latitude, height, timezone and humidity ratio.
 */
public class AgdFile {

    public static final String AGD_FILE_EXTENSION = ".agd";
    private static final String HEADER_KEY = "[WUFI]";
    private static final NumberFormat DECIMAL_FORMAT = new DecimalScientificFormat();
    private static final String DEFAULT_HEADER = "Additional Geographic Data";
    public static final String INI_DELIMITER = "=";
    private static final Logger logger = LoggerFactory.getLogger(AgdFile.class);
    private final boolean isLongitudeWritable;
    private final boolean isLatitudeWritable;
    private final boolean isAltitudeWritable;
    private final boolean isTimeZoneWritable;
    private final boolean isHumidityRatioWritable;
    private final Map<AGD, Double> section = new EnumMap<>(AGD.class);
    private final List<String> comments = new ArrayList<>(10);
    private final Path file;
    private final Charset charset;

    /**
     * A coordinate becomes writable only when no value is supplied for it, that is, when the
     * argument is null. The values themselves are not stored here.
     */
    public AgdFile(@NotNull final Path climatePath, @Nullable final Double longitude, @Nullable final Double latitude, @Nullable final Double altitude, @Nullable final Double timeZone, @Nullable final Double humidityRatio) {
        this(climatePath, longitude == null, latitude == null, altitude == null, timeZone == null, humidityRatio == null);
    }

    public AgdFile(@NotNull final Path climatePath, final boolean writableLongitude, final boolean writableLatitude, final boolean writableAltitude, final boolean writableTimeZone, final boolean writableHumidityRatio) {
        this.isLongitudeWritable = writableLongitude;
        this.isLatitudeWritable = writableLatitude;
        this.isAltitudeWritable = writableAltitude;
        this.isTimeZoneWritable = writableTimeZone;
        this.isHumidityRatioWritable = writableHumidityRatio;
        file = resolveAGDFile(climatePath);
        if (Files.exists(file)) {
            // Charsets are tried in this order, and the first one that reads the whole file
            // without a MalformedInputException wins. If none succeeds, UTF-8 is used for later
            // writes.
            charset = Stream.of(StandardCharsets.UTF_8, Charset.defaultCharset(), StandardCharsets.ISO_8859_1, StandardCharsets.US_ASCII)
                    .filter(this::readFileWithEncoding)
                    .findFirst()
                    .orElse(StandardCharsets.UTF_8);
        } else {
            charset = StandardCharsets.UTF_8;
        }
    }

    /**
     * Each attempt starts with empty comments, so a failed partial read leaves no header lines
     * behind. It returns true only when the file was read through to the end.
     */
    private boolean readFileWithEncoding(final Charset charset) {
        comments.clear();
        try (final BufferedReader reader = Files.newBufferedReader(file, charset)) {
            @NonNls
            String line;
            boolean readHeader = true;
            while ((line = reader.readLine()) != null) {
                final var trim = line.trim();
                // Every line before the first line starting with [WUFI] is kept verbatim as a
                // comment. Lines after it are parsed only as key=value pairs.
                if (readHeader) {
                    if (trim.startsWith(HEADER_KEY)) {
                        readHeader = false;
                    } else {
                        comments.add(line);
                    }
                } else {
                    try {
                        for (AGD agd : AGD.values()) {
                            // A match needs the key followed directly by '=' at the very start of
                            // the trimmed line. For example, "Latitude=48.1" matches, while
                            // "Latitude =48.1" and "XLatitude=1" do not.
                            final int indexOf = trim.indexOf(agd.iniKey() + INI_DELIMITER);
                            if (indexOf == 0) {
                                // The value starts one character after the key, which is the
                                // length of INI_DELIMITER. A repeated key overwrites the earlier
                                // value, so the last occurrence wins.
                                section.put(agd, DECIMAL_FORMAT.parse(trim.substring(agd.iniKey().length() + 1)).doubleValue());
                                break;
                            }
                        }
                    } catch (ParseException parseException) {
                        logger.error(parseException.getMessage(), parseException);
                    }
                }
            }
            return true;
        } catch (MalformedInputException ignored) {
            logger.debug("could not read file {} with charset {}", file.toAbsolutePath(), charset);
            return false;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns longitude or {@code null} if not exists.
     *
     * @return the longitude
     */
    @Nullable
    public Double getLongitude() {
        return section.get(AGD.LONGITUDE);
    }

    /**
     * Returns latitude or {@code null} if not exists.
     *
     * @return the latitude
     */
    @Nullable
    public Double getLatitude() {
        return section.get(AGD.LATITUDE);
    }

    /**
     * Returns altitude or {@code null} if not exists.
     *
     * @return the altitude
     */
    @Nullable
    public Double getAltitude() {
        return section.get(AGD.ALTITUDE);
    }

    /**
     * Returns timezone or {@code null} if not exists.
     *
     * @return the timezone
     */
    @Nullable
    public Double getTimeZone() {
        return section.get(AGD.TIME_ZONE);
    }

    /**
     * Returns humidity ratio or {@code null} if not exists.
     *
     * @return the humidity ratio
     */
    @Nullable
    public Double getHumidityRatio() {
        return section.get(AGD.HUMIDITY_RATIO);
    }

    /**
     * A value is enabled only if it is writable and was actually present in the file.
     */
    public boolean isLongitudeEnabled() {
        return isLongitudeWritable && section.containsKey(AGD.LONGITUDE);
    }

    public boolean isLatitudeEnabled() {
        return isLatitudeWritable && section.containsKey(AGD.LATITUDE);
    }

    public boolean isAltitudeEnabled() {
        return isAltitudeWritable && section.containsKey(AGD.ALTITUDE);
    }

    public boolean isTimeZoneEnabled() {
        return isTimeZoneWritable && section.containsKey(AGD.TIME_ZONE);
    }

    /**
     * Unlike the other checks, this one ignores writability and only reports whether the file held
     * the key.
     */
    public boolean containsHumidityRatio() {
        return section.containsKey(AGD.HUMIDITY_RATIO);
    }

    /**
     * @param longitude the longitude to write
     */
    public void setLongitude(final Double longitude) {
        // Null values and non-writable fields are ignored silently, so a value read from the file
        // cannot be overwritten through these setters.
        if (isLongitudeWritable && longitude != null) {
            section.put(AGD.LONGITUDE, longitude);
        }
    }

    /**
     * @param latitude the latitude to write
     */
    public void setLatitude(final Double latitude) {
        if (isLatitudeWritable && latitude != null) {
            section.put(AGD.LATITUDE, latitude);
        }
    }

    /**
     * @param altitude the altitude to write
     */
    public void setAltitude(final Double altitude) {
        if (isAltitudeWritable && altitude != null) {
            section.put(AGD.ALTITUDE, altitude);
        }
    }

    /**
     * @param timeZone the timezone to write
     */
    public void setTimeZone(final Double timeZone) {
        if (isTimeZoneWritable && timeZone != null) {
            section.put(AGD.TIME_ZONE, timeZone);
        }
    }

    /**
     * @param humidityRatio the humidity ratio to write
     */
    public void setHumidityRatio(final Double humidityRatio) {
        if (isHumidityRatioWritable && humidityRatio != null) {
            section.put(AGD.HUMIDITY_RATIO, humidityRatio);
        }
    }

    /**
     * Resolves the AGD file for the given climate file.
     *
     * @param climateFile the path to climate file
     */
    public static Path resolveAGDFile(@NotNull final Path climateFile) {
        final var agdLower = resolveAGDExtension(climateFile);
        final var parent = climateFile.getParent();
        //if the exact file exists or there is no directory to search we are done
        if (Files.exists(agdLower) || parent == null || !Files.exists(parent)) {
            return agdLower;
        }

        //try to resolve the correct agd file
        try (final var agdEntries = Files.newDirectoryStream(parent, new AGDFilter(climateFile))) {
            final Iterator<Path> iterator = agdEntries.iterator();
            // The first match in the directory stream is returned. Directory order is not defined,
            // so with several candidates the choice is arbitrary.
            if (iterator.hasNext()) {
                return iterator.next();
            }
        } catch (IOException e) {
            LoggerFactory.getLogger(AgdFile.class).error(e.getMessage(), e);
        }
        return agdLower;
    }

    /**
     * Write the AGD file to disk.
     */
    public void write() {
        // An empty section is never written, so no file containing only a header is created.
        if (section.isEmpty()) {
            return;
        }

        final Collection<String> strings = new ArrayList<>(comments);
        // Comments read from an existing file are written back unchanged. A default two-line
        // header is added only when there were none.
        if (comments.isEmpty()) {
            strings.add(DEFAULT_HEADER);
            strings.add("Created from WUFI® on " + LocalDateTime.now(ZoneId.systemDefault()));
        }
        strings.add(HEADER_KEY);
        for (Map.Entry<AGD, Double> entry : section.entrySet()) {
            // Values are written with Double.toString, not DECIMAL_FORMAT, so the text on disk can
            // differ from the form that was read.
            strings.add(entry.getKey().iniKey() + INI_DELIMITER + entry.getValue());
        }
        // A missing file is still written, because only an existing read-only file is refused.
        if (Files.exists(file) && !Files.isWritable(file)) {
            logger.error("AgdFile {} is not writable", file);
        } else {
            try {
                Files.write(file, strings, charset);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * @return {@code true} if the AGD file exists on filesystem, otherwise {@code false} .
     */
    public boolean exists() {
        return Files.exists(file);
    }

    /**
     * Returns a path that provides the correct agd extension.<br>
     * For <code>/home/MyClimate.epw</code> this would be <code>/home/MyClimate.epw.agd</code> <br>
     * For <code>/home/MyClimate3.WAC</code> this would be <code>/home/MyClimate3.WAC.agd</code> <br>
     * For <code>/home/MyClimate3.AGD</code> this would be <code>/home/MyClimate3.AGD</code>
     */
    private static Path resolveAGDExtension(@NotNull final Path climateFile) {
        final Path fileName = climateFile.getFileName();
        // The extension check is case-insensitive, so "X.AGD" is kept as it is instead of becoming
        // "X.AGD.agd".
        if (fileName.toString().toLowerCase().endsWith(AGD_FILE_EXTENSION)) {
            return climateFile;
        }
        return climateFile.resolveSibling(fileName + AGD_FILE_EXTENSION);
    }

    private enum AGD {

        LONGITUDE("Longitude"),
        LATITUDE("Latitude"),
        ALTITUDE("HeightAMSL"),
        TIME_ZONE("TimeZone"),
        HUMIDITY_RATIO("HumidityRatio");

        private final String iniKey;

        AGD(final String iniKey) {
            this.iniKey = iniKey;
        }

        public String iniKey() {
            return iniKey;
        }
    }

    /**
     * Filter that filters all files starting with the climate file name and case insensitive ends with <strong>.agd</strong> extension.
     */
    private static class AGDFilter implements DirectoryStream.Filter<Path> {

        private final PathMatcher matcher;

        public AGDFilter(@NotNull final Path climateFile) throws IOException {
            this(climateFile.getFileName().toString());
        }

        private AGDFilter(@NotNull final String climateFile) {
            // The climate file name is quoted so that characters such as '.' are matched
            // literally. Any text may follow it, and only the .agd suffix is case-insensitive.
            matcher = FileSystems.getDefault().getPathMatcher("regex:" + Pattern.quote(climateFile) + ".*(?i:" + AGD_FILE_EXTENSION + ")");
        }

        @Override
        public boolean accept(final Path entry) {
            return matcher.matches(entry.getFileName());
        }
    }
}
