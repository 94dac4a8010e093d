/*
 * Swing panel that lets the user pick one of five sine climate models for temperature and relative
 * humidity, edit their parameters, and see one year of the resulting climate plotted. Combo
 * selections and parameter edits both reach actionPerformed, which calls fireModelChanged. That
 * method packs the current model into a parameter buffer, steps the native climate calculation
 * through the year and refills two chart series. The isUpdating flag is shared with both parameter
 * editors and blocks recalculation while models are swapped in code. setData loads stored data
 * into the editable fifth entry and then reselects the stored index.
 */
package de.syvalio.climate.gui.generic;

import static java.util.Calendar.DAY_OF_YEAR;

import de.syvalio.api.unit.SystemUnits;
import de.syvalio.api.unit.interfaces.UnitListener;
import de.syvalio.climate.config.Config;
import de.syvalio.climate.data.generic.SineModel;
import de.syvalio.climate.data.generic.SineModel.SineModelPair;
import de.syvalio.climate.data.generic.base.SineModelData;
import de.syvalio.climate.data.generic.base.WTAData;
import de.syvalio.climate.gui.GUIResetter;
import de.syvalio.climate.gui.laf.UIConstants;
import de.syvalio.climate.gui.util.WufiDateAxis;
import de.syvalio.climate.jfree.data.xy.GlueXYSeries;
import de.syvalio.ext.libWUFIClimate;
import de.syvalio.gui.TranslatedTitledBorder;
import de.syvalio.gui.WideComboBox;
import de.syvalio.gui.translation.LocaleListener;
import de.syvalio.gui.translation.Translator;
import de.syvalio.unit.Humidity;
import de.syvalio.unit.Humidity.Relative;
import de.syvalio.unit.Humidity.Relative.Percent;
import de.syvalio.unit.Temperature;
import de.syvalio.unit.Temperature.Interval;
import de.syvalio.util.WufiCalendar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.DoubleBuffer;
import java.nio.LongBuffer;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WTA extends JPanel implements ActionListener, UnitListener, LocaleListener, GUIResetter {

	private static final Logger logger = LoggerFactory.getLogger(WTA.class);

	private static final String JCB = "jcb";
	private static final String CMD_MODEL = "MODEL";

	private static final long serialVersionUID = -8457428335657907745L;

	private final SineParameter<Temperature, Temperature.Interval> sineT;
	private final SineParameter<Humidity.Relative.Percent, Humidity.Relative.Percent> sineRH;

	private final GenericPlot plotT;

	private final JComboBox<SineModelPair<?, ?, ?, ?>> jcb;

	/**
	 * Currently selected model pair; fireModelChanged dereferences it, so a combo selection must
	 * have set it before any recalculation.
	 */
	private SineModelPair<Temperature, Temperature.Interval, Humidity.Relative.Percent, Humidity.Relative.Percent> model;

	/**
	 * Stored data whose moisture load ID mirrors the combo index; null until setData is called,
	 * and combo changes are written back only when it is set.
	 */
	private WTAData data;

	/**
	 * While true, action events and fireModelChanged return at once, so several models can be
	 * swapped without a recalculation after each one.
	 */
	private boolean isUpdating = false;

	public WTA() {
		super(new GridBagLayout());
		GridBagConstraints gc = UIConstants.getGridBagConstraints();
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets.top = gc.insets.right = gc.insets.left = 0;
		gc.insets.bottom = 11;
		gc.weighty = 0;
		gc.weightx = 1;
		gc.gridx = 0;

		// PARAMETER
		{
			JPanel top = new JPanel(new GridBagLayout());
			top.setBorder(new CompoundBorder(new TranslatedTitledBorder("sin.label.WTA-Recommendation"), BorderFactory.createEmptyBorder(11, 0, 0, 11)));
			// JCB

			SineModelPair<?, ?, ?, ?>[] items = new SineModelPair<?, ?, ?, ?>[] {SineModel.LOW_ML, SineModel.MED_ML, SineModel.HIG_ML, SineModel.OUT_ML,
					SineModel.newModifiableInstance()};
			jcb = new WideComboBox<SineModelPair<?, ?, ?, ?>>(items);
			jcb.setActionCommand(JCB);
			jcb.addActionListener(this);
			ListCellRenderer<Object> renderer = new BasicComboBoxRenderer() {

				private static final long serialVersionUID = 8818210835523523360L;

				@Override
				public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					if (isSelected) {
						setBackground(list.getSelectionBackground());
						setForeground(list.getSelectionForeground());
					} else {
						setBackground(list.getBackground());
						setForeground(list.getForeground());
					}
					if (value instanceof SineModelPair<?, ?, ?, ?>) {
						SineModelPair<?, ?, ?, ?> sineModel = (SineModelPair<?, ?, ?, ?>) value;
						// Only the colours change here; the renderer does not stop these entries
						// from being selected.
						if (sineModel.id == 4 || sineModel.equals(SineModel.OUT_ML)) {
							if (!(Config.version().isCommercial())) {
								// shown as disabled in non-commercial versions
								setBackground(list.getBackground());
								setForeground(UIManager.getColor("Label.disabledForeground"));
							}
						}
					}
					setFont(list.getFont());
					setText((value == null) ? "" : value.toString());
					return this;
				}
			};
			jcb.setRenderer(renderer);
			gc.insets.left = 11;
			gc.insets.right = 0;
			top.add(jcb, gc);
			gc = UIConstants.getGridBagConstraints();

			gc.insets.left = 0;

			gc.insets.top = 11;
			gc.insets.bottom = 0;
			gc.insets.right = 12;
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.weightx = 0;
			gc.weighty = 0;
			gc.gridx = 1;
			add(top, gc);
			gc.gridy++;

			sineT = new SineParameter<Temperature, Temperature.Interval>(SineModel.LOW_ML.T);
			sineT.addActionListener(this);
			sineT.setActionCommand(CMD_MODEL);
			add(sineT, gc);
			gc.gridy++;
			sineRH = new SineParameter<Relative.Percent, Percent>(SineModel.LOW_ML.RH);
			sineRH.addActionListener(this);
			sineRH.setActionCommand(CMD_MODEL);
			add(sineRH, gc);
			gc.gridy++;
			gc.weighty = 1;
			gc.fill = GridBagConstraints.VERTICAL;
			add(Box.createGlue(), gc);
		}
		// The plot's two quantities come from the initial LOW_ML means that the editors were just
		// built with.
		plotT = new GenericPlot(sineT.getModel().getMean(), sineRH.getModel().getMean(), new Color(0xb7, 0, 0), new Color(0x2, 0x81, 0x2));
		{
			gc.insets.left = 12;
			gc.gridy = 0;
			gc.gridx = 0;
			gc.gridwidth = 1;
			gc.gridheight = 4;

			gc.weightx = 1d;
			gc.weighty = 1d;
			gc.insets.top = 11;
			gc.insets.bottom = 11;
			gc.fill = GridBagConstraints.BOTH;
			add(plotT, gc);
		}

		// Selecting the first entry runs through actionPerformed, so model can be set and the
		// first curves drawn after every component exists.
		jcb.setSelectedIndex(0);

		setMinimumSize(new Dimension(600, 300));
		Config.addUnitListener(this);
		Translator.addLocaleListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Events raised by setModel calls during a programmatic swap are ignored here.
		if (isUpdating) {return;}
		if (JCB.equals(e.getActionCommand())) {
			@SuppressWarnings("unchecked")
			JComboBox<SineModelPair<?, ?, ?, ?>> jcb = (JComboBox<SineModelPair<?, ?, ?, ?>>) e.getSource();
			int index = jcb.getSelectedIndex();
			if (index != -1) {
				Object item = jcb.getItemAt(index);
				if (item instanceof SineModelPair<?, ?, ?, ?>) {
					@SuppressWarnings("unchecked")
					SineModelPair<Temperature, Temperature.Interval, Percent, Relative.Percent> it = (SineModelPair<Temperature, Interval, Percent, Relative.Percent>) item;

					model = it;
					// Both editors are switched with updating on, so neither fires a recalculation
					// against a half-swapped model; a single recalculation follows.
					setIsUpdating(true);
					sineT.setModel(model.T);
					sineRH.setModel(model.RH);
					setIsUpdating(false);
					fireModelChanged();
				}
				// The combo index itself is stored as the moisture load ID, so the item order in
				// the constructor fixes these IDs.
				if (data != null) {
					data.setMoistureLoadID(index);
				}
			}

			return;
		}
		if (CMD_MODEL.equals(e.getActionCommand())) {
			fireModelChanged();
			return;
		}
	}

	/**
	 * Rebuilds both series from scratch: the native library is given the parameters, a calculation
	 * starts at the beginning of the start year, then it is stepped k times with one temperature
	 * and one RH point read per step.
	 */
	private void fireModelChanged() {
		if (isUpdating) {return;}
		LongBuffer id = LongBuffer.allocate(1);
		DoubleBuffer params = DoubleBuffer.allocate(7);
		// Slot 0 carries the model id; slots 1 to 6 are filled only for the editable model (id 4)
		// and stay zero for the presets, because allocate zero-fills the buffer.
		params.put(0, model.id);

		if (model.id == 4) {
			Calendar wufiCalendar = new WufiCalendar();
			wufiCalendar.setTimeInMillis(model.RH.getDayOfMax().getTime());
			// RH is held in percent but passed as a fraction, so a mean of 55 % becomes 0.55; the
			// amplitude is scaled the same way.
			params.put(1, model.RH.getMean().getValue(SystemUnits.SI).doubleValue() / 100d);
			// A constant curve is passed with amplitude 0, whatever amplitude value the model
			// still holds.
			if (model.RH.isConstant()) {
				params.put(2, 0d);
			} else {
				params.put(2, model.RH.getAmplitude().getValue(SystemUnits.SI).doubleValue() / 100d);
			}
			// The day of the maximum is passed as a day-of-year number from the calendar.
			params.put(3, wufiCalendar.get(DAY_OF_YEAR));

			params.put(4, model.T.getMean().getValue(SystemUnits.SI).doubleValue());

			if (model.T.isConstant()) {
				params.put(5, 0d);
			} else {
				params.put(5, model.T.getAmplitude().getValue(SystemUnits.SI).doubleValue());
			}
			wufiCalendar.setTimeInMillis(model.T.getDayOfMax().getTime());
			params.put(6, wufiCalendar.get(DAY_OF_YEAR));
		}
		// The native call writes the handle of the new climate into id, and every later call uses
		// that handle.
		libWUFIClimate.setClimateDerivated(id, -1, 0, 7, params);
		final long id0 = id.get(0);
		final int startYear = 2004;
		libWUFIClimate.startCalcS(id0, startYear, 1, 1, 0);
		final double[] data = new double[3];
		final SystemUnits unit = Translator.unit();
		final Temperature te = new Temperature("0");
		final Relative.Percent rh = new Relative.Percent("0");

		XYSeriesCollection[] ds = plotT.getDataset();

		for (XYSeriesCollection d : ds) {
			d.removeAllSeries();
		}
		String key1 = sineT.getModel().getMean().getLongName(unit);
		final XYSeries series1 = new GlueXYSeries(key1);
		ds[0].addSeries(series1);
		String key2 = sineRH.getModel().getMean().getLongName(unit);
		final XYSeries series2 = new GlueXYSeries(key2);
		ds[1].addSeries(series2);

		// The sample count follows the plot's preferred width plus 4, capped at 480; a width of
		// 300 gives 304 samples.
		final int k = Math.min(plotT.getPreferredSize().width + 4, 480);
		Calendar cal = new WufiCalendar();
		cal.set(startYear, 0, 1, 0, 0, 0);
		double millis = cal.getTimeInMillis();
		final XYPlot plot = plotT.getChart().getXYPlot();
		// 31536000000 ms is 365 days, so the axis spans exactly one non-leap year from 1 January
		// of the start year.
		Range range = WufiDateAxis.defaultRange(millis, millis + 31536000000d);
		ValueAxis domainAxis = plot.getDomainAxis();
		domainAxis.setRange(range);
		domainAxis.setDefaultAutoRange(range);
		// hours of the year spread over k steps
		double factor = 8760d / (k);
		// With k = 480, each step covers 8760 / 480 = 18.25 hours.
		for (int i = 0; i < k; i++) {
			// Listeners are notified only on every (k/10)-th point, so the chart repaints about
			// ten times rather than once per point.
			boolean notify = i % (k / 10) == 0;
			libWUFIClimate.nextTimeStepS(id0, factor, 0);
			// Slot 1 is read as temperature in SI units and slot 2 as an RH fraction, which is
			// scaled back to percent below.
			libWUFIClimate.getClimateData(id0, data, 0, data, 1, data, 2);
			te.setValue(data[1], SystemUnits.SI);
			series1.add(new XYDataItem(millis, te.getValue(unit).doubleValue()), notify);
			rh.setValue(data[2] * 100d, SystemUnits.SI);
			series2.add(new XYDataItem(millis, rh.getValue(unit).doubleValue()), notify);
			// The time advances by the step length truncated to whole milliseconds; 18.25 hours
			// adds 65,700,000 ms.
			millis += Double.valueOf(factor * 60d * 60d * 1000d).longValue();
		}
		// The handle is finalized once all k steps have been read.
		libWUFIClimate.finalizeClimateS(id0);
		plotT.updateRangeAxis();
	}

	@Override
	public void localeChanged(Locale oldLocale, Locale newLocale) {
		// Recalculation and relayout are queued on the event dispatch thread, which the Swing
		// calls here need.
		SwingUtilities.invokeLater(() -> {
			fireModelChanged();
			jcb.revalidate();
			validate();
		});
	}

	@Override
	public void unitChanged(SystemUnits unit) {
		// Series values are converted to the display unit while they are added, so a unit change
		// needs a full recalculation.
		SwingUtilities.invokeLater(() -> {
			fireModelChanged();
		});
	}

	public void valueChanged() {
		// NOTHING TO CHANGE HERE.

	}

	/**
	 * Steps run in a fixed order: the combo is deselected with updating on so no recalculation
	 * runs, the stored data goes into the editable fifth entry and both editors, and only then is
	 * the stored index selected, which sets model through actionPerformed.
	 */
	public void setData(WTAData wtaData) {
		logger.debug("setData");
		data = wtaData;
		setIsUpdating(true);
		int moistureLoadID = wtaData.getMoistureLoadID();
		jcb.setSelectedIndex(-1);
		SineModelPair<Temperature, Interval, Percent, Relative.Percent> model;
		// Index 4 is the modifiable instance created in the constructor, so stored custom
		// parameters always land there.
		model = (SineModelPair<Temperature, Interval, Percent, Relative.Percent>) jcb.getModel().getElementAt(4);

		SineModelData<Temperature, Temperature.Interval> temperatureData = wtaData.temperatureData;
		model.T.setData(temperatureData);
		sineT.setModel(model.T);

		SineModelData<Relative.Percent, Percent> rhData = wtaData.rhData;
		model.RH.setData(rhData);
		sineRH.setModel(model.RH);
		setIsUpdating(false);

		jcb.setSelectedIndex(moistureLoadID);

		// This recalculates again even if selecting the index already did, so the plot reflects
		// the loaded data in either case.
		fireModelChanged();
	}

	/**
	 * Passing the flag on to both editors keeps their own change events quiet during the same
	 * swap.
	 */
	private void setIsUpdating(boolean isUpdating) {
		this.isUpdating = isUpdating;
		sineT.setIsUpdating(isUpdating);
		sineRH.setIsUpdating(isUpdating);
	}

	@Override
	public void resetGUI() {

	}

}
