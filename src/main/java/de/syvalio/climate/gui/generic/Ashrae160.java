/*
 * Builds the two input panels for a model driven by heating and cooling set points, a
 * dehumidification set point and a moisture load, and keeps an ASH160Data object in step with
 * them. Widget events land in actionPerformed or stateChanged, which write the edited value into
 * data and then call fireModelChanged. setData swaps in a new data object and pushes its values
 * into the widgets with notifications held back, and unitChanged re-renders every field from data
 * in the new unit system. getParams reads only data, never the widgets, and derives the moisture
 * generation rate and the sixth value through libWUFIClimate. Both panel-building methods must run
 * before setData, unitChanged or any event, since those dereference the widget fields.
 */
package de.syvalio.climate.gui.generic;

import de.syvalio.api.unit.SystemUnits;
import de.syvalio.climate.data.generic.ChartModelData;
import de.syvalio.climate.data.generic.base.ASH160Data;
import de.syvalio.climate.gui.laf.UIConstants;
import de.syvalio.climate.gui.select.WeatherSelectDialog;
import de.syvalio.ext.libWUFIClimate;
import de.syvalio.gui.FieldBuilder;
import de.syvalio.gui.FormattedDecimalField;
import de.syvalio.gui.FormattedNumberField;
import de.syvalio.gui.JTranslatedLabel;
import de.syvalio.gui.JTranslatedSymbolLabel;
import de.syvalio.gui.TranslatedSymbolTitledBorder;
import de.syvalio.gui.TranslatedUnitLabelBuilder;
import de.syvalio.gui.WideComboBox;
import de.syvalio.gui.translation.Translator;
import de.syvalio.gui.translation.format.DecimalScientificFormat;
import de.syvalio.unit.Air;
import de.syvalio.unit.Humidity;
import de.syvalio.unit.Moisture;
import de.syvalio.unit.Temperature;
import de.syvalio.unit.helper.GuiUnitValue;
import de.syvalio.util.Identifiable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.text.NumberFormat;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to its own widgets: the CMD_ constants pick the branch in actionPerformed, and the
 * ChangeListener side serves only the bedroom spinner.
 */
public class Ashrae160 extends Parented<GuiUnitValue<?>, GuiUnitValue<?>> implements ChangeListener {
	/**
	 * Decides which set points apply: the two flags set whether the cooling and RH fields are
	 * enabled, and getParams sends 0 in params[3] and params[4] for a type that doesn't use them.
	 * Example: HEATING disables both fields and sends 0 for both.
	 */
	public enum AirControlType implements Identifiable {
		HEATING (0, "ashrae160.ac.combobox.heating", false, false),
		AIR_CONDITIONING (1, "ashrae160.ac.combobox.AC", true, false),
		AIR_CONDITIONING_DEHUMIDIFICATION(2, "ashrae160.ac.combox.dehum", true, true);

		private final int id;
		private final String translationKey;
		private final boolean editableCooling;
		private final boolean editableRH;

		private AirControlType(int id, String translationKey, boolean editableCooling, boolean editableRH) {
			this.id = id;
			this.translationKey = translationKey;
			this.editableCooling = editableCooling;
			this.editableRH = editableRH;
		}

		/**
		 * Sent as params[0] by getParams, so these ids reach the native calculation as they are.
		 */
		public int id() {
			return id;
		}

		public boolean isEditableCooling() {
			return editableCooling;
		}

		public boolean isRHEditable() {
			return editableRH;
		}

		@Override
		public String toString() {
			return Translator.translate(translationKey);
		}

		public static AirControlType id(final int id) {
			return Identifiable.of(AirControlType.class, id, HEATING);
		}
	}

	/**
	 * Preset air change rates. getParams uses value directly unless the type is USER_DEFINED,
	 * where the rate stored in data replaces it, so the -1 of USER_DEFINED never reaches getHL.
	 * Only USER_DEFINED makes the rate field editable.
	 */
	public enum AirExchangeRateType implements Identifiable {
		USER_DEFINED(0, "ML_USER", -1, true),
		STANDARD(1, "ashrae160.rh.combobox.ACR_Standard", 0.20, false),
		AIR_TIGHT(2, "ashrae160.rh.combobox.ACR_Airtight", 0.1, false);

