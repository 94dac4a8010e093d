package de.syvalio.climate.ext;

import de.syvalio.climate.data.WeatherFile;
import de.syvalio.ext.libWUFIClimate;
import de.syvalio.gui.translation.FormattedTranslationKey;
import de.syvalio.gui.translation.Translatable;
import de.syvalio.gui.translation.TranslationKey;
import de.syvalio.util.Identifiable;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * type of a climate
 */
public enum ClimateType implements Translatable, Identifiable
{
    /**
     * EnergyPlus Weather File
     */
    EPW (6, new FormattedTranslationKey("file", "EPW")),
    /**
     * Klima im CEN-Format
     */
    CEN (12, new FormattedTranslationKey("file", "CEN")),
    /**
     * Wetter im IBP Format.
     */
    IBP (8, new FormattedTranslationKey("file", "WET")),
    /**
     * 160P weather data file
     */
    P160 (13, new FormattedTranslationKey("file", "160P")),
    /**
     * Klima im IDA-ICE-Climate-Format
     */
    IWC (7, new FormattedTranslationKey("file", "IWC")),
    /**
     * Klima im WUFI_KLI-Format
     */
    KLI (9, new FormattedTranslationKey("file", "KLI")),
    /**
     * Klima im Modell von prEN ISO 15927-6
     */
    TC89 (11, new FormattedTranslationKey("file", "TC89")),
    /**
     * Klima im US-TRY-Format (hourly data)
     */
    TRY (3, new FormattedTranslationKey("file", "TRY")),
    /**
     * Klima im Deutschen TRY-Format (hourly data)
     */
    TRY_2004 (4, new FormattedTranslationKey("file", "TRY2004")),
    /**
     * Klima im Deutschen TRY-Format (hourly data)
     */
    TRY_2011 (5, new FormattedTranslationKey("file", "TRY2011")),
    /**
     * Weather average climate
     */
    WAC (2, new FormattedTranslationKey("file", "WAC")),
    /**
     * Weather Balance File
     */
    WBC (1, new FormattedTranslationKey("file", "WBC")),
    /**
     * Lokale Wetterdatei im Modell von prEN ISO 15927-6
     */
    WTA (10, new FormattedTranslationKey("file", "WTA")),
    /**
     * invalid type of the climate
     */
    UNKNOWN (0, new TranslationKey("options.climateType.unknown"))
    ;
    /**
     * Several ids are out of declaration order, and UNKNOWN uses 0. Lookups go by id, so the order
     * of the constants does not decide the numbers.
     */
    private final static Logger log = LoggerFactory.getLogger(ClimateType.class);
    /**
     * Keyed by File as given, so a relative and an absolute path to the same file get separate
     * entries. Entries are never removed, so a file whose contents change keeps its first type.
     */
    private final static Map<File, ClimateType> CACHE = new ConcurrentHashMap<>(32);
    private final int id;
    private final TranslationKey translationKey;

    ClimateType(int id, TranslationKey translationKey) {
        this.id = id;
        this.translationKey = translationKey;
    }

    @Override
    public int id() {
        return id;
    }

    /**
     * parse climate type
     *
     * @param climateType climateType as int returned by Wufi
     * @return climate type
     */
    public static ClimateType of(int climateType) {
        return Identifiable.of(ClimateType.class, climateType, UNKNOWN);
    }

    public static ClimateType of(File file) {
        Objects.requireNonNull(file);
        // A missing file is not cached and yields UNKNOWN, so a file created later is still read
        // then. Any id the native call returns without a matching constant also maps to UNKNOWN,
        // and that result is cached.
        if (file.exists())
            return CACHE.computeIfAbsent(file, f -> of(libWUFIClimate.getClimateType(f.getAbsolutePath())));
        log.trace("climate file not found: {}", file);
        return UNKNOWN;
    }

    /**
     * @return {@link ClimateType} of the weather
     */
    public static ClimateType of(WeatherFile weather) {
        // A null weather file, or a null file passed to of(File), throws NullPointerException
        // instead of returning UNKNOWN.
        return of(Objects.requireNonNull(weather).getPath().toFile());
    }

    @Override
    public String toString() {
        // Returns the translated label, so toString depends on the current translation and is not
        // suited as a stable key; use name() or id().
        return translate();
    }

    @Override
    public String translate() {
        return translationKey.translate();
    }
}
