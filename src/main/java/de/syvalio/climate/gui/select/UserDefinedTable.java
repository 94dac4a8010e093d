/*
 * Shows the user's own climate locations in an editable, sortable table, next to add and remove
 * buttons. Adding copies the chosen climate files, with any AGD companion, into the user climate
 * folder on a SwingWorker, and asks through a modal dialog when a file name already exists.
 * Removing deletes the files and their XML entries. Cell edits and space-key toggles go through
 * handleTableChange on one background thread, which saves the shared data list and refreshes the
 * WeatherSelectDialog. That list backs the table model, so setWeatherSelectDialog must be called
 * before the user can click, select, add or remove.
 */
package de.syvalio.climate.gui.select;

import de.syvalio.api.unit.SystemUnits;
import de.syvalio.api.unit.interfaces.UnitListener;
import de.syvalio.climate.V6;
import de.syvalio.climate.config.Config;
import de.syvalio.climate.data.AgdFile;
import de.syvalio.climate.data.ClimateLocation;
import de.syvalio.climate.data.ReadData;
import de.syvalio.climate.data.UserClimateLocation;
import de.syvalio.climate.data.UserWeatherFile;
import de.syvalio.climate.data.WeatherFile;
import de.syvalio.climate.ext.ClimateException;
import de.syvalio.climate.ext.ClimateType;
import de.syvalio.climate.ext.WUFIClimate;
import de.syvalio.climate.gui.laf.UIConstants;
import de.syvalio.gui.FormattedCellEditor;
import de.syvalio.gui.FormattedCellRenderer;
import de.syvalio.gui.FormattedDecimalField;
import de.syvalio.gui.FormattedIntegerField;
import de.syvalio.gui.FormattedNumberField;
import de.syvalio.gui.FormattedTextField;
import de.syvalio.gui.JTranslatedButton;
import de.syvalio.gui.JTranslatedCheckbox;
import de.syvalio.gui.JXTable;
import de.syvalio.gui.translation.LocaleListener;
import de.syvalio.gui.translation.Translator;
import de.syvalio.gui.translation.format.DecimalScientificFormat;
import de.syvalio.gui.util.DefaultColor;
import de.syvalio.gui.util.FormatUtil;
import de.syvalio.gui.validator.GroupValidator;
import de.syvalio.gui.validator.Validatable;
import de.syvalio.gui.validator.ValidationListener;
import de.syvalio.util.ThreadFactories;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import jiconfont.icons.FontAwesome;
import jiconfont.swing.IconFontSwing;

import org.jdom2.JDOMException;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the listener for its own add and remove buttons, every cell editor, the group
 * validator, and locale and unit changes. The constructor registers it with Translator and Config.
 */
