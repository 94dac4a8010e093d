package de.syvalio.climate.gui.generic;

import de.syvalio.climate.EditorFixture;
import de.syvalio.climate.WeatherEditor;
import de.syvalio.climate.data.generic.base.ASH160Data;
import javafx.beans.property.SimpleObjectProperty;
import org.junit.jupiter.api.Test;

import java.awt.Container;

import javax.swing.JComboBox;

import static de.syvalio.climate.EditorFixture.edt;
import static de.syvalio.climate.EditorFixture.first;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The ASHRAE 160 panel starts with the air control type and the air exchange rate type of fresh
 * ASHRAE 160 data selected in its two combo boxes.
 */
class Ashrae160ExchangeRateTest {

    @Test
    void newPanelSelectsTheTypesOfFreshData() throws Exception {
        EditorFixture.initTranslator();
        // the look and feel and the icon font, as the editor sets them up before it makes a panel
        Class.forName(WeatherEditor.class.getName());
        // The panel gets a property that holds no data yet, so the selections can come only from
        // the panel's own start values.
        Ashrae160 panel = edt(() -> new Ashrae160(new SimpleObjectProperty<>()));

        // Compared with a fresh instance rather than fixed values, so the test follows whatever
        // the data class starts with.
        ASH160Data fresh = new ASH160Data();
        assertEquals(fresh.getAirControlType(), combo(panel, Ashrae160.AirControlType.class).getSelectedItem());
        assertEquals(fresh.getAirExchangeRateType(), combo(panel, Ashrae160.AirExchangeRateType.class).getSelectedItem());
    }

    private static JComboBox<?> combo(Container root, Class<?> itemType) {
        // A box is known by the type of its first item, so an empty box never matches and the
        // order of boxes in the panel does not matter.
        return first(root, JComboBox.class, box -> box.getItemCount() > 0 && itemType.isInstance(box.getItemAt(0)));
    }
}
