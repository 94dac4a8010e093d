/*
 * Checks the moisture excess table of the ISO 13788 tab and the preset tables of the EN 15026 tab.
 * All edits are made through the table's popup menu and its cell editors. They must show up in the
 * table, the "Graph" chart, the derived year and the ISO 13788 project data. The three tests share
 * one tab, so each one selects the humidity class it needs. Any row a test inserts is deleted
 * again before the test ends.
 */
package de.syvalio.climate.gui.generic;

import static de.syvalio.climate.EditorFixture.edt;
import static de.syvalio.climate.EditorFixture.find;
import static de.syvalio.climate.EditorFixture.first;
import static de.syvalio.climate.gui.generic.DerivedTabFixture.WINTER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.syvalio.climate.data.ClimateTypeID;
import de.syvalio.climate.data.generic.base.ISO13788Data;
import de.syvalio.climate.gui.generic.DerivedTabFixture.Curves;
import de.syvalio.gui.translation.Translator;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Editing a curve table (J24): the user-defined moisture excess of ISO 13788 takes new rows and cell edits, which
 * reach the graph, the derived year and the project data; the preset curves stay read-only.
 */
class TableChartTest {
    private static DerivedTabFixture fixture;
    private static JComboBox<?> humidityClass;
    private static TableChart<?, ?> excess;

    @BeforeAll
    static void open(@TempDir final Path dir) throws Exception {
        fixture = DerivedTabFixture.open(ClimateTypeID.ISO13788);
        fixture.loadT8760(dir);
        // The humidity class box is the first combo box on the tab.
        humidityClass = edt(() -> first(fixture.tab, JComboBox.class, c -> true));
        // The first table chart on the tab is the moisture excess curve.
        excess = edt(() -> first(fixture.tab, TableChart.class, c -> true));
    }

    @Test
    void userDefinedCurveTakesNewRowsAndEdits() throws Exception {
        final JTable table = edt(() -> {
            // Selecting "User-defined" makes the table editable. No redraw is waited for here,
            // because the next step waits for its own.
            DerivedTabFixture.select(humidityClass, "User-defined");
            return first(excess, JTable.class, t -> true);
        });
        // Row count before the insert; the delete at the end must return to it.
        final int rows = edt(table::getRowCount);
        final Curves before = fixture.redrawnBy(() -> edt(() -> {
            item(table, "Insert").doClick();
            return null;
        }));
        edt(() -> {
            assertEquals(rows + 1, table.getRowCount());
            // The graph gains a point together with the table, within the same event.
            assertEquals(rows + 1, graphPoints());
            return null;
        });

        // the new row's excess typed as 5 g/m³: the derived year gets wetter and the project keeps the row
        final Curves wetter = fixture.redrawnBy(() -> edt(() -> {
            // The test takes the last row as the one just inserted.
            final int row = table.getRowCount() - 1;
            table.setRowSelectionInterval(row, row);
            // Column 1 holds the excess value.
            assertTrue(table.editCellAt(row, 1));
            ((JTextComponent) table.getEditorComponent()).setText("5");
            // stopCellEditing returns true only when the editor accepts the text and commits it to
            // the table.
            assertTrue(table.getCellEditor().stopCellEditing());
            return null;
        }));
        assertTrue(wetter.rh[WINTER] > before.rh[WINTER], wetter.rh[WINTER] + " vs " + before.rh[WINTER]);
        final ISO13788Data data = fixture.editor.data.getIso13788Data();
        edt(() -> {
            // The project data must hold exactly the rows of the table.
            assertEquals(table.getRowCount(), data.getCount());
            boolean found = false;
            for (int i = 0; i < data.getCount(); i++) {
                // The data returns each value as a string, so it is parsed before it is compared
                // with 5.
                found |= Double.parseDouble(data.getY(i)) == 5;
            }
            assertTrue(found, "the project data holds the edited excess");
            return null;
        });

        // delete takes it out again
        edt(() -> {
            final int row = table.getRowCount() - 1;
            table.setRowSelectionInterval(row, row);
            // The delete is checked in the same EDT task, so the table, the graph and the data
            // must all be updated by the time the click returns.
            item(table, "Delete").doClick();
            assertEquals(rows, table.getRowCount());
            assertEquals(rows, graphPoints());
            assertEquals(rows, data.getCount());
            return null;
        });
    }

    @Test
    void aLanguageChangeKeepsTheNumberEditors() throws Exception {
        final JTable table = edt(() -> {
            DerivedTabFixture.select(humidityClass, "User-defined");
            // Calls the language change handler with the current locale as both the old and the
            // new one. This rebuilds the table without changing the text the lookups below rely
            // on.
            excess.localeChanged(Translator.locale(), Translator.locale());
            return first(excess, JTable.class, t -> true);
        });
        fixture.redrawnBy(() -> edt(() -> {
            item(table, "Insert").doClick();
            return null;
        }));
        // the new row's excess still refuses a negative value
        edt(() -> {
            final int row = table.getRowCount() - 1;
            assertTrue(table.editCellAt(row, 1));
            ((JTextComponent) table.getEditorComponent()).setText("-1");
            // A negative excess is refused, so stopCellEditing returns false and the editor stays
            // open until it is cancelled.
            assertFalse(table.getCellEditor().stopCellEditing());
            table.getCellEditor().cancelCellEditing();
            table.setRowSelectionInterval(row, row);
            // Deletes the inserted row so the other tests see the original row count.
            item(table, "Delete").doClick();
            return null;
        });
    }

    @Test
    void presetCurvesAreReadOnly() throws Exception {
        edt(() -> {
            // With a preset class selected, the ISO table must be read-only, as must every table
            // chart on the EN 15026 tab.
            DerivedTabFixture.select(humidityClass, "Humidity class 1");
            assertReadOnly(excess);
            final Container en15026 = first(fixture.editor.frame, EN15026.class, c -> true);
            for (final TableChart<?, ?> chart : find(en15026, TableChart.class, c -> true)) {
                assertReadOnly(chart);
            }
            return null;
        });
    }

    /**
     * Read-only means the table has at least one row, neither cell of row 0 is editable, Insert
     * and Delete are disabled, and Copy stays enabled.
     */
    private static void assertReadOnly(final TableChart<?, ?> chart) {
        final JTable table = first(chart, JTable.class, t -> true);
        assertTrue(table.getRowCount() > 0);
        assertFalse(table.isCellEditable(0, 0) || table.isCellEditable(0, 1));
        assertFalse(item(table, "Insert").isEnabled());
        assertFalse(item(table, "Delete").isEnabled());
        assertTrue(item(table, "Copy").isEnabled());
    }

    /**
     * Finds a popup menu entry by its shown text and throws IllegalArgumentException when no entry
     * has that text.
     */
    private static JMenuItem item(final JTable table, final String text) {
        for (final Component component : table.getComponentPopupMenu().getComponents()) {
            if (component instanceof JMenuItem && text.equals(((JMenuItem) component).getText())) {
                return (JMenuItem) component;
            }
        }
        throw new IllegalArgumentException(text);
    }

    /** Points of the curve in the "Graph" tab of the moisture-excess table. */
    private static int graphPoints() {
        // Counts the items of series 0 in the first chart panel inside the excess table chart.
        return first(excess, ChartPanel.class, c -> true).getChart().getXYPlot().getDataset().getItemCount(0);
    }
}
