/*
 * Exercises the map tab of the select dialog: the region and location combo boxes, picks from the
 * globe, OK and Cancel, and the error path for missing files. It also checks the folder and region
 * kept between runs in climate.properties. Before the editor opens, a private user folder is set
 * through a system property, and a properties file naming an earlier folder and North America is
 * written there, so the start state is known. One dialog is shared by all tests, and each test
 * opens it with the top panel's button and ends with it closed. The combo boxes are taken by
 * position: 0 is the region, 1 the location and 2 the weather file.
 */
package de.syvalio.climate.gui.select;

import static de.syvalio.climate.EditorFixture.button;
import static de.syvalio.climate.EditorFixture.clickLater;
import static de.syvalio.climate.EditorFixture.edt;
import static de.syvalio.climate.EditorFixture.find;
import static de.syvalio.climate.EditorFixture.first;
import static de.syvalio.climate.EditorFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.syvalio.climate.EditorFixture;
import de.syvalio.climate.config.Config;
import de.syvalio.climate.data.ClimateLocation;
import de.syvalio.climate.data.Region;
import de.syvalio.climate.data.WeatherFile;
import de.syvalio.climate.gui.TopPanel;
import de.syvalio.climate.gui.WeatherDisplay;
import de.syvalio.climate.gui.select.ogl.DefaultGlobe;
import de.syvalio.util.FindPath;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.event.ChangeListener;

import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Picking a catalogue climate on the map tab of the select dialog (J14); folder and region kept in
 * {@code climate.properties} (J26).
 */
class WeatherSelectDialogMapTest {
    /**
     * Static so that open() can place the user folder inside it.
     */
    @TempDir
    static Path dir;
    private static EditorFixture fixture;
    private static WeatherSelectDialog dialog;
    private static Region startRegion;

    @BeforeAll
    static void open() throws Exception {
        // a user folder of its own, remembering a folder and North America from an earlier run
        System.setProperty(FindPath.USER_PATH_PROPERTY, dir.resolve("user").toString());
        Files.createDirectories(dir.resolve("user/climate"));
        Files.createDirectories(dir.resolve("earlier"));
        Files.writeString(dir.resolve("user/climate/climate.properties"),
                "climateFolder=" + dir.resolve("earlier").toString().replace("\\", "\\\\") + "\nregion=" + Region.NORTH_AMERICA.id() + "\n");
        fixture = EditorFixture.open();
        dialog = fixture.selectDialog();
        // Read right after the start, before any test changes the region.
        startRegion = Config.region();
    }

    private static JTextField description() throws Exception {
        // The first text field of the showing top panel holds the description of the loaded
        // climate.
        return edt(() -> first(first(fixture.frame, TopPanel.class, TopPanel::isShowing), JTextField.class, t -> true));
    }

    private static void showDialog() throws Exception {
        clickLater(() -> button(first(fixture.frame, TopPanel.class, TopPanel::isShowing), "Select climate"));
        waitFor("dialog shown", dialog::isShowing);
    }

    @SuppressWarnings("unchecked")
    private static JComboBox<Object> combo(final int index) {
        return find(dialog, JComboBox.class, c -> true).get(index);
    }

    private static String value(final String label) {
        return EditorFixture.valueOf(dialog, label);
    }

