/*
 * Drives the user tab of the select dialog through one editor fixture opened for the whole class.
 * Each test opens the tab, picks a file through the Browse chooser, and checks which number fields
 * open for missing header values. It also checks when OK turns on, what is written to the .agd
 * file beside the climate file, and what the editor then loads. All tests share one dialog and one
 * static temp folder, so files written earlier stay on disk. After each test, a leftover message
 * window is disposed and a showing dialog is cancelled.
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
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.syvalio.climate.EditorFixture;
import de.syvalio.climate.config.Config;
import de.syvalio.climate.gui.TopPanel;
import de.syvalio.gui.FormattedNumberField;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The user tab of the select dialog (J15): a climate file from anywhere on disk, the coordinates it lacks entered
 * by the user and kept in its {@code .agd} file.
 */
class WeatherSelectDialogUserTest {
    /**
     * Component names of the latitude, longitude, altitude and time zone fields, in the order the
     * first test fills them.
     */
    private static final String[] FIELDS = {"wsd - lat", "wsd - long", "wsd - alt", "wsd - tz"};

    private static EditorFixture fixture;
    private static WeatherSelectDialog dialog;

    /**
     * Static, so one folder serves every test and files written by one test stay visible to the
     * next.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void open() throws Exception {
        fixture = EditorFixture.open();
        dialog = fixture.selectDialog();
    }

    /**
     * Disposes a showing option pane before cancelling the dialog, so a failed test leaves no open
     * window behind for the next test.
     */
    @AfterEach
    void closeDialogs() throws Exception {
        edt(() -> {
            final JOptionPane pane = inShowingDialog(JOptionPane.class);
            if (pane != null) {
                SwingUtilities.getWindowAncestor(pane).dispose();
            }
            if (dialog.isShowing()) {
                button(dialog, "Cancel").doClick();
            }
            return null;
        });
    }

    @Test
    void browsedFileGetsTheMissingCoordinatesAndOkLoadsIt() throws Exception {
        // The four fields asserted below as empty and editable show that this header lacks all
        // four geographic values.
        final Path file = EditorFixture.writeT48(dir, "NoGeo.wac", false);
        openUserTab();
        browse(file);
        waitFor("file shown", () -> shows(file));
        edt(() -> {
            for (final String name : FIELDS) {
                final FormattedNumberField field = field(name);
                assertTrue(field.isEnabled() && field.isEditable(), name + " enabled=" + field.isEnabled() + " editable=" + field.isEditable());
                assertEquals("", field.getText(), name);
            }
            // OK stays off until the last missing value is entered (committed as a typed edit is)
            final Number[] values = {47.5, 11.5, 500, 1.0};
            // OK is checked before each value is set: with 0, 1, 2 or 3 of the 4 values it stays
            // off, and only the fourth turns it on.
            for (int i = 0; i < FIELDS.length; i++) {
                assertFalse(ok().isEnabled(), "OK with " + i + " of 4 values");
                field(FIELDS[i]).setValue(values[i]);
            }
            assertTrue(ok().isEnabled());
            ok().doClick();
            return null;
        });
        // The dialog closes after OK's handling, so the test waits instead of asserting at once.
        waitFor("dialog closed", () -> !dialog.isShowing());

        final List<String> agd = Files.readAllLines(dir.resolve("NoGeo.wac.agd"));
        assertTrue(agd.contains("[WUFI]"), agd::toString);
        // The altitude entered as the integer 500 comes back as 500.0, so each value is written as
        // a double under its key in the [WUFI] section.
        assertTrue(agd.containsAll(List.of("Latitude=47.5", "Longitude=11.5", "HeightAMSL=500.0", "TimeZone=1.0")), agd::toString);

        // the editor shows the file by its path and draws its 48 hours
        final JTextField description = edt(() -> first(first(fixture.frame, TopPanel.class, TopPanel::isShowing), JTextField.class, t -> true));
        waitFor("path in the top panel", () -> file.toString().equals(description.getText()));
        assertEquals(file, fixture.data.getFilePath());
        waitFor("data lines", () -> "48".equals(EditorFixture.valueOf(fixture.frame, "Number of data lines")));
        // Loading through OK moves the climate folder to the folder of the chosen file.
        assertEquals(dir.toFile(), Config.getClimateFolder());
    }