		private final int id;
		private final String translationKey;
		private final double value;
		private final boolean editable;

		private AirExchangeRateType(int id, String translationKey, double value, boolean editable) {
			this.id = id;
			this.translationKey = translationKey;
			this.value = value;
			this.editable = editable;
		}

		/**
		 * Passed to getHL along with the rate itself.
		 */
		public int id() {
			return id;
		}

		public double getValue() {
			return value;
		}

		public boolean isEditable() {
			return editable;
		}

		@Override
		public String toString() {
			return Translator.translate(translationKey);
		}

		public static AirExchangeRateType of(final int id) {
			return Identifiable.of(AirExchangeRateType.class, id, STANDARD);
		}
	}


	private static final Logger LOG = LoggerFactory.getLogger(Ashrae160.class);
	private static final String CMD_OFFSET = "OFFSET";
	private static final String CMD_SET_POINT_HEAT = "SP_HEAT";
	private static final String CMD_SET_POINT_COOL = "SP_COOL";
	private static final String CMD_SET_POINT_RH = "SP_RH";
	private static final String CMD_AC_TYPE = "AC_TYPE";
	private static final String CMD_WHIRLPOOL = "WHIRLPOOL";
	private static final String CMD_CB_USER_DEFINED_MGR = "CB_USER_DEFINED_MGR";
	private static final String CMD_TF_USER_DEFINED_MGR = "TF_USER_DEFINED_MGR";
	private static final String CMD_VOLUME = "VOLUME";
	private static final String CMD_ACR_TYPE = "ACR_TYPE";
	private static final String CMD_ACR = "ACR_VALUE";
	/**
	 * 80 pixels wide and as tall as a default JTextField; every numeric field in both panels uses
	 * it.
	 */
	private final static Dimension TEXT_FIELD_SIZE = new Dimension(80, new JTextField().getPreferredSize().height);
	private static final long serialVersionUID = -8305284229648366915L;
	private FormattedNumberField tfACOffset;
	private FormattedNumberField tfSetPointHeating;
	private FormattedNumberField tfSetPointCooling;
	private FormattedNumberField tfSetPointRH;
	private FormattedNumberField tfMGR;
	private FormattedNumberField tfVolume;
	private FormattedNumberField tfAirExchangeRate;
	/**
	 * Base format for the moisture rate field; unitChanged and the ACR_TYPE branch format through
	 * a copy made by DecimalScientificFormat.from, and the air change rate is shown with that copy
	 * as well.
	 */
	private DecimalScientificFormat nfMGR;
	private DecimalScientificFormat nfVolume;

	/**
	 * Holds every value: handlers write into it, getParams and unitChanged read from it. It starts
	 * as a fresh default so events fired while the panels are built have an object to write to;
	 * setData replaces it with the caller's object, which is then edited in place.
	 */
	private ASH160Data data = new ASH160Data();
	private JComboBox<AirControlType> cbAirControlType;
	private JSpinner spBedRooms;
	private JComboBox<AirExchangeRateType> cbAirChangeRate;
	private JCheckBox cbJettedTube;
	private JCheckBox cbUserMGR;
	/**
	 * Set false by setData while it loads the widgets, so the action events that loading triggers
	 * don't each send a notification; actionPerformed and stateChanged check it before calling
	 * fireModelChanged.
	 */
	private boolean fireModelChanged = true;

	public Ashrae160(final ObjectProperty<WeatherSelectDialog> weatherSelectDialog) {
		super(weatherSelectDialog);
	}

