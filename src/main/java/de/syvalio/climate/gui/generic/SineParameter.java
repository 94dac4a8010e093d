/*
 * A Swing panel edits a SineModel: its mean, its amplitude, the day of its maximum and a constant
 * flag. The two text fields commit through actionPerformed, on Enter or on focus loss, and the
 * date spinner commits through stateChanged. Each of these writes the value into the model, then
 * re-fires an ActionEvent to the listeners added with addActionListener. That event has this panel
 * as its source and carries the stored action command. setModel copies the model into the widgets.
 * Unit and locale changes re-render the text and rebuild the spinner editor. Callers can set
 * isUpdating to stop widget events from being written back.
 */
package de.syvalio.climate.gui.generic;

import de.syvalio.api.unit.SystemUnits;
import de.syvalio.api.unit.interfaces.UnitListener;
import de.syvalio.climate.config.Config;
import de.syvalio.climate.data.generic.SineModel;
import de.syvalio.climate.gui.laf.UIConstants;
import de.syvalio.gui.FieldBuilder;
import de.syvalio.gui.FormattedNumberField;
import de.syvalio.gui.JTranslatedLabel;
import de.syvalio.gui.JTranslatedSymbolLabel;
import de.syvalio.gui.TranslatedSymbolTitledBorder;
import de.syvalio.gui.translation.LocaleListener;
import de.syvalio.gui.translation.Translator;
import de.syvalio.gui.translation.format.DecimalScientificFormat;
import de.syvalio.unit.helper.GuiUnitValue;
import de.syvalio.util.WufiCalendar;
import de.syvalio.util.spinner.WufiDateSpinnerEditor;
import de.syvalio.util.spinner.WufiSpinner;
import de.syvalio.util.spinner.WufiSpinnerDateModel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

/**
 * E is the type of the mean value and F the type of the amplitude, matching the parameter types of
 * setMean and setAmplitude.
 */