    @Test
    void onlyTheMissingValuesAreAskedForAndWritten() throws Exception {
        // a header without the time zone: only that field opens, and only it goes to the .agd
        final Path file = dir.resolve("NoZone.wac");
        // Depends on the written header holding the exact line TimeZone=1 followed by a newline;
        // otherwise nothing is removed and the wait below for an enabled time zone field times
        // out.
        Files.writeString(file, Files.readString(EditorFixture.writeT48(dir, "Full.wac", true)).replace("TimeZone=1\n", ""));
        openUserTab();
        browse(file);
        // The file name can show before the header is read, so the test also waits for the time
        // zone field to open.
        waitFor("file read", () -> shows(file) && field("wsd - tz").isEnabled());
        edt(() -> {
            // Header values are shown formatted, here with a degree sign and hemisphere, and stay
            // read-only.
            assertEquals("47.88 °N", field("wsd - lat").getText());
            for (final String name : List.of("wsd - lat", "wsd - long", "wsd - alt")) {
                assertFalse(field(name).isEnabled(), name);
            }
            assertFalse(ok().isEnabled());
            field("wsd - tz").setValue(2.0);
            assertTrue(ok().isEnabled());
            ok().doClick();
            return null;
        });
        waitFor("dialog closed", () -> !dialog.isShowing());
        final List<String> agd = Files.readAllLines(dir.resolve("NoZone.wac.agd"));
        assertTrue(agd.contains("TimeZone=2.0"), agd::toString);
        // Only the missing time zone is written; values present in the header never reach the
        // .agd.
        assertFalse(agd.stream().anyMatch(line -> line.startsWith("Latitude") || line.startsWith("Longitude") || line.startsWith("HeightAMSL")), agd::toString);

        // a complete header asks for nothing and writes no .agd
        final Path full = dir.resolve("Full.wac");
        openUserTab();
        browse(full);
        // The time zone text 1, taken from the header, marks the file as read.
        waitFor("complete file read", () -> shows(full) && "1".equals(field("wsd - tz").getText()));
        edt(() -> {
            for (final String name : FIELDS) {
                assertFalse(field(name).isEnabled(), name);
            }
            assertTrue(ok().isEnabled());
            ok().doClick();
            return null;
        });
        waitFor("dialog closed", () -> !dialog.isShowing());
        assertFalse(Files.exists(dir.resolve("Full.wac.agd")));
        waitFor("loaded", () -> full.equals(fixture.data.getFilePath()));

        // the next time the .agd supplies the time zone, so OK is on at once
        openUserTab();
        // The .agd written in the first step now supplies the time zone, shown as 2, so every
        // field stays closed and OK is on without input.
        browse(file);
        waitFor("time zone from the .agd", () -> shows(file) && "2".equals(field("wsd - tz").getText()) && ok().isEnabled());
    }

    @Test
    void unsupportedAndBrokenFilesAreRefused() throws Exception {
        final Path text = Files.writeString(dir.resolve("notes.txt"), "no climate\n");
        final Path broken = Files.writeString(dir.resolve("Broken.wac"),
                "StationName=Broken\nDataLines=2\nColumns=TA HREL\n10 0.5\nten 0.5\n");
        // Kept to show that refused files leave the climate folder where it was.
        final File folder = Config.getClimateFolder();
        openUserTab();
        final JTextField path = edt(() -> {
            // The path field is found as the text field that shares its parent with the Browse...
            // button.
            dialog.clearUserSelection();
            return first(dialog, JTextField.class, t -> t.getParent() != null
                    && first(t.getParent(), JButton.class, b -> "Browse...".equals(b.getText())) != null);
        });

        browse(text);
        assertEquals("The file " + text + " is not a supported climate file.", dismissMessage());
        browse(broken);
        assertTrue(dismissMessage().endsWith("Faulty line: 5"), "the message names the faulty line");

        edt(() -> {
            // Both refusals leave the path empty and OK off.
            assertEquals("", path.getText());
            assertFalse(ok().isEnabled());
            return null;
        });
        assertEquals(folder, Config.getClimateFolder());
    }

    private static void openUserTab() throws Exception {
        // The select climate button is pressed only when the dialog is not already showing, and
        // the test then waits for the dialog to appear.
        if (!edt(dialog::isShowing)) {
            clickLater(() -> button(fixture.frame, "Select climate"));
            waitFor("select dialog", dialog::isShowing);
        }
        edt(() -> {
            // The select dialog's pane is the one with two tabs; index 1 is the user tab.
            first(dialog, JTabbedPane.class, t -> t.getTabCount() == 2).setSelectedIndex(1);
            return null;
        });
    }

    /** "Browse...", then in the chooser the file name typed and "Open", as a user picks a file. */
    private static void browse(final Path file) throws Exception {
        // The chooser opens in the file's folder and gets the bare file name.
        EditorFixture.chooseFiles(dialog, "Browse...", file.getParent(), file.getFileName().toString());
    }

    /** Waits for the error message, closes it and returns its text. */
    private static String dismissMessage() throws Exception {
        // waitFor returns the pane once inShowingDialog finds one.
        final JOptionPane pane = waitFor("error message", () -> inShowingDialog(JOptionPane.class));
        return edt(() -> {
            // getMessage returns an Object, so String.valueOf turns it into the text that is
            // compared.
            final String message = String.valueOf(pane.getMessage());
            button(pane, "OK").doClick();
            return message;
        });
    }

    /** Whether the climate file field of the user tab shows the file. */
    private static boolean shows(final Path file) {
        // Matches any text field of the dialog whose text is exactly the file's path.
        return first(dialog, JTextField.class, t -> file.toString().equals(t.getText())) != null;
    }

    private static FormattedNumberField field(final String name) {
        return first(dialog, FormattedNumberField.class, f -> name.equals(f.getName()));
    }

    private static JButton ok() {
        return (JButton) button(dialog, "OK");
    }
}