	@Override
	protected JPanel createTemperaturePanel() {
		final JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(new TranslatedSymbolTitledBorder("ashrae160.ac.title.AC_System", guiUnitValues.temperature));
		final GridBagConstraints gc = UIConstants.getGridBagConstraints();
		gc.insets.top = 5;
		gc.insets.right = 5;
		gc.insets.left = 5;
		gc.fill = GridBagConstraints.HORIZONTAL;

		p.add(new JTranslatedLabel.Colon("ashrae160.ac.type"), gc);
		cbAirControlType = new WideComboBox(AirControlType.values());
		cbAirControlType.setActionCommand(CMD_AC_TYPE);
		cbAirControlType.addActionListener(this);
		gc.gridx = 0;
		gc.gridwidth = 2;
		gc.anchor = GridBagConstraints.EAST;
		gc.fill = GridBagConstraints.NONE;
		p.add(cbAirControlType, gc);

		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.LINE_START;
		gc.gridwidth = 1;

		final JTranslatedSymbolLabel lACOffset = new JTranslatedSymbolLabel("ashrae160.ac.offset", guiUnitValues.temperature);
		gc.insets.top = 5;
		gc.gridx = 0;
		gc.weightx = 0.5;
		gc.gridy++;
		p.add(lACOffset, gc);
		// Shared by the four fields of this panel; each field starts from fieldBuilder.to() and
		// adds its own action command, so its action event reaches the matching branch of
		// actionPerformed.
		final FieldBuilder<Double> fieldBuilder = FieldBuilder.create().actionListeners(this).adjustMinMaxSize().preferredSize(TEXT_FIELD_SIZE).format(new DecimalScientificFormat());
		tfACOffset = fieldBuilder.to().actionCommand(CMD_OFFSET).build();
		gc.gridx = 1;
		gc.weightx = 0;
		p.add(tfACOffset, gc);

		final JTranslatedSymbolLabel lSetPointHeating = new JTranslatedSymbolLabel("ashrae160.ac.setpoint_Heat", guiUnitValues.temperature);
		gc.gridx = 0;
		gc.weightx = 0.5;
		gc.gridy++;
		p.add(lSetPointHeating, gc);
		tfSetPointHeating = fieldBuilder.to().actionCommand(CMD_SET_POINT_HEAT).build();
		gc.gridx = 1;
		gc.weightx = 0;
		p.add(tfSetPointHeating, gc);

		final JTranslatedSymbolLabel lSetPointCooling = new JTranslatedSymbolLabel("ashrae160.ac.setpoint_Cool", guiUnitValues.temperature);
		gc.gridx = 0;
		gc.weightx = 0.5;
		gc.gridy++;
		p.add(lSetPointCooling, gc);
		tfSetPointCooling = fieldBuilder.to().actionCommand(CMD_SET_POINT_COOL).build();
		gc.gridx = 1;
		gc.weightx = 0;
		p.add(tfSetPointCooling, gc);

		final JTranslatedSymbolLabel lSetPointRH = new JTranslatedSymbolLabel("ashrae160.ac.setpoint_RH", guiUnitValues.humidity);
		gc.insets.bottom = 11;
		gc.gridx = 0;
		gc.weightx = 0.5;
		gc.gridy++;
		p.add(lSetPointRH, gc);
		// Limited to 0 to 100 because the RH set point is entered in percent; getParams divides it
		// by 100, so 60 is sent as 0.6.
		tfSetPointRH = fieldBuilder.to().range(0.0, 100.0).actionCommand(CMD_SET_POINT_RH).build();
		gc.gridx = 1;
		gc.weightx = 0;
		gc.insets.bottom = 5;
		p.add(tfSetPointRH, gc);

		// setSelectedItem fires an action event, so the AC_TYPE branch runs now and sets the
		// enabled state of the cooling and RH fields; that is why this call comes after those
		// fields are built.
		cbAirControlType.setSelectedItem(new ASH160Data().getAirControlType());

		return p;
	}