public class SineParameter<E extends GuiUnitValue, F extends GuiUnitValue> extends JPanel implements ActionListener,
		ChangeListener, UnitListener, LocaleListener, FocusListener {
	/**
	 * These commands tell actionPerformed which widget sent an event; the panel's own
	 * actionCommand is a separate value.
	 */
	private static final String		CMD_CONSTANT	= "constant";
	private static final String		CMD_MEAN		= "mean";
	private static final String		CMD_AMPLITUDE	= "amplitude";

	private static final long		serialVersionUID	= 8492354425718591114L;

	private final FormattedNumberField	tfMean;
	private final FormattedNumberField	tfAmplitude;
	/**
	 * The field builder gets this same format, and it is also used to render model values, so the
	 * text written into the fields matches their format.
	 */
	private final NumberFormat		format				= new DecimalScientificFormat();

	private final SpinnerDateModel	dateModel;
	private final JSpinner			dateSpinner;
	private final JLabel				lDayMax;
	private final JLabel				lAmplitude;
	private final JLabel				lMean;
	/**
	 * Package-private, so classes in this package can reach the checkbox directly.
	 */
	final JCheckBox					cbConstant;

	private SineModel<E, F>				model;
	private String					actionCommand;
	/**
	 * While true, actionPerformed and stateChanged return at once, so changing widgets from code
	 * neither writes to the model nor notifies listeners.
	 */
	private boolean					isUpdating			= false;

	SineParameter(final SineModel<E, F> model) {
		super(new GridBagLayout(), true);

		// The titled border takes its symbol from the mean value; the empty border adds 11 pixels
		// at the top and right.
		setBorder(new CompoundBorder(new TranslatedSymbolTitledBorder(model.getMean()), BorderFactory
			.createEmptyBorder(11, 0, 0, 11)));

		GridBagConstraints gc = UIConstants.getGridBagConstraints();
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets.top = 0;
		gc.insets.right = 0;
		gc.insets.left = 5;
		gc.insets.bottom = 5;

		gc.weighty = 0;
		gc.weightx = 0;

		lMean = new JTranslatedSymbolLabel("sin.temperature.MeanValue", model.getMean(), false);
		add(lMean, gc);
		gc.gridx++;
		gc.weightx = 1;

		// Both fields share the format and have this panel as their action and focus listener;
		// only their action commands differ.
		final FieldBuilder<Double> fieldBuilder = FieldBuilder.create().format(format)
			.actionListeners(this).focusListeners(this).adjustMinimumSize();
		tfMean = fieldBuilder.to().actionCommand(CMD_MEAN).build();
		add(tfMean, gc);

		gc.gridx = 0;
		gc.gridy++;
		gc.weightx = 0;

		lAmplitude = new JTranslatedSymbolLabel("sin.temperature.Amplitude", model.getAmplitude(), false);
		add(lAmplitude, gc);
		gc.gridx++;
		gc.weightx = 1;

		tfAmplitude = fieldBuilder.to().actionCommand(CMD_AMPLITUDE).build();
		add(tfAmplitude, gc);

		gc.gridx = 0;
		gc.gridy++;
		gc.weightx = 0;

		lDayMax = new JTranslatedLabel.Colon("sin.rh.DayOfMax");
		add(lDayMax, gc);
		gc.gridx++;
		gc.weightx = 1;

		// A fixed placeholder date; setModel replaces it with the model's day of maximum.
		final Calendar cal = new WufiCalendar();
		cal.set(2004, 0, 1, 0, 0, 0);
		final Date time = cal.getTime();

		// The null bounds leave the spinner unbounded, and each arrow step moves the date by one
		// day.
		dateModel = new WufiSpinnerDateModel(time, null, null, Calendar.DAY_OF_MONTH);
		dateSpinner = new WufiSpinner(dateModel);
		dateSpinner.setEditor(new WufiDateSpinnerEditor(dateSpinner, Translator.translate("dateFormat.spinner.MMM/dd")));
		// Giving the spinner the text field's preferred size keeps the value column even.
		dateSpinner.setPreferredSize(tfMean.getPreferredSize());
		dateSpinner.addChangeListener(this);

		add(dateSpinner, gc);

		cbConstant = new JCheckBox(Translator.translate("sin.user.constant"));
		cbConstant.setActionCommand(CMD_CONSTANT);
		cbConstant.addActionListener(this);

		gc.gridx = 0;
		gc.gridy++;
		gc.weightx = 0;

		add(cbConstant, gc);

		// This runs after the spinner's change listener is added, so setting the date also fires
		// stateChanged, which writes the same date back to the model. No action listeners exist
		// yet at this point.
		setModel(model);

		Config.addUnitListener(this);
		Translator.addLocaleListener(this);
	}

	@Override
	protected void finalize() throws Throwable {
		Config.getInstance().removeUnitListener(this);
		super.finalize();
	}

	/**
	 * Only the amplitude and day-of-maximum rows are hidden for a constant model; the mean row and
	 * the checkbox stay visible.
	 */
	private void fireModelChanged() {
		final boolean visible = !model.isConstant();

		lAmplitude.setVisible(visible);
		tfAmplitude.setVisible(visible);
		lDayMax.setVisible(visible);
		dateSpinner.setVisible(visible);
	}

	/**
	 * The event is built only once and only if a listener exists. Listeners are called from last
	 * to first, and the event keeps the time and modifiers of the triggering event.
	 */
	private void fireActionPerformed(final ActionEvent event) {
		ActionEvent e = null;
		final ActionListener[] listeners = getListeners(ActionListener.class);

		for (int i = listeners.length - 1; i >= 0; i--) {
			if (e == null) {
				e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand, event.getWhen(), event
					.getModifiers());
			}
			listeners[i].actionPerformed(e);
		}
	}

	public SineModel<E, F> getModel() {
		return model;
	}

	private void setEditable(final boolean editable) {
		// The old state is read before any change, so repaint runs only when editability actually
		// flips.
		final boolean oldEnabled = tfMean.isEnabled();

		setActive(tfMean, editable);
		setActive(tfAmplitude, editable);
		setActive(dateSpinner, editable);

		// When read-only, the checkbox is hidden rather than disabled.
		cbConstant.setVisible(editable);

		((JSpinner.DefaultEditor)dateSpinner.getEditor()).getTextField().setEditable(editable);

		// The spinner's arrow buttons are its JButton children; they are toggled one by one here.
		for (final Component child : dateSpinner.getComponents()) {
			if (child instanceof JButton) {
				child.setEnabled(editable);
			}
		}

		if (editable != oldEnabled) {
			repaint();
		}
	}

	/**
	 * Clearing focusable also drops a read-only component from tab traversal.
	 */
	private void setActive(final Component component, final boolean active) {
		component.setFocusable(active);
		component.setEnabled(active);
		if (component instanceof JTextComponent) {
			((JTextComponent)component).setEditable(active);
		}
	}

	public void setModel(final SineModel<E, F> model) {
		this.model = model;

		final SystemUnits unit = Translator.unit();

		// Values are rendered in the current display unit.
		tfMean.setText(model.getMean().getValue(unit, format));
		tfAmplitude.setText(model.getAmplitude().getValue(unit, format));

		dateModel.setValue(model.getDayOfMax());

		cbConstant.setSelected(model.isConstant());

		setEditable(model.isEditable());

		fireModelChanged();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (isUpdating) {
			return;
		}

		if (CMD_CONSTANT.equals(e.getActionCommand())) {
			model.setConstant(cbConstant.isSelected());

			fireModelChanged();
			fireActionPerformed(e);
		}

		else if (CMD_MEAN.equals(e.getActionCommand())) {
			// The model parses the raw text in the current display unit.
			final JTextField tf = (JTextField)e.getSource();
			model.setMean(tf.getText(), Translator.unit());
			fireActionPerformed(e);
		}

		else if (CMD_AMPLITUDE.equals(e.getActionCommand())) {
			final JTextField tf = (JTextField)e.getSource();
			model.setAmplitude(tf.getText(), Translator.unit());
			fireActionPerformed(e);
		}
	}

	public void addActionListener(final ActionListener listener) {
		listenerList.add(ActionListener.class, listener);
	}

	public void removeActionListener(final ActionListener listener) {
		listenerList.remove(ActionListener.class, listener);
	}

	public void setActionCommand(final String actionCommand) {
		this.actionCommand = actionCommand;
	}

	@Override
	public void stateChanged(final ChangeEvent e) {
		if (isUpdating) {
			return;
		}

		// The date is read from the spinner model, not from the event.
		model.setDayOfMax((Date)dateModel.getValue());

		// No ActionEvent triggers this, so the time is taken as now and the modifiers are zero.
		final ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand,
			new Date().getTime(), 0);
		fireActionPerformed(actionEvent);
	}

	void setIsUpdating(final boolean isUpdating) {
		this.isUpdating = isUpdating;
	}

	@Override
	public void unitChanged(final SystemUnits unit) {
		// The unit passed in is used here, not Translator.unit().
		tfMean.setText(model.getMean().getValue(unit, format));
		tfAmplitude.setText(model.getAmplitude().getValue(unit, format));
	}

	public void valueChanged() {}

	@Override
	public void focusGained(final FocusEvent e) {}

	// Commits the typed value when an editable field loses focus
	@Override
	public void focusLost(final FocusEvent event) {
		final Object source = event.getSource();
		if (source instanceof JComponent) {
			final JTextField field = (JTextField)source;
			if (field.isEditable()) {
				// postActionEvent fires the field's listeners with its command, so the value goes
				// through actionPerformed just as it would on Enter.
				field.postActionEvent();
			}
		}
	}

	@Override
	public void localeChanged(Locale oldLocale, Locale newLocale) {
		// The editor is rebuilt so the date pattern follows the new locale; enabled and focusable
		// are then set again from the model.
		dateSpinner.setEditor(new WufiDateSpinnerEditor(dateSpinner, Translator.translate("dateFormat.spinner.MMM/dd")));
		dateSpinner.setEnabled(model.isEditable());
		dateSpinner.setFocusable(model.isEditable());
	}

	public void setMean(final E mean) {
		model.setMean(mean);

		final SystemUnits unit = Translator.unit();
		// setMean renders its argument, while setAmplitude below renders the model's value after
		// the update.
		tfMean.setText(mean.getValue(unit, format));
	}

	public void setAmplitude(final F amplitude) {
		model.setAmplitude(amplitude);

		final SystemUnits unit = Translator.unit();
		tfAmplitude.setText(model.getAmplitude().getValue(unit, format));
	}

	void setDayOfMax(final Date dayOfMax) {
		model.setDayOfMax(dayOfMax);
		// Unless isUpdating is set, this fires stateChanged, which writes the date to the model
		// again and notifies listeners.
		dateSpinner.setValue(dayOfMax);
	}

	void setIsConstantTemp(final boolean isConstantTemp) {
		model.setConstant(isConstantTemp);
		cbConstant.setSelected(isConstantTemp);
		fireModelChanged();
	}

	/**
	 * Same body as setIsConstantTemp: the model, the checkbox and row visibility are all updated.
	 */
	void setIsConstantRH(final boolean isConstantRH) {
		model.setConstant(isConstantRH);
		cbConstant.setSelected(isConstantRH);
		fireModelChanged();
	}
}
