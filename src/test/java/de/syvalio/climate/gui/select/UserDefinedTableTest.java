/*
 * Drives the user tab of the select dialog end to end. Files are added through the Add chooser and
 * copied into the user climate folder, then edited, ticked for the globe and removed. Each result
 * is checked in the table, on disk, in the saved XML description and in the globe's location data.
 * One dialog is opened once and shared by all tests, so rows added by one test remain for the
 * next, and each test uses its own file names. Rows are looked up by file name in column 0,
 * because sorting and earlier tests shift row indexes, and waitFor polls until asynchronous
 * imports and saves have landed.
 */
package de.syvalio.climate.gui.select;

import static de.syvalio.climate.EditorFixture.button;
import static de.syvalio.climate.EditorFixture.clickLater;
import static de.syvalio.climate.EditorFixture.edt;
import static de.syvalio.climate.EditorFixture.first;
import static de.syvalio.climate.EditorFixture.inShowingDialog;
import static de.syvalio.climate.EditorFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.syvalio.climate.EditorFixture;
import de.syvalio.climate.config.Config;
import de.syvalio.climate.data.ClimateLocation;
import de.syvalio.climate.data.ReadData;
import de.syvalio.climate.data.Region;
import de.syvalio.climate.data.UserClimateLocation;
import de.syvalio.util.FindPath;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The user climate folder table on the user tab of the select dialog (J16): add (copy with the {@code .agd}), edit,
 * show on the globe, remove, and the choices on a name clash; the table is kept in climate_description_UD.xml.
 */
class UserDefinedTableTest {
    /**
     * Static and shared by all tests; set once in open().
     */
    private static EditorFixture fixture;
    private static WeatherSelectDialog dialog;
    private static JTable table;

    /** Latitude, longitude, altitude and time zone of the .agd of {@link #withAgd}. */
    private static final List<Object> AGD_GEO = List.of(47.5, 11.5, 500.0, 1.0);