	@Override
	protected JPanel createHumidityPanel() {
		final JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(new TranslatedSymbolTitledBorder(guiUnitValues.humidity));
		final GridBagConstraints gc = UIConstants.getGridBagConstraints();
		gc.insets.top = 5;
		gc.insets.left = 5;
		gc.insets.bottom = 0;
		gc.insets.right = 0;

		final GridBagConstraints gcMoistureGenerationRate = (GridBagConstraints) gc.clone();
		final GridBagConstraints gcAirExchangeRate = (GridBagConstraints) gc.clone();
		final JPanel panelMoistureGenerationRate = new JPanel(new GridBagLayout());
		panelMoistureGenerationRate.setBorder(new TranslatedSymbolTitledBorder("ashrae160.rh.generation.Moisture_Generation_Rate", guiUnitValues.humidity));
		gcMoistureGenerationRate.gridwidth = 1;
		gcMoistureGenerationRate.fill = GridBagConstraints.HORIZONTAL;
		panelMoistureGenerationRate.add(new JTranslatedLabel.Colon("ashrae160.rh.generation.Number_Of_Bedrooms"), gcMoistureGenerationRate);
		// Starts at 2 bedrooms, limited to 1 through 12 in steps of 1; its changes reach
		// stateChanged, not actionPerformed.
		spBedRooms = new JSpinner(new SpinnerNumberModel(2, 1, 12, 1));
		spBedRooms.addChangeListener(this);
		gcMoistureGenerationRate.gridx++;

		panelMoistureGenerationRate.add(spBedRooms, gcMoistureGenerationRate);
		cbJettedTube = new JCheckBox();
		cbJettedTube.setSelected(true);
		cbJettedTube.addActionListener(this);
		cbJettedTube.setActionCommand(CMD_WHIRLPOOL);
		gcMoistureGenerationRate.gridx = 0;
		gcMoistureGenerationRate.gridy++;
		panelMoistureGenerationRate.add(new JTranslatedLabel.Colon("ashrae160.rh.generation.Whirlpool"), gcMoistureGenerationRate);
		gcMoistureGenerationRate.gridx++;
		panelMoistureGenerationRate.add(cbJettedTube, gcMoistureGenerationRate);

		// Unchecked by default, which is why tfMGR below is built disabled and at first only
		// displays the computed rate.
		cbUserMGR = new JCheckBox();
		cbUserMGR.setSelected(false);
		cbUserMGR.addActionListener(this);
		cbUserMGR.setActionCommand(CMD_CB_USER_DEFINED_MGR);
		gcMoistureGenerationRate.gridx = 0;
		gcMoistureGenerationRate.gridy++;
		panelMoistureGenerationRate.add(new JTranslatedLabel.Colon("ashrae160.rh.generation.User_Defined_MGR"), gcMoistureGenerationRate);
		gcMoistureGenerationRate.gridx++;
		panelMoistureGenerationRate.add(cbUserMGR, gcMoistureGenerationRate);

		nfMGR = new DecimalScientificFormat(3, true);
		final Moisture.GenerationRate rate = new Moisture.GenerationRate("0");
		final JLabel lMGR = new TranslatedUnitLabelBuilder(rate).displayDot(true).createSwing();
		gcMoistureGenerationRate.gridx = 0;
		gcMoistureGenerationRate.gridy++;
		panelMoistureGenerationRate.add(lMGR, gcMoistureGenerationRate);
		// Positive-only builder with the moisture rate format; tfMGR, the air change rate field
		// and the volume field all come from it, the volume field swapping in its own format.
		FieldBuilder<Double> fieldBuilder = FieldBuilder.create().positive().format(nfMGR.to()).preferredSize(TEXT_FIELD_SIZE).adjustMinMaxSize().actionListeners(this);
		tfMGR = fieldBuilder.to().actionCommand(CMD_TF_USER_DEFINED_MGR).disable().build();
		// Shares the positive constraint and the moisture rate format with tfMGR; it is placed in
		// the air exchange subpanel further down.
		tfAirExchangeRate = fieldBuilder.actionCommand(CMD_ACR).build();
		new FormattedDecimalField.Positive();
		nfVolume = new DecimalScientificFormat(3);
		tfVolume = fieldBuilder.to().format(nfVolume.to()).actionCommand(CMD_VOLUME).build();
		gcMoistureGenerationRate.gridx++;
		panelMoistureGenerationRate.add(tfMGR, gcMoistureGenerationRate);
		gc.gridwidth = 2;
		gc.fill = GridBagConstraints.HORIZONTAL;
		p.add(panelMoistureGenerationRate, gc);
		final JPanel panelAirExchangeRate = new JPanel(new GridBagLayout());
		final Air.ExchangeRate airExchangeRate = new Air.ExchangeRate("0");
		panelAirExchangeRate.setBorder(new TranslatedSymbolTitledBorder(airExchangeRate));
		cbAirChangeRate = new WideComboBox(AirExchangeRateType.values());
		cbAirChangeRate.setActionCommand(CMD_ACR_TYPE);
		cbAirChangeRate.addActionListener(this);
		gcAirExchangeRate.gridx = 0;
		gcAirExchangeRate.anchor = GridBagConstraints.EAST;
		gcAirExchangeRate.fill = GridBagConstraints.NONE;
		gcAirExchangeRate.gridwidth = 2;
		panelAirExchangeRate.add(cbAirChangeRate, gcAirExchangeRate);
		gcAirExchangeRate.gridwidth = 1;
		gcAirExchangeRate.fill = GridBagConstraints.NONE;
		gcAirExchangeRate.anchor = GridBagConstraints.LINE_START;
		final JLabel lAirChangeRate = new TranslatedUnitLabelBuilder(airExchangeRate).displayDot(true).createSwing();
		gcAirExchangeRate.gridx = 0;
		gcAirExchangeRate.gridy++;
		panelAirExchangeRate.add(lAirChangeRate, gcAirExchangeRate);
		gcAirExchangeRate.anchor = GridBagConstraints.EAST;
		gcAirExchangeRate.gridx++;
		gcAirExchangeRate.weightx = 0;
		panelAirExchangeRate.add(tfAirExchangeRate, gcAirExchangeRate);
		gc.gridy++;
		p.add(panelAirExchangeRate, gc);
		// The volume row sits on the outer panel below the two bordered subpanels rather than
		// inside either of them.
		final JTranslatedSymbolLabel label = new JTranslatedSymbolLabel("ashrae160.rh.generation.Building_Volume", new de.syvalio.unit.Dimension.Cube("0"));
		gc.gridx = 0;
		gc.gridy++;
		gc.insets.bottom = 5;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets.left = 14;
		gc.gridwidth = 1;
		p.add(label, gc);
		gc.insets.left = 5;
		gc.gridx++;
		gc.weightx = 0;
		gc.insets.right = 5;
		p.add(tfVolume, gc);
		// Selects the type of fresh data, as done for the control type. The CMD_ACR_TYPE this fires
		// sets the rate field only once setData has supplied data.
		cbAirChangeRate.setSelectedItem(new ASH160Data().getAirExchangeRateType());
		return p;
	}

