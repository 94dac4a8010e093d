/*
 * Lets the user pick a climate location and weather file, either on a globe tab through region,
 * location and weather combo boxes or, in commercial versions, on a second tab from a user table
 * or a file chooser with editable coordinate fields. A region choice refills locations from the
 * shared per-region data, a location choice refills weather files and coordinate labels, and a
 * weather choice fills the comment box; globe clicks join this chain through locationChanged. On
 * OK, fireLocationChanged passes getCurrentClimateLocation's result to listeners and keeps its
 * weather file so cancelWindow can restore it. The enabled state of OK is recomputed at each step.
 */
package de.syvalio.climate.gui.select;

import de.syvalio.api.unit.SystemUnits;
import de.syvalio.api.unit.interfaces.UnitListener;
import de.syvalio.climate.V6;
import de.syvalio.climate.config.Config;
import de.syvalio.climate.config.Version;
import de.syvalio.climate.data.AgdFile;
import de.syvalio.climate.data.ClimateLocation;
import de.syvalio.climate.data.GuiUnitValues;
import de.syvalio.climate.data.ReadData;
import de.syvalio.climate.data.Region;
import de.syvalio.climate.data.UserClimateLocation;
import de.syvalio.climate.data.WeatherFile;
import de.syvalio.climate.ext.ClimateException;
import de.syvalio.climate.ext.ClimateType;
import de.syvalio.climate.ext.WUFIClimate;
import de.syvalio.climate.gui.laf.BottomPanel;
import de.syvalio.climate.gui.laf.UIConstants;
import de.syvalio.climate.gui.select.ogl.Globe;
import de.syvalio.gui.FormattedDecimalField;
import de.syvalio.gui.FormattedIntegerField;
import de.syvalio.gui.FormattedNumberField;
import de.syvalio.gui.JTranslatedButton;
import de.syvalio.gui.JTranslatedLabel;
import de.syvalio.gui.JTranslatedTabbedPane;
import de.syvalio.gui.JTranslatedUnitLabel;
import de.syvalio.gui.TranslatedTitledBorder;
import de.syvalio.gui.TranslatedUnitLabelBuilder;
import de.syvalio.gui.WideComboBox;
import de.syvalio.gui.translation.Translator;
import de.syvalio.gui.translation.format.DecimalScientificFormat;
import de.syvalio.gui.util.DefaultColor;
import de.syvalio.gui.util.FormatUtil;
import de.syvalio.gui.util.GuiUtil;
import de.syvalio.gui.validator.AbstractValidator;
import de.syvalio.gui.validator.GroupValidator;
import de.syvalio.gui.validator.ValidationListener;
import de.syvalio.unit.Location;
import de.syvalio.util.EdtUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import jiconfont.icons.FontAwesome;
import jiconfont.swing.IconFontSwing;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives its own button and combo box events as ActionListener, globe clicks as
 * LocationListener, globe resize notices as ReshapeListener, display unit changes from Config, and
 * validation results from the user table and from the coordinate field group.
 */