    /**
     * Static so that the setup and every test share one temporary folder for the source files.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void open() throws Exception {
        fixture = EditorFixture.open();
        dialog = fixture.selectDialog();
        // The click is queued and not awaited; waitFor then polls until the dialog is showing.
        clickLater(() -> button(fixture.frame, "Select climate"));
        waitFor("select dialog", dialog::isShowing);
        table = edt(() -> {
            // Of the dialog's two tabs, index 1 is the user tab; its table is recognised by its
            // ClimateTableModel.
            first(dialog, JTabbedPane.class, t -> t.getTabCount() == 2).setSelectedIndex(1);
            return first(dialog, JTable.class, t -> t.getModel() instanceof ClimateTableModel);
        });
    }

    @AfterEach
    void closeMessages() throws Exception {
        edt(() -> {
            // Disposes confirmation and conflict windows owned by the dialog that a failed test
            // may have left open, so the next test cannot pick up a stale one.
            for (final Window window : Window.getWindows()) {
                if (window.isShowing() && window != dialog && window.getOwner() == dialog) {
                    window.dispose();
                }
            }
            // Some tests switch to the map tab, so the user tab is selected again to keep the
            // table showing for the next test.
            first(dialog, JTabbedPane.class, t -> t.getTabCount() == 2).setSelectedIndex(1);
            return null;
        });
    }

    @Test
    void addEditShowOnTheGlobeAndRemove() throws Exception {
        final Path userFiles = Config.getClimateUserPath();
        // The true flag writes coordinates into the file header, whereas withAgd passes false and
        // supplies them from an .agd.
        final Path full = EditorFixture.writeT48(dir, "Alpha.wac", true);
        final Path noGeo = withAgd("Beta.wac");

        // Both files are picked in a single chooser call.
        add(full, noGeo);
        waitFor("two rows", () -> row("Alpha.wac") >= 0 && row("Beta.wac") >= 0);
        assertTrue(Files.exists(userFiles.resolve("Alpha.wac")));
        assertTrue(Files.exists(userFiles.resolve("Beta.wac.agd")), "the .agd goes along");
        edt(() -> {
            // Columns 1 to 5 hold the name, latitude, longitude, altitude and time zone, all taken
            // from the header of Alpha.wac.
            assertEquals(List.of("Test", 47.88, 11.73, 680.0, 1.0), cells(row("Alpha.wac"), 1, 5));
            // Beta.wac has no coordinates of its own, so columns 2 to 5 come from its .agd.
            assertEquals(AGD_GEO, cells(row("Beta.wac"), 2, 5));
            return null;
        });

        // edit the name and the comment, then show the row on the globe
        edit("Alpha.wac", 1, "Alphaville");
        edit("Alpha.wac", 6, "hello");
        tick("Alpha.wac");
        final Path xml = FindPath.getUserClimatePath().resolve("climate_description_UD.xml");
        // The XML is written asynchronously; the tick is the last change, so once it appears the
        // earlier name and comment edits are expected in the same file.
        waitFor("saved", () -> Files.exists(xml) && Files.readString(xml).contains("<showOnGlobe>true</showOnGlobe>"));
        final String saved = Files.readString(xml);
        assertTrue(saved.contains("<item file=\"Alpha.wac\">"), saved);
        assertTrue(saved.contains("<name>Alphaville</name>") && saved.contains("<comment>hello</comment>"), saved);
        // After the tick, the globe data holds the location under its new name.
        waitFor("on the globe", () -> globeLocation("Alphaville") != null);
        edt(() -> {
            first(dialog, JTabbedPane.class, t -> t.getTabCount() == 2).setSelectedIndex(0);
            return null;
        });
        // The location combo boxes of the map tab list the user location too.
        waitFor("in the location list of the map tab", () -> locationNames().contains("Alphaville"));

        // remove both after the confirmation
        edt(() -> {
            first(dialog, JTabbedPane.class, t -> t.getTabCount() == 2).setSelectedIndex(1);
            // The two rows need not be adjacent, so the second row is added to the selection
            // separately.
            table.setRowSelectionInterval(row("Alpha.wac"), row("Alpha.wac"));
            table.addRowSelectionInterval(row("Beta.wac"), row("Beta.wac"));
            return null;
        });
        clickLater(() -> button(dialog, "Remove"));
        // The Remove click was queued, so the test waits for the confirmation pane to show.
        final JOptionPane confirm = waitFor("confirmation", () -> inShowingDialog(JOptionPane.class));
        assertEquals("Remove the selected climate files from the list?", edt(confirm::getMessage));
        edt(() -> {
            button(confirm, "Yes").doClick();
            return null;
        });
        waitFor("rows removed", () -> row("Alpha.wac") < 0 && row("Beta.wac") < 0);
        // Removal deletes the copies in the user folder, including the .agd that came along.
        waitFor("files deleted", () -> !Files.exists(userFiles.resolve("Alpha.wac")) && !Files.exists(userFiles.resolve("Beta.wac"))
                && !Files.exists(userFiles.resolve("Beta.wac.agd")));
        // The entry leaves the XML, and the location leaves the globe data.
        waitFor("entry gone", () -> !Files.readString(xml).contains("Alpha.wac"));
        waitFor("off the globe", () -> globeLocation("Alphaville") == null);
    }

    @Test
    void nameClashOffersTheConflictChoices() throws Exception {
        final Path userFiles = Config.getClimateUserPath();
        final Path file = EditorFixture.writeT48(dir, "Clash.wac", true);
        add(file);
        // The first add finds no clash.
        waitFor("first copy", () -> row("Clash.wac") >= 0);

        add(file);
        // The second add of the same file finds Clash.wac already in the user folder, so the
        // conflict dialog opens.
        final UserDefinedTable.CustomDialog choice = conflictDialog();
        edt(() -> {
            assertEquals("The file " + file + " already exists in the user climate folder.\nWhat do you want to do?",
                    first(choice, JOptionPane.class, p -> true).getMessage());
            // All five choices are offered and enabled.
            for (final String text : List.of("Replace", "Keep both", "Do not copy", "Cancel", "Apply to all files")) {
                assertTrue(button(choice, text).isEnabled(), text);
            }
            button(choice, "Keep both").doClick();
            return null;
        });
        // "Keep both" stores the copy under the next free name, Clash_1.wac.
        waitFor("kept both", () -> row("Clash_1.wac") >= 0 && Files.exists(userFiles.resolve("Clash_1.wac")));

        add(file);
        edt(() -> {
            button(conflictDialog(), "Do not copy").doClick();
            return null;
        });
        // The import counts as over once the dialog's cursor is back to default; only then is it
        // meaningful to check that no Clash_2.wac was written.
        waitFor("import finished", () -> dialog.getCursor().getType() == Cursor.DEFAULT_CURSOR);
        assertFalse(Files.exists(userFiles.resolve("Clash_2.wac")));

        // A new station name in the source tells the replaced copy apart from the old one.
        Files.writeString(file, Files.readString(file).replace("StationName=Test", "StationName=Newer"));
        add(file);
        edt(() -> {
            button(conflictDialog(), "Replace").doClick();
            return null;
        });
        // Column 1 shows the station name read from the new copy.
        waitFor("replaced", () -> row("Clash.wac") >= 0 && "Newer".equals(table.getValueAt(row("Clash.wac"), 1)));
        assertTrue(Files.readString(userFiles.resolve("Clash.wac")).contains("Newer"));
        edt(() -> {
            int count = 0;
            for (int r = 0; r < table.getRowCount(); r++) {
                count += "Clash.wac".equals(table.getValueAt(r, 0)) ? 1 : 0;
            }
            // Replace updates the existing row instead of adding a second one.
            assertEquals(1, count, "one row per file");
            return null;
        });

        // closing the window after that "Replace" cancels: the copy stays as it is
        Files.writeString(file, Files.readString(file).replace("StationName=Newer", "StationName=Newest"));
        add(file);
        final UserDefinedTable.CustomDialog closing = conflictDialog();
        edt(() -> {
            // WINDOW_CLOSING is the event the title bar's close button sends.
            closing.dispatchEvent(new WindowEvent(closing, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        waitFor("import finished", () -> !closing.isShowing() && dialog.getCursor().getType() == Cursor.DEFAULT_CURSOR);
        // The copy in the user folder still holds Newer.
        assertFalse(Files.readString(userFiles.resolve("Clash.wac")).contains("Newest"));
    }

    /**
     * A replace on a name clash and a removal change the table on the event thread; the replace takes the row of
     * that file, not the one of another file of the same place.
     */
    @Test
    void replaceAndRemoveChangeTheTableOnTheEventThread() throws Exception {
        // Copy-on-write, because the listener may add entries from threads other than the test
        // thread.
        final List<String> offEdt = new CopyOnWriteArrayList<>();
        // Records the name of each thread that fires a model event off the event thread.
        final TableModelListener listener = e -> {
            if (!SwingUtilities.isEventDispatchThread()) {
                offEdt.add(Thread.currentThread().getName());
            }
        };
        edt(() -> {
            table.getModel().addTableModelListener(listener);
            return null;
        });
        // One.wac and Two.wac are written the same way and so share a place; the replace of
        // Two.wac must not take the row of One.wac.
        add(EditorFixture.writeT48(dir, "One.wac", true));
        waitFor("one", () -> row("One.wac") >= 0);
        final Path two = EditorFixture.writeT48(dir, "Two.wac", true);
        add(two);
        waitFor("two", () -> row("Two.wac") >= 0);
        add(two);
        edt(() -> {
            button(conflictDialog(), "Replace").doClick();
            return null;
        });
        // Waits for the import to end, so the replace has reached the table before the removal
        // starts.
        waitFor("replaced", () -> dialog.getCursor().getType() == Cursor.DEFAULT_CURSOR);
        edt(() -> {
            select("One.wac");
            return null;
        });
        clickLater(() -> button(dialog, "Remove"));
        final JOptionPane confirm = waitFor("confirmation", () -> inShowingDialog(JOptionPane.class));
        edt(() -> {
            button(confirm, "Yes").doClick();
            return null;
        });
        waitFor("row removed", () -> row("One.wac") < 0);
        edt(() -> {
            table.getModel().removeTableModelListener(listener);
            final List<Object> left = new ArrayList<>();
            for (int r = 0; r < table.getRowCount(); r++) {
                if (List.of("One.wac", "Two.wac").contains(table.getValueAt(r, 0))) {
                    left.add(table.getValueAt(r, 0));
                }
            }
            // Only Two.wac is left: the replace kept its own row, and the removal took One.wac.
            assertEquals(List.of("Two.wac"), left);
            return null;
        });
        // No model event was fired off the event thread.
        assertEquals(List.of(), offEdt);
    }