	@Override
	protected Temperature getTemperatureUnitValue() {
		return guiUnitValues.temperature;
	}

	@Override
	protected Humidity.Relative.Percent getHumidityUnitValue() {
		return guiUnitValues.humidity;
	}

	@Override
	protected void setHumidityModel(final ChartModelData model, final boolean updateTable) {
	}

	@Override
	protected double[] getParams() {
		// Six values in SI units: control type id, AC offset, heating set point, cooling set
		// point, dehumidification RH as a fraction, and the getHL result. Set points the selected
		// type doesn't use are sent as 0 whatever data holds.
		final double[] params = new double[6];
		params[0] = data.getAirControlType().id();
		params[1] = data.getFloatShift().getValue(SystemUnits.SI).doubleValue();
		params[2] = data.getSetPointHeat().getValue(SystemUnits.SI).doubleValue();
		// No default branch; the three cases cover every AirControlType constant.
		switch (data.getAirControlType()) {
			case HEATING:
				params[3] = 0;
				params[4] = 0;
				break;
			case AIR_CONDITIONING:
				params[3] = data.getSetPointCool().getValue(SystemUnits.SI).doubleValue();
				params[4] = 0;
				break;
			case AIR_CONDITIONING_DEHUMIDIFICATION:
				params[3] = data.getSetPointCool().getValue(SystemUnits.SI).doubleValue();
				params[4] = data.getSetPointDehum().getValue(SystemUnits.SI).doubleValue() / 100;
				break;
		}

		final boolean userDefMoisRate = data.isUserDefMoisRate();
		// Starts from whichever stored rate the user-defined flag selects; that rate, the flag,
		// the bedroom count and the whirlpool flag go to getMGR, and its result replaces
		// moistureRate, so the rate is derived anew on each call rather than taken from what
		// resetMGR stored.
		double moistureRate = data.getMoistureGenerationRate(userDefMoisRate).getValue(SystemUnits.SI).doubleValue();
		final int isUserDefinedMGR = userDefMoisRate ? 1 : 0;
		final int isWhirlpool = data.isWhirlpool() ? 1 : 0;
		moistureRate = libWUFIClimate.getMGR(isUserDefinedMGR, data.getNumberOfBedrooms(), isWhirlpool, moistureRate);
		final AirExchangeRateType aerType = data.getAirExchangeRateType();
		// Example: STANDARD gives acr = 0.20 and sends id 1; only USER_DEFINED reads the rate from
		// data instead.
		double acr = aerType.getValue();
		if (aerType == AirExchangeRateType.USER_DEFINED) {
			acr = data.getAirChangeRate().getValue(SystemUnits.SI).doubleValue();
		}
		final double buildingVolume = data.getVolume().getValue(SystemUnits.SI).doubleValue();
		params[5] = libWUFIClimate.getHL(moistureRate, aerType.id(), acr, buildingVolume);

		return params;
	}

