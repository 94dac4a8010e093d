package de.syvalio.climate.gui.options;

import de.syvalio.climate.data.DefaultDetailsData;
import de.syvalio.climate.data.GuiUnitValues;
import de.syvalio.climate.ext.ClimateType;
import de.syvalio.climate.gui.translation.GuiBundle;
import de.syvalio.gui.FormattedDecimalField;
import de.syvalio.gui.JTranslatedLabel;
import de.syvalio.gui.JTranslatedSymbolLabel;
import de.syvalio.gui.TranslatedUnitLabelBuilder;
import de.syvalio.gui.translation.Translator;
import de.syvalio.gui.translation.format.DecimalScientificFormat;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static de.syvalio.api.unit.SystemUnits.IP;
import static de.syvalio.api.unit.SystemUnits.SI;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The temperature-shift panel of the details dialog: its field bound to the details data, and its
 * labels following the display unit.
 */
class DefaultDetailedOptionsTest {
    private static final double EPS = 1e-9;

    @BeforeAll
    static void initTranslator() {
        String base = GuiBundle.class.getPackageName() + ".";
        Translator.initTranslator(base + "climate", Locale.ENGLISH);
        Translator.addResourceBundle(base + "cityNames");
        Translator.addResourceBundle(base + "weatherDetails");
    }

    @AfterEach
    void backToSi() throws Exception {
        Translator.unit(SI);
        onEdt(() -> null);
    }

    private static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    private static <T extends Component> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void typedShiftChangesTheDataAndTextThatIsNoNumberIsRefused() throws Exception {
        DefaultDetailsData data = new DefaultDetailsData();
        data.setTemperatureShift(1.5);
        DefaultDetailedOptions panel = onEdt(() -> new DefaultDetailedOptions(data, ClimateType.WAC));
        FormattedDecimalField field = find(panel, FormattedDecimalField.class);
        assertEquals(1.5, ((Number) onEdt(field::getValue)).doubleValue(), EPS, "the field starts with the data");

        onEdt(() -> {
            field.setText("-2.5");
            return null;
        });
        assertEquals(-2.5, data.getTemperatureShift(), EPS);
        assertEquals(-2.5, data.tempShift().getValue(SI), EPS);
        assertTrue(data.detailsChangedProperty().get());

        for (String refused : new String[]{"abc", "1e999", "3,5.1", ""}) {
            onEdt(() -> {
                field.setText(refused);
                return null;
            });
            assertFalse(onEdt(field::isValidated), refused);
            assertEquals(-2.5, data.getTemperatureShift(), EPS, refused);
        }

        // a change of the data shows in the field
        onEdt(() -> {
            data.setTemperatureShift(0.0);
            return null;
        });
        assertEquals(0.0, ((Number) onEdt(field::getValue)).doubleValue(), EPS);
        assertTrue(onEdt(field::isValidated));
        assertFalse(data.detailsChangedProperty().get());
        assertEquals("WAC file:", onEdt(() -> find(panel, JTranslatedLabel.Colon.class).getText()));
    }

    @Test
    void labelsAndFieldFollowASwitchToIp() throws Exception {
        DefaultDetailsData data = new DefaultDetailsData();
        data.setTemperatureShift(1.5);
        DefaultDetailedOptions panel = onEdt(() -> new DefaultDetailedOptions(data, ClimateType.WAC));
        FormattedDecimalField field = find(panel, FormattedDecimalField.class);
        JTranslatedSymbolLabel symbolLabel = find(panel, JTranslatedSymbolLabel.class);
        // labels made as the select dialog and the analysis make them
        GuiUnitValues values = new GuiUnitValues();
        JLabel altitudeLabel = onEdt(() -> new TranslatedUnitLabelBuilder(values.altitude).displayDot(true).createSwing());
        JLabel shiftValue = onEdt(() -> TranslatedUnitLabelBuilder.createEmptySwing(data.tempShift(), new DecimalScientificFormat(2)));

        assertEquals("Temperature shift [K]:", onEdt(symbolLabel::getText));
        assertEquals("Altitude above sea level [m]:", onEdt(altitudeLabel::getText));
        assertEquals("1.5", onEdt(shiftValue::getText));

        // the host switches the unit off the event thread
        Translator.unit(IP);
        onEdt(() -> null);
        assertEquals("Temperature shift [°F]:", onEdt(symbolLabel::getText));
        assertEquals("Altitude above sea level [ft]:", onEdt(altitudeLabel::getText));
        assertEquals("2.7", onEdt(shiftValue::getText));
        assertEquals(2.7, ((Number) onEdt(field::getValue)).doubleValue(), EPS);
        assertEquals(1.5, data.tempShift().getValue(SI), EPS, "the stored shift is unchanged");

        // a value typed in IP is stored in SI
        onEdt(() -> {
            field.setText("9");
            return null;
        });
        assertEquals(5.0, data.tempShift().getValue(SI), EPS);
        assertEquals("9", onEdt(shiftValue::getText));

        Translator.unit(SI);
        onEdt(() -> null);
        assertEquals("Temperature shift [K]:", onEdt(symbolLabel::getText));
        assertEquals(5.0, ((Number) onEdt(field::getValue)).doubleValue(), EPS);
    }
}
