/*
 * Drives the temperature-shift panel, built for a details data object and a climate type, and
 * checks its decimal field and labels against that data on the event thread. One test goes from
 * field to data and back, and checks that refused inputs leave both unchanged. The other switches
 * the global display unit between SI and IP. It then checks that the panel's labels, separately
 * built unit labels and the field all convert, while the stored value stays in SI. The display
 * unit is global state, so every test ends by setting it back to SI.
 */
package de.syvalio.climate.gui.options;

import de.syvalio.climate.EditorFixture;
import de.syvalio.climate.data.DefaultDetailsData;
import de.syvalio.climate.data.GuiUnitValues;
import de.syvalio.climate.ext.ClimateType;
import de.syvalio.gui.FormattedDecimalField;
import de.syvalio.gui.JTranslatedLabel;
import de.syvalio.gui.JTranslatedSymbolLabel;
import de.syvalio.gui.TranslatedUnitLabelBuilder;
import de.syvalio.gui.translation.Translator;
import de.syvalio.gui.translation.format.DecimalScientificFormat;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.text.ParseException;

import javax.swing.JLabel;

import static de.syvalio.api.unit.SystemUnits.IP;
import static de.syvalio.api.unit.SystemUnits.SI;
import static de.syvalio.climate.EditorFixture.edt;
import static de.syvalio.climate.EditorFixture.first;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The temperature-shift panel of the details dialog: its field bound to the details data, and its
 * labels following the display unit.
 */
class DefaultDetailedOptionsTest {
    /**
     * Tolerance for double comparisons, because unit conversions such as 1.5 K to 2.7 °F are exact
     * only up to rounding.
     */
    private static final double EPS = 1e-9;

    @BeforeAll
    static void initTranslator() {
        // Translations are set up once per class so that label texts such as "WAC file:" resolve.
        EditorFixture.initTranslator();
    }

    @AfterEach
    void backToSi() throws Exception {
        // The display unit is shared by all tests, so a test that fails while in IP would
        // otherwise leave later tests reading °F and ft.
        Translator.unit(SI);
        // An empty task on the event thread lets label updates queued by the unit change run
        // before the next test starts.
        edt(() -> null);
    }

    @Test
    void typedShiftChangesTheDataAndTextThatIsNoNumberIsRefused() throws Exception {
        DefaultDetailsData data = new DefaultDetailsData();
        data.setTemperatureShift(1.5);
        // The panel is built on the event thread, as Swing components should be.
        DefaultDetailedOptions panel = edt(() -> new DefaultDetailedOptions(data, ClimateType.WAC));
        FormattedDecimalField field = first(panel, FormattedDecimalField.class, c -> true);
        // The field's value is a Number, so it is compared as a double.
        assertEquals(1.5, ((Number) edt(field::getValue)).doubleValue(), EPS, "the field starts with the data");

        // typed and committed, as Enter or leaving the field does
        edt(() -> {
            field.setText("-2.5");
            // commitEdit parses the text into the field's value, which the panel hands on to the
            // data; a text it cannot parse throws ParseException instead.
            field.commitEdit();
            return null;
        });
        assertEquals(-2.5, data.getTemperatureShift(), EPS);
        // The data also holds the shift as an SI quantity, and both views must agree after the
        // edit.
        assertEquals(-2.5, data.tempShift().getValue(SI), EPS);
        // An edit typed by the user marks the details as changed.
        assertTrue(data.detailsChangedProperty().get());

        // Each of these must fail to parse: letters, an exponent beyond the double range, mixed
        // separators, and the empty string.
        for (String refused : new String[]{"abc", "1e999", "3,5.1", ""}) {
            edt(() -> {
                field.setText(refused);
                assertThrows(ParseException.class, field::commitEdit, refused);
                return null;
            });
            // After a refused commit the field reports itself as not validated, and the data keeps
            // the last good value of -2.5.
            assertFalse(edt(field::isValidated), refused);
            assertEquals(-2.5, data.getTemperatureShift(), EPS, refused);
        }

        // a change of the data shows in the field
        edt(() -> {
            data.setTemperatureShift(0.0);
            return null;
        });
        assertEquals(0.0, ((Number) edt(field::getValue)).doubleValue(), EPS);
        // A value pushed from the data counts as valid again, which clears the state left by the
        // refused texts.
        assertTrue(edt(field::isValidated));
        // Setting the shift through the data, rather than typing it, leaves the changed flag false
        // here.
        assertFalse(data.detailsChangedProperty().get());
        // The colon label names the climate type passed to the constructor.
        assertEquals("WAC file:", edt(() -> first(panel, JTranslatedLabel.Colon.class, c -> true).getText()));
    }

    @Test
    void labelsAndFieldFollowASwitchToIp() throws Exception {
        DefaultDetailsData data = new DefaultDetailsData();
        data.setTemperatureShift(1.5);
        DefaultDetailedOptions panel = edt(() -> new DefaultDetailedOptions(data, ClimateType.WAC));
        FormattedDecimalField field = first(panel, FormattedDecimalField.class, c -> true);
        JTranslatedSymbolLabel symbolLabel = first(panel, JTranslatedSymbolLabel.class, c -> true);
        // labels made as the select dialog and the analysis make them
        GuiUnitValues values = new GuiUnitValues();
        // Built from the altitude value of a fresh GuiUnitValues, so the check covers a label
        // outside the panel as well.
        JLabel altitudeLabel = edt(() -> new TranslatedUnitLabelBuilder(values.altitude).displayDot(true).createSwing());
        // An empty label bound to the shift quantity shows only the number, which makes it follow
        // both unit switches and later data changes.
        JLabel shiftValue = edt(() -> TranslatedUnitLabelBuilder.createEmptySwing(data.tempShift(), new DecimalScientificFormat(2)));

        assertEquals("Temperature shift [K]:", edt(symbolLabel::getText));
        assertEquals("Altitude above sea level [m]:", edt(altitudeLabel::getText));
        assertEquals("1.5", edt(shiftValue::getText));

        // the host switches the unit off the event thread
        Translator.unit(IP);
        // An empty round trip through the event thread lets label updates queued by the switch run
        // before the texts are read.
        edt(() -> null);
        assertEquals("Temperature shift [°F]:", edt(symbolLabel::getText));
        assertEquals("Altitude above sea level [ft]:", edt(altitudeLabel::getText));
        // A temperature difference converts by the factor 1.8 with no offset, so 1.5 K shows as
        // 2.7 °F.
        assertEquals("2.7", edt(shiftValue::getText));
        assertEquals(2.7, ((Number) edt(field::getValue)).doubleValue(), EPS);
        assertEquals(1.5, data.tempShift().getValue(SI), EPS, "the stored shift is unchanged");

        // a value typed in IP is stored in SI
        edt(() -> {
            // Typing 9 under IP means a shift of 9 °F, which is stored as 9 / 1.8 = 5 K.
            field.setText("9");
            field.commitEdit();
            return null;
        });
        assertEquals(5.0, data.tempShift().getValue(SI), EPS);
        // The bound label follows the new value without being rebuilt.
        assertEquals("9", edt(shiftValue::getText));

        Translator.unit(SI);
        edt(() -> null);
        assertEquals("Temperature shift [K]:", edt(symbolLabel::getText));
        // Back in SI, the field shows the stored 5 K.
        assertEquals(5.0, ((Number) edt(field::getValue)).doubleValue(), EPS);
    }
}