public final class WeatherSelectDialog
	extends JDialog
	implements ActionListener, LocationListener, UnitListener, ValidationListener, Globe.ReshapeListener {
	private static final Logger logger = LoggerFactory.getLogger(WeatherSelectDialog.class);
	private static final ClimateLocation cbLocationWidth = new ClimateLocation(0, 0, 0, 0, 0, "Eniwashimamatsu (Hokkaido Ishikari)");
	private static final WeatherFile cbWeatherWidth = new WeatherFile(new File("Samplehaus-LAB, Moisture Reference"), 0, cbLocationWidth, null);
	private static final long serialVersionUID = 2590845620009874832L;
	/**
	 * Upper bound in milliseconds for the polling loop in selectUserTab; with 30 ms steps it
	 * allows 334 sleeps, the last one ending at 10020 ms.
	 */
	private static final long MAX_RESHAPE_WAIT_TIME = 10_000;
	/**
	 * Built once per class load on the common fork-join pool, so the chooser setup runs off the
	 * event thread; climateFileChooser() waits for it.
	 */
	private static final CompletableFuture<JFileChooser> climateFileChooser = CompletableFuture.supplyAsync(WeatherSelectDialog::climateFileChooserInt);
	/**
	 * The Invalid field variants accept the given range; latitude allows -90 to 90, longitude -180
	 * to 180, and the time zone -12 to 14 hours.
	 */
	private final FormattedNumberField latGeoLabf = new FormattedDecimalField.Invalid(-90.0, 90.0, null);
	private final FormattedNumberField longGeoLabf = new FormattedDecimalField.Invalid(-180.0, 180.0, null);
	/**
	 * Altitude takes whole numbers from -450 upward, with no practical upper limit.
	 */
	private final FormattedNumberField altGeoLabf = new FormattedIntegerField.Invalid(-450, Integer.MAX_VALUE);
	private final FormattedNumberField tzGeoLabf = new FormattedDecimalField.Invalid(-12.0, 14.0, null);
	private final JComboBox<Region> cbRegion;
	private final DefaultComboBoxModel<Region> regionModel;
	private final DefaultComboBoxModel<ClimateLocation> locationModel = new DefaultComboBoxModel<>();
	private final JComboBox<ClimateLocation> cbLocation = new WideComboBox<>(locationModel, false, cbLocationWidth);
	private final DefaultComboBoxModel<WeatherFile> weatherModel = new DefaultComboBoxModel<>();
	private final JComboBox<WeatherFile> cbWeather = new WideComboBox<>(weatherModel, false, cbWeatherWidth);
	private final JScrollPane climateFileBox = new JScrollPane(
		ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
		ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
	);
	/**
	 * Read-only, word-wrapped text for the comment of the shown weather file; updateCommentBox
	 * switches its row count between 13 and 11.
	 */
	private final JTextArea remarks = new JTextArea(13, 10);
	private final JPanel commentBox;
	private final JLabel dlcInfoLabel = new JLabel();
	/**
	 * Read-only path of the current user file; the tab listener and initFileChooser treat an empty
	 * text as no file chosen.
	 */
	private final JTextField fileChooserLog = new JTextField();
	private final JPanel centerPaneGlobe = new JPanel(new BorderLayout());
	private final JPanel centerPaneUser = new JPanel(new BorderLayout());
	private final JPanel windowPane = new JPanel(new BorderLayout());
	private final ReadData readData = ReadData.getInstance();
	/**
	 * Regions whose location list is empty, rebuilt by updateRegionModel; the region box refuses
	 * to select them and its renderer draws them greyed.
	 */
	private final Collection<Region> disabledRegions = new ArrayDeque<>();
	private final JButton fileChooserButton;
	private final Globe globe;
	private final UserDefinedTable userDefinedTable;
	private final JLabel longitudeValue = new JLabel();
	private final JLabel latitudeValue = new JLabel();
	/**
	 * Altitude of the location chosen on the globe tab, in SI; the altitude label of the eastern
	 * pane is built from it.
	 */
	private final Location.Altitude heightOverNN = new Location.Altitude("0");
	/**
	 * Altitude of the user location, kept in SI so that unitChanged and getCurrentClimateLocation
	 * can convert between it and the display unit of the altitude field.
	 */
	private final Location.Altitude heightOverNNUser = new Location.Altitude("0");
	private final JLabel timeZoneValue = new JLabel();
	/**
	 * Locations per region, read once in the constructor; every Region value needs an entry here,
	 * because the lookups call methods on the returned list directly.
	 */
	private final Map<Region, List<ClimateLocation>> inputContinentsDatas;
	private final JPanel easternPanel = new JPanel();
	private final JTabbedPane tabbedPane = new JTranslatedTabbedPane();
	private final List<LocationListener> listeners = new ArrayList<>();
	private final BottomPanel buttonPanel = new BottomPanel(this);
	/**
	 * True while the globe animation runs, so showGlobe starts or stops it only on a change of
	 * state.
	 */
	private final AtomicBoolean animating = new AtomicBoolean(false);
	/**
	 * Validates the four user coordinate fields together; its result gates OK on the user tab.
	 */
	private final GroupValidator groupValidator = new GroupValidator(latGeoLabf, longGeoLabf, altGeoLabf, tzGeoLabf);
	/**
	 * Null until a file is chosen or a table row is taken; on the user tab the OK branch refuses
	 * to close while it is null.
	 */
	@Nullable
	private File chosenUserFile = null;
	private UserClimateLocation selectedUserClimateLocation;
	/**
	 * Path of a user weather file outside the user climate folder, set by initUserTab and read by
	 * initFileChooser.
	 */
	private Path initialUserPath;
	/**
	 * Weather file of the last accepted choice, set by fireLocationChanged; it is null until the
	 * first OK, and cancelWindow uses it to undo changes made since.
	 */
	private WeatherFile weatherTmp = null;
	/**
	 * Set by onReshape, possibly from another thread, and polled by selectUserTab; once true it
	 * stays true.
	 */
	private final AtomicBoolean globeReshaped = new AtomicBoolean();

	/**
	 * Builds the whole dialog in a fixed order. clearUserSelection runs before userDefinedTable is
	 * assigned. initializeModels runs last, after the combo boxes have their listeners, so
	 * selecting the configured region drives the region, location and weather chain through
	 * actionPerformed.
	 */
	public WeatherSelectDialog(Window owner) {
		super(owner, DEFAULT_MODALITY_TYPE);
		logger.trace("init");
		setTitle(Translator.translate("weatherSelectDialog.title"));
		GuiUtil.setIconImage(this);
		// The delay is set on the shared tool tip manager, so tool tips in every window of the
		// application appear at once.
		ToolTipManager.sharedInstance().setInitialDelay(0);
		NumberFormat format = new DecimalScientificFormat(4, false);
		longGeoLabf.setNumberFormat(FormatUtil.longitude(), format);
		latGeoLabf.setNumberFormat(FormatUtil.latitude(), format);
		altGeoLabf.setNumberFormat(format);
		tzGeoLabf.setNumberFormat(format);

		fileChooserButton = new JTranslatedButton("button.browse");
		// userDefinedTable is still null at this point, so clearUserSelection skips the table
		// through its null check.
		clearUserSelection();

		inputContinentsDatas = readData.getContinentsData();
		userDefinedTable = new UserDefinedTable(readData, this);
		userDefinedTable.addValidationListener(this);
		globe = Globe.getInstance();
		globe.addLocationListener(this);
		globe.addReshapeListener(this);
		Config.addUnitListener(this);

		globe.setLocation(0, 24);
		final TitledBorder titledBorder = new TranslatedTitledBorder("dataInfo.comment");
		final EmptyBorder emptyBorder = new EmptyBorder(5, 12, 12, 12);
		commentBox = new JPanel(new BorderLayout());
		commentBox.setBorder(new CompoundBorder(titledBorder, emptyBorder));
		climateFileBox.setBorder(BorderFactory.createEmptyBorder());
		remarks.setEditable(false);
		remarks.setBackground(climateFileBox.getBackground());
		remarks.setLineWrap(true);
		remarks.setWrapStyleWord(true);
		climateFileBox.setViewportView(remarks);

		String dlcWarning;
		if (Config.version() == Version.LIGHT) {
			dlcWarning = Translator.translate("dataInfo.comment.dlcWarning.light");
		} else {
			dlcWarning = Translator.translate("dataInfo.comment.dlcWarning");
		}
		// Turns the warning into HTML with a break after each line whenever there is more than one
		// line: "A\n B" becomes "<html>A<br/>B<br/></html>", and a single line "A" becomes
		// "<html>A</html>". Splitting with limit -1 keeps trailing empty parts, so "A\n" yields
		// "A<br/><br/>".
		StringBuilder builder = new StringBuilder();
		String[] split = dlcWarning.split("\\n", -1);
		builder.append("<html>");
		for (String s : split) {
			builder.append(s.trim());
			if (split.length > 1) {
				builder.append("<br/>");
			}
		}
		builder.append("</html>");
		dlcInfoLabel.setText(builder.toString());
		Font font = dlcInfoLabel.getFont();
		dlcInfoLabel.setFont(font.deriveFont(Font.BOLD));
		dlcInfoLabel.setForeground(Color.RED);
		dlcInfoLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 5, 0));
		// Stays hidden until updateCommentBox shows a DLC weather file.
		dlcInfoLabel.setVisible(false);
		commentBox.add(dlcInfoLabel, BorderLayout.PAGE_START);
		commentBox.add(climateFileBox, BorderLayout.CENTER);

		// Region.WORLD serves as the comparator that orders all regions; the sorted array seeds
		// both the model and the disabled set.
		Region[] regions = Region.values();
		Arrays.sort(regions, Region.WORLD);
		regionModel = new DefaultComboBoxModel<>(regions);
		updateRegionModel(regions);
		// Ignores anything that is not a Region, null included, and any disabled region; such a
		// call leaves the current selection and fires no action event.
		cbRegion = new WideComboBox<Region>(false) {
			private static final long serialVersionUID = -7915460826300426691L;

			@Override
			public void setSelectedItem(Object value) {
				if (value instanceof Region) {
					Region region = (Region) value;
					if (!disabledRegions.contains(region)) {
						super.setSelectedItem(region);
					}
				}
			}
		};
		// The raw-typed override delegates to the typed overload, which paints a disabled region
		// with the list background and the disabled label color even when it is highlighted.
		ListCellRenderer<Object> regionRenderer = new BasicComboBoxRenderer() {
			private static final long serialVersionUID = -8482928937564491966L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				return getListCellRendererComponent(list, (Region) value, index, isSelected, cellHasFocus);
			}

			public Component getListCellRendererComponent(JList<Region> list, Region value, int index, boolean isSelected, boolean cellHasFocus) {
				if (isSelected) {
					setBackground(list.getSelectionBackground());
					setForeground(list.getSelectionForeground());
				} else {
					setBackground(list.getBackground());
					setForeground(list.getForeground());
				}
				if (value != null && disabledRegions.contains(value)) {
					setBackground(list.getBackground());
					setForeground(UIManager.getColor("Label.disabledForeground"));
				}

				setFont(list.getFont());
				setText((value == null) ? "" : value.toString());
				return this;
			}

		};
		cbRegion.setRenderer(regionRenderer);
		cbRegion.setModel(regionModel);
		cbWeather.addActionListener(this);
		cbLocation.addActionListener(this);
		cbRegion.addActionListener(this);
		userDefinedTable.setWeatherSelectDialog(this);
		getContentPane().add(createComponents());
		groupValidator.checkEnabled(false);
		groupValidator.addValidationListener(this);
		setMinimumSize(new Dimension(1000, 700));
		setResizable(true);
		initializeModels();
		// Pressing Enter in the dialog triggers OK.
		getRootPane().setDefaultButton(buttonPanel.okButton);
		logger.trace("init complete");
	}

	/**
	 * Recomputes the disabled regions: a region is disabled when its list in inputContinentsDatas
	 * is empty. refresh calls this again after the user locations change.
	 */
	private void updateRegionModel(Region[] regions) {
		disabledRegions.clear();
		Arrays.stream(regions).filter(region -> inputContinentsDatas.get(region).isEmpty()).forEach(disabledRegions::add);
	}

	/**
	 * Closing the window is handled like Cancel, and for that event the default close handling in
	 * super is skipped.
	 */
	@Override
	protected void processWindowEvent(WindowEvent e) {
		logger.trace("processing {}", e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			cancelWindow();
		} else {
			super.processWindowEvent(e);
		}
	}

	/**
	 * Resets the user tab to no file. It clears the path, the location, the table row and the four
	 * fields, resets altitude to 0 instead of null, and disables OK. The table null check allows
	 * this call from the constructor.
	 */
	public void clearUserSelection() {
		chosenUserFile = null;
		selectedUserClimateLocation = null;
		fileChooserLog.setText("");
		fileChooserLog.setEnabled(false);
		if (userDefinedTable != null) {
			userDefinedTable.clearSelection();
		}
		latGeoLabf.setValue(null);
		longGeoLabf.setValue(null);
		altGeoLabf.setValue(0);
		tzGeoLabf.setValue(null);
		if (buttonPanel != null) {
			buttonPanel.setValidation(false);
		}
	}

	/**
	 * Blocks the caller until the background setup finishes; a failure there surfaces as an
	 * exception from join.
	 */
	static JFileChooser climateFileChooser() {
		return climateFileChooser.join();
	}

	/**
	 * Runs on a pool thread. With the accept-all filter off, only the listed extensions can be
	 * picked, and the first filter combines all of them. updateUI is queued to the event thread.
	 */
	private static JFileChooser climateFileChooserInt() {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(Config.getClimateFolder());
		fileChooser.setLocale(Translator.locale());
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setFileFilter(new FileNameExtensionFilter("All Climate Files", "wbc", "wac", "try", "dat", "wet", "iwc", "epw", "kli"));
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("WUFI\u00AE Binary Climate (*.wbc)", "wbc"));
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("WUFI\u00AE ASC Climate (*.wac)", "wac"));
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Test Reference Year (*.dat;*.try)", "try", "dat"));
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("IBP Climate (*.wet)", "wet"));
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("IWEC Climate (*.iwc)", "iwc"));
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("EnergyPlus Weather File (*.epw)", "epw"));
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("WUFI\u00AE 2.2 File (*.kli)", "kli"));
		EdtUtilities.invokeOnEdtOrLater(fileChooser::updateUI);
		return fileChooser;
	}

	/**
	 * Selecting the configured region fires the region branch of actionPerformed, which fills
	 * locations and weather files. Clearing weatherTmp means a Cancel before any OK falls back to
	 * the configured region.
	 */
	private void initializeModels() {
		Region region = Config.region();
		cbRegion.setSelectedItem(region);
		globe.setInitialRegion(region);
		weatherTmp = null;
		clearUserSelection();
		tabbedPane.setSelectedIndex(0);
	}

	/**
	 * Adds the user tab only for commercial versions, so tab index 1, which isUser tests, exists
	 * only there.
	 */
	private JPanel createComponents() {
		final JPanel pUser = createUserPane();

		centerPaneGlobe.setPreferredSize(new Dimension(1156, 568));
		centerPaneUser.setPreferredSize(new Dimension(1156, 568));
		windowPane.setPreferredSize(new Dimension(1156, 568));
		windowPane.setVisible(true);
		centerPaneGlobe.setVisible(true);
		centerPaneUser.setVisible(false);
		centerPaneGlobe.add(globe.asComponent(), BorderLayout.CENTER);
		centerPaneGlobe.add(createEasternPane(), BorderLayout.LINE_END);
		centerPaneUser.add(pUser, BorderLayout.CENTER);
		tabbedPane.addTab("select.tab.selectFromMap", IconFontSwing.buildIcon(FontAwesome.GLOBE, 16.0f, DefaultColor.DEFAULT_ICON_COLOR), centerPaneGlobe);
		if (Config.version().isCommercial()) {
			tabbedPane.addTab("select.tab.selectUserFile", IconFontSwing.buildIcon(FontAwesome.TABLE, 16.0f, DefaultColor.DEFAULT_ICON_COLOR), centerPaneUser);
		}
		windowPane.add(buttonPanel, BorderLayout.PAGE_END);
		// Acts only while the dialog is visible, so tab switches made while it is hidden, as in
		// cancelWindow, leave animation, fields and OK alone. Because && binds tighter than ||, OK
		// is always enabled on the globe tab. On the user tab it needs a file path shown and all
		// four fields validated.
		tabbedPane.addChangeListener(e -> {
			final boolean b = tabbedPane.getSelectedIndex() == 0;
			logger.trace("selection changed to index {}", b ? "globe" : "user");
			if (WeatherSelectDialog.this.isVisible()) {
				logger.trace("visible");
				showGlobe(b);
				updateHelpTopic();
				enablePopup(longGeoLabf, !b);
				enablePopup(latGeoLabf, !b);
				enablePopup(altGeoLabf, !b);
				enablePopup(tzGeoLabf, !b);
				userDefinedTable.showTextFields(!b);
				buttonPanel.setValidation(b
					|| isUser() && !fileChooserLog.getText().isEmpty() && groupValidator.isValidated()
				);
			} else {
				logger.trace("invisible");
			}
			logger.trace("selection changed");
		});
		windowPane.add(tabbedPane, BorderLayout.CENTER);

		fileChooserLog.setEditable(false);
		fileChooserButton.addActionListener(this);
		return windowPane;
	}

	/**
	 * The help topic follows the selected tab index.
	 */
	private void updateHelpTopic() {
		if (tabbedPane.getSelectedIndex() == 0) {
			V6.setTOPIC(5010);
		} else {
			V6.setTOPIC(5011);
		}
	}

	/**
	 * Hiding a field also stops its validator popups, so the hidden coordinate fields on the globe
	 * tab show no error popups.
	 */
	private void enablePopup(JFormattedTextField field, boolean enable) {
		field.setVisible(enable);
		InputVerifier verifier = field.getInputVerifier();
		if (verifier instanceof AbstractValidator) {
			((AbstractValidator) verifier).enablePopup(enable);
		}
	}

	/**
	 * getAndSet makes both directions idempotent: two calls with true start the animation once,
	 * and false stops it only if it was running.
	 */
	private void showGlobe(boolean show) {
		logger.trace("show globe {}", show);
		if (show) {
			if (!animating.getAndSet(true)) {
				globe.startAnimation();
			}
		} else {
			if (animating.getAndSet(false)) {
				globe.stopAnimation();
			}
		}
	}

	/**
	 * Builds the user tab. The table fills the top and stretches vertically; below it sit the file
	 * row and a four-row grid of coordinate fields. The fields start disabled, and setValueToField
	 * enables them per loaded file.
	 */
	private JPanel createUserPane() {
		Box box = new Box(BoxLayout.PAGE_AXIS);
		box.setAlignmentX(0.5f);

		final JPanel pUser = new JPanel(new GridBagLayout());
		GridBagConstraints gbpUser = UIConstants.getGridBagConstraints();

		JPanel upperPanel = new JPanel(new GridBagLayout());

		GridBagConstraints gb = UIConstants.getGridBagConstraints();

		final JLabel fileChooserLabel = new JTranslatedLabel.Colon("select.user.label.climateFile");
		fileChooserLog.setPreferredSize(new Dimension(400, 20));
		fileChooserButton.setPreferredSize(new Dimension(100, fileChooserButton.getPreferredSize().height));
		fileChooserButton.setVisible(true);
		fileChooserLog.setVisible(true);
		final JPanel userDefinedTablePanel = userDefinedTable.getMainPanel();
		TitledBorder border = new TranslatedTitledBorder("select.user.title.userFolder");
		userDefinedTablePanel.setBorder(border);

		upperPanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 15, 0));
		gb.gridy = 0;
		gb.gridx = 0;
		upperPanel.add(fileChooserLabel, gb);
		gb.gridx = 1;
		upperPanel.add(fileChooserLog, gb);
		gb.gridx = 2;
		upperPanel.add(fileChooserButton, gb);

		box.add(upperPanel);
		TitledBorder additionalDataBorder = new TranslatedTitledBorder("select.user.title.additionalData");
		additionalDataBorder.setTitleJustification(TitledBorder.LEADING);
		JPanel adGeoDatPanel = new JPanel(new GridLayout(4, 2));
		adGeoDatPanel.setBorder(additionalDataBorder);
		adGeoDatPanel.setBounds(40, 100, 380, 100);
		final Location.Latitude latitude = new Location.Latitude("0");
		JTranslatedUnitLabel latLabel = new TranslatedUnitLabelBuilder(latitude).displayDot(true).createSwing();
		adGeoDatPanel.add(latLabel);

		adGeoDatPanel.add(latGeoLabf);
		latLabel.setLabelFor(latGeoLabf);

		final Location.Longitude longitude = new Location.Longitude("0");
		final JTranslatedUnitLabel longLabel = new TranslatedUnitLabelBuilder(longitude).displayDot(true).createSwing();
		adGeoDatPanel.add(longLabel);
		adGeoDatPanel.add(longGeoLabf);
		longLabel.setLabelFor(longGeoLabf);

		final Location.Altitude altitude = new Location.Altitude("0");
		final JTranslatedUnitLabel altitudeLabel = new TranslatedUnitLabelBuilder(altitude).displayDot(true).createSwing();
		adGeoDatPanel.add(altitudeLabel);
		adGeoDatPanel.add(altGeoLabf);
		altitudeLabel.setLabelFor(altGeoLabf);
		final JTranslatedLabel.Colon tzLabel = new JTranslatedLabel.Colon("label.timeZone");
		adGeoDatPanel.add(tzLabel);

		adGeoDatPanel.add(tzGeoLabf);
		tzLabel.setLabelFor(tzGeoLabf);
		longGeoLabf.setEnabled(false);
		latGeoLabf.setEnabled(false);
		altGeoLabf.setEnabled(false);
		tzGeoLabf.setEnabled(false);
		gb.gridy = 1;

		box.add(adGeoDatPanel, gb);

		longGeoLabf.setName("wsd - long");
		latGeoLabf.setName("wsd - lat");
		altGeoLabf.setName("wsd - alt");
		tzGeoLabf.setName("wsd - tz");

		gbpUser.fill = GridBagConstraints.BOTH;
		gbpUser.insets = new Insets(12, 12, 0, 12);
		gbpUser.weighty = 1;
		pUser.add(userDefinedTablePanel, gbpUser);
		gbpUser.weighty = 0;
		gbpUser.insets = new Insets(0, 12, 20, 12);
		gbpUser.anchor = GridBagConstraints.PAGE_START;
		gbpUser.gridy++;
		gbpUser.fill = GridBagConstraints.NONE;
		pUser.add(box, gbpUser);
		return pUser;
	}

	/**
	 * Builds the eastern pane of the globe tab: a region box, a location box holding both combo
	 * boxes and read-only coordinate rows, and the comment box.
	 */
	private JPanel createEasternPane() {
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints bc = UIConstants.getGridBagConstraints();

		JPanel regionBox = new JPanel(new GridBagLayout());
		TitledBorder regionBorder = new TranslatedTitledBorder("select.globe.border.region");
		regionBox.setBorder(regionBorder);
		GridBagConstraints bc2 = UIConstants.getGridBagConstraints();
		bc2.fill = GridBagConstraints.BOTH;
		bc2.insets.right = 12;
		bc2.insets.bottom = 11;

		regionBox.add(cbRegion, bc2);
		
		bc.fill = GridBagConstraints.BOTH;
		bc.gridwidth = 2;
		bc.insets.top = 11;
		bc.insets.bottom = 11;
		p.add(regionBox, bc);
		
		JPanel locationBox = new JPanel(new GridBagLayout());
		bc2 = UIConstants.getGridBagConstraints();
		bc2.fill = GridBagConstraints.BOTH;
		bc2.insets.right = 12;
		TitledBorder border = new TranslatedTitledBorder("dataInfo.location");
		locationBox.setBorder(border);

		bc2.gridx = 0;
		bc2.gridwidth = 2;
		locationBox.add(cbLocation, bc2);
		bc2.gridy = 1;
		locationBox.add(cbWeather, bc2);
		bc2.gridy = 2;
		bc2.insets.top = 11;
		bc2.gridwidth = 1;
		bc2.weightx = 0.1;

		final Location.Latitude latitude = new Location.Latitude("0");
		final JLabel latitudeNLabel = new TranslatedUnitLabelBuilder(latitude).displayDot(true).createSwing();
		bc2.gridx = 0;
		bc2.gridy = 3;
		locationBox.add(latitudeNLabel, bc2);
		bc2.weightx = 1;
		bc2.gridx = 1;
		bc2.gridy = 3;
		locationBox.add(latitudeValue, bc2);

		final Location.Longitude longitude = new Location.Longitude("0");
		final JLabel longitudeNLabel = new TranslatedUnitLabelBuilder(longitude).displayDot(true).createSwing();
		bc2.gridx = 0;
		bc2.gridy = 4;
		locationBox.add(longitudeNLabel, bc2);
		bc2.gridx = 1;
		bc2.gridy = 4;
		locationBox.add(longitudeValue, bc2);

		final Location.Altitude altitude = new Location.Altitude("0");
		final JLabel altitudeLabel = new TranslatedUnitLabelBuilder(altitude).displayDot(true).createSwing();
		bc2.gridx = 0;
		bc2.gridy = 5;
		locationBox.add(altitudeLabel, bc2);
		bc2.gridx = 1;
		bc2.gridy = 5;
		// The altitude label is built from heightOverNN, which the location branch of
		// actionPerformed updates; unlike latitude, longitude and time zone, no text is set on
		// this label directly.
		heightOverNN.setValue(Translator.EMPTY, SystemUnits.SI);
		NumberFormat numberFormat = new DecimalFormat("#");
		final JLabel altitudeValue = TranslatedUnitLabelBuilder.createEmptySwing(heightOverNN, numberFormat);
		locationBox.add(altitudeValue, bc2);
		final JLabel timeZoneLabel = new JTranslatedLabel.Colon("label.timeZone");
		bc2.gridx = 0;
		bc2.gridy = 6;
		bc2.insets.bottom = 11;
		locationBox.add(timeZoneLabel, bc2);
		bc2.gridx = 1;
		bc2.gridy = 6;
		locationBox.add(timeZoneValue, bc2);
		bc.gridy++;
		p.add(locationBox, bc);
		bc.insets = new Insets(12, 12, 12, 0);
		bc.gridy++;
		p.add(commentBox, bc);
		easternPanel.add(p);
		return easternPanel;
	}

	/**
	 * Runs later on the event thread. A throwaway label built from heightOverNNUser yields the
	 * altitude text in the new unit, and that text is copied into the altitude field.
	 */
	@Override
	public void unitChanged(final SystemUnits newUnit) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				logger.info("unit changed to {}", newUnit);
				NumberFormat numberFormat = new DecimalFormat("#");
				final JLabel altitudeValueUser = TranslatedUnitLabelBuilder.createEmptySwing(heightOverNNUser, numberFormat);
				altGeoLabf.setText(altitudeValueUser.getText());
				repaint();
			}
		});
	}

	public void valueChanged() {
	}

	/**
	 * Dispatches first by action command for help and cancel, then by event source for the browse
	 * button and for the three combo boxes or their models, and last by the "OK" command.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if ("button.help".equals(e.getActionCommand())) {
			V6.callCHMHelp();
		} else if ("CANCEL".equals(e.getActionCommand())) {
			cancelWindow();
		} else if (e.getSource() == fileChooserButton) {
			JFileChooser fileChooser = climateFileChooser();
			initFileChooser(fileChooser);
			int returnVal = fileChooser.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				chosenUserFile = fileChooser.getSelectedFile();
				// An unsupported file type is rejected with a message before any reading; the
				// folder is remembered only when handleUserSelection reads the file.
				if (ClimateType.of(chosenUserFile) == ClimateType.UNKNOWN) {
					JOptionPane.showMessageDialog(
						WeatherSelectDialog.this, Translator.translate("error.select.fileNotSupported", chosenUserFile),
						Translator.translate("error.title.error"), JOptionPane.ERROR_MESSAGE
					);
					return;
				}
				if (handleUserSelection()) {
					Config.setClimateFolder(fileChooser.getCurrentDirectory());
				}
			}
		} else if (e.getSource() == cbRegion || e.getSource() == regionModel) {
			// Locations are refilled before the region is read back, and the region is then stored
			// in Config as the new default.
			updateLocationModel();
			final Region region = (Region) cbRegion.getSelectedItem();
			globe.setInitialRegion(region);
			Config.setRegion(region);
		} else if (e.getSource() == cbLocation || e.getSource() == locationModel) {
			ClimateLocation selectedItem = (ClimateLocation) cbLocation.getSelectedItem();
			if (selectedItem != null) {
				updateWeatherModel(selectedItem);
				// Altitude is truncated to whole metres, so 123.9 becomes 123, and the time zone
				// is shown with one decimal in the default locale, so 5.75 shows as "5.8".
				// Coordinates the field class marks invalid show "---".
				double latitude = selectedItem.getLatitude();
				double longitude = selectedItem.getLongitude();
				double altitude = selectedItem.getAltitude();
				double timeZone = selectedItem.getTimeZone();
				heightOverNN.setValue((int) altitude, SystemUnits.SI);
				timeZoneValue.setText(String.format("%.1f", timeZone));
				if (FormattedDecimalField.Invalid.isInvalid(latitude)) {
					latitudeValue.setText("---");
				} else {
					latitudeValue.setText(FormatUtil.latitude().format(latitude));
				}
				if (FormattedDecimalField.Invalid.isInvalid(longitude)) {
					longitudeValue.setText("---");
				} else {
					longitudeValue.setText(FormatUtil.longitude().format(longitude));
				}
				WeatherFile weather = selectedItem.getSelectedWeather();

				if (weather != null) {
					updateCommentBox(weather);
					weatherChanged(weather);
				}
				// A DLC location disables OK. Otherwise the globe tab enables it, and the user tab
				// also requires the field group to be valid.
				if (selectedItem.isDLC()) {
					buttonPanel.setValidation(false);
				} else {
					buttonPanel.setValidation(!isUser() || groupValidator.isValidated());
				}
			}
			// The globe marker follows the combo box only on the globe tab.
			if (!isUser()) {
				globe.setSelectedCity(selectedItem);
			}
		} else if (e.getSource() == cbWeather || e.getSource() == weatherModel) {
			// Storing the chosen file on its location means returning to that location later
			// reselects it.
			WeatherFile weather = (WeatherFile) cbWeather.getSelectedItem();
			if (weather != null) {
				updateCommentBox(weather);
				ClimateLocation currentClimateLocation = getCurrentClimateLocation();
				currentClimateLocation.setSelectedWeather(weather);
				if (weather.isDLC()) {
					buttonPanel.setValidation(false);
				} else {
					buttonPanel.setValidation(!isUser() || groupValidator.isValidated());
				}
			}

		} else if ("OK".equals(e.getActionCommand())) {
			// On the user tab the dialog is hidden before the listeners are told, whereas the
			// globe branch below tells them first.
			if (isUser()) {
				if (chosenUserFile == null) {
					JOptionPane.showMessageDialog(
						WeatherSelectDialog.this, Translator.translate("error.select.noFileChosen"),
						Translator.translate("error.title.error"), JOptionPane.ERROR_MESSAGE
					);
				} else {
					setVisible(false);
					// getCurrentClimateLocation also writes the enabled field values into the user
					// location before its data file is updated.
					ClimateLocation climateLocation = getCurrentClimateLocation();
					if (climateLocation instanceof UserClimateLocation) {
						final UserClimateLocation userClimateLocation = (UserClimateLocation) climateLocation;
						userClimateLocation.updateAgdFile();
					}
					fireLocationChanged(climateLocation);
				}
			} else {
				ClimateLocation location = getCurrentClimateLocation();
				WeatherFile weather = location.getSelectedWeather();
				if (weather == null) {
					JOptionPane.showMessageDialog(
						WeatherSelectDialog.this, Translator.translate("error.select.noFileChosen"),
						Translator.translate("error.title.error"), JOptionPane.ERROR_MESSAGE
					);
				} else {
					// A listed weather file whose path no longer exists on disk is refused.
					if (!Files.exists(weather.getPath())) {
						JOptionPane.showMessageDialog(
							WeatherSelectDialog.this, Translator.translate("error.select.fileNotExisting"),
							Translator.translate("error.title.error"), JOptionPane.ERROR_MESSAGE
						);
					} else {
						fireLocationChanged(location);
						// Only a taken choice closes the dialog; after an error message it stays
						// open for another choice.
						setVisible(false);
					}
				}
			}
		}
	}

	/**
	 * Clears any earlier selection. When no file is shown yet and a remembered outside path no
	 * longer exists, the chooser falls back to V6.getCurrentDirectory(). A chosen file outside the
	 * user climate folder is then preselected, and updateUI refreshes the chooser before it is
	 * shown.
	 */
	private void initFileChooser(JFileChooser fileChooser) {
		if (fileChooserLog.getText().isEmpty() && initialUserPath != null) {

			if (Files.exists(initialUserPath)) {
				fileChooser.setSelectedFile(null);
			} else {
				fileChooser.setCurrentDirectory(new File(V6.getCurrentDirectory()));
				fileChooser.setSelectedFile(null);
			}
		} else {
			fileChooser.setSelectedFile(null);
		}
		if (chosenUserFile != null && !chosenUserFile.toPath().startsWith(Config.getClimateUserPath())) {
			fileChooser.setSelectedFile(chosenUserFile);
		}
		fileChooser.updateUI();
	}

	/**
	 * The DLC warning takes two rows from the remarks area, 11 instead of 13, and resetting the
	 * caret scrolls the comment back to its start.
	 */
	private void updateCommentBox(WeatherFile weather) {
		remarks.setText(weather.getComment());
		if (weather.isDLC()) {
			dlcInfoLabel.setVisible(true);
			remarks.setRows(11);
		} else {
			dlcInfoLabel.setVisible(false);
			remarks.setRows(13);
		}
		remarks.setCaretPosition(0);
	}

	/**
	 * Hides the dialog first, so the tab listener ignores the tab changes below. Without an
	 * accepted choice, the configured region returns and the user tab is cleared. Otherwise the
	 * last accepted weather file is reselected, and user files reopen on the user tab.
	 */
	private void cancelWindow() {
		logger.trace("canceling");
		setVisible(false);
		if (weatherTmp == null) {
			cbRegion.setSelectedItem(Config.region());
			if (tabbedPane.getSelectedIndex() == 1) {
				tabbedPane.setSelectedIndex(0);
				clearUserSelection();
			}
		} else {
			if (weatherTmp.isUser()) {
				initUserTab(weatherTmp.getPath());
			} else {
				tabbedPane.setSelectedIndex(0);
				clearUserSelection();
			}
			cbLocation.setSelectedItem(weatherTmp.getLocation());
			cbWeather.setSelectedItem(weatherTmp);
		}
	}

	/**
	 * Path.startsWith compares whole name elements. A file under the user climate folder selects
	 * its table row, while a file in a sibling folder whose name only begins the same way is
	 * treated as an outside file and read like a chooser pick.
	 */
	private void initUserTab(Path path) {
		if (path.startsWith(Config.getClimateUserPath().toString())) {
			userDefinedTable.selectRow(path);
		} else {
			initialUserPath = path;
			chosenUserFile = path.toFile();
			handleUserSelection();
		}
	}


	/**
	 * Clears the table row first, so the table and an outside file are never both selected. The
	 * climate reader is closed by try-with-resources; on a ClimateException its user message is
	 * shown and false is returned. A path that no longer exists skips reading and still returns
	 * true.
	 */
	private boolean handleUserSelection() {
		userDefinedTable.clearSelection();
		String filePath = chosenUserFile.getAbsolutePath();
		if (new File(filePath).exists()) {
			try (final WUFIClimate cliTemp = new WUFIClimate(filePath)) {
				updateUserSelection(UserClimateLocation.readClimate(cliTemp), true);
			} catch (ClimateException e) {
				logger.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(
					WeatherSelectDialog.this, e.getUserMessage(),
					Translator.translate("error.title.error"), JOptionPane.ERROR_MESSAGE
				);
				return false;
			}
		}
		return true;
	}

	/**
	 * Takes over a read user location: shows its file path and fills the four fields, each checked
	 * against its own sentinel. Altitude is kept in SI in heightOverNNUser and converted to the
	 * display unit for its field; a null altitude leaves that field empty. The final OK state
	 * comes from the field group.
	 */
	public void updateUserSelection(UserClimateLocation location, boolean isFileChooserSelection) {
		selectedUserClimateLocation = location;
		chosenUserFile = location.getWeatherFile();
		fileChooserLog.setText(chosenUserFile.getAbsolutePath());
		fileChooserLog.setEnabled(true);
		Double longitude = location.getLongitude();
		Double latitude = location.getLatitude();
		Double altitude = location.getAltitude();
		Double dUtc = location.getTimeZone();
		heightOverNNUser.setValue(altitude != null ? altitude : 0.0, SystemUnits.SI);
		double alt = GuiUnitValues.convertTo(altitude != null ? altitude : 0.0, heightOverNNUser, Translator.unit(), true);
		AgdFile agdFile = location.getAgdFile();
		setValueToField(latitude, latGeoLabf, -32, agdFile.isLatitudeEnabled(), isFileChooserSelection);
		setValueToField(longitude, longGeoLabf, -33, agdFile.isLongitudeEnabled(), isFileChooserSelection);
		setValueToField(altitude == null ? null : alt, altGeoLabf, -35, agdFile.isAltitudeEnabled(), isFileChooserSelection);
		setValueToField(dUtc, tzGeoLabf, -34, agdFile.isTimeZoneEnabled(), isFileChooserSelection);
		buttonPanel.setValidation(groupValidator.isValidated());
	}

	/**
	 * value == invalid unboxes the Double, so -32.0 equals -32. A missing or sentinel value
	 * empties the field and disables OK; on a chooser pick the field is also made editable and
	 * focused later. Otherwise the value is shown, and the field is editable only when elseEnable,
	 * taken from the AgdFile flags, is true.
	 */
	private void setValueToField(Double value, FormattedNumberField field, int invalid, boolean elseEnable, boolean isFileChooserSelection) {
		if (value == null || value == invalid) {
			buttonPanel.setValidation(false);
			field.setEnabled(false);
			field.setVisible(true);
			field.setValue(null);
			if (isFileChooserSelection) {
				field.setEnabled(true);
				SwingUtilities.invokeLater(field::requestFocusInWindow);
			}
		} else {
			field.setVisible(true);
			field.setEnabled(elseEnable);
			field.setValue(value);
		}
	}


	/**
	 * A null location is ignored. weatherTmp is recorded before the listeners run, so a later
	 * Cancel restores this choice; listeners are called in the order they were added.
	 */
	public void fireLocationChanged(ClimateLocation climate) {
		if (climate != null) {
			weatherTmp = climate.getSelectedWeather();
			for (final LocationListener listener : listeners) {
				listener.locationChanged(climate);
			}
		}
	}

	/**
	 * Replaces the weather list with the location's files in their order; a null location leaves
	 * the list empty.
	 */
	public void updateWeatherModel(ClimateLocation location) {
		weatherModel.removeAllElements();
		if (location != null) {
			for (WeatherFile weather : location.getWeatherList()) {
				weatherModel.addElement(weather);
			}
		}
	}

	/**
	 * Lists only locations flagged showOnGlobe. Adding the first element to the emptied model
	 * makes it the selected item, so the location branch of actionPerformed may already run for
	 * it. Commercial versions then pick the region's start location by name, others the first
	 * location holding the configured first climate file. If that lookup finds nothing,
	 * getCurrentClimateLocation supplies the fallback, which on the globe tab is that first listed
	 * location.
	 */
	public void updateLocationModel() {
		locationModel.removeAllElements();
		Region selectedRegion = (Region) cbRegion.getSelectedItem();
		inputContinentsDatas.get(selectedRegion).stream()
			.filter(ClimateLocation::showOnGlobe)
			.forEach(locationModel::addElement);
		ClimateLocation currentClimateLocation;
		if (Config.version().isCommercial()) {
			String locationName = selectedRegion.getStartLocation();
			currentClimateLocation = getClimateLocationForName(locationName, selectedRegion);
		} else {
			currentClimateLocation = getClimateLocationForCountry();
		}
		if (currentClimateLocation == null) {
			currentClimateLocation = getCurrentClimateLocation();
		}
		cbLocation.setSelectedItem(currentClimateLocation);
		if (currentClimateLocation.isDLC() || !currentClimateLocation.isValid()) {
			buttonPanel.setValidation(false);
		}
		globe.setSelectedCity(currentClimateLocation);
	}

	/**
	 * An empty name finds nothing. Otherwise it returns the first non-user location in the region
	 * whose city name matches exactly.
	 */
	private ClimateLocation getClimateLocationForName(String locationName, Region selectedRegion) {
		if (!locationName.isEmpty()) {
			return inputContinentsDatas.get(selectedRegion).stream()
				.filter(climateLocation -> climateLocation.getCityName().equals(locationName)
					&& !(climateLocation instanceof UserClimateLocation))
				.findFirst()
				.orElse(null);
		}
		return null;
	}

	/**
	 * Searches the WORLD list, not the selected region, for the first non-user location that has a
	 * weather file named like Config.firstClimateFileName().
	 */
	private ClimateLocation getClimateLocationForCountry() {
		String climateFileName = Config.firstClimateFileName();
		return inputContinentsDatas.get(Region.WORLD).stream()
			.filter(climateLocation -> climateLocation.getWeatherList().stream().anyMatch(weather -> weather.getName().equals(climateFileName))
				&& !(climateLocation instanceof UserClimateLocation))
			.findFirst()
			.orElse(null);
	}

	/**
	 * updateLocationModel reselects the start location, so the previous selection is saved and put
	 * back afterwards.
	 */
	public void localeChanged() {
		setTitle(Translator.translate("weatherSelectDialog.title"));
		ClimateLocation selected = (ClimateLocation) cbLocation.getSelectedItem();
		updateLocationModel();
		cbLocation.setSelectedItem(selected);
	}

	/**
	 * The help topic and the globe animation follow visibility. For this modal dialog
	 * super.setVisible(true) blocks until the dialog is hidden, so all opening work has to happen
	 * before that call.
	 */
	@Override
	public void setVisible(boolean b) {
		logger.trace("setVisible({})", b);
		V6.doBlock(b);
		if (b) {
			GuiUtil.adjustScreen(V6.getMonitorNumber(), this);
			updateHelpTopic();
		} else {
			V6.setTOPIC(5000);
		}
		showGlobe(b);
		super.setVisible(b);
	}


	/**
	 * Prepares the dialog for an existing weather file. For a globe location, the region is the
	 * first one other than WORLD whose list contains it, or else the configured region. A user
	 * file whose location is not on the globe opens on the user tab, and that tab switch runs on a
	 * background task that first waits for the globe to reshape. A null file or location resets to
	 * the configured region on the globe tab.
	 */
	public void selectWeatherFile(WeatherFile weather) {
		logger.trace("select weather file {}", weather);
		if (weather != null && weather.getLocation() != null) {
			ClimateLocation location = weather.getLocation();
			if (location.showOnGlobe()) {
				boolean addDefaultRegion = true;
				for (Map.Entry<Region, List<ClimateLocation>> entry : readData.getContinentsData().entrySet()) {
					if (entry.getKey() != Region.WORLD) { // skip (World)
						if (entry.getValue().contains(location)) {
							cbRegion.setSelectedItem(entry.getKey());
							addDefaultRegion = false;
							break;
						}
					}
				}
				if (addDefaultRegion) { // no region found, use the default one
					cbRegion.setSelectedItem(Config.region());
				}
				cbLocation.setSelectedItem(location);
			}
			if (weather.isUser()) {
				if (location.showOnGlobe()) {
					tabbedPane.setSelectedIndex(0);
				} else {
					initUserTab(weather.getPath());
					CompletableFuture.runAsync(this::selectUserTab);
				}
			} else {
				tabbedPane.setSelectedIndex(0);
				if (location.showOnGlobe()) {
					cbWeather.setSelectedItem(weather);
					globe.setSelectedCity(location);
					ClimateLocation currentClimateLocation = getCurrentClimateLocation();
					if (currentClimateLocation.isDLC()) {
						buttonPanel.setValidation(false);
					}
				}
			}
		} else {
			Region region = Config.region();
			cbRegion.setSelectedItem(region);
			globe.setInitialRegion(region);
			tabbedPane.setSelectedIndex(0);
		}
		updateHelpTopic();
	}


	/**
	 * The data is reloaded with the user locations first. Only then are the globe, the disabled
	 * regions and the location list rebuilt from it, and finally the given location is reselected.
	 */
	public void refresh(final List<UserClimateLocation> userDefined, UserClimateLocation selectedLocation) {
		readData.updateContinentsData(userDefined);
		globe.updateLocations(readData.getContinentsData().get(Region.WORLD));
		Region[] regions = Region.values();
		Arrays.sort(regions, Region.WORLD);
		updateRegionModel(regions);
		updateLocationModel();
		resolveAndSetRegionForLocation(selectedLocation);
	}

	/**
	 * Only the inner loop breaks, so a location listed in several non-WORLD regions ends up with
	 * the last such region in map order. If no region holds it, region stays null; the region box
	 * ignores null and keeps its current region.
	 */
	public void resolveAndSetRegionForLocation(final UserClimateLocation selectedLocation) {
		Region region = null;
		if (selectedLocation != null && selectedLocation.showOnGlobe()) {

			for (Map.Entry<Region, List<ClimateLocation>> regionListEntry : inputContinentsDatas.entrySet()) {
				if (regionListEntry.getKey() != Region.WORLD) { // skip (World)
					for (ClimateLocation climateLocation : regionListEntry.getValue()) {
						if (climateLocation.equals(selectedLocation)) {
							region = regionListEntry.getKey();
							break;
						}
					}
				}
			}
			cbRegion.setSelectedItem(region);
			cbLocation.setSelectedItem(selectedLocation);
			cbWeather.setSelectedItem(selectedLocation.getSelectedWeather());
			globe.setSelectedCity(selectedLocation);
		} else {
			cbRegion.setSelectedItem(Config.region());
		}

	}

	/**
	 * Index 1 is the user tab, which exists only in commercial versions.
	 */
	private boolean isUser() {
		return tabbedPane.getSelectedIndex() == 1;
	}

	/**
	 * Called by the globe when a city is clicked; DLC or invalid locations keep OK disabled. The
	 * weather file selected on the location is taken before the combo boxes reset it and shown
	 * after them.
	 */
	@Override
	public void locationChanged(ClimateLocation location) {
		final WeatherFile weather = location.getSelectedWeather();
		updateWeatherModel(location);
		cbLocation.setSelectedItem(location);
		locationModel.setSelectedItem(location);
		weatherChanged(weather);
		buttonPanel.setValidation(!location.isDLC() && location.isValid());
	}

	/**
	 * Stores the weather file on the current location before selecting it in the combo box. The
	 * weather branch of actionPerformed then stores it again for the same location.
	 */
	private void weatherChanged(final WeatherFile weather) {
		ClimateLocation currentClimateLocation = getCurrentClimateLocation();
		currentClimateLocation.setSelectedWeather(weather);
		cbWeather.setSelectedItem(weather);
	}

	/**
	 * On the user tab with a loaded location, each enabled field's text is parsed and written into
	 * that location before it is returned; disabled fields keep the file's values. For latitude
	 * and longitude only the text before the first space is parsed, so "47.5 abc" gives "47.5". A
	 * parse error stops at that field, so fields later in the order time zone, altitude, latitude,
	 * longitude stay unwritten.
	 */
	private ClimateLocation getCurrentClimateLocation() {
		if (isUser() && selectedUserClimateLocation != null) {
			DecimalScientificFormat df = new DecimalScientificFormat();
			try {
				if (tzGeoLabf.isEnabled()) {
					double dUtc = df.parse(tzGeoLabf.getText()).doubleValue();
					selectedUserClimateLocation.setTimeZone(dUtc);
				}
				if (altGeoLabf.isEnabled()) {
					// The field shows the display unit; the location keeps metres.
					double altitude = df.parse(altGeoLabf.getText()).doubleValue();
					selectedUserClimateLocation.setAltitude(GuiUnitValues.convert(altitude, heightOverNNUser, Translator.unit(), SystemUnits.SI));
				}
				if (latGeoLabf.isEnabled()) {
					double latitude = df.parse(latGeoLabf.getText().split(" ", -1)[0]).doubleValue();
					selectedUserClimateLocation.setLatitude(latitude);
				}
				if (longGeoLabf.isEnabled()) {
					double longitude = df.parse(longGeoLabf.getText().split(" ", -1)[0]).doubleValue();
					selectedUserClimateLocation.setLongitude(longitude);
				}
			} catch (ParseException e) {
				logger.debug(e.getLocalizedMessage(), e);
			}

			return selectedUserClimateLocation;
		} else {
			return (ClimateLocation) cbLocation.getSelectedItem();
		}
	}

	/**
	 * Null is ignored and duplicates are kept, so a listener added twice is told twice; removal
	 * takes out one occurrence.
	 */
	public void addLocationListener(LocationListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeLocationListener(LocationListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * On the globe tab any validation event enables OK, regardless of the selected location.
	 */
	@Override
	public void validationChanged(boolean validated) {
		if (isUser()) {
			buttonPanel.setValidation(validated);
		} else {
			buttonPanel.setValidation(true);
		}
	}

	/**
	 * Runs off the event thread, started from selectWeatherFile. It polls every 30 ms up to
	 * MAX_RESHAPE_WAIT_TIME, and getAndSet(true) marks the globe as reshaped even after a timeout,
	 * so later calls do not wait again. An interrupt ends the wait and restores the thread's
	 * interrupt flag. The tab switch and the help topic go back to the event thread; the last tab
	 * is the user tab.
	 */
	private void selectUserTab() {
		// wait until the globe has been reshaped before switching to the user tab
		if (!globeReshaped.get()) {
			logger.debug("waiting for globe to reshape");
			int waitTime = 0;
			try {
				while (!globeReshaped.get() && waitTime < MAX_RESHAPE_WAIT_TIME) {
					Thread.sleep(30);
					waitTime += 30;
				}
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
				Thread.currentThread().interrupt();
			}
			if (globeReshaped.getAndSet(true)) {
				logger.debug("globe reshaped");
			} else {
				logger.error("globe did not reshape within {} ms", waitTime);
			}
		}
		EdtUtilities.invokeOnEdtOrLater(() -> tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1));
		EdtUtilities.invokeOnEdtOrLater(this::updateHelpTopic);
	}

	/**
	 * Called by the globe after it reshapes; the flag only ever goes from false to true.
	 */
	@Override
	public void onReshape() {
		logger.debug("on globe reshaped");
		globeReshaped.set(true);
	}
}
