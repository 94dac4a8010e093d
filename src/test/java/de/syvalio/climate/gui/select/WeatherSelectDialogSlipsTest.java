package de.syvalio.climate.gui.select;

import de.syvalio.api.unit.SystemUnits;
import de.syvalio.climate.EditorFixture;
import de.syvalio.climate.V6;
import de.syvalio.climate.WeatherEditor;
import de.syvalio.climate.config.Config;
import de.syvalio.climate.config.Version;
import de.syvalio.climate.data.ClimateLocation;
import de.syvalio.climate.data.ClimateSelectionType;
import de.syvalio.climate.data.ReadData;
import de.syvalio.climate.data.UserClimateLocation;
import de.syvalio.climate.data.WeatherFile;
import de.syvalio.climate.data.WeatherFileUtil;
import de.syvalio.climate.db.Country;
import de.syvalio.climate.ext.WUFIClimate;
import de.syvalio.climate.gui.select.ogl.Globe;
import de.syvalio.gui.translation.Translator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

import static de.syvalio.climate.EditorFixture.edt;
import static de.syvalio.climate.EditorFixture.find;
import static de.syvalio.climate.EditorFixture.first;
import static de.syvalio.climate.EditorFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The select dialog and the globe in it: the altitude of a user file in the unit its label shows,
 * the start location of the LIGHT edition, the tab it opens a user file on, and the weather file chosen in the
 * globe's popup menu.
 */
class WeatherSelectDialogSlipsTest {
    /**
     * Metres per foot, so 1650 m shows as 1650 / 0.3048 ≈ 5413.4 ft.
     */
    private static final double FOOT = 0.3048;

    /**
     * One dialog for all tests of the class; each test puts back in its finally block the unit,
     * tab, listener, version or country it changed, so the next test starts from the same state.
     */
    private static WeatherSelectDialog dialog;

    @TempDir
    Path tmp;

    @BeforeAll
    static void createDialog() throws Exception {
        EditorFixture.initTranslator();
        // the look and feel and the icon font, as the editor sets them up before it makes a dialog
        Class.forName(WeatherEditor.class.getName());
        dialog = edt(() -> new WeatherSelectDialog(new JFrame()));
    }