	@Override
	protected int getModelId() {
		return 3;
	}

	@Override
	public synchronized void unitChanged(final SystemUnits newUnit) {
		// Re-renders every field from data rather than converting the text on screen, so each
		// field shows the stored value in the new unit system. The MGR field shows the user or
		// computed rate according to the checkbox.
		final NumberFormat nf = new DecimalScientificFormat();
		final DecimalScientificFormat nfMGR = DecimalScientificFormat.from(this.nfMGR);
		tfACOffset.setText(data.getFloatShift().getValue(newUnit, nf));
		tfSetPointHeating.setText(data.getSetPointHeat().getValue(newUnit, nf));
		tfSetPointCooling.setText(data.getSetPointCool().getValue(newUnit, nf));
		tfSetPointRH.setText(data.getSetPointDehum().getValue(newUnit, nf));
		tfMGR.setText(data.getMoistureGenerationRate(cbUserMGR.isSelected()).getValue(newUnit, nfMGR));
		tfVolume.setText(data.getVolume().getValue(newUnit, nfVolume));
		tfAirExchangeRate.setText(data.getAirChangeRate().getValue(newUnit, nfMGR));
		super.unitChanged(newUnit);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public void actionPerformed(final ActionEvent e) {
		final String cmd = e.getActionCommand();
		// data starts non-null, so this only skips events after setData has been handed null.
		if (data != null) {
			// Text from the fields is parsed in the current display unit system.
			final SystemUnits unit = Translator.unit();
			if (CMD_AC_TYPE.equals(cmd)) {
				final JComboBox cb = (JComboBox) e.getSource();
				final AirControlType acType = Objects.requireNonNull((AirControlType) cb.getSelectedItem());
				// Example: AIR_CONDITIONING enables cooling but disables RH; the disabled field
				// keeps its text and data keeps its value, but getParams sends 0 for it.
				tfSetPointCooling.setEnabled(acType.isEditableCooling());
				tfSetPointRH.setEnabled(acType.isRHEditable());
				data.setAirControlType(acType);
			} else if (CMD_OFFSET.equals(cmd)) {
				data.setFloatShift(tfACOffset.getText(), unit);
			} else if (CMD_SET_POINT_HEAT.equals(cmd)) {
				data.setSetPointHeat(tfSetPointHeating.getText(), unit);
			} else if (CMD_SET_POINT_COOL.equals(cmd)) {
				data.setSetPointCool(tfSetPointCooling.getText(), unit);
			} else if (CMD_SET_POINT_RH.equals(cmd)) {
				data.setSetPointDehum(tfSetPointRH.getText(), unit);
			} else if (CMD_WHIRLPOOL.equals(cmd)) {
				// The whirlpool box is only enabled in computed mode; resetMGR then recomputes the
				// computed rate with the new flag and refreshes tfMGR.
				data.setWhirlpool(cbJettedTube.isSelected());
				data.setIsUserDefMoisRate(cbUserMGR.isSelected());
				resetMGR();
			} else if (CMD_CB_USER_DEFINED_MGR.equals(cmd)) {
				data.setIsUserDefMoisRate(cbUserMGR.isSelected());
				// Shows the rate for the newly chosen mode, then swaps the inputs: user mode
				// enables tfMGR and locks bedrooms and whirlpool, computed mode does the reverse.
				tfMGR.setValue(data.getMoistureGenerationRate(cbUserMGR.isSelected()).getValue(unit));
				if (cbUserMGR.isSelected()) {
					spBedRooms.setEnabled(false);
					cbJettedTube.setEnabled(false);
					tfMGR.setEnabled(true);
				} else {
					cbJettedTube.setEnabled(true);
					spBedRooms.setEnabled(true);
					tfMGR.setEnabled(false);
				}
				resetMGR();
			} else if (CMD_TF_USER_DEFINED_MGR.equals(cmd)) {
				// Writes straight into the user-defined rate object; the computed rate in data is
				// not touched here.
				data.getMoistureGenerationRate(true).setValue((Number) tfMGR.getValue(), unit);
			} else if (CMD_VOLUME.equals(cmd)) {
				data.setVolume(tfVolume.getText(), unit);
			} else if (CMD_ACR_TYPE.equals(cmd)) {
				final JComboBox cb = (JComboBox) e.getSource();
				final AirExchangeRateType aerType = Objects.requireNonNull((AirExchangeRateType) cb.getSelectedItem());
				// The field then shows either the stored rate or the preset, and that text is
				// written back to data, so picking a preset overwrites the stored rate. Example:
				// picking AIR_TIGHT stores 0.1, and switching to USER_DEFINED afterwards shows
				// 0.1.
				tfAirExchangeRate.setEnabled(aerType.isEditable());
				data.setAirExchangeRateType(aerType);
				final DecimalScientificFormat nfMGR = DecimalScientificFormat.from(this.nfMGR);
				if (aerType == AirExchangeRateType.USER_DEFINED) {
					tfAirExchangeRate.setText(data.getAirChangeRate().getValue(unit, nfMGR));
				} else {
					tfAirExchangeRate.setText(nfMGR.format(aerType.getValue()));
				}
				data.setAirChangeRate(tfAirExchangeRate.getText(), unit);
			} else if (CMD_ACR.equals(cmd)) {
				// Ignored for presets, whose field is disabled and whose rate comes from the type.
				if (data.getAirExchangeRateType() == AirExchangeRateType.USER_DEFINED) {
					data.setAirChangeRate(tfAirExchangeRate.getText(), unit);
				}
			}
			// Runs after every branch, including a command no branch matched; skipModelChange is
			// lowered only for the duration of this call.
			if (fireModelChanged) {
				skipModelChange = false;
				fireModelChanged();
				skipModelChange = true;
			}
		}

	}

	@Override
	public void stateChanged(final ChangeEvent e) {
		// Only the bedroom spinner is registered with this listener.
		if (e.getSource() == spBedRooms) {
			final JSpinner src = (JSpinner) e.getSource();
			final int newValue = (Integer) src.getModel().getValue();
			// Equal values are ignored; this makes setData's spinner update a no-op, because data
			// already holds the new count by then.
			if (newValue != data.getNumberOfBedrooms()) {
				data.setNumberOfBedrooms(newValue);
				resetMGR();
				if (fireModelChanged) {
					skipModelChange = false;
					fireModelChanged();
					skipModelChange = true;
				}
			}
		}
	}

	/**
	 * Keeps the computed rate in data current and mirrors the active rate into tfMGR. In user mode
	 * the user's rate is only displayed; otherwise getMGR gets flag 0, the bedroom count, the
	 * whirlpool flag and the current computed rate, and its result is stored back in SI.
	 */
	private void resetMGR() {
		final boolean userDefMoisRate = data.isUserDefMoisRate();
		if (!userDefMoisRate) {
			double moistureRate = data.getMoistureGenerationRate(false).getValue(SystemUnits.SI).doubleValue();
			final int isWhirlpool = data.isWhirlpool() ? 1 : 0;
			moistureRate = libWUFIClimate.getMGR(0, data.getNumberOfBedrooms(), isWhirlpool, moistureRate);
			data.getMoistureGenerationRate(false).setValue(moistureRate, SystemUnits.SI);
		}
		// Displayed in the current unit system, unlike the SI value stored above.
		tfMGR.setValue(data.getMoistureGenerationRate(userDefMoisRate).getValue(Translator.unit()));
	}

	/**
	 * Makes the panel edit ash160Data in place from now on and loads its values into the widgets.
	 * fireModelChanged stays false meanwhile, so the action events raised by setSelectedItem don't
	 * notify one by one.
	 */
	public void setData(final ASH160Data ash160Data, final boolean doResetGUI) {
		LOG.debug("setData");
		final SystemUnits unit = Translator.unit();
		super.doResetGUI = doResetGUI;
		data = ash160Data;
		try {
			skipModelChange = true;
			fireModelChanged = false;
			final NumberFormat nf = new DecimalScientificFormat();
			// Fires AC_TYPE, which sets the enabled state of the cooling and RH fields for the
			// loaded type.
			cbAirControlType.setSelectedItem(ash160Data.getAirControlType());
			tfACOffset.setText(data.getFloatShift().getValue(unit, nf));
			tfSetPointCooling.setText(data.getSetPointCool().getValue(unit, nf));
			tfSetPointRH.setText(data.getSetPointDehum().getValue(unit, nf));
			tfSetPointHeating.setText(data.getSetPointHeat().getValue(unit, nf));
			// The ACR_TYPE event from the next line rewrites this text, from data for USER_DEFINED
			// or from the preset value otherwise, and stores it back in data.
			tfAirExchangeRate.setText(data.getAirChangeRate().getValue(unit, nf));
			cbAirChangeRate.setSelectedItem(ash160Data.getAirExchangeRateType());
			tfVolume.setText(data.getVolume().getValue(unit, nf));
			// JCheckBox.setSelected raises no action event, so the enabled states and MGR refresh
			// that the checkbox branches would do are repeated below.
			cbJettedTube.setSelected(ash160Data.isWhirlpool());
			final boolean userDefMoisRate = ash160Data.isUserDefMoisRate();
			cbUserMGR.setSelected(userDefMoisRate);
			// Any change event this raises meets a count equal to data's in stateChanged and is
			// dropped; the resetMGR call below does the recomputation instead.
			spBedRooms.setValue(ash160Data.getNumberOfBedrooms());
			if (userDefMoisRate) {
				spBedRooms.setEnabled(false);
				cbJettedTube.setEnabled(false);
				tfMGR.setEnabled(true);
			} else {
				spBedRooms.setEnabled(true);
				cbJettedTube.setEnabled(true);
				tfMGR.setEnabled(false);
			}
			resetMGR();
		} finally {
			// Restores notifications and calls fireModelChanged once for the whole load, even when
			// a step above throws.
			fireModelChanged = true;
			fireModelChanged();
		}
	}
}