public class UserDefinedTable implements ActionListener, UnitListener, LocaleListener, CellEditorListener,
		ValidationListener {
	private static final Logger logger = LoggerFactory.getLogger(UserDefinedTable.class);

	/**
	 * Action command of the add button. CustomDialog reuses the same strings for its own buttons,
	 * and they do not clash because those buttons report to a different listener.
	 */
	private static final String ADD = "C2";

	private static final String REMOVE = "C3";

	private final JTable table;

	/**
	 * Backs dtm and is the list handed to saveUserFolderContent and refreshWeatherSelectDialog, so
	 * row changes in the model are what gets saved. It starts as a copy of readData's cached
	 * user-defined locations.
	 */
	private final List<UserClimateLocation> data;

	private final JPanel mainPanel = new JPanel(new GridBagLayout());

	private final ClimateTableModel dtm;

	/**
	 * One modal dialog instance is reused for every name conflict across all add runs.
	 */
	private final CustomDialog dialog;

	private final Collection<ValidationListener> listeners = new ArrayList<>(10);

	/**
	 * The ranges are enforced by the Invalid field variants. Latitude allows ±90, longitude ±180,
	 * and time zone -12 to +14 hours.
	 */
	private final FormattedNumberField fieldLongitude = new FormattedDecimalField.Invalid(-180.0, 180.0);

	private final FormattedNumberField fieldLatitude = new FormattedDecimalField.Invalid(-90.0, 90.0);

	/**
	 * Altitude is a whole number from -450 upward with no practical upper limit.
	 */
	private final FormattedNumberField fieldAltitude = new FormattedIntegerField.Invalid(-450, Integer.MAX_VALUE);

	private final FormattedNumberField fieldTimeZone = new FormattedDecimalField.Invalid(-12.0, 14.0);

	/**
	 * Runs handleTableChange tasks one at a time in submission order on a daemon thread, so saves
	 * and refreshes never overlap.
	 */
	private final ExecutorService executorService = Executors
			.newSingleThreadExecutor(ThreadFactories.newNamedDaemonThreadFactory("userClimateTable"));

	private final ReadData readData;

	/**
	 * Replaced on every addCellEditorListeners call, which detaches this object from the old
	 * validator first.
	 */
	private GroupValidator groupValidator;

	/**
	 * Used with no null checks by the mouse, selection, add and remove handlers, so it must be set
	 * before the table is shown.
	 */
	private WeatherSelectDialog weatherSelectDialog;

	/**
	 * Set by editingCanceled so that the next editingStopped skips handleTableChange, then cleared
	 * there.
	 */
	private boolean canceled;

	/**
	 * Set by the space key listener and consumed by the next isCellEditable call.
	 */
	private boolean spacePressed;

	public UserDefinedTable(final ReadData readData, final Window parent) {
		this.readData = readData;
		final JButton addButton = new JTranslatedButton("userClimateTable.button.add",
				IconFontSwing.buildIcon(FontAwesome.PLUS, 16, DefaultColor.ADD));
		addButton.setHorizontalAlignment(SwingConstants.LEFT);
		addButton.setVerticalAlignment(SwingConstants.CENTER);
		addButton.setActionCommand(ADD);
		addButton.addActionListener(this);
		final JButton removeButton = new JTranslatedButton("userClimateTable.button.remove",
				IconFontSwing.buildIcon(FontAwesome.MINUS, 16, DefaultColor.REMOVE));
		removeButton.setActionCommand(REMOVE);
		removeButton.setHorizontalAlignment(SwingConstants.LEFT);
		removeButton.setVerticalAlignment(SwingConstants.CENTER);
		removeButton.addActionListener(this);
		// Copies the cached collection so that adding and removing rows does not change readData's
		// cache directly.
		data = new ArrayList<>(readData.getCachedUserDefined());
		dtm = new ClimateTableModel(data);
		table = new JXTable(dtm) {
			private static final long serialVersionUID = -897067186759483485L;

			@Override
			public boolean isCellEditable(int row, int column) {
				// Key listeners run before JTable's key bindings, so the flag is already set when
				// space would start editing. Returning false once lets the key listener toggle
				// column 8 instead of opening an editor.
				if (spacePressed) {
					spacePressed = false;
					return false;
				}
				return super.isCellEditable(row, column);
			}

			@Override
			protected JTableHeader createDefaultTableHeader() {
				return new JTableHeader(getColumnModel()) {
					private static final long serialVersionUID = 6617159666194934929L;

					@Override
					public String getToolTipText(MouseEvent event) {
						TableColumnModel columnModel = getColumnModel();
						// The header tooltip repeats the header text of the column under the
						// pointer, which shows names cut off in narrow columns.
						int columnIndexAtX = columnModel.getColumnIndexAtX(event.getPoint().x);
						return (String) columnModel.getColumn(columnIndexAtX).getHeaderValue();
					}

					@Override
					public Point getToolTipLocation(MouseEvent event) {
						// The tooltip is offset 10 pixels right and down from the pointer so that
						// it does not cover the header text.
						return new Point(event.getX() + 10, event.getY() + 10);
					}
				};
			}

			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				// Rows past the model's count, and any exception while rendering, yield null
				// instead of a component. The exception is logged.
				if (row < dtm.getRowCount()) {
					try {
						Component component = super.prepareRenderer(renderer, row, column);
						int modelColumn = convertColumnIndexToModel(column);
						// The column 8 checkbox is drawn disabled for locations that report
						// isValid false.
						if (modelColumn == 8) {
							int modelRow = convertRowIndexToModel(row);
							boolean valid = data.get(modelRow).isValid();
							component.setEnabled(valid);
							dtm.fireTableCellUpdated(modelRow, 8);
						}
						return component;
					}
					catch (Exception e) {
						logger.error(e.getMessage(), e);
						return null;
					}
				}
				else {
					return null;
				}
			}

			@Override
			public Component prepareEditor(TableCellEditor editor, int row, int column) {
				// Applies the same valid-only enabling to the column 8 editor, so the checkbox of
				// an invalid location cannot be toggled by editing.
				Component component = super.prepareEditor(editor, row, column);
				int modelColumn = convertColumnIndexToModel(column);
				if (modelColumn == 8) {
					int modelRow = convertRowIndexToModel(row);
					boolean valid = data.get(modelRow).isValid();
					component.setEnabled(valid);
					dtm.fireTableCellUpdated(modelRow, 8);
				}
				return component;
			}
		};

		// A right-click selects the row under the pointer and offers "restore defaults". Any click
		// then syncs the globe region to the clicked row. A click below the last row gives -1 from
		// rowAtPoint and is ignored.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// get the coordinates of the mouse click
				final int row = table.rowAtPoint(e.getPoint());
				if (row == -1) {
					return;
				}

				// A right-click selects the row first, so the popup action and the code after it
				// work on the clicked row.
				if (SwingUtilities.isRightMouseButton(e)) {
					table.setRowSelectionInterval(row, row);
					// load popup
					JPopupMenu popupMenu = new JPopupMenu();
					popupMenu.setLayout(new GridBagLayout());
					GridBagConstraints popupConstraints = new GridBagConstraints();
					JMenuItem item = new JMenuItem(Translator.translate("userClimateTable.popup.button.restoreDefaults"),
							IconFontSwing.buildIcon(FontAwesome.REFRESH, 16, DefaultColor.DEFAULT_ICON_COLOR));
					item.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// The view row captured at click time is converted when the menu item
							// fires, using the sort order in effect at that moment.
							final int rowIndex = table.convertRowIndexToModel(row);
							UserClimateLocation userClimateLocation = dtm.getUserClimateLocationForIndex(rowIndex);
							// The row is dropped and the remaining list saved before the user
							// locations are read back through getUserDefined.
							dtm.removeRow(rowIndex);
							readData.saveUserFolderContent(data);
							Collection<UserClimateLocation> userDefined = readData.getUserDefined();
							int index = -1;
							String overrideCityName = null;
							Map<Integer, String> details = null;
							// The location to restore is matched by the full path of its selected
							// weather file, not by city name.
							for (UserClimateLocation userLocation : userDefined) {
								if (userLocation.getSelectedWeatherFilePath()
										.equals(userClimateLocation.getSelectedWeatherFilePath())) {
									try {
										Map<String, Map<String, Object>> overrides = readData
												.getDataOverrides(Config.climateDescription());
										String selectedWeatherFileName = userLocation.getSelectedWeatherFileName();
										// An override keyed by the weather file name supplies a
										// replacement city name and a detail key.
										// resolveDetailsKey maps that key to texts, where entry 0
										// becomes the description and entry 1 the comment.
										if (overrides != null && overrides.containsKey(selectedWeatherFileName)) {
											Map<String, Object> overrideObject = overrides
													.get(selectedWeatherFileName);
											overrideCityName = String.valueOf(overrideObject.get("name"));
											String detailKey = String.valueOf(overrideObject.get("detail"));
											details = readData.resolveDetailsKey(detailKey);
										}
									}
									catch (JDOMException | IOException exception) {
										logger.error(exception.getLocalizedMessage(), exception);
									}
									if (overrideCityName != null) {
										userLocation.setCityName(overrideCityName);
									}
									if (details != null) {
										WeatherFile selectedWeather = userLocation.getSelectedWeather();
										((UserWeatherFile) selectedWeather).setDescription(details.get(0));
										((UserWeatherFile) selectedWeather).setComment(details.get(1));
									}
									final Map<String, ClimateLocation> defaultFromXML = readData.getDefaultFromXML();
									// The globe flag is set only when a default location with the
									// same city name is a DLC location.
									if (defaultFromXML.containsKey(userLocation.getCityName())) {
										if (defaultFromXML.get(userLocation.getCityName()).isDLC()) {
											userLocation.showOnGlobe(true);
										}
									}
									// addRow returns a model index, which is converted to a view
									// index after the data-changed event so that selection follows
									// the sorted position.
									int modelRowIndex = dtm.addRow(userLocation);
									dtm.fireTableDataChanged();
									index = table.convertRowIndexToView(modelRowIndex);
								}
							}
							if (index != -1) {
								table.setRowSelectionInterval(index, index);
							}
							// A null source with validate false always ends in a save and a
							// refresh of the select dialog.
							handleTableChange(null, false);
						}
					});
					popupMenu.add(item, popupConstraints);
					popupMenu.show(e.getComponent(), e.getX(), e.getY());
				}
				// Runs for left and right clicks alike. The globe region follows the clicked row
				// only when that location is shown on the globe, and is cleared otherwise.
				weatherSelectDialog.updateLocationModel();

				final int rowIndex = table.convertRowIndexToModel(row);
				final UserClimateLocation userClimateLocationForIndex = dtm
						.getUserClimateLocationForIndex(rowIndex);
				if (userClimateLocationForIndex.showOnGlobe()) {
					weatherSelectDialog.resolveAndSetRegionForLocation(userClimateLocationForIndex);
				}
				else {
					weatherSelectDialog.resolveAndSetRegionForLocation(null);
				}
			}
		});
		table.setAutoCreateRowSorter(true);
		// The first toggle sorts column 1 in ascending order. localeChanged repeats this because a
		// structure change rebuilds the columns.
		table.getRowSorter().toggleSortOrder(1);
		ListSelectionModel selectionModel = table.getSelectionModel();
		addCellEditorListeners();

		selectionModel.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				ListSelectionModel lsm = (ListSelectionModel) e.getSource();
				if (!lsm.isSelectionEmpty()) {
					// With several rows selected, only the first selected view row is passed on to
					// the select dialog.
					int selectedRow = lsm.getMinSelectionIndex();
					selectedRow = table.convertRowIndexToModel(selectedRow);
					final UserClimateLocation userClimateLocation = dtm
							.getUserClimateLocationForIndex(selectedRow);
					weatherSelectDialog.updateUserSelection(userClimateLocation, false);
				}
			}

		});

		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_SPACE) {
					spacePressed = true;
					SwingUtilities.invokeLater(() -> {
						int selected = 0;
						int unselected = 0;

						// Counts how many selected rows have column 8 checked and how many have it
						// unchecked. This runs later on the event thread, after the key event has
						// been handled.
						int[] selectedRows = table.getSelectedRows();
						for (int selectedRow : selectedRows) {
							selectedRow = table.convertRowIndexToModel(selectedRow);
							if ((Boolean) dtm.getValueAt(selectedRow, 8)) {
								selected++;
							}
							else {
								unselected++;
							}
						}

						// For example, 2 checked and 1 unchecked checks every valid row. All
						// checked unchecks all of them. 1 checked and 2 unchecked unchecks all.
						// None checked checks the valid ones. A tie such as 1 and 1 checks every
						// valid row.
						for (int selectedRow : selectedRows) {
							selectedRow = table.convertRowIndexToModel(selectedRow);
							if (selected >= unselected) {
								if (unselected == 0) {
									dtm.setValueAt(false, selectedRow, 8);
								}
								else {
									// Invalid locations are never switched on, which matches the
									// disabled checkbox drawn for them.
									if (dtm.getUserClimateLocationForIndex(selectedRow).isValid()) {
										dtm.setValueAt(true, selectedRow, 8);
									}
								}
							}
							else if (unselected > selected) {
								if (selected == 0) {
									if (dtm.getUserClimateLocationForIndex(selectedRow).isValid()) {
										dtm.setValueAt(true, selectedRow, 8);
									}
								}
								else {
									dtm.setValueAt(false, selectedRow, 8);
								}
							}
						}
						handleTableChange(null, false);
					});
				}
			}
		});
		JScrollPane scrollPane = new JScrollPane(table);
		// This sets the starting size of the table viewport inside the scroll pane, which the
		// GridBag weights can then stretch.
		table.setPreferredScrollableViewportSize(new Dimension(500, 70));
		setPreferredColumnWidths();

		GridBagConstraints gb = UIConstants.getGridBagConstraints();
		gb.weightx = 1;
		gb.fill = GridBagConstraints.BOTH;
		gb.insets = new Insets(12, 12, 12, 0);
		mainPanel.add(scrollPane, gb);

		JPanel buttonPanelEast = new JPanel();
		// Three rows for two buttons leave one slot empty, so each button keeps a third of the
		// panel height instead of stretching to fill it.
		buttonPanelEast.setLayout(new GridLayout(3, 1, 0, 10));
		buttonPanelEast.setAlignmentY(22f);
		buttonPanelEast.add(addButton);
		buttonPanelEast.add(removeButton);

		gb.gridx++;
		gb.fill = GridBagConstraints.NONE;
		gb.weightx = 0;
		gb.insets = new Insets(12, 12, 12, 12);
		mainPanel.add(buttonPanelEast, gb);
		dialog = new CustomDialog(parent);
		// Translator keeps only a weak reference to this listener, so the registration alone does
		// not keep this object alive.
		Translator.addWeakLocaleListener(this);
		Config.addUnitListener(this);
	}

	/**
	 * These four fields also render columns 2 to 5, so hiding them can affect how those cells are
	 * drawn.
	 */
	public void showTextFields(boolean value) {
		fieldLatitude.setVisible(value);
		fieldLongitude.setVisible(value);
		fieldAltitude.setVisible(value);
		fieldTimeZone.setVisible(value);
	}

	/**
	 * Installs an editor, and for the numeric columns a renderer, on each of columns 0 to 8. Every
	 * editor reports back to this object. Called from the constructor and again after a locale
	 * change, because rebuilding the table structure discards the column settings.
	 */
	private void addCellEditorListeners() {
		FormattedTextField fieldLocation = new FormattedTextField();
		fieldLongitude.setNumberFormat(FormatUtil.longitude(), new DecimalScientificFormat());
		fieldLongitude.setHorizontalAlignment(SwingConstants.RIGHT);
		fieldLongitude.setName("longitude");
		fieldLatitude.setNumberFormat(FormatUtil.latitude(), new DecimalScientificFormat());
		fieldLatitude.setHorizontalAlignment(SwingConstants.RIGHT);
		fieldLatitude.setName("latitude");
		NumberFormat decimalFormat = new DecimalScientificFormat(false);
		fieldAltitude.setNumberFormat(decimalFormat);
		fieldAltitude.setHorizontalAlignment(SwingConstants.RIGHT);
		fieldTimeZone.setNumberFormat(decimalFormat);
		fieldTimeZone.setHorizontalAlignment(SwingConstants.RIGHT);
		final FormattedTextField.Empty emptyField = new FormattedTextField.Empty();
		if (groupValidator != null) {
			groupValidator.removeValidationListener(this);
		}
		// Only the fields listed here feed validationChanged. The name editor's field and the
		// checkbox are not part of the group.
		groupValidator = new GroupValidator(
				new Validatable[] { fieldLocation, fieldLongitude, fieldLatitude, fieldAltitude,
						fieldTimeZone, emptyField });
		groupValidator.addValidationListener(this);
		// The name column gets a new field of its own, so its input is not checked by the group
		// validator.
		TableCellEditor nameEditor = new FormattedCellEditor(new FormattedTextField());
		TableColumnModel columnModel = table.getColumnModel();
		columnModel.getColumn(0).setCellEditor(nameEditor);
		nameEditor.addCellEditorListener(this);
		TableCellEditor locationEditor = new FormattedCellEditor(fieldLocation);
		columnModel.getColumn(1).setCellEditor(locationEditor);
		locationEditor.addCellEditorListener(this);
		TableCellEditor latitudeEditor = new FormattedCellEditor(fieldLatitude);
		columnModel.getColumn(2).setCellEditor(latitudeEditor);
		// Each numeric column uses the same field as both editor and renderer, so a cell is
		// displayed with the same format and range it is edited with.
		columnModel.getColumn(2).setCellRenderer(new FormattedCellRenderer(fieldLatitude));
		latitudeEditor.addCellEditorListener(this);
		TableCellEditor longitudeEditor = new FormattedCellEditor(fieldLongitude);
		columnModel.getColumn(3).setCellEditor(longitudeEditor);
		columnModel.getColumn(3).setCellRenderer(new FormattedCellRenderer(fieldLongitude));
		longitudeEditor.addCellEditorListener(this);
		TableCellEditor altitudeEditor = new FormattedCellEditor(fieldAltitude);
		columnModel.getColumn(4).setCellEditor(altitudeEditor);
		columnModel.getColumn(4).setCellRenderer(new FormattedCellRenderer(fieldAltitude));
		altitudeEditor.addCellEditorListener(this);
		TableCellEditor timeZoneEditor = new FormattedCellEditor(fieldTimeZone);
		columnModel.getColumn(5).setCellEditor(timeZoneEditor);
		columnModel.getColumn(5).setCellRenderer(new FormattedCellRenderer(fieldTimeZone));
		timeZoneEditor.addCellEditorListener(this);
		TableCellEditor emptyEditor = new FormattedCellEditor(emptyField);
		columnModel.getColumn(6).setCellEditor(emptyEditor);
		emptyEditor.addCellEditorListener(this);
		// Columns 6 and 7 share one emptyField instance, wrapped by two different editor types.
		TableCellEditor emptyTextEditor = new DefaultCellEditor(emptyField);
		columnModel.getColumn(7).setCellEditor(emptyTextEditor);
		emptyTextEditor.addCellEditorListener(this);
		TableCellEditor checkBoxEditor = new DefaultCellEditor(new JCheckBox());
		((JCheckBox) ((DefaultCellEditor) checkBoxEditor).getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
		columnModel.getColumn(8).setCellEditor(checkBoxEditor);
		checkBoxEditor.addCellEditorListener(this);
	}

	/**
	 * Scales each column's current width. With Swing's default column width of 75 pixels, column 0
	 * becomes 150, columns 2 and 3 become 37, and columns 4, 5 and 8 become 18. Columns 1, 6 and 7
	 * keep their width and absorb the slack.
	 */
	private void setPreferredColumnWidths() {
		final TableColumnModel columnModel = table.getColumnModel();
		final TableColumn column0 = columnModel.getColumn(0);
		column0.setPreferredWidth(column0.getWidth() * 2);
		final TableColumn column2 = columnModel.getColumn(2);
		column2.setPreferredWidth(column2.getWidth() / 2);
		final TableColumn column3 = columnModel.getColumn(3);
		column3.setPreferredWidth(column3.getWidth() / 2);
		final TableColumn column4 = columnModel.getColumn(4);
		column4.setPreferredWidth(column4.getWidth() / 4);
		final TableColumn column5 = columnModel.getColumn(5);
		column5.setPreferredWidth(column5.getWidth() / 4);
		final TableColumn column8 = columnModel.getColumn(8);
		column8.setPreferredWidth(column8.getWidth() / 4);
		table.setColumnModel(columnModel);
	}

	public JPanel getMainPanel() {
		return mainPanel;
	}

	public void setWeatherSelectDialog(WeatherSelectDialog weatherSelectDialog) {
		this.weatherSelectDialog = weatherSelectDialog;
		// The model also gets the dialog, so both sides act on the same instance.
		dtm.setWeatherSelectDialog(this.weatherSelectDialog);
	}

	public void refreshWeatherSelectDialog(final List<UserClimateLocation> climateLocations,
			@Nullable UserClimateLocation selectedLocation) {
		weatherSelectDialog.refresh(climateLocations, selectedLocation);
	}

	/**
	 * The add path copies files on a SwingWorker and then inserts and selects the new rows in
	 * done(). The remove path asks for confirmation, then deletes the files on a SwingWorker.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (ADD.equals(e.getActionCommand())) {
			// File Browser
			final JFileChooser fileChooser = WeatherSelectDialog.climateFileChooser();
			// Several files can be added in one go, and each is checked and copied on its own.
			fileChooser.setMultiSelectionEnabled(true);
			int returnVal = fileChooser.showOpenDialog(mainPanel);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				// The folder the user browsed to is remembered for the next file chooser.
				Config.setClimateFolder(fileChooser.getCurrentDirectory());
				weatherSelectDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				final File[] selectedFiles = fileChooser.getSelectedFiles();
				new SwingWorker<Void, Void>() {
					// True once any file has actually been copied. Only then are the user
					// locations reloaded and rows added.
					boolean tableChanged = false;

					boolean hasDLC = false;

					// Model indices of added rows, in insertion order. done() selects them all and
					// scrolls to the last one.
					final Deque<Integer> selection = new ArrayDeque<>();

					// Filled on the worker thread by updateTable and read in done() on the event
					// thread, after doInBackground has finished.
					final Collection<UserClimateLocation> add = new ArrayDeque<>();

					@Override
					protected Void doInBackground() {
						try {
							// Stays CANCEL when no name conflict comes up. updateTable then queues
							// only names that are not in the model yet.
							DialogOptions dialogOptions = DialogOptions.CANCEL;
							// These three flags hold an "apply to all" answer for the remaining
							// files of this run. noAll wins over the other two.
							boolean replaceAll = false;
							boolean keepAll = false;
							boolean noAll = false;
							for (File file : selectedFiles) {
								String name = file.getName();
								// A file of unknown type is reported and skipped, and the loop
								// goes on with the next file.
								if (ClimateType.of(file) == ClimateType.UNKNOWN) {
									JOptionPane.showMessageDialog(weatherSelectDialog,
											Translator.translate("error.select.fileNotSupported", file),
											Translator.translate("error.title.error"), JOptionPane.ERROR_MESSAGE);
								}
								else {
									// Opening the file and reading its type checks that it can be
									// parsed. A ClimateException reports the user message and
									// skips only this file.
									try (WUFIClimate cli = new WUFIClimate(file.getAbsolutePath())) {
										cli.getType();
									}
									catch (ClimateException ce) {
										logger.error(ce.getMessage(), ce);
										JOptionPane.showMessageDialog(weatherSelectDialog, ce.getUserMessage(),
												Translator.translate("error.title.error"), JOptionPane.ERROR_MESSAGE);
										continue;
									}
									final Path sourcePath = file.toPath();
									final Path destinationPath = Config.getClimateUserPath().resolve(name);
									// A conflict is decided by the plain file name inside the user
									// climate folder.
									if (Files.exists(destinationPath)) {
										if (!noAll) {
											// In replace-all mode no dialog is shown. The old row
											// is removed on the event thread and the list saved
											// before the new file overwrites the old one.
											if (replaceAll) {
												//Replace all
												final UserClimateLocation userClimateLocationForFile = dtm
														.getUserClimateLocationForFile(file);
												// invokeAndWait keeps model changes on the event
												// thread and blocks until the row is gone, so the
												// save that follows does not hold it.
												SwingUtilities.invokeAndWait(() -> dtm.remove(userClimateLocationForFile));
												readData.saveUserFolderContent(data);
												copyFile(sourcePath, destinationPath);
											}
											else {
												if (keepAll) {
													dialogOptions = DialogOptions.COPY_KEEP_BOTH;
												}
												else {
													// The modal dialog blocks this worker thread until
													// the user answers.
													dialogOptions = dialog.showDialog(file);
												}
												switch (dialogOptions) {
													case CANCEL:
														// Cancel stops the loop. Files copied so far are
														// still loaded into the table, and the remaining
														// ones are not processed.
														updateTable(selectedFiles, dialogOptions, tableChanged);
														return null;
													// Each _ALL case sets its flag and then falls
													// through to the matching single case, which handles
													// the current file.
													case COPY_AND_REPLACE_ALL:
														replaceAll = true;
													case COPY_AND_REPLACE:
														//Replace file
														final UserClimateLocation userClimateLocationForFile = dtm
																.getUserClimateLocationForFile(file);
														SwingUtilities.invokeAndWait(() -> dtm.remove(userClimateLocationForFile));
														readData.saveUserFolderContent(data);
														copyFile(sourcePath, destinationPath);
														tableChanged = true;
														break;
													case COPY_KEEP_BOTH_ALL:
														keepAll = true;
													case COPY_KEEP_BOTH:
														copyAndKeepBoth(file, destinationPath.toFile());
														tableChanged = true;
														break;
													// Don't-copy-all falls through to the no-op case.
													// From then on, every existing name is skipped
													// without asking.
													case DONT_COPY_ALL:
														noAll = true;
													case DONT_COPY:
													default:
														//Do Nothing
														break;
												}
											}
										}
									}
									else {
										// A name with no conflict is copied directly, and the
										// table counts as changed only if the copy succeeded.
										boolean copiedFile = copyFile(sourcePath, destinationPath);
										if (copiedFile) {
											tableChanged = true;
										}
									}
								}
							}
							updateTable(selectedFiles, dialogOptions, tableChanged);
						}
						catch (Exception exception) {
							logger.error(exception.getLocalizedMessage(), exception);
						}
						return null;
					}

					// Reloads user climates from disk and copies DLC comments and descriptions and
					// any override name from the defaults. It queues a row for each file not yet
					// in the model. A name already present is queued only when the user chose to
					// replace it. done() adds the queued rows on the event thread and selects them.
					private void updateTable(File[] chosenUserFile, DialogOptions dialogOptions,
							boolean tableChanged) {
						// Every user location on disk is checked, not only the new ones, so a name
						// already in the model is added again only by the replace rule below.
						if (tableChanged) {
							final Collection<UserClimateLocation> userDefined = readData.getUserDefined();
							for (UserClimateLocation userClimateLocation : userDefined) {
								String overrideCityName = null;
								Map<String, ClimateLocation> defaultLocations = readData.getDefaultFromXML();
								final String selectedWeatherFileName = userClimateLocation.getSelectedWeatherFileName();
								WeatherFile selectedWeather = userClimateLocation.getSelectedWeather();
								// A default location with the same weather file name supplies the
								// globe flag and the comment and description when it is DLC. It
								// also supplies the override name lookup.
								for (ClimateLocation location : defaultLocations.values()) {
									if (!location.getSelectedWeatherFileName().equals(selectedWeatherFileName)) {
										continue;
									}
									if (location.isDLC()) {
										userClimateLocation.showOnGlobe(true);
										((UserWeatherFile) selectedWeather)
												.setComment(location.getSelectedWeather().getComment());
										((UserWeatherFile) selectedWeather)
												.setDescription(location.getSelectedWeather().getDescription());
										hasDLC = true;
									}
									try {
										final Map<String, Map<String, Object>> overrides = readData
												.getDataOverrides(Config.climateDescription());
										if (overrides != null && overrides.containsKey(selectedWeatherFileName)) {
											overrideCityName = String
													.valueOf(overrides.get(selectedWeatherFileName).get("name"));
											// Leaves the scan of default locations at the first
											// one that has an override for this file name.
											break;
										}
									}
									catch (JDOMException | IOException e) {
										logger.error(e.getLocalizedMessage(), e);
									}
								}
								if (overrideCityName != null) {
									userClimateLocation.setCityName(overrideCityName);
								}
								final Collection<UserClimateLocation> userClimateLocations = dtm
										.getUserClimateLocations();
								// Checks every row so that a match anywhere in the model marks the
								// file name as present.
								boolean exists = false;
								for (UserClimateLocation userLocation : userClimateLocations) {
									exists = exists | userLocation.getSelectedWeatherFileName()
											.equals(selectedWeatherFileName);
								}
								if (!exists) {
									add.add(userClimateLocation);
								}
								else {
									// dialogOptions is the last answer given in the loop. With
									// replace, a name the user picked in this run is queued again,
									// because its old row was removed before copying.
									if (dialogOptions == DialogOptions.COPY_AND_REPLACE
											|| dialogOptions == DialogOptions.COPY_AND_REPLACE_ALL) {
										for (File file : chosenUserFile) {
											if (file.getName().equals(selectedWeatherFileName)) {
												add.add(userClimateLocation);
											}
										}
									}
								}
							}
						}
					}

					// Finds the first free numbered name next to dest. For example, if "city.csv"
					// and "city_1.csv" both exist, the copy becomes "city_2.csv".
					private void copyAndKeepBoth(File file, File dest) throws IOException {
						int copyNumber = 1;
						File tmpFile = dest;
						String fileName = file.getName();
						int indexOfExtension = fileName.lastIndexOf('.');
						// The split uses the last dot, so "a.b.csv" keeps "a.b" as the base name
						// and "csv" as the extension.
						String baseName = indexOfExtension > -1 ? fileName.substring(0, indexOfExtension) : fileName;
						String extension = indexOfExtension > -1 ? fileName.substring(indexOfExtension + 1) : "";
						while (tmpFile.exists()) {
							tmpFile = new File(dest.getParent(), baseName + "_" + copyNumber + "." + extension);
							copyNumber++;
						}
						copyFile(file.toPath(), tmpFile.toPath());
					}

					// Runs on the event thread once doInBackground has returned, so the queued
					// rows can be added to the model safely here.
					@Override
					protected void done() {
						try {
							get();
						}
						catch (InterruptedException | ExecutionException exception) {
							logger.error(exception.getMessage(), exception);
							Thread.currentThread().interrupt();
						}
						if (tableChanged) {
							for (UserClimateLocation location : add) {
								// addRow may return -1, and such entries are skipped when the
								// selection is built.
								selection.add(dtm.addRow(location));
							}
							dtm.fireTableDataChanged();
							int position = 0;
							// The first valid index replaces the current selection and every later
							// one extends it, so only the added rows end up selected.
							for (final Integer modelRowIndex : selection) {
								if (modelRowIndex != -1) {
									final int indexToSelect = table.convertRowIndexToView(modelRowIndex);
									if (position == 0) {
										table.setRowSelectionInterval(indexToSelect, indexToSelect);
									}
									else {
										table.addRowSelectionInterval(indexToSelect, indexToSelect);
									}
								}
								position++;
							}
							final int rowToBeVisible = table.convertRowIndexToView(selection.getLast());
							final Rectangle cellRect = table.getCellRect(rowToBeVisible, 0, true);
							table.scrollRectToVisible(cellRect);
							// Only a DLC file triggers a save and a refresh of the select dialog
							// here, so new DLC locations appear on the globe.
							if (hasDLC) {
								/* We have at least one DLC file to validate and display */
								handleTableChange(null, false);
								hasDLC = false;
							}
						}
						// The wait cursor is reset on every path through done(), including when no
						// file was copied.
						weatherSelectDialog.setCursor(Cursor.getDefaultCursor());
					}
				}.execute();
			}
		}
		else if (REMOVE.equals(e.getActionCommand())) {
			if (table.getSelectedRows().length == 0) {
				return;
			}
			int result = JOptionPane
					.showConfirmDialog(weatherSelectDialog,
							Translator.translate("warning.button.delete"),
							Translator.translate("userClimateTable.button.remove"),
							JOptionPane.YES_NO_OPTION);
			if (result == JOptionPane.YES_OPTION) {
				weatherSelectDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				new SwingWorker<Void, Void>() {
					// Selected rows are captured as model rows when the worker is created, on the
					// event thread, before any selection change.
					int[] selectedRows = Arrays.stream(table.getSelectedRows()).map(table::convertRowIndexToModel).toArray();

					// The locations are captured together with the rows, before the worker runs,
					// so later table changes do not alter what gets deleted.
					Collection<UserClimateLocation> selectedLocations = dtm.getUserClimateLocations(selectedRows);

					@Override
					protected Void doInBackground() throws Exception {
						try {
							for (UserClimateLocation climateLocation : selectedLocations) {
								final String fileName = climateLocation.getSelectedWeatherFileName();
								File deleteFile = Config.getClimateUserPath().resolve(fileName).toFile();
								// The companion file is the climate file name with ".agd"
								// appended, and it is deleted only if it exists.
								File deleteAGDFile = new File(deleteFile + ".agd");
								try {
									// The write flag is set first because a file marked read-only
									// could otherwise fail to delete. A failed delete is logged,
									// and the other files are still processed.
									deleteFile.setWritable(true);
									Files.delete(deleteFile.toPath());
									if (deleteAGDFile.exists()) {
										deleteAGDFile.setWritable(true);
										Files.delete(deleteAGDFile.toPath());
									}
								}
								catch (IOException e) {
									logger.error(e.getLocalizedMessage(), e);
								}
							}
							// The XML entries are removed for all selected locations, whether or
							// not their files could be deleted.
							readData.removeUserClimatesFromXML(selectedLocations);
							SwingUtilities.invokeAndWait(() -> {
								// The model rows are removed on the event thread and only then is
								// the select dialog refreshed from the shrunk data list.
								dtm.removeRows(selectedRows);
								// Remove all selections
								weatherSelectDialog.clearUserSelection();
								refreshWeatherSelectDialog(data, null);
							});
						}
						catch (Exception e) {
							logger.error(e.getLocalizedMessage(), e);
						}
						finally {
							weatherSelectDialog.setCursor(Cursor.getDefaultCursor());
						}
						return null;
					}
				}.execute();

			}

		}
	}

	/**
	 * Copies the climate file and, if one sits next to the source, its AGD file, overwriting
	 * existing targets. It returns false after logging on any IOException. A failure on the AGD
	 * copy also returns false, even though the main file is already in place.
	 */
	private boolean copyFile(final Path sourcePath, final Path destinationPath) {
		final Path agdPath = AgdFile.resolveAGDFile(sourcePath);
		final boolean agdExists = Files.exists(agdPath);
		try {
			Files.copy(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING);
			if (agdExists) {
				final Path agdDestinationPath = AgdFile.resolveAGDFile(destinationPath);
				Files.copy(agdPath, agdDestinationPath, StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		}
		catch (IOException e) {
			logger.error(e.getLocalizedMessage(), e);
			return false;
		}
	}

	/**
	 * Modal question dialog shown when a file to add already exists. It offers replace, keep both,
	 * don't copy and cancel, and a checkbox that turns the answer into its _ALL variant.
	 */
	class CustomDialog extends JDialog implements ActionListener, PropertyChangeListener, ValidationListener {

		private static final long serialVersionUID = -8207272615235961210L;

		private JOptionPane saveDialog;

		JButton copyReplaceButton = new JTranslatedButton("button.copy.replace",
				IconFontSwing.buildIcon(FontAwesome.EXCHANGE, 16, DefaultColor.DEFAULT_ICON_COLOR));

		JButton copyKeepButton = new JTranslatedButton("button.copy.keep",
				IconFontSwing.buildIcon(FontAwesome.FILES_O, 16, DefaultColor.DEFAULT_ICON_COLOR));

		JButton dontCopyButton = new JTranslatedButton("button.copy.not",
				IconFontSwing.buildIcon(FontAwesome.BAN, 16, DefaultColor.DEFAULT_ICON_COLOR));

		JButton cancelButton = new JTranslatedButton("button.cancel");

		JCheckBox allBox = new JTranslatedCheckbox("checkbox.copy.all");

		/**
		 * Holds the answer read by showDialog after the dialog closes. Every way of closing sets
		 * it first.
		 */
		DialogOptions selectedOption = DialogOptions.CANCEL;

		public CustomDialog(final Window parent) {
			super(parent);
			setModal(true);
			// The buttons are passed to the option pane as component options, and the keep-both
			// button is the initial value.
			final Object[] buttons = { copyReplaceButton, copyKeepButton, dontCopyButton, cancelButton };
			saveDialog = new JOptionPane(null, JOptionPane.QUESTION_MESSAGE,
					JOptionPane.OK_CANCEL_OPTION, null, buttons, buttons[1]);

			setLayout(new GridBagLayout());
			GridBagConstraints gc = new GridBagConstraints();
			gc.gridx = 0;
			gc.gridy = 0;
			add(saveDialog, gc);
			gc.gridy = 1;
			add(allBox, gc);

			// Closing the window is routed through the option pane value, so it ends up in
			// propertyChange and counts as cancel.
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent we) {
					/*
					 * Instead of directly closing the window, we're going to
					 * change the JOptionPane's value property.
					 */
					saveDialog.setValue(JOptionPane.CLOSED_OPTION);
				}
			});

			saveDialog.addPropertyChangeListener(this);
			copyReplaceButton.addActionListener(this);
			// C1 to C4 are compared only within this dialog. The same strings in the outer class
			// belong to a different listener.
			copyReplaceButton.setActionCommand("C1");
			copyKeepButton.addActionListener(this);
			copyKeepButton.setActionCommand("C2");
			dontCopyButton.addActionListener(this);
			dontCopyButton.setActionCommand("C3");
			cancelButton.addActionListener(this);
			cancelButton.setActionCommand("C4");
			V6.modifyJDialog(this);
		}

		/**
		 * Blocks until hidden because the dialog is modal. It returns the option set by
		 * actionPerformed, or cancel when the window is simply closed.
		 */
		public DialogOptions showDialog(File file) {
			setTitle(Translator.translate("userClimateTable.button.add"));
			saveDialog.setMessage(Translator.translate("error.copy.alreadyExists", file));
			allBox.setSelected(false);
			// The dialog is packed again on each call because the message length depends on the
			// file name.
			dialog.pack();
			dialog.setLocationRelativeTo(getParent());
			dialog.setVisible(true);
			return selectedOption;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The checkbox state is read when a button is clicked, and showDialog resets it to
			// unchecked every time.
			final boolean forAll = allBox.isSelected();
			if (e.getActionCommand().equals(copyReplaceButton.getActionCommand())) {
				if (forAll) {
					selectedOption = DialogOptions.COPY_AND_REPLACE_ALL;
				}
				else {
					selectedOption = DialogOptions.COPY_AND_REPLACE;
				}
				clearAndHide();
			}
			else if (e.getActionCommand().equals(copyKeepButton.getActionCommand())) {
				if (forAll) {
					selectedOption = DialogOptions.COPY_KEEP_BOTH_ALL;
				}
				else {
					selectedOption = DialogOptions.COPY_KEEP_BOTH;
				}
				clearAndHide();
			}
			else if (e.getActionCommand().equals(dontCopyButton.getActionCommand())) {
				if (forAll) {
					selectedOption = DialogOptions.DONT_COPY_ALL;
				}
				else {
					selectedOption = DialogOptions.DONT_COPY;
				}
				clearAndHide();
			}
			else {
				selectedOption = DialogOptions.CANCEL;
				clearAndHide();
			}
		}

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			String prop = e.getPropertyName();

			if (isVisible() && (e.getSource() == saveDialog)
					&& (JOptionPane.VALUE_PROPERTY.equals(prop)
					|| JOptionPane.INPUT_VALUE_PROPERTY.equals(prop))) {
				Object value = saveDialog.getValue();

				if (value == JOptionPane.UNINITIALIZED_VALUE) {
					// ignore reset
					return;
				}

				// Reset the JOptionPane's value.
				// If you don't do this, then if the user
				// presses the same button next time, no
				// property change event will be fired.
				saveDialog.setValue(JOptionPane.UNINITIALIZED_VALUE);
				// Cancel is stored before the dialog is hidden, so the blocked showDialog returns
				// CANCEL.
				logger.info("CustomDialog: Cancel");
				selectedOption = DialogOptions.CANCEL;
				clearAndHide();
			}
		}

		@Override
		public void validationChanged(boolean validated) {
		}

		/**
		 * The dialog is hidden, which ends the modal wait in showDialog, and then disposed. A
		 * later showDialog packs and shows it again.
		 */
		public void clearAndHide() {
			setVisible(false);
			dispose();
		}
	}

	/**
	 * Each _ALL value makes the add worker set a flag that applies the same answer to the
	 * remaining files of that run.
	 */
	enum DialogOptions {
		CANCEL,
		COPY_AND_REPLACE,
		COPY_AND_REPLACE_ALL,
		COPY_KEEP_BOTH,
		COPY_KEEP_BOTH_ALL,
		DONT_COPY,
		DONT_COPY_ALL,
	}

	/**
	 * fireTableStructureChanged rebuilds the columns with new translated headers, which drops
	 * their widths, sorter, editors and renderers. The following calls restore all four in that
	 * order.
	 */
	@Override
	public void localeChanged(Locale oldLocale, Locale newLocale) {
		dtm.fireTableStructureChanged();
		setPreferredColumnWidths();
		table.setAutoCreateRowSorter(true);
		table.getRowSorter().toggleSortOrder(1);
		addCellEditorListeners();
	}

	@Override
	public void unitChanged(SystemUnits newUnit) {
	}

	/**
	 * Not an override; it does nothing.
	 */
	public void valueChanged() {
	}

	public void clearSelection() {
		table.clearSelection();
	}

	/**
	 * Selects the row whose location has a weather file with exactly this path. The counter
	 * follows the iteration order of getUserClimateLocations and is used as a model row index.
	 * Each match clears the selection first, so only the last matching location stays selected.
	 */
	public void selectRow(final Path path) {
		Collection<UserClimateLocation> userClimateLocations = dtm.getUserClimateLocations();
		int i = 0;
		for (UserClimateLocation userClimateLocation : userClimateLocations) {
			final int index = i++;
			userClimateLocation.getWeatherList()
					.stream()
					.filter(weatherFile -> weatherFile.getPath().equals(path))
					.findFirst()
					.ifPresent(weatherFile -> {
						table.clearSelection();
						int viewIndex = table.convertRowIndexToView(index);
						table.addRowSelectionInterval(viewIndex, viewIndex);
					});
		}
	}

	@Override
	public void editingStopped(ChangeEvent e) {
		if (!canceled) {
			// The editor source is cast to DefaultCellEditor, so every editor installed by
			// addCellEditorListeners has to be one. A commit validates the selected location.
			handleTableChange(((DefaultCellEditor) e.getSource()).getComponent(), true);
		}
		canceled = false;
	}

	@Override
	public void editingCanceled(ChangeEvent e) {
		// Only marks the edit as cancelled. The next editingStopped reads and clears the flag.
		canceled = true;
	}

	/**
	 * On the executor thread, it adjusts the globe flag of the selected row, always saves the data
	 * list, and refreshes the select dialog when needed. With validate set, an invalid location is
	 * taken off the globe. A checkbox source leaves the flag alone. Otherwise, a location shown
	 * before an edit is put back on the globe.
	 */
	private void handleTableChange(@Nullable final Component source, final boolean validate) {
		executorService.submit(() -> {
			// Works on the row selected when the task runs, which can differ from the one selected
			// when it was submitted.
			final int row = table.convertRowIndexToModel(table.getSelectedRow());
			final UserClimateLocation selectedLocation = dtm.getUserClimateLocationForIndex(row);
			boolean refresh = false;
			if (validate && !selectedLocation.isValid()) {
				/*The climate is not a valid climate - do not display it on the globe*/
				selectedLocation.showOnGlobe(false);
				dtm.fireTableCellUpdated(row, 8);
				refresh = true;
			}
			else if (source instanceof JCheckBox) {
				refresh = false;
			}
			else if (dtm.getShowOnGlobeOldForLocation(selectedLocation)) {
				/*Show the location on the globe again*/
				selectedLocation.showOnGlobe(true);
				dtm.fireTableCellUpdated(row, 8);
				refresh = true;
			}
			/*Saves the user climate folder*/
			readData.saveUserFolderContent(data);

			// For example, a valid text edit on a location that is not on the globe and was not
			// shown before saves without a refresh. A checkbox change, or a null source, always
			// refreshes.
			if (refresh || source == null || source instanceof JCheckBox || selectedLocation.showOnGlobe()) {
				refreshWeatherSelectDialog(data, selectedLocation);
			}
		});
	}

	/**
	 * Passes the group validator's state on to every registered listener.
	 */
	@Override
	public void validationChanged(boolean validated) {
		fireValidationChanged(validated);
	}

	/**
	 * A null listener is ignored. The same listener added twice is notified twice.
	 */
	public void addValidationListener(final ValidationListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeValidationListener(final ValidationListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	private void fireValidationChanged(final boolean validated) {
		// Listeners are called in the order they were added, on the thread that reported the
		// validation change.
		for (final ValidationListener listener : listeners) {
			listener.validationChanged(validated);
		}
	}
}