    @Test
    void pickOnTheMapLoadsTheFileAndCancelRestores() throws Exception {
        showDialog();
        final JComboBox<Object> region = edt(() -> combo(0));
        final JComboBox<Object> location = edt(() -> combo(1));
        final JComboBox<Object> weather = edt(() -> combo(2));
        edt(() -> {
            // opened on the file shown
            assertEquals(Region.EUROPE, region.getSelectedItem());
            assertEquals("Exampletown", location.getSelectedItem().toString());
            assertEquals("Synthetic sample year", weather.getSelectedItem().toString());
            assertEquals("47.88 °N", value("Latitude"));
            // a region without locations is refused
            region.setSelectedItem(Region.AFRICA);
            assertEquals(Region.EUROPE, region.getSelectedItem());
            // Choosing North America fills the location box, selects Sampleville and shows its geo
            // data.
            region.setSelectedItem(Region.NORTH_AMERICA);
            assertEquals("Sampleville", location.getSelectedItem().toString());
            assertEquals("-105.27 °E", value("Longitude"));
            assertEquals("1650", value("Altitude"));
            assertEquals("-7.0", value("Time zone"));
            // a click on Exampletown on the globe
            region.setSelectedItem(Region.WORLD);
            final ClimateLocation exampletown = (ClimateLocation) location.getItemAt(0);
            // locationChanged is called directly, in place of a click on Exampletown's marker on
            // the globe.
            dialog.locationChanged(exampletown);
            assertEquals(exampletown, location.getSelectedItem());
            // choose Sampleville and take it
            location.setSelectedIndex(1);
            assertTrue(button(dialog, "OK").isEnabled());
            return null;
        });
        clickLater(() -> button(dialog, "OK"));
        final JTextField description = description();
        final ChartPanel temperature = edt(() -> first(first(fixture.frame, WeatherDisplay.class, d -> true), ChartPanel.class, c -> true));
        // OK closes the dialog and loads the file; the description and the item count of series 1
        // of the temperature chart show that the new data arrived.
        waitFor("Sampleville drawn", () -> !dialog.isShowing() && "Sampleville; Synthetic sample month".equals(description.getText())
                && temperature.getChart().getXYPlot().getDataset().getItemCount(1) == 745);

        // Cancel leaves the chosen file and restores the dialog
        showDialog();
        edt(() -> {
            // The dialog reopens on the chosen file.
            assertEquals("Sampleville", location.getSelectedItem().toString());
            // This region change is made only for Cancel to discard.
            region.setSelectedItem(Region.EUROPE);
            assertEquals("Exampletown", location.getSelectedItem().toString());
            return null;
        });
        clickLater(() -> button(dialog, "Cancel"));
        waitFor("cancelled", () -> !dialog.isShowing());
        // Cancel leaves the loaded file in place.
        assertEquals("Sampleville; Synthetic sample month", edt(description::getText));
        showDialog();
        edt(() -> {
            // After Cancel the dialog is back on North America and Sampleville, not on the Europe
            // picked before cancelling.
            assertEquals(Region.NORTH_AMERICA, region.getSelectedItem());
            assertEquals("Sampleville", location.getSelectedItem().toString());
            return null;
        });
        clickLater(() -> button(dialog, "Cancel"));
        waitFor("cancelled", () -> !dialog.isShowing());
    }