    /**
     * A user file without altitude whose .agd gives 1650 m: the altitude field shows feet while the
     * label says ft, also after a switch of the unit, and OK stores metres again.
     */
    @Test
    void userAltitudeIsShownAndReadInTheUnitOfItsLabel() throws Exception {
        Path wac = tmp.resolve("Noaltitude.wac");
        List<String> lines = Files.readAllLines(Config.getClimateSystemPath().resolve("Sampleville.wac"), StandardCharsets.UTF_8);
        // Without any Altitude= line, the .agd written next is the only source of the altitude.
        Files.write(wac, lines.stream().filter(l -> !l.startsWith("Altitude=")).collect(Collectors.toList()), StandardCharsets.UTF_8);
        // The .agd is named after the full file name plus ".agd", which gives Noaltitude.wac.agd.
        Files.write(tmp.resolve("Noaltitude.wac.agd"), List.of("Additional Geographic Data", "[WUFI]", "HeightAMSL=1650"), StandardCharsets.UTF_8);
        UserClimateLocation location;
        try (WUFIClimate climate = new WUFIClimate(wac.toString())) {
            location = UserClimateLocation.readClimate(climate);
        }
        JFormattedTextField altitude = edt(() -> first(dialog, JFormattedTextField.class, f -> "wsd - alt".equals(f.getName())));
        AtomicReference<ClimateLocation> confirmed = new AtomicReference<>();
        // Kept in a variable so that finally removes the same instance that was added.
        LocationListener listener = confirmed::set;
        try {
            edt(() -> {
                dialog.addLocationListener(listener);
                dialog.updateUserSelection(location, false);
                return null;
            });
            // The tolerance of 0.5 allows for the rounding of the shown text.
            assertEquals(1650, number(altitude), 0.5, "altitude in SI");

            // the field follows a switch of the unit as its label does
            Translator.unit(SystemUnits.IP);
            // Two empty round trips on the event thread let the updates queued by the switch, and
            // any they queue in turn, run before the field is read.
            edt(() -> null);
            edt(() -> null);
            assertEquals(1650 / FOOT, number(altitude), 0.5, "altitude after the switch to IP");

            // a file chosen while IP is shown
            edt(() -> {
                // Chosen again while IP is set, so the conversion is checked on selection and not
                // only on a switch.
                dialog.updateUserSelection(location, false);
                return null;
            });
            assertEquals(1650 / FOOT, number(altitude), 0.5, "altitude of a file chosen in IP");

            // OK on the user tab stores the field in metres
            edt(() -> {
                // Index 1 is the user tab, and OK takes the altitude from there only with it
                // selected.
                first(dialog, JTabbedPane.class, t -> true).setSelectedIndex(1);
                dialog.actionPerformed(new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, "OK"));
                return null;
            });
            // The listener gets the very location object, and OK has written the altitude into it.
            assertSame(location, confirmed.get());
            // 5413.4 ft from the field comes back as 1650 m.
            assertEquals(1650, location.getAltitude(), 0.5, "altitude stored by OK");
        } finally {
            // SI and the first tab again for the other tests on the shared dialog.
            Translator.unit(SystemUnits.SI);
            edt(() -> {
                dialog.removeLocationListener(listener);
                first(dialog, JTabbedPane.class, t -> true).setSelectedIndex(0);
                return null;
            });
        }
    }

    /** In the LIGHT edition the dialog starts at the location of the country's first light file. */
    @Test
    void lightEditionStartsAtTheLocationOfTheFirstLightFile() throws Exception {
        ReadData readData = ReadData.getInstance();
        ClimateLocation innsbruck = new ClimateLocation(11.39, 47.26, 574, 1, -1, "Innsbruck");
        innsbruck.addWeather(new WeatherFile(Config.getClimateSystemPath().resolve("Innsbruck.wbc").toFile(), 0, innsbruck, null));
        Version version = Config.version();
        Country country = Config.country();
        try {
            Config.setVersion(Version.LIGHT);
            Config.setCountry(Country.AUSTRIA);
            // Put into the default map so that refresh finds it; finally takes it out again.
            readData.getDefaultFromXML().put("Innsbruck", innsbruck);
            ClimateLocation start = edt(() -> {
                // Refresh picks the start location under the version and country set just above.
                dialog.refresh(readData.getUserDefinedFromXML(), null);
                return (ClimateLocation) locationBox().getSelectedItem();
            });
            assertEquals("Innsbruck", start.getCityName());
        } finally {
            Config.setVersion(version);
            Config.setCountry(country);
            readData.getDefaultFromXML().remove("Innsbruck");
            // Refreshed again so the shared dialog no longer holds Innsbruck.
            edt(() -> {
                dialog.refresh(readData.getUserDefinedFromXML(), null);
                return null;
            });
        }
    }

    /**
     * The LIGHT edition has no user tab: a project's user file by absolute path opens the dialog on its map tab,
     * with that tab's help topic, once the globe has laid itself out.
     */
    @Test
    void lightEditionOpensAUserFileOnTheMapTab() throws Exception {
        WeatherFile weather = WeatherFileUtil.get(0, EditorFixture.writeT48(tmp, "T48.wac", true).toString(), ClimateSelectionType.USER);
        Version version = Config.version();
        try {
            Config.setVersion(Version.LIGHT);
            // A new dialog, built while LIGHT is set; the shared one was built under the previous
            // version.
            WeatherSelectDialog light = edt(() -> new WeatherSelectDialog(new JFrame()));
            edt(() -> {
                light.selectWeatherFile(weather);
                return null;
            });
            // the topic of the editor, so the one set once the globe has laid itself out shows
            V6.setTOPIC(V6.HELPTOPIC_CLIMATE);
            // Called directly, as the globe's layout would call it.
            light.onReshape();
            // Polled, because the topic changes only after the reshape; the value set just before
            // marks "not yet".
            waitFor("help topic after the globe's layout", () -> helpTopic() != V6.HELPTOPIC_CLIMATE);
            assertEquals(V6.HELPTOPIC_CLIMATESELECTION_FROMMAP, helpTopic());
            // Index 0 is the map tab.
            assertEquals(0, edt(() -> first(light, JTabbedPane.class, t -> true).getSelectedIndex()));
        } finally {
            Config.setVersion(version);
        }
    }

    /** The help topic the host would show for F1. */
    private static int helpTopic() throws ReflectiveOperationException {
        // TOPIC is a private static AtomicInteger read by reflection, so renaming it or changing
        // its type breaks this helper.
        Field field = V6.class.getDeclaredField("TOPIC");
        field.setAccessible(true);
        return ((AtomicInteger) field.get(null)).get();
    }

    /**
     * Each weather file of the globe's right-click menu selects that file: the dialog, which listens
     * to the globe, shows it, also when its location is the one already shown.
     */
    @Test
    void globePopupSelectsTheChosenWeatherFile() throws Exception {
        // Two files at one location give a popup with two items.
        ClimateLocation town = new ClimateLocation(10.0, 50.0, 300, 1, -1, "Twofiletown");
        WeatherFile first = new WeatherFile(Files.createFile(tmp.resolve("Twofiletown_a.wac")).toFile(), 0, town, null);
        WeatherFile second = new WeatherFile(Files.createFile(tmp.resolve("Twofiletown_b.wac")).toFile(), 1, town, null);
        town.addWeather(first);
        town.addWeather(second);
        Globe globe = Globe.getInstance();
        // Each pick changes the selection, and the last goes back to a file of the location
        // already shown.
        for (WeatherFile chosen : List.of(second, first, second)) {
            WeatherFile shown = edt(() -> {
                Component canvas = globe.asComponent();
                ((MouseListener) globe).mouseClicked(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED,
                        System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
                globe.setClimateLocation(town);
                List<JMenuItem> items = find(popup(globe), JMenuItem.class, i -> true);
                // One item per weather file of the town.
                assertEquals(2, items.size());
                // The items follow the order of getWeatherList.
                items.get(town.getWeatherList().indexOf(chosen)).doClick();
                return (WeatherFile) weatherBox().getSelectedItem();
            });
            // The box holds the chosen file object itself, not a copy.
            assertSame(chosen, shown);
        }
    }

    /** The menu the globe built for the right click (it shows it at the picked marker). */
    private static JPopupMenu popup(Globe globe) throws ReflectiveOperationException {
        Field field = globe.getClass().getDeclaredField("popup");
        field.setAccessible(true);
        return (JPopupMenu) field.get(globe);
    }

    /**
     * Found by the type of its first item, so an empty box is never matched and this throws.
     */
    private static JComboBox<?> weatherBox() {
        for (JComboBox<?> box : find(dialog, JComboBox.class, b -> true)) {
            if (box.getItemCount() > 0 && box.getItemAt(0) instanceof WeatherFile) {
                return box;
            }
        }
        throw new IllegalStateException("no weather box");
    }

    private static JComboBox<?> locationBox() {
        for (JComboBox<?> box : find(dialog, JComboBox.class, b -> true)) {
            if (box.getItemCount() > 0 && box.getItemAt(0) instanceof ClimateLocation) {
                return box;
            }
        }
        throw new IllegalStateException("no location box");
    }

    private static double number(JFormattedTextField field) throws Exception {
        String text = edt(field::getText);
        // Commas are taken as grouping, so "5,413.4" parses as 5413.4; a decimal comma would not
        // parse as meant.
        return Double.parseDouble(text.replace(",", "").trim());
    }
}
