package de.syvalio.climate.db;

import de.syvalio.util.Identifiable;
import de.syvalio.util.WufiIni;

/**
 * This {@link Enum} holds possible 'Areas' from the WUFIData.ini file.
 *
 * @see WufiIni
 */
public enum Country implements Identifiable {

    /**
     * Two numbers per area: id is the value other code uses to look an area up, and encodedId is
     * the value the WUFIData.ini file stores for 'Area'. Each must stay unique, or of and
     * parseByEncodedId return the first match.
     */
    GERMANY(1, 18529),
    USA(2, 29630),
    FINLAND(3, 30741),
    FRANCE(4, 41852),
    NORWAY(5, 52963),
    POLAND(6, 63074),
    JAPAN(7, 74185),
    SWEDEN(8, 85296),
    NEW_ZEALAND(9, 96307),
    ITALY(10, 99377),

    KOREA(11, 10391),
    CZECH(12, 29802),
    PORTUGAL(13, 65489),
    SPAIN(14, 15380),
    AUSTRALIA(15, 76098),
    CANADA(16, 66801),
    AUSTRIA(17, 33593),
    SWITZERLAND(18, 93271),
    BELGIUM(19, 71740),

    ARGENTINA(20, 40419),
    CHILE(21, 19196),
    /**
     * INDIA is the only entry with enabled set to false; every other entry uses the two-argument
     * constructor, which defaults to true.
     */
    INDIA(22, 48293, false),

    ;

    private final int  id;
    private final int  encodedId;
    private final boolean enabled;

    Country(int id, int encodedId) {
        this(id, encodedId, true);
    }

    Country(int id, int encodedId, boolean enabled) {
        this.id = id;
        this.encodedId = encodedId;
        this.enabled = enabled;
    }

    @Override
    public int id() {
        return id;
    }

    int encodedId() {
        return encodedId;
    }

    boolean enabled() {
        return enabled;
    }

    /**
     * Get {@link Country} by ID.
     */
    public static Country of(int id) {
        return Identifiable.of(Country.class, id, DEFAULT);
    }

    /**
     * Get 'Area'/{@link Country} by its encoded ID.
     * This may be helpful if you are reading the {@link WufiIni}
     * and encoded ID's, or just an ID without a string to tell you what
     * it is about.
     */
    public static Country parseByEncodedId(final int encodedIniAreaValue) {
        // Linear search over all constants; an unmatched value falls back to GERMANY rather than
        // null.
        for (final Country country : values())
            if (country.encodedId == encodedIniAreaValue)
                return country;

        return DEFAULT;
    }

    /**
     * Originally the {@link Country} category was called 'Area', this alias is for
     * semantics and readability.
     *
     * @return Country associated with the `Area` id from the `WUFIData.ini`
     */
    @Deprecated
    public static Country getFromRegistry() {
        return fromIni();
    }

    /**
     * @return Country associated with the `Area` id from the `WUFIData.ini`
     */
    public static Country fromIni() {
        // An IllegalArgumentException thrown while reading the area code also falls back to
        // GERMANY, so callers always get a non-null Country.
        try {
            return parseByEncodedId(WufiIni.areaCode());
        } catch (IllegalArgumentException e) {
            return DEFAULT;
        }
    }

    /**
     * Declared after the constants because enum constants must come first. It is read only in
     * static methods, which run after class initialisation has finished.
     */
    private static final Country DEFAULT = GERMANY;

}