    /** Rows removed with gaps from a long sorted table leave the rows between them in the view. */
    @Test
    void rowsRemovedWithGapsLeaveTheRowsBetween() throws Exception {
        // Thirty rows are needed so that sorting by name separates model order from view order.
        final List<UserClimateLocation> locations = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            locations.add(new UserClimateLocation(11.0, 48.0, 500.0, 1.0, null, "Place " + i, dir.resolve(i + ".wac").toFile(), "", "", false));
        }
        edt(() -> {
            final JTable sorted = new JTable(new ClimateTableModel(locations));
            sorted.setAutoCreateRowSorter(true);
            // Column 1 sorts lexically: Place 0, Place 1, Place 10 to Place 19, then Place 2. So
            // model rows 0 and 2 sit at view rows 0 and 12, with ten rows between them.
            sorted.getRowSorter().toggleSortOrder(1);
            ((ClimateTableModel) sorted.getModel()).removeRows(new int[] {0, 2});
            // All 28 of the remaining 30 rows stay in the view.
            assertEquals(28, sorted.getRowCount());
            return null;
        });
    }

    /** "Keep both" on a name clash gives the copy the geo data of the original's .agd. */
    @Test
    void keptCopyHasTheGeoDataOfTheAgd() throws Exception {
        final Path file = withAgd("Gamma.wac");
        add(file);
        waitFor("first copy", () -> row("Gamma.wac") >= 0);
        add(file);
        edt(() -> {
            button(conflictDialog(), "Keep both").doClick();
            return null;
        });
        // The copy takes the next free name, Gamma_1.wac.
        waitFor("kept both", () -> row("Gamma_1.wac") >= 0);
        // The copy shows the .agd values even though its own header has no coordinates.
        assertEquals(AGD_GEO, edt(() -> cells(row("Gamma_1.wac"), 2, 5)));
    }

    /** A copy of a catalogue file in the user folder leaves the catalogue location on the map after another row is ticked. */
    @Test
    void copyOfACatalogueFileKeepsTheCatalogueLocation() throws Exception {
        // A file from the system climate folder is added as a user copy.
        add(Config.getClimateSystemPath().resolve("Sampleville.wac"));
        waitFor("copy", () -> row("Sampleville.wac") >= 0);
        add(withAgd("Delta.wac"));
        waitFor("another row", () -> row("Delta.wac") >= 0);
        tick("Delta.wac");
        // Delta's location carries the station name Test from its file header.
        waitFor("Delta on the globe", () -> globeLocation("Test") != null);
        // The catalogue Sampleville is still drawn after another row is ticked, even though a user
        // copy of its file exists.
        assertNotNull(globeLocation("Sampleville"));
    }

    /** "Add", then the files picked in the chooser and "Open". */
    private static void add(final Path... files) throws Exception {
        // Each name goes in double quotes, separated by spaces, the form a multi-selection takes
        // in the chooser's name field.
        final StringBuilder names = new StringBuilder();
        for (final Path file : files) {
            names.append('"').append(file.getFileName()).append("\" ");
        }
        // The chooser is pointed only at the folder of the first file, so all files must share
        // that folder.
        EditorFixture.chooseFiles(dialog, "Add", files[0].getParent(), names.toString().trim());
    }

    private static UserDefinedTable.CustomDialog conflictDialog() throws Exception {
        // Polls all windows for a showing conflict dialog; returning null keeps waitFor waiting.
        return waitFor("conflict dialog", () -> {
            for (final Window window : Window.getWindows()) {
                if (window instanceof UserDefinedTable.CustomDialog && window.isShowing()) {
                    return (UserDefinedTable.CustomDialog) window;
                }
            }
            return null;
        });
    }

    /** Types into a cell as a user does: select the row, edit the cell, commit. */
    private static void edit(final String file, final int column, final String text) throws Exception {
        edt(() -> {
            select(file);
            // Editing needs the view row, and file names are unique, so row(file) finds it.
            table.editCellAt(row(file), column);
            ((JTextComponent) table.getEditorComponent()).setText(text);
            // stopCellEditing returns false when the editor refuses the value, which would leave
            // the table unchanged.
            assertTrue(table.getCellEditor().stopCellEditing());
            return null;
        });
    }

    /** Ticks the row's "show on the globe" box as a user does. */
    private static void tick(final String file) throws Exception {
        edt(() -> {
            select(file);
            // Column 8 holds the show-on-globe check box, and clicking the editor's box toggles
            // it.
            table.editCellAt(row(file), 8);
            ((JCheckBox) table.getEditorComponent()).doClick();
            return null;
        });
    }

    /** A 48 h file without coordinates in its header; its .agd gives them ({@link #AGD_GEO}). */
    private static Path withAgd(final String name) throws Exception {
        // The .agd is named after the whole file name, for example Beta.wac.agd for Beta.wac, and
        // sits next to the file.
        Files.writeString(dir.resolve(name + ".agd"), "[WUFI]\nLongitude=11.5\nLatitude=47.5\nHeightAMSL=500\nTimeZone=1\n");
        return EditorFixture.writeT48(dir, name, false);
    }

    private static void select(final String file) {
        table.setRowSelectionInterval(row(file), row(file));
    }

    /** The row the table shows for the file, -1 if absent. */
    private static int row(final String file) {
        for (int r = 0; r < table.getRowCount(); r++) {
            if (file.equals(table.getValueAt(r, 0))) {
                return r;
            }
        }
        // -1 lets callers wait for a row either to appear or to vanish.
        return -1;
    }

    /**
     * Returns columns from through to, both inclusive, of one view row.
     */
    private static List<Object> cells(final int row, final int from, final int to) {
        final List<Object> cells = new ArrayList<>();
        for (int c = from; c <= to; c++) {
            cells.add(table.getValueAt(row, c));
        }
        return cells;
    }

    /** The location of that name among those the globe draws. */
    private static ClimateLocation globeLocation(final String name) {
        // Searches the WORLD region's list and keeps only locations marked for the globe; returns
        // null when none matches.
        return ReadData.getInstance().getContinentsData().get(Region.WORLD).stream()
                .filter(location -> name.equals(location.getCityName()) && location.showOnGlobe())
                .findFirst().orElse(null);
    }

    private static List<String> locationNames() {
        final List<String> names = new ArrayList<>();
        // Collects ClimateLocation items from every combo box in the dialog and skips items of
        // other types, such as regions.
        for (final JComboBox<?> combo : EditorFixture.find(dialog, JComboBox.class, c -> true)) {
            for (int i = 0; i < combo.getItemCount(); i++) {
                if (combo.getItemAt(i) instanceof ClimateLocation) {
                    names.add(((ClimateLocation) combo.getItemAt(i)).getCityName());
                }
            }
        }
        return names;
    }
}
