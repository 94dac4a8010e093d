package de.syvalio.climate.gui;

import de.syvalio.gui.translation.Translator;

/**
 * Cardinal directions (north, east, south and west) with their value in degree and their
 * translation key.
 */
public enum CardinalDirections {
    /**
     * South - see {@link CardinalDirections}
     */
    S(0, "analyze.polarPlot.numberTick.south"),
    /**
     * South-southwest - see {@link CardinalDirections}
     */
    SSW(22.5, "analyze.polarPlot.numberTick.southSouthWest"),
    /**
     * Southwest - see {@link CardinalDirections}
     */
    SW(45, "analyze.polarPlot.numberTick.southWest"),
    /**
     * West-southwest - see {@link CardinalDirections}
     */
    WSW(67.5, "analyze.polarPlot.numberTick.westSouthWest"),
    /**
     * West - see {@link CardinalDirections}
     */
    W(90, "analyze.polarPlot.numberTick.west"),
    /**
     * West-northwest - see {@link CardinalDirections}
     */
    WNW(112.5, "analyze.polarPlot.numberTick.westNorthWest"),
    /**
     * Northwest - see {@link CardinalDirections}
     */
    NW(135, "analyze.polarPlot.numberTick.northWest"),
    /**
     * North-northwest - see {@link CardinalDirections}
     */
    NNW(157.5, "analyze.polarPlot.numberTick.northNorthWest"),
    /**
     * North - see {@link CardinalDirections}
     */
    N(180, "analyze.polarPlot.numberTick.north"),
    /**
     * North-northeast - see {@link CardinalDirections}
     */
    NNE(202.5, "analyze.polarPlot.numberTick.northNorthEast"),
    /**
     * Northeast - see {@link CardinalDirections}
     */
    NE(225, "analyze.polarPlot.numberTick.northEast"),
    /**
     * East-northeast - see {@link CardinalDirections}
     */
    ENE(247.5, "analyze.polarPlot.numberTick.eastNorthEast"),
    /**
     * East - see {@link CardinalDirections}
     */
    E(270, "analyze.polarPlot.numberTick.east"),
    /**
     * East-southeast - see {@link CardinalDirections}
     */
    ESE(292.5, "analyze.polarPlot.numberTick.eastSouthEast"),
    /**
     * Southeast - see {@link CardinalDirections}
     */
    SE(315, "analyze.polarPlot.numberTick.southEast"),
    /**
     * South-southeast - see {@link CardinalDirections}
     */
    SSE(337.5, "analyze.polarPlot.numberTick.southSouthEast");

    /**
     * Degrees run clockwise from south at 0, so north is 180 and east is 270.
     */
    private final double degree;
    private final String transKey;

    CardinalDirections(double degree, String transKey) {
        this.degree = degree;
        this.transKey = transKey;
    }

    /**
     * Value of cardinal direction in degree.
     * @return value
     */
    public double getDegree() {
        return degree;
    }

    /**
     * Translated (and by that also localized) string representation.
     * @return String representation.
     */
    public String getTranslatedString()
    {
        // The key is resolved on every call, so the text follows the translator's current
        // language.
        return Translator.translate(transKey);
    }

    /**
     * Take a numeric degree value in degree and returns the first cardinal direction within +/-11.25 degree.
     * @param degree degree value
     * @return String representation of direction, empty if degree is at least 11.25 degree away from
     * all known directions
     */
    public static String getDirectionForDegree(double degree)
    {
        // Directions are 22.5 apart and the window is ±11.25, so a degree inside the range can
        // match at most one direction.
        for (CardinalDirections cardinalDirections : CardinalDirections.values()) {
            // Only the first match in declaration order counts, and the bound is strict. Exact
            // midpoints such as 11.25 match no direction and yield "". The difference is taken
            // around the circle, so 345 matches SSE (337.5) and 350, 359 and -5 match S.
            if (Math.abs(((degree - cardinalDirections.degree) % 360 + 540) % 360 - 180) < 11.25) {
                return cardinalDirections.getTranslatedString();
            }
        }
        return "";
    }
}
