package de.syvalio.climate.gui.generic;

import de.syvalio.climate.WeatherEditor;
import de.syvalio.climate.data.generic.base.ASH160Data;
import de.syvalio.climate.gui.translation.GuiBundle;
import de.syvalio.gui.translation.Translator;
import javafx.beans.property.SimpleObjectProperty;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The ASHRAE 160 panel starts with the air control type and the air exchange rate type of fresh
 * ASHRAE 160 data selected in its two combo boxes.
 */
class Ashrae160ExchangeRateTest {

    @Test
    void newPanelSelectsTheTypesOfFreshData() throws Exception {
        String base = GuiBundle.class.getPackageName() + ".";
        Translator.initTranslator(base + "climate", Locale.ENGLISH);
        // the look and feel and the icon font, as the editor sets them up before it makes a panel
        Class.forName(WeatherEditor.class.getName());
        AtomicReference<Ashrae160> panel = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> panel.set(new Ashrae160(new SimpleObjectProperty<>())));

        ASH160Data fresh = new ASH160Data();
        assertEquals(fresh.getAirControlType(), combo(panel.get(), Ashrae160.AirControlType.class).getSelectedItem());
        assertEquals(fresh.getAirExchangeRateType(), combo(panel.get(), Ashrae160.AirExchangeRateType.class).getSelectedItem());
    }

    private static JComboBox<?> combo(Container root, Class<?> itemType) {
        List<JComboBox<?>> found = new ArrayList<>();
        collect(root, found);
        return found.stream().filter(box -> box.getItemCount() > 0 && itemType.isInstance(box.getItemAt(0)))
                .findFirst().orElseThrow();
    }

    private static void collect(Container root, List<JComboBox<?>> found) {
        for (Component c : root.getComponents()) {
            if (c instanceof JComboBox) {
                found.add((JComboBox<?>) c);
            }
            if (c instanceof Container) {
                collect((Container) c, found);
            }
        }
    }
}