    @Test
    void catalogueFilesNotOnDiskAreRefused() throws Exception {
        final String before = edt(() -> description().getText());
        showDialog();
        // a catalogue entry whose file is not installed: OK stays off and the comment warns in red
        final ClimateLocation nowhere = new ClimateLocation(11.0, 48.0, 500, 1, 0, "Nowhere");
        nowhere.addWeather(new WeatherFile(dir.resolve("Nowhere.wac").toFile(), 0, nowhere, null));
        edt(() -> {
            dialog.locationChanged(nowhere);
            assertFalse(button(dialog, "OK").isEnabled());
            // The warning is the red HTML label in the dialog.
            final JLabel warning = first(dialog, JLabel.class, l -> l.getForeground() == Color.RED && l.getText().startsWith("<html>"));
            assertTrue(warning.isShowing());
            return null;
        });
        // a file that vanished after the dialog listed it: OK gives an error, stays open and loads nothing
        final Path file = EditorFixture.writeT48(dir, "Vanished.wac", true);
        final ClimateLocation vanished = new ClimateLocation(11.0, 48.0, 500, 1, 0, "Vanished");
        vanished.addWeather(new WeatherFile(file.toFile(), 0, vanished, null));
        // Deleted after the location was built, so the file existed when it was listed.
        Files.delete(file);
        edt(() -> {
            dialog.locationChanged(vanished);
            return null;
        });
        clickLater(() -> button(dialog, "OK"));
        final JDialog error = waitFor("error message", () -> {
            // The error window is a dialog owned by the select dialog.
            for (final Window w : dialog.getOwnedWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    return (JDialog) w;
                }
            }
            return null;
        });
        assertEquals("The climate file does not exist.", edt(() -> first(error, JOptionPane.class, p -> true).getMessage()));
        clickLater(() -> first(error, JButton.class, b -> true));
        waitFor("error closed", () -> !error.isShowing());
        // The select dialog stays open after the error.
        assertTrue(edt(dialog::isShowing));
        clickLater(() -> button(dialog, "Cancel"));
        waitFor("dialog closed", () -> !dialog.isShowing());
        // Nothing was loaded, so the description is as it was before.
        assertEquals(before, edt(() -> description().getText()));
    }

    @Test
    void folderAndRegionAreRemembered() throws Exception {
        // the earlier folder and region are where this start begins
        assertEquals(Region.NORTH_AMERICA, startRegion);
        final JFileChooser chooser = WeatherSelectDialog.climateFileChooser();
        // The chooser starts in the remembered earlier folder.
        assertEquals(dir.resolve("earlier").toFile(), chooser.getCurrentDirectory());

        final Path other = Files.createDirectories(dir.resolve("other"));
        final Path file = EditorFixture.writeT48(other, "T48.wac", true);
        showDialog();
        edt(() -> {
            // Region WORLD is chosen so that its id can be found in the saved properties.
            combo(0).setSelectedItem(Region.WORLD);
            first(dialog, JTabbedPane.class, t -> true).setSelectedIndex(1);
            return null;
        });
        clickLater(() -> button(dialog, "Browse..."));
        waitFor("chooser", chooser::isShowing);
        edt(() -> {
            // The chooser is driven directly: change the folder, pick the file, approve.
            chooser.setCurrentDirectory(other.toFile());
            chooser.setSelectedFile(file.toFile());
            chooser.approveSelection();
            return null;
        });
        // The dialog's path field shows the file once it has been read.
        waitFor("file read", () -> file.toString().equals(first(dialog, JTextField.class, t -> t.getText().endsWith(".wac")).getText()));
        final Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(dir.resolve("user/climate/climate.properties"))) {
            properties.load(reader);
        }
        // The new folder and the region are both saved already, before OK or Cancel.
        assertEquals(other.toString(), properties.getProperty("climateFolder"));
        assertEquals(Integer.toString(Region.WORLD.id()), properties.getProperty("region"));
        clickLater(() -> button(dialog, "Cancel"));
        waitFor("cancelled", () -> !dialog.isShowing());
        // Cancel after browsing loads nothing into the editor.
        assertFalse(edt(() -> description().getText()).contains("T48"));
    }

    @Test
    void aRightClickBesideTheMarkersOpensNoMenuOnALaterHover() throws Exception {
        showDialog();
        final DefaultGlobe globe = edt(() -> first(dialog, DefaultGlobe.class, g -> true));
        // Collects every popup that enters the menu selection path; copy-on-write because the
        // polling lambdas read it while the event thread adds to it.
        final List<JPopupMenu> shown = new CopyOnWriteArrayList<>();
        final ChangeListener listener = e -> {
            for (final MenuElement element : MenuSelectionManager.defaultManager().getSelectedPath()) {
                shown.add((JPopupMenu) element.getComponent());
            }
        };
        MenuSelectionManager.defaultManager().addChangeListener(listener);
        try {
            edt(() -> {
                first(dialog, JTabbedPane.class, t -> true).setSelectedIndex(0);
                combo(0).setSelectedItem(Region.EUROPE);
                // the globe turns the selected Exampletown to its centre
                globe.setSelectedCity((ClimateLocation) combo(1).getItemAt(0));
                // The default cursor is set first, so any change to it shows that the click was
                // processed.
                globe.setCursor(Cursor.getDefaultCursor());
                // Enter, then a right click at 5,5 near the corner, well away from the centred
                // marker.
                globe.dispatchEvent(new MouseEvent(globe, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
                globe.dispatchEvent(new MouseEvent(globe, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
                return null;
            });
            // the frame that handles the click beside the markers sets the hand cursor
            waitFor("click handled", () -> globe.getCursor() != Cursor.getDefaultCursor());
            edt(() -> {
                // Hovers at the centre, where the selected Exampletown now lies.
                globe.dispatchEvent(new MouseEvent(globe, MouseEvent.MOUSE_MOVED, 0, 0, globe.getWidth() / 2, globe.getHeight() / 2, 0, false));
                return null;
            });
            // A showing popup with no sub-elements is the name-only tooltip that the hover brings
            // up.
            waitFor("tooltip", () -> shown.stream().anyMatch(p -> p.isShowing() && p.getSubElements().length == 0));
        } finally {
            // Removed even when a wait fails, so the global menu manager keeps no test listener.
            MenuSelectionManager.defaultManager().removeChangeListener(listener);
        }
        // the hover showed the name only, no menu of the location's files
        assertTrue(shown.stream().allMatch(p -> p.getSubElements().length == 0));
        clickLater(() -> button(dialog, "Cancel"));
        waitFor("cancelled", () -> !dialog.isShowing());
    }
}
