/*
 * Computes and shows a statistical analysis of a weather file in a Swing panel: summary values for
 * temperature, humidity, counter radiation, cloud index, wind and rain, plus a polar chart of
 * driving rain by direction, a polar chart of radiation by orientation, and a colour legend for
 * the radiation chart. analyze either fills everything from analysis data saved on the weather
 * file, or starts an AnalyzeWorker. The worker runs loadData on a background thread, which steps
 * through the climate with the native library and sums into static arrays. The charts are then
 * rebuilt on the event thread, and done() saves the results and closes the climate handle. Unit
 * and locale listeners refresh titles, rain values, legend values and tooltips; unit refreshes run
 * only while the panel is active.
 */
package de.syvalio.climate.gui;

import de.syvalio.api.unit.SystemUnits;
import de.syvalio.api.unit.interfaces.UnitListener;
import de.syvalio.climate.config.Config;
import de.syvalio.climate.data.ClimateLocation;
import de.syvalio.climate.data.DefaultExtendedData;
import de.syvalio.climate.data.ExtendedData;
import de.syvalio.climate.data.GuiUnitValues;
import de.syvalio.climate.data.WeatherAnalysisData;
import de.syvalio.climate.data.WeatherFile;
import de.syvalio.climate.ext.WUFIClimate;
import de.syvalio.climate.gui.laf.UIConstants;
import de.syvalio.ext.libWUFIClimate;
import de.syvalio.gui.JTranslatedLabel;
import de.syvalio.gui.JTranslatedSymbolLabel;
import de.syvalio.gui.TranslatedUnitLabelBuilder;
import de.syvalio.gui.translation.LocaleListener;
import de.syvalio.gui.translation.Translator;
import de.syvalio.unit.CloudIndex;
import de.syvalio.unit.Humidity;
import de.syvalio.unit.Radiation;
import de.syvalio.unit.Rain;
import de.syvalio.unit.Temperature;
import de.syvalio.unit.Wind;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.jetbrains.annotations.NotNull;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTick;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickType;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.PolarItemRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both listeners are registered in the constructor, so any instance receives unit and locale
 * events from then on.
 */
public class WeatherAnalyze extends JPanel implements UnitListener, LocaleListener {
	private static final Logger logger = LoggerFactory.getLogger(WeatherAnalyze.class);
	// params for calculation
	private static final int NUMBER_OF_INCLINATIONS = 7;
	/**
	 * Radial distance between neighbouring inclination rings, so inclination index k sits at
	 * radius k * 15 and the outermost index 6 at 90, which matches the radiation axis range of 0
	 * to 90.
	 */
	private static final double RADIUS_OF_INCLINATION = 15.0d;
	/**
	 * Step between inclinations in radians: PI/2 split into 6 intervals gives PI/12, so indices 0
	 * to 6 run from horizontal (0) to PI/2.
	 */
	private static final double DINCL = Math.PI / 2.0d / (NUMBER_OF_INCLINATIONS-1);
	private static final int NUMBER_OF_AZIMUTH = 16;
	/**
	 * Width of one direction sector in degrees: 360 / 16 = 22.5.
	 */
	private static final double ANGLE_OF_SEGMENT = 360.0d / NUMBER_OF_AZIMUTH;
	/**
	 * The same sector width in radians (PI/8), added to the azimuth after each sector in loadData.
	 */
	private static final double DAZI = 2 * Math.PI / NUMBER_OF_AZIMUTH;
	/**
	 * Radiation sums indexed [azimuth][inclination]. The array is static, so every instance of
	 * this panel shares it. It is cleared by nullifyData, accumulated by loadData and overwritten
	 * from saved data in analyze.
	 */
	private static final double[][] radiation = new double[NUMBER_OF_AZIMUTH][NUMBER_OF_INCLINATIONS];
	/**
	 * Row 0 holds each sector's angle in degrees, and row 1 its rain sum. The two-row layout is
	 * the x/y form that DefaultXYDataset.addSeries takes, so the whole array is passed as the rain
	 * series. It is static and shared like radiation.
	 */
	private static final double[][] rain = new double[2][NUMBER_OF_AZIMUTH];
	/**
	 * Text that the cloud index label is compared against in unitChanged to tell whether it shows
	 * no value.
	 */
	private static final String EMPTY = "____";
	private static final NumberFormat NUMBER_FORMAT = new DecimalFormat("0.#");
	private static final NumberFormat CLOUD_INDEX_NUMBER_FORMAT = new DecimalFormat("0.##");

	static {

		// rain
		for (int i = 0; i < NUMBER_OF_AZIMUTH; i++) {
			// Fills the angle row once: sector i gets i * 22.5, so the angles run 0, 22.5, ...,
			// 337.5. Only row 1 is ever reset or summed.
			rain[0][i] = i * ANGLE_OF_SEGMENT;
		}
	}

	/**
	 * The unit fields below hold their values in SI. The value labels are created from them, and
	 * the tooltips are written from them in the current display unit.
	 */
	private static final long serialVersionUID = -4165297736716216644L;
	private final Temperature meanTemperature = new Temperature("0");
	private final Temperature maxTemperature = new Temperature("0");
	private final Temperature minTemperature = new Temperature("0");
	private final Radiation.Solar.Sum radSum = new Radiation.Solar.Sum("0");
	private final Humidity.Relative.Percent meanHumidity = new Humidity.Relative.Percent("0");
	private final Humidity.Relative.Percent maxHumidity = new Humidity.Relative.Percent("0");
	private final Humidity.Relative.Percent minHumidity = new Humidity.Relative.Percent("0");
	private final Wind.Speed meanWS = new Wind.Speed("0");
	private final Rain.Sum normalRainSum = new Rain.Sum("0");
	private final CloudIndex meanCloudIndex = new CloudIndex("0");


	private final JFreeChart rainChart;
	private final JFreeChart radiationChart;
	private final JFreeChart stackedBarChart;
	private final JTranslatedLabel warningText;

	/**
	 * Largest per-direction rain value, used to size the rain chart's tick unit. It starts at
	 * Integer.MIN_VALUE so the first compared value always replaces it.
	 */
	private double maxRain;
	/**
	 * Unit that the values in rain[1] are currently expressed in. Unit changes convert from this
	 * unit, and done() saves it with the analysis.
	 */
	private SystemUnits rainUnit = SystemUnits.SI;
	private RainPolarItemRenderer rainItemRenderer;
	private WeatherFile weather;


	/**
	 * These labels are never added to the layout. Their text is read as the chart titles, so each
	 * title includes the unit symbol of a summed rain and a summed radiation.
	 */
	private JLabel rainChartTitle = new JTranslatedSymbolLabel("analyze.polarPlot.title.rain.driving.sum", new Rain.Sum("0"), false, false);
	private JLabel radChartTitle = new JTranslatedSymbolLabel("analyze.radiation.sum", new Radiation.Solar.Sum("0"), false, false);
	/**
	 * The most recent analysis worker. analyze and emptyGraphs cancel it before starting over or
	 * clearing.
	 */
	private SwingWorker<Void,Void> worker;
	/**
	 * These four flags record which channels the analysed file provides. loadData sets them from
	 * the library, and analyze sets them from saved data. They decide whether a value or empty is
	 * shown.
	 */
	private boolean fileContainsLWData;
	private boolean fileContainsWindData;
	private boolean fileContainsNormalRainData;
	private boolean fileContainsMeasuredRainData;
	/**
	 * Path of the file whose analysis was last started. analyze skips a file whose path equals it,
	 * and reanalyze and emptyGraphs set it to null to force a new run.
	 */
	private Path weatherPath;
	/**
	 * Number of years the analysis covers, never below 1. Rain, counter radiation and radiation
	 * sums are divided by it to give per-year values.
	 */
	private int years = 1;
	/**
	 * Set by setActive. unitChanged only refreshes while this is true.
	 */
	private boolean active;

	private Color bg = UIManager.getColor("Panel.background");
	private final JLabel lMeanTempValue;
	private final JLabel lMaxTempValue;
	private final JLabel lMinTempValue;
	private final JLabel lCRadSumValue;
	private final JLabel lMeanClInValue;
	private final JLabel lMeanRHValue;
	private final JLabel lMaxRHValue;
	private final JLabel lMinRHValue;
	private final JLabel lMeanWSValue;
	private final JLabel lNormalRainSumValue;
	private final CustomChartPanel radiationLegendPanel;
	/**
	 * Sorted legend entries, one per distinct radiation value in the radiation chart. They are
	 * rebuilt from that chart's dataset on a reload.
	 */
	private final SortedSet<ValueColor> radiationLegendValues = new TreeSet<>();

	/**
	 * Builds the layout: two grids of label/value pairs at the top, the radiation legend, the
	 * radiation chart and the rain chart in a row in the centre, and a hidden warning at the
	 * bottom.
	 */
	public WeatherAnalyze() {
		String string = Translator.translate("warning.climate.fileLength");
		StringBuilder builder = new StringBuilder();
		// With limit -1, trailing empty pieces are kept. Each piece is trimmed and followed by a
		// line break when there is more than one piece: "a\nb" becomes
		// "<html>a<br/>b<br/></html>", while a single line "a" becomes "<html>a</html>".
		String[] split = string.split("\\n", -1);
		builder.append("<html>");
		for (String s : split) {
			builder.append(s.trim());
			if (split.length > 1) {
				builder.append("<br/>");
			}
		}
		builder.append("</html>");
		warningText = new JTranslatedLabel(builder.toString(), UIManager.getIcon("OptionPane.warningIcon"), SwingConstants.LEFT);
		warningText.setForeground(Color.RED);
		warningText.setVisible(false);

		Temperature temperatureLabel = new Temperature("0");
		JLabel labelMeanTemp = new JTranslatedSymbolLabel("analyze.label.temperature.mean", temperatureLabel);
		JLabel labelMaxTemp = new JTranslatedSymbolLabel("analyze.label.temperature.max", temperatureLabel);
		JLabel labelMinTemp = new JTranslatedSymbolLabel("analyze.label.temperature.min", temperatureLabel);
		JLabel labelCRadSum = new JTranslatedSymbolLabel("analyze.counterRadiation.sum", new Radiation.Solar.Sum("0"));
		JLabel labelMeanClIn = new JTranslatedSymbolLabel("analyze.label.cloudIndex.mean", new CloudIndex("0"));
		Humidity.Relative.Percent humidityLabel = new Humidity.Relative.Percent("0");
		JLabel labelMeanRH = new JTranslatedSymbolLabel("analyze.label.rh.mean", humidityLabel);
		JLabel labelMaxRH = new JTranslatedSymbolLabel("analyze.label.rh.max", humidityLabel);
		JLabel labelMinRH = new JTranslatedSymbolLabel("analyze.label.rh.min", humidityLabel);
		JLabel labelMeanWS = new JTranslatedSymbolLabel("analyze.label.windSpeed.mean", new Wind.Speed("0"));
		JLabel labelNormalRainSum = new JTranslatedSymbolLabel("analyze.label.rain.normal.sum", new Rain.Sum("0"));

		// Registered before any label or chart exists. Events that arrive early are posted to the
		// event thread and are ignored until setActive(true).
		Config.addUnitListener(this);
		Translator.addWeakLocaleListener(this);

		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(600, 800));
		setMinimumSize(new Dimension(500, 600));

		// In each grid, column 0 holds the right-aligned caption and column 1 the value. gridy is
		// increased once per row in both constraints so each pair shares a row.
		GridBagConstraints gc1 = UIConstants.getGridBagConstraints();
		gc1.anchor = GridBagConstraints.LINE_END;
		GridBagConstraints gc2 = UIConstants.getGridBagConstraints();
		gc2.anchor = GridBagConstraints.LINE_END;
		gc2.gridx = 1;
		JPanel jPanelMeanTemperatureValues = new JPanel( new GridBagLayout());
		jPanelMeanTemperatureValues.add(labelMeanTemp, gc1);
		meanTemperature.setValue(Translator.EMPTY, SystemUnits.SI);
		lMeanTempValue = TranslatedUnitLabelBuilder.createEmptySwing(meanTemperature, NUMBER_FORMAT);
		jPanelMeanTemperatureValues.add(lMeanTempValue, gc2);

		// A top inset of 5 separates rows within a group. The larger inset of 11 further down
		// starts a new group (radiation and cloud index, or wind and rain).
		gc1.insets.top = 5;
		gc1.gridy++;
		jPanelMeanTemperatureValues.add(labelMaxTemp, gc1);
		gc2.insets.top = 5;
		gc2.gridy++;
		maxTemperature.setValue(Translator.EMPTY, SystemUnits.SI);
		lMaxTempValue = TranslatedUnitLabelBuilder.createEmptySwing(maxTemperature, NUMBER_FORMAT);
		jPanelMeanTemperatureValues.add(lMaxTempValue, gc2);

		gc1.gridy++;
		jPanelMeanTemperatureValues.add(labelMinTemp, gc1);
		gc2.gridy++;
		minTemperature.setValue(Translator.EMPTY, SystemUnits.SI);
		lMinTempValue = TranslatedUnitLabelBuilder.createEmptySwing(minTemperature, NUMBER_FORMAT);
		jPanelMeanTemperatureValues.add(lMinTempValue, gc2);

		gc1.gridy++;
		gc1.insets.top = 11;
		jPanelMeanTemperatureValues.add(labelCRadSum, gc1);
		gc2.insets.top = 11;
		gc2.gridy++;
		radSum.setValue(Translator.EMPTY, SystemUnits.SI);
		lCRadSumValue = TranslatedUnitLabelBuilder.createEmptySwing(radSum, NUMBER_FORMAT);
		jPanelMeanTemperatureValues.add(lCRadSumValue, gc2);

		gc1.insets.top = 5;
		gc1.gridy++;
		jPanelMeanTemperatureValues.add(labelMeanClIn, gc1);
		gc2.insets.top = 5;
		gc2.gridy++;
		lMeanClInValue = TranslatedUnitLabelBuilder.createEmptySwing(meanCloudIndex, CLOUD_INDEX_NUMBER_FORMAT);
		jPanelMeanTemperatureValues.add(lMeanClInValue, gc2);


		// New constraints are taken so the second grid starts again at row 0 with no inset.
		gc1 = UIConstants.getGridBagConstraints();
		gc1.anchor = GridBagConstraints.LINE_END;
		gc2 = UIConstants.getGridBagConstraints();
		gc2.anchor = GridBagConstraints.LINE_END;
		gc2.gridx = 1;
		JPanel jPanelMeanRHValues = new JPanel( new GridBagLayout());
		jPanelMeanRHValues.add(labelMeanRH, gc1);
		meanHumidity.setValue(Translator.EMPTY, SystemUnits.SI);
		lMeanRHValue = TranslatedUnitLabelBuilder.createEmptySwing(meanHumidity, NUMBER_FORMAT);
		jPanelMeanRHValues.add(lMeanRHValue, gc2);

		gc1.insets.top = 5;
		gc1.gridy++;
		jPanelMeanRHValues.add(labelMaxRH, gc1);
		gc2.insets.top = 5;
		gc2.gridy++;
		maxHumidity.setValue(Translator.EMPTY, SystemUnits.SI);
		lMaxRHValue = TranslatedUnitLabelBuilder.createEmptySwing(maxHumidity, NUMBER_FORMAT);
		jPanelMeanRHValues.add(lMaxRHValue, gc2);

		gc1.gridy++;
		jPanelMeanRHValues.add(labelMinRH, gc1);
		gc2.gridy++;
		minHumidity.setValue(Translator.EMPTY, SystemUnits.SI);
		lMinRHValue = TranslatedUnitLabelBuilder.createEmptySwing(minHumidity, NUMBER_FORMAT);
		jPanelMeanRHValues.add(lMinRHValue, gc2);

		gc1.gridy++;
		gc1.insets.top = 11;
		jPanelMeanRHValues.add(labelMeanWS, gc1);
		gc2.insets.top = 11;
		gc2.gridy++;
		meanWS.setValue(Translator.EMPTY, SystemUnits.SI);
		lMeanWSValue = TranslatedUnitLabelBuilder.createEmptySwing(meanWS, NUMBER_FORMAT);
		jPanelMeanRHValues.add(lMeanWSValue, gc2);

		gc1.insets.top = 5;
		gc1.gridy++;
		jPanelMeanRHValues.add(labelNormalRainSum, gc1);
		gc2.insets.top = 5;
		gc2.gridy++;
		normalRainSum.setValue(Translator.EMPTY, SystemUnits.SI);
		lNormalRainSumValue = TranslatedUnitLabelBuilder.createEmptySwing(normalRainSum, NUMBER_FORMAT);
		jPanelMeanRHValues.add(lNormalRainSumValue, gc2);


		JPanel upperPanel = new JPanel();
		upperPanel.setLayout(new GridBagLayout());
		gc1 = UIConstants.getGridBagConstraints();
		gc1.anchor = GridBagConstraints.CENTER;
		upperPanel.add(jPanelMeanTemperatureValues, gc1);
		gc1.gridx++;
		upperPanel.add(jPanelMeanRHValues, gc1);

		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.LINE_AXIS));
		centerPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 20, 0));
		// The stacked bar chart is only used as the radiation colour legend. It gets its dataset
		// in createDataSetAndUpdateRadiationLegend.
		stackedBarChart = ChartFactory.createStackedBarChart(" ", "", "", null, PlotOrientation.VERTICAL, false, false, false);
		stackedBarChart.setBackgroundPaint(bg);
		// Must run before any call to updateRainChart, because createChart assigns the
		// rainItemRenderer field that updateRainChart and loadData use.
		rainChart = createChart(null, true);
		ChartPanel chartPanelRain = createChartPanel(rainChart);
		radiationChart = createChart(null, false);
		ChartPanel chartPanelRadiation = createChartPanel(radiationChart);

		radiationLegendPanel = createAndInitRadiationLegendChart(stackedBarChart);
		radiationLegendPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));

		// the legend follows the height of the radiation chart
		SimpleIntegerProperty radiationHeight = new SimpleIntegerProperty();
		// Copies each new height of the radiation chart panel into the property. The binding below
		// passes it to the legend, whose listener then revalidates and repaints it.
		chartPanelRadiation.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				radiationHeight.set(e.getComponent().getHeight());
			}
		});
		radiationLegendPanel.heightProperty().bind(radiationHeight);
		centerPanel.add(radiationLegendPanel);
		centerPanel.add(wrapCentered(chartPanelRadiation));

		centerPanel.add(wrapCentered(chartPanelRain));

		// Kept hidden until an analysis has produced a legend dataset. nullifyData hides it again.
		radiationLegendPanel.setVisible(false);

		add(upperPanel, BorderLayout.PAGE_START);
		add(centerPanel, BorderLayout.CENTER);
		add(warningText, BorderLayout.PAGE_END);
	}


	/**
	 * Only stores the file. Nothing is computed until analyze is called.
	 */
	public void setWeather(WeatherFile weather){
		this.weather = weather;
	}

	public WeatherFile getCurrentWeather(){
		return weather;
	}

	/**
	 * Runs only for a file that already has an analysis. Clearing weatherPath lets analyze get
	 * past its path check. analyze may still take the saved branch if the file holds data for the
	 * given extended data.
	 */
	public void reanalyze(ExtendedData data){
		if (weather != null && weather.isAnalyzed()) {
			this.weatherPath = null; // setting weatherPath to null so it is reanalyzed
			analyze(data);
		}
	}

	/**
	 * False when no file is set.
	 */
	public boolean isAnalyzed(){
		if(weather != null){
			return weather.isAnalyzed();
		}
		return false;
	}
	/**
	 * Does nothing when no file is set or when this file's path was the last one started.
	 * Otherwise any running worker is cancelled first. Then either saved analysis data for these
	 * extended data is shown directly, or a new background analysis starts.
	 */
	public void analyze(ExtendedData extendedData){
		if(weather != null && !weather.getPath().equals(weatherPath)){
			if(worker != null){
				// was already running and cancel; on the event thread cancel runs done() at once,
				// which waits until the worker has left the climate and the shared arrays
				worker.cancel(true);
				try {
					worker.get(1, TimeUnit.SECONDS); // returns at once for a cancelled worker
				} catch (Exception ignored) {
				}
			}
			// A non-null result is an analysis saved earlier by done() for the same extended data.
			// It is restored without touching the climate library.
			WeatherAnalysisData analysisData = weather.getAnalysisData(extendedData);
			if(analysisData != null){
				// Only row 1 of rain is copied because row 0 holds the fixed sector angles. Each
				// radiation row is copied into the shared array rather than replacing it, because
				// the charts read the static arrays.
				double[][] savedRainData = analysisData.getRain();
				double[][] savedRadiationData = analysisData.getRadiation();
				System.arraycopy(savedRainData[1], 0, rain[1], 0, savedRainData[1].length);
				for (int i = 0; i < savedRadiationData.length; i++) {
					double[] r = savedRadiationData[i];
					System.arraycopy(r, 0, radiation[i], 0, r.length);
				}
				// Tooltips show each value in the current display unit, while the unit fields keep
				// SI.
				SystemUnits unit = Translator.unit();
				// Restored before the charts are built, because createDatasetRadiate divides the
				// saved radiation sums by years.
				years = analysisData.getYears();
				meanTemperature.setValue(analysisData.getMeanTemperature().getValue(SystemUnits.SI),SystemUnits.SI);
				lMeanTempValue.setToolTipText(meanTemperature.getValue(unit, NUMBER_FORMAT));
				maxTemperature.setValue(analysisData.getMaxTemperature().getValue(SystemUnits.SI),SystemUnits.SI);
				lMaxTempValue.setToolTipText(maxTemperature.getValue(unit, NUMBER_FORMAT));
				minTemperature.setValue(analysisData.getMinTemperature().getValue(SystemUnits.SI),SystemUnits.SI);
				lMinTempValue.setToolTipText(minTemperature.getValue(unit, NUMBER_FORMAT));
				// The flags follow the saved data: a value the file lacked was saved empty, and
				// saved rain shows that the file had a rain channel.
				fileContainsLWData = analysisData.getRadSum().siValueProperty().get() != null;
				fileContainsWindData = analysisData.getMeanWS().siValueProperty().get() != null;
				fileContainsNormalRainData = analysisData.getNormalRainSum().siValueProperty().get() != null;
				// Measured rain has no saved flag. Any non-zero direction in the saved rain row
				// counts as having it, so a file whose rain summed to exactly 0 in every direction
				// is treated as having none.
				fileContainsMeasuredRainData = Arrays.stream(savedRainData[1]).anyMatch(r -> r != 0);
				if (fileContainsLWData) {
					radSum.setValue(Double.valueOf(analysisData.getRadSum().getValue(SystemUnits.SI).doubleValue()),SystemUnits.SI);
					lCRadSumValue.setToolTipText(radSum.getValue(unit, NUMBER_FORMAT));
				} else {
					radSum.setValue(Translator.EMPTY, SystemUnits.SI);
					lCRadSumValue.setToolTipText(null);
				}
				// A saved mean cloud index of exactly 0 is shown as empty with no tooltip.
				if(analysisData.getMeanCloudIndex().getValue(SystemUnits.SI).doubleValue() == 0){
					meanCloudIndex.setValue(Translator.EMPTY, SystemUnits.SI);
					lMeanClInValue.setToolTipText(null);
				} else {
					meanCloudIndex.setValue(analysisData.getMeanCloudIndex().getValue(SystemUnits.SI),SystemUnits.SI);
					lMeanClInValue.setToolTipText(meanCloudIndex.getValue(unit, CLOUD_INDEX_NUMBER_FORMAT));
				}
				meanHumidity.setValue(analysisData.getMeanHumidity().getValue(SystemUnits.SI),SystemUnits.SI);
				lMeanRHValue.setToolTipText(meanHumidity.getValue(unit, NUMBER_FORMAT));
				maxHumidity.setValue(analysisData.getMaxHumidity().getValue(SystemUnits.SI),SystemUnits.SI);
				lMaxRHValue.setToolTipText(maxHumidity.getValue(unit, NUMBER_FORMAT));
				minHumidity.setValue(analysisData.getMinHumidity().getValue(SystemUnits.SI),SystemUnits.SI);
				lMinRHValue.setToolTipText(minHumidity.getValue(unit, NUMBER_FORMAT));
				if (fileContainsWindData){
					meanWS.setValue(analysisData.getMeanWS().getValue(SystemUnits.SI),SystemUnits.SI);
					lMeanWSValue.setToolTipText(meanWS.getValue(unit, NUMBER_FORMAT));
				}else {
					meanWS.setValue(Translator.EMPTY, SystemUnits.SI);
					lMeanWSValue.setToolTipText(null);
				}
				if (fileContainsNormalRainData){
					normalRainSum.setValue(Double.valueOf(analysisData.getNormalRainSum().getValue(SystemUnits.SI).doubleValue()),SystemUnits.SI);
					lNormalRainSumValue.setToolTipText(normalRainSum.getValue(unit, NUMBER_FORMAT));
				} else {
					normalRainSum.setValue(Translator.EMPTY, SystemUnits.SI);
					lNormalRainSumValue.setToolTipText(null);
				}

				// update Graphs
				updateRainChart(true, analysisData.getSavedRainUnit());

				// Saved rain is already per year and in the saved rain unit, so the call just
				// above converts it to the current unit without dividing again. Saved radiation is
				// still a sum over all years, and createDatasetRadiate divides it.
				WUFIPolarPlot wufiPolarPlot = (WUFIPolarPlot) radiationChart.getPlot();
				wufiPolarPlot.setDataset(createDatasetRadiate());

				createDataSetAndUpdateRadiationLegend(true);
				radiationLegendPanel.setVisible(true);

				setCursor(Cursor.getDefaultCursor());

			} else {
				// Recorded before the worker starts, so a second analyze call for the same file
				// while the worker runs does nothing.
				weatherPath = weather.getPath();
				ClimateLocation location = weather.getLocation();
				// The location has to know the selected file before isValid is asked and before
				// loadData reads its geo data.
				location.setSelectedWeather(weather);
				if(location.isValid()){
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					try {
						WUFIClimate climate = new WUFIClimate(weather, extendedData);
						// Clears the shared arrays and the shown values before the worker starts
						// summing, so the new sums start from zero and no old figures stay
						// visible.
						nullifyData();
						// The climate handle now belongs to the worker. done() closes it whether
						// the run finished or was cancelled. If creating the climate throws, no
						// worker starts and the exception is only logged.
						worker = new AnalyzeWorker(this, climate, extendedData);
						worker.execute();

						repaint();
					} catch (Exception ex) {
						logger.warn(ex.getLocalizedMessage(), ex);
					}
				}
			}
		}
	}

	// clear all data so that no old values are shown
	private void nullifyData(){
		// Resets only row 1 of rain, because row 0 keeps the constant angles.
		for (int i = 0; i < NUMBER_OF_AZIMUTH; i++){
			rain[1][i] = 0;
			for (int j = 0; j < NUMBER_OF_INCLINATIONS; j++) {
				radiation[i][j] = 0;
			}
		}
		meanTemperature.setValue(Translator.EMPTY, SystemUnits.SI);
		maxTemperature.setValue(Translator.EMPTY, SystemUnits.SI);
		minTemperature.setValue(Translator.EMPTY, SystemUnits.SI);
		radSum.setValue(Translator.EMPTY, SystemUnits.SI);
		meanCloudIndex.setValue(Translator.EMPTY, SystemUnits.SI);
		meanHumidity.setValue(Translator.EMPTY, SystemUnits.SI);
		maxHumidity.setValue(Translator.EMPTY, SystemUnits.SI);
		minHumidity.setValue(Translator.EMPTY, SystemUnits.SI);
		meanWS.setValue(Translator.EMPTY, SystemUnits.SI);
		normalRainSum.setValue(Translator.EMPTY, SystemUnits.SI);
		lMeanTempValue.setToolTipText(null);
		lMaxTempValue.setToolTipText(null);
		lMinTempValue.setToolTipText(null);
		lCRadSumValue.setToolTipText(null);
		lMeanClInValue.setToolTipText(null);
		lMeanRHValue.setToolTipText(null);
		lMaxRHValue.setToolTipText(null);
		lMinRHValue.setToolTipText(null);
		lMeanWSValue.setToolTipText(null);
		lNormalRainSumValue.setToolTipText(null);

		// Removing the datasets empties both polar charts and the legend until new data arrive.
		radiationLegendPanel.setVisible(false);
		WUFIPolarPlot rainPlot = (WUFIPolarPlot) rainChart.getPlot();
		rainPlot.setDataset(null);

		WUFIPolarPlot radiationPlot = (WUFIPolarPlot) radiationChart.getPlot();
		radiationPlot.setDataset(null);


		CategoryPlot plot = (CategoryPlot) stackedBarChart.getPlot();
		plot.setDataset(null);

		// Emptied so that a later legend refresh without reload cannot show entries from the
		// previous file.
		radiationLegendValues.clear();
	}

	/**
	 * Returns whether the library reports the given channel as present for the climate with this
	 * id.
	 */
	private boolean getInfo(long id, int channel) {
		boolean available;

		// Channels below 34 are queried through channelAvailable, which writes 1 into res[0] when
		// the channel exists. Higher channels carry their availability as a value, and a value
		// whose integer part is 1 counts as available.
		if (channel < 34) {
			  int [] res = {0};
			  libWUFIClimate.channelAvailable(id, channel, res, 0);
			  available=res[0]==1;
		} else { // channels without ChannelAvail
			  double [] res = {0};
			  libWUFIClimate.getValue(id, channel, res, 0);
			  available=Double.valueOf(res[0]).intValue()==1;
		}
		return  available;
	}

	/**
	 * Runs on the worker thread. It walks every time step of the climate, accumulating radiation
	 * for each of the 16 x 7 orientations, per-direction rain, counter radiation, normal rain,
	 * cloud index, wind, temperature and humidity. It then writes means, extremes and per-year
	 * sums into the unit fields and tooltips. Returning early on cancellation leaves the fields as
	 * nullifyData cleared them.
	 */
	private void loadData(SwingWorker worker, WUFIClimate climate) {
		SystemUnits unit = Translator.unit();
		double sumNormalRain = 0;
		double sumRH = 0;
		double sumTA = 0;
		double sumCloudIndex = 0;
		double sumWindSpeed = 0;
		double dataCount = 0;
		int counter = 0;
		if (climate == null )
			return;

		// All later library calls address the climate by this id, and the calls must come in
		// order: start the calculation, set the geo data, take the first step, then one step per
		// time step.
		long id = climate.getID();

		libWUFIClimate.startCalcS(id, 2004, 1, 1,  0.0d);
		ClimateLocation location = weather.getLocation();

		libWUFIClimate.setGeoData(id, location.getLongitude(), location.getLatitude(), location.getTimeZone(), location.getAltitude());

		libWUFIClimate.nextTimeStepS(id, 0.0d, 0);

		// Example of the years calculation that follows: 8760 steps give 1 year, 8761 give
		// ceil(1.0001) = 2, and 0 steps still give 1 because of Math.max.
		int nTimeSteps = climate.getNTimeSteps();
		years = ((Double) Math.max(1, Math.ceil(nTimeSteps / 8760d))).intValue();
		double timeStepSize = climate.getTimeStepSize();
		double counterRad = 0;
		double[] res = new double[12];

		// Extremes start at the opposite end of the int range so the first time step always
		// replaces them.
		double maxRH = Integer.MIN_VALUE;
		double minRH = Integer.MAX_VALUE;
		double maxTA = Integer.MIN_VALUE;
		double minTA = Integer.MAX_VALUE;
		maxRain = Integer.MIN_VALUE;
		// The availability flags are read once before the loop, because they decide what is summed
		// inside it.
		fileContainsLWData = getInfo(id, 136);
		fileContainsWindData = getInfo(id, 147);
		fileContainsNormalRainData = getInfo(id, 19);
		fileContainsMeasuredRainData = getInfo(id, 20);

		// With zero time steps, dataCount stays 0 and the means below come out as NaN, since 0.0 /
		// 0.0 is NaN for doubles.
		for (int curStep = 0; curStep < nTimeSteps; curStep++) {
			if (worker.isCancelled()) return;

			// Inclination index k gives the angle k * PI/12. The azimuth restarts at 0 for every
			// inclination and grows by PI/8 per sector, so each time step queries all 7 x 16 = 112
			// orientations.
			for (int incStep = 0; incStep < NUMBER_OF_INCLINATIONS; incStep++) {
				double inc = incStep * DINCL;
				double azi = 0.0d;
				for (int aziStep = 0; aziStep < NUMBER_OF_AZIMUTH; aziStep++) {
				// Cancellation is checked for each orientation as well as each step, so a cancel
				// stops within one library call rather than one whole time step.
				if (worker.isCancelled()) return;
						// Fills res[0] to res[11] for the current orientation. Only indices 0 to 6
						// are read below, and the same array is reused for the single-value calls
						// that follow.
						libWUFIClimate.getOrientedClimateData(id, 2, azi, inc, 0.0d, 0.2d,
												res, 0,
												res, 1,
												res, 2,
												res, 3,
												res, 4,
												res, 5,
												res, 6,
												res, 7,
												res, 8,
												res, 9,
												res, 10,
												res, 11);
						radiation[aziStep][incStep] += res[0] +  // diffuse
								res[1] + // direct
								res[2];  // global

					// Rain and the once-per-step sums use only the horizontal inclination, so each
					// direction's rain is added once per time step, not once per inclination.
					if (incStep == 0) { // only for the horizontal surface
						rain[1][aziStep] += res[6];
						if (maxRain < rain[1][aziStep])
							maxRain = rain[1][aziStep];
						// Counter radiation and normal rain do not depend on direction, so they
						// are taken only in the first sector.
						if ((aziStep == 0)) { // only once
							if (fileContainsLWData){
								counterRad += res[3] + // load countarradiation
										res[4] + 		// load direct cR
										res[5]; 		// load diffusive cR
							}
							if(fileContainsNormalRainData) {
								// This writes the channel value into res[6] after the rain of
								// sector 0 has already been added. The next orientation query
								// refills res[6] before it is read again. The value is summed only
								// when the call returns 0.
								if (libWUFIClimate.getValue(id, 19, res, 6) == 0)
									sumNormalRain += res[6];
							}
						}
					}
					azi += DAZI;
				}
			}

			// Counts completed time steps and divides every mean below.
			dataCount += 1;

			// Cloud index and wind speed are summed only for steps where the library returns 0.
			// The means still divide by all steps.
			if (libWUFIClimate.getValue(id, 26, res, 0) == 0)
				sumCloudIndex = sumCloudIndex + res[0];

			if (libWUFIClimate.getValue(id, 22, res, 0) == 0)
				sumWindSpeed = sumWindSpeed + res[0];

			// Fills res[0] to res[2]. The temperature sum uses res[1] and the humidity sum uses
			// res[2].
			libWUFIClimate.getClimateData(id, res, 0, res, 1, res, 2);
			sumRH = sumRH + res[2];
			sumTA = sumTA + res[1];

			/* Computation of needed statistics*/
			if (res[2] < minRH)
				minRH = res[2];

			if (res[2] > maxRH)
				maxRH = res[2];

			if (res[1] < minTA)
				minTA = res[1];

			if (res[1] > maxTA)
				maxTA = res[1];
			// Advances the climate by one step size. It must come last in the loop so the next
			// iteration reads the next step.
			libWUFIClimate.nextTimeStepS(id, timeStepSize, 0);
		}

		// Sized from the raw multi-year sums. updateRainChart sets the tick unit again from
		// per-year values in the display unit once the charts are rebuilt.
		rainItemRenderer.setCalculatedTickUnit(maxRain, unit);

		/* means and unit scaling */
		double meanRH = sumRH / dataCount;
		double meanTA = sumTA / dataCount;
		double meanCloudIndex = sumCloudIndex / dataCount;
		double meanWindSpeed = sumWindSpeed / dataCount;

		// Humidity values are multiplied by 100 for display. For example, a mean of 0.72 becomes
		// 72.
		meanRH = meanRH * 100.0d;
		maxRH = maxRH * 100.0d;
		minRH = minRH * 100.0d;
		// The counter radiation sum is divided by 1000 here and by years below. For example,
		// 4,200,000 over 2 years becomes 4200 and then 2100.
		counterRad = counterRad / 1000.0d;

		// labels
		meanTemperature.setValue(meanTA,SystemUnits.SI);
		lMeanTempValue.setToolTipText(meanTemperature.getValue(unit, NUMBER_FORMAT));
		maxTemperature.setValue(maxTA,SystemUnits.SI);
		lMaxTempValue.setToolTipText(maxTemperature.getValue(unit, NUMBER_FORMAT));
		minTemperature.setValue(minTA,SystemUnits.SI);
		lMinTempValue.setToolTipText(minTemperature.getValue(unit, NUMBER_FORMAT));
		if(fileContainsLWData){
			// Stored in SI like all unit fields. The label and tooltip follow the display unit.
			radSum.setValue(counterRad / years,SystemUnits.SI);
			lCRadSumValue.setToolTipText(radSum.getValue(unit, NUMBER_FORMAT));
		} else {
			radSum.setValue(Translator.EMPTY, SystemUnits.SI);
			lCRadSumValue.setToolTipText(null);
		}
		// Asks the cloud index channel once more after the loop. The mean is shown only if this
		// final call returns 0.
		if(libWUFIClimate.getValue(id, 26, res,0) == 0){
			this.meanCloudIndex.setValue(meanCloudIndex,SystemUnits.SI);
			lMeanClInValue.setToolTipText(this.meanCloudIndex.getValue(unit,CLOUD_INDEX_NUMBER_FORMAT));
		} else {
			this.meanCloudIndex.setValue(Translator.EMPTY, SystemUnits.SI);
			lMeanClInValue.setToolTipText(null);
		}
		meanHumidity.setValue(meanRH,SystemUnits.SI);
		lMeanRHValue.setToolTipText(meanHumidity.getValue(unit, NUMBER_FORMAT));
		maxHumidity.setValue(maxRH, SystemUnits.SI);
		lMaxRHValue.setToolTipText(maxHumidity.getValue(unit, NUMBER_FORMAT));
		minHumidity.setValue(minRH, SystemUnits.SI);
		lMinRHValue.setToolTipText(minHumidity.getValue(unit, NUMBER_FORMAT));

		if (fileContainsWindData){
			meanWS.setValue(meanWindSpeed, SystemUnits.SI);
			lMeanWSValue.setToolTipText(meanWS.getValue(unit, NUMBER_FORMAT));
		} else {
			meanWS.setValue(Translator.EMPTY, SystemUnits.SI);
			lMeanWSValue.setToolTipText(null);
		}
		if(fileContainsNormalRainData){
			// Normal rain is shown as a per-year sum. For example, 1400 summed over 2 years shows
			// 700.
			normalRainSum.setValue(sumNormalRain / years, SystemUnits.SI);
			lNormalRainSumValue.setToolTipText(normalRainSum.getValue(unit, NUMBER_FORMAT));
		} else {
			normalRainSum.setValue(Translator.EMPTY, SystemUnits.SI);
			lNormalRainSumValue.setToolTipText(null);
		}

	}


	/**
	 * Builds the rain chart's dataset. It contains one series made from the whole rain array when
	 * the file has normal or measured rain and the direction values add up to more than 0.01.
	 * Otherwise the dataset is empty and the chart shows nothing.
	 */
	private XYDataset createDatasetRain() {
		DefaultXYDataset dataset = new DefaultXYDataset();
		double allRain = 0;
		if(fileContainsNormalRainData || fileContainsMeasuredRainData) {
			for (int i = 0; i < NUMBER_OF_AZIMUTH; i++) {
				allRain = allRain + Math.abs(rain[1][i]); // sum of absolute values
			}
			if (allRain > 0.01) {
				// The series key is the translated chart title, and rain row 0 and row 1 become
				// the x and y values.
				dataset.addSeries(Translator.translate("analyze.polarPlot.title.rain.driving.sum"), rain);
			}
		}
		return dataset;
	}

	/**
	 * Builds one series per non-zero orientation cell, which the radiation renderer draws as a
	 * coloured ring segment. Each series has two items: the position (direction angle, ring
	 * radius) and then the per-year radiation value stored as the x value of item 1, which the
	 * legend reads back.
	 */
	private XYDataset createDatasetRadiate(){
		int idx;
		double val;
		int k = 0;
		int key = 0;
		// for each segment a series
		XYSeriesCollection dataset = new XYSeriesCollection();

		// The offset of -3 sectors is -67.5 degrees. Sector idx is drawn at 180 - (-67.5 + 22.5 *
		// idx), so idx 0 is at 247.5, idx 1 at 225, and so on.
		double OFFSET = -3 * ANGLE_OF_SEGMENT;

		for (idx = 0; idx < NUMBER_OF_AZIMUTH; idx++) {
			// The rings run from the outermost inclination down to 0, and key numbering follows
			// the same order.
			for (k = NUMBER_OF_INCLINATIONS-1; k >= 0; k--){
				// The radius is placed half a ring outward, except for the last ring: k = 0 gives
				// 0.5 * 15 = 7.5, k = 5 gives 82.5, and k = 6 gives 6 * 15 = 90, the top of the
				// axis range.
				double incp = Math.min(k + 0.5, NUMBER_OF_INCLINATIONS - 1d); // clamped to the last inclination
				// autoSort is false, so the two items keep their order. The legend depends on the
				// value being item 1.
				XYSeries series1 = new XYSeries(idx + " " + (k * RADIUS_OF_INCLINATION), false);
				double azimuth = (180d - (OFFSET + ANGLE_OF_SEGMENT * idx));
				series1.add(azimuth, incp * RADIUS_OF_INCLINATION);
				if (radiation[idx][k] != 0.0){
					// Per-year radiation divided by 1000. For example, a sum of 3,000,000 over 2
					// years gives 1500.
					val = (radiation[idx][k] * 0.001)/ years;
					series1.add(val, 0.0d); // radiation value, read back for the legend
					// The key replaces the text name with a running number. This number is idx * 7
					// + (6 - k) whether or not earlier cells were empty, so each cell keeps the
					// same key: idx 2, k 4 gives 16.
					series1.setKey(key);
					dataset.addSeries(series1);
				}
				key++;
			}
		}
		return dataset;
	}
	/**
	 * Both polar charts use WUFIPolarPlot, which the rest of this class casts getPlot() to.
	 */
	private PolarPlot createPlot(XYDataset dataset, PolarItemRenderer renderer) {

		ValueAxis radiusAxis = new NumberAxis();
		radiusAxis.setTickLabelsVisible(true);

		return new WUFIPolarPlot(dataset,
				radiusAxis, renderer);
	}

	/**
	 * Builds one of the two polar charts. The rain chart gets a RainPolarItemRenderer stored in
	 * rainItemRenderer. The radiation chart gets a RadiationPolarItemRenderer that knows the
	 * sector angle and ring count.
	 */
	private JFreeChart createChart(XYDataset xyDataset, boolean rainPlot) {
		SystemUnits unit = Translator.unit();
		PolarPlot polarPlot;
		if(rainPlot) {
			rainItemRenderer = new RainPolarItemRenderer(maxRain, unit);
			polarPlot = createPlot(xyDataset, rainItemRenderer);
		} else {
			polarPlot = createPlot(xyDataset, new RadiationPolarItemRenderer(ANGLE_OF_SEGMENT, NUMBER_OF_INCLINATIONS));
		}
		polarPlot.setRadiusGridlineStroke(new BasicStroke(1.0f));

		ValueAxis axis = polarPlot.getAxis();
		axis.setTickLabelsVisible(true);
		if(rainPlot) {
			rainItemRenderer.setSeriesPaint(0, Color.blue);
			rainItemRenderer.setSeriesStroke(0, new BasicStroke(3.0f));
			axis.setUpperMargin(0.05);

		} else {
			axis.setTickMarkStroke(new BasicStroke(2.0f));
			axis.setTickMarkPaint(Color.BLACK);
			axis.setVisible(true);

			// Fixes the radial axis at 0 to 90 to match the radii createDatasetRadiate produces,
			// so the rings do not rescale with the data.
			axis.setRange(0,90);
			axis.setMinorTickCount(0);
		}

		Font titleFont = new Font(Config.getFontNameForLanguage(), Font.BOLD, 14);
		// The titles come from the hidden symbol labels, so they carry the translated text with
		// its unit symbol.
		String title = rainPlot ? rainChartTitle.getText() : radChartTitle.getText();
		JFreeChart chart = new JFreeChart(title, titleFont, polarPlot, false);
		chart.setBorderVisible(false);
		chart.getPlot().setInsets(new RectangleInsets(0.0d, 0.0, 0.0, 0.0));
		return chart;
	}

	/**
	 * Wraps a chart in a panel that stays square. Its preferred size is the smaller of the
	 * parent's height and width: a 600 x 400 parent gives 400 x 400. The maximum draw size is set
	 * to the same so the chart is drawn at that size. Zoom and the popup menu are switched off.
	 */
	private ChartPanel createChartPanel(JFreeChart chart) {
		ChartPanel chartPanel = new ChartPanel(chart) {
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getPreferredSize() {
				// Uses the parent's current size, so the square follows the wrapping panel set up
				// by wrapCentered.
				Dimension d = getParent().getSize();
				int size = Math.min(d.height, d.width);
				setMaximumDrawWidth(size);
				setMaximumDrawHeight(size);
				return new Dimension(size, size);
			}
		};
		chartPanel.setMinimumDrawHeight(100);
		chartPanel.setMinimumDrawWidth(100);
		chartPanel.setMouseZoomable(false);
		chartPanel.setPopupMenu(null);
		return chartPanel;
	}


	/**
	 * A GridBagLayout with a single centred cell gives the chart panel its preferred square size
	 * in the middle of whatever space the wrapper receives.
	 */
	private static JPanel wrapCentered(JPanel panel){
		JPanel parent = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		parent.add(panel, gbc);
		return parent;
	}


	/**
	 * Sets up the stacked bar chart as a thin vertical colour scale. Bars have no gaps, the
	 * background matches the panel, and a CustomNumberAxis on the right labels values from the
	 * lowest to the highest legend value.
	 */
	private  CustomChartPanel createAndInitRadiationLegendChart(JFreeChart stackedBarChart) {
		CustomChartPanel chartPanel = new CustomChartPanel(stackedBarChart);
		chartPanel.setBackground(getBackground());
		chartPanel.setPopupMenu(null);
		chartPanel.setDomainZoomable(false);
		chartPanel.setRangeZoomable(false);
		CategoryPlot plot = (CategoryPlot) stackedBarChart.getPlot();

		StackedBarRenderer renderer = (StackedBarRenderer) plot.getRenderer();
		renderer.setDefaultItemLabelsVisible(true);
		renderer.setBarPainter(new StandardBarPainter());
		renderer.setDrawBarOutline(true);
		// A maximum bar width of 1 lets the single category use the full plot width. The zero
		// margins below remove space on both sides.
		renderer.setMaximumBarWidth(1d);
		plot.setRangeGridlinesVisible(false);
		plot.setAxisOffset(new RectangleInsets(0,0,0,0));
		plot.setBackgroundPaint(bg);
		plot.setOutlinePaint(bg);
		plot.setOutlineVisible(false);

		// For the vertical orientation this places the value axis on the right of the colour bar.
		plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_RIGHT);

		CustomNumberAxis rangeAxis = new CustomNumberAxis();
		plot.setRangeAxis(rangeAxis);
		Font tickLabelFont = new Font(Config.getFontNameForLanguage(), Font.PLAIN, 10);
		rangeAxis.setTickLabelFont(tickLabelFont);
		CategoryAxis domainAxis = plot.getDomainAxis();
		domainAxis.setLowerMargin(0);
		domainAxis.setCategoryMargin(0);
		domainAxis.setUpperMargin(0);
		domainAxis.setAxisLineVisible(false);
		domainAxis.setTickMarksVisible(false);

		return chartPanel;
	}

	/**
	 * Custom ChartPanel for use in the JPanel with fixed size
	 */
	private static class CustomChartPanel extends ChartPanel {


		private static final long serialVersionUID = 4517487975128048584L;
		/**
		 * Upper limit for the legend width in pixels.
		 */
		private static final int MAX_WIDTH = 70;
		private final JFreeChart chart;
		private final IntegerProperty heightProperty = new SimpleIntegerProperty();

		/**
		 * The height is not computed here. It comes from heightProperty, which the constructor
		 * binds to the radiation chart panel's height.
		 */
		public CustomChartPanel(JFreeChart chart) {
			super(chart);
			this.chart = chart;

			setMinimumDrawWidth(30);

			// A change of the bound height makes Swing ask for the preferred size again and
			// redraw.
			heightProperty.addListener((observable, oldValue, newValue) -> {
				revalidate();
				repaint();
			});
		}

		public IntegerProperty heightProperty(){
			return heightProperty;
		}

		@Override
		public void restoreAutoDomainBounds() {
			super.restoreAutoDomainBounds();
			XYPlot plot = (XYPlot) chart.getPlot();
			ValueAxis domainAxis = plot.getDomainAxis();
			domainAxis.setRange(domainAxis.getDefaultAutoRange());
		}

		/**
		 * The width is the smaller of 70 and the parent's width. The height is the bound
		 * property's value, and the minimum and maximum draw heights are set to it so the chart is
		 * drawn at exactly that height. A height of 0 is returned while the property has not yet
		 * received a resize.
		 */
		@Override
		public Dimension getPreferredSize() {
			int height = heightProperty.get();
			Dimension d = getParent().getSize();
			// max 70
			int width = Math.min(MAX_WIDTH, d.width);
			setMaximumDrawWidth(width);
			setMinimumDrawHeight(height);
			setMaximumDrawHeight(height);
			return new Dimension(width, height);
		}

		@Override
		public Dimension getMaximumSize() {
			return getPreferredSize();
		}
	}

	/**
	 * Fills the legend bar chart from the radiation chart. With reload, the entries and their
	 * colours are rebuilt from the current radiation dataset. Without reload, the existing entries
	 * and series paints are kept, and only their values are read again in the current unit. When
	 * the radiation chart has no series, the legend is given an empty dataset.
	 */
	private void createDataSetAndUpdateRadiationLegend(boolean reload) {
		DefaultCategoryDataset dataSet = new DefaultCategoryDataset();

		XYDataset radiationDataSet = ((PolarPlot)radiationChart.getPlot()).getDataset();
		if(radiationDataSet != null && radiationDataSet.getSeriesCount() > 0) {
			if(reload) {
				radiationLegendValues.clear();
				int seriesCount = radiationDataSet.getSeriesCount();
				for (int i = 0; i < seriesCount; i++) {
					// Item 1 of each series holds the per-year radiation value (see
					// createDatasetRadiate). The colour is the one the radiation renderer uses for
					// that value.
					double xValue = radiationDataSet.getXValue(i, 1);
					Color color = RadiationPolarItemRenderer.getColor(xValue);
					radiationLegendValues.add(new ValueColor(xValue, color));
				}
			}
			// workaround if only one color shall be used, we add an artificial second with nearly the same color
			if(radiationLegendValues.size() == 1) {
				// A range from one value to itself would be empty. An extra entry a tiny step
				// above gives the axis and bars a non-zero span, and CustomNumberAxis switches to
				// one tick for it.
				double xValue = radiationLegendValues.first().value + 0.00000001d;
				radiationLegendValues.add(new ValueColor(xValue, RadiationPolarItemRenderer.getColor(xValue)));
			}

			CategoryPlot plot = (CategoryPlot) stackedBarChart.getPlot();
			ValueAxis rangeAxis = plot.getRangeAxis();
			StackedBarRenderer renderer = (StackedBarRenderer) plot.getRenderer();
			// Bounds are in the current display unit, because ValueColor.getValue converts from
			// SI.
			rangeAxis.setRange(radiationLegendValues.first().getValue(), radiationLegendValues.last().getValue());

			// Each entry adds the difference from the previous value, so the stacked tops land on
			// the entry values. For entries 2, 5 and 9 the bars are 2, 3 and 4, and they stack to
			// 2, 5 and 9. The first bar lies below the axis start, so the visible bands are 2 to 5
			// in the colour of 5 and 5 to 9 in the colour of 9.
			double old = 0;
			for (ValueColor val : radiationLegendValues) {
				// The entry itself is the row key, so series i is the i-th entry in sorted order.
				// The paints set below depend on that order.
				dataSet.addValue(val.getValue() - old, val, "");
				old = val.getValue();
			}

			int i = 0;
			if(reload) {
				for (ValueColor val : radiationLegendValues) {
					Color color = val.getColor();
					renderer.setSeriesPaint(i, color);
					renderer.setSeriesOutlinePaint(i, color);
					i++;
				}
			}
		}
		CategoryPlot categoryPlot = (CategoryPlot) stackedBarChart.getPlot();
		categoryPlot.setDataset(dataSet);
	}

	/**
	 * A legend entry: a radiation value in SI with its colour. The TreeSet orders and
	 * de-duplicates entries by compareTo, which compares only the value, so two series with the
	 * same value give one entry.
	 */
	private static class ValueColor implements Comparable<ValueColor> {
		final double value;


		final Color color;
		/**
		 * Holds the value as a unit quantity so getValue can return it in whatever unit is current
		 * when asked.
		 */
		Radiation.Solar.Sum radiationSum = new Radiation.Solar.Sum("0");

		public ValueColor(double value, Color color) {
			this.value = value;
			radiationSum.setValue(Double.valueOf(value), SystemUnits.SI);
			this.color = color;
		}

		/**
		 * Converted on each call, so a unit change is picked up without rebuilding the entries.
		 */
		public double getValue() {
			return radiationSum.getValue(Translator.unit()).doubleValue();
		}


		public Color getColor() {
			return color;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof ValueColor)) return false;
			ValueColor that = (ValueColor) o;
			return Double.compare(that.value, value) == 0 && Objects.equals(color, that.color);
		}

		@Override
		public int hashCode() {
			return Objects.hash(value, color);
		}

		/**
		 * Sorting uses the SI value, which keeps the same order whichever display unit getValue
		 * returns.
		 */
		@Override
		public int compareTo(@NotNull WeatherAnalyze.ValueColor o) {
			return Double.compare(this.value, o.value);
		}
	}

	/**
	 * Custom Number Axis whose ticks run exactly from the lower to the upper bound.
	 *
	 * It also fixes the ticks if min = max since the default scaling does not work in the legend chart
	 */
	private static class CustomNumberAxis extends NumberAxis {
		private static final long serialVersionUID = 1528601715755188505L;

		/**
		 * Spans below this count as one value. The check in refreshTicksVertical uses 1.01e-08 so
		 * the artificial step of 1e-8 added for a single legend entry falls under it.
		 */
		private static final double MINIMUM_THRESHOLD = 0.00000001d;
		/**
		 * Ticks start exactly at the axis bounds, which the legend sets to its lowest and highest
		 * entry values.
		 */
		@Override
		protected double calculateLowestVisibleTickValue() {
			return getLowerBound();
		}

		@Override
		protected double calculateHighestVisibleTickValue() {
			return getUpperBound();

		}

		/**
		 * Places count + 1 evenly spaced major ticks from the lower to the upper bound, plus minor
		 * ticks inside the range. Normally count is 15, so a range of 0 to 30 gives ticks at 0, 2,
		 * 4, ..., 30.
		 */
		@Override
		protected List refreshTicksVertical(Graphics2D g2, Rectangle2D dataArea, RectangleEdge edge) {
			List<NumberTick> result = new ArrayList<>();
			result.clear();
			Font tickLabelFont = getTickLabelFont();
			g2.setFont(tickLabelFont);

			// Auto tick selection still runs because the tick unit supplies the label format and
			// the default number of minor ticks.
			if (isAutoTickUnitSelection()) {
				selectAutoTickUnit(g2, dataArea, edge);
			}
			NumberTickUnit tickUnit = getTickUnit();
			double lowestTickValue = calculateLowestVisibleTickValue();
			double highestTickValue = calculateHighestVisibleTickValue();
			int count;
			if (highestTickValue - lowestTickValue < 1.01e-08d) {
				// workaround for min and max tick the same, because default scaling breaks
				count = 1;
			} else {
				count = 15;
			}
			// The spacing of the major ticks. For 0 to 30 with count 15 it is 2.0. In the
			// single-value case it is the tiny span itself.
			double size = (highestTickValue - lowestTickValue) / count;
			// The axis's own minor tick count is used when it is positive. Otherwise the tick
			// unit's count is used. A value of 1 or less adds no minor ticks.
			int minorTickSpaces = getMinorTickCount();
			if (minorTickSpaces <= 0) {
				minorTickSpaces = tickUnit.getMinorTickCount();
			}
			for (int minorTick = 1; minorTick < minorTickSpaces; minorTick++) {
				double minorTickValue = lowestTickValue - size * minorTick / minorTickSpaces;
				if (getRange().contains(minorTickValue)) {
					result.add(new NumberTick(TickType.MINOR, minorTickValue, "", TextAnchor.TOP_CENTER, TextAnchor.CENTER, 0.0));
				}
			}

			// value for ticks
			for (int i = 0; i <= count; i++) {
				// Computed from the lowest value each time rather than by repeated addition, so
				// rounding does not build up across the 16 ticks.
				double currentTickValue = lowestTickValue + (i * size);
				NumberFormat formatter = getNumberFormatOverride();
				String tickLabel;
				// Two values that are 1e-8 apart would format alike, so in this case each label is
				// the value rounded to a whole number.
				if (count == 1) {
					// workaround for min and max tick the same, because default scaling breaks
					tickLabel = Long.toString(Math.round(currentTickValue));
				} else if (formatter != null) {
					tickLabel = formatter.format(currentTickValue);
				} else {
					tickLabel = getTickUnit().valueToString(currentTickValue);
				}
				TextAnchor anchor, rotationAnchor;
				double angle = 0.0;
				// Vertical labels are turned a quarter turn, one way on a left edge and the other
				// way elsewhere. Horizontal labels are anchored on the side facing the axis line.
				if (isVerticalTickLabels()) {
					if (Objects.equals(edge, RectangleEdge.LEFT)) {
						anchor = TextAnchor.BOTTOM_CENTER;
						rotationAnchor = TextAnchor.BOTTOM_CENTER;
						angle = -Math.PI / 2.0;
					} else {
						anchor = TextAnchor.BOTTOM_CENTER;
						rotationAnchor = TextAnchor.BOTTOM_CENTER;
						angle = Math.PI / 2.0;
					}
				} else {
					if (Objects.equals(edge, RectangleEdge.LEFT)) {
						anchor = TextAnchor.CENTER_RIGHT;
						rotationAnchor = TextAnchor.CENTER_RIGHT;
					} else {
						anchor = TextAnchor.CENTER_LEFT;
						rotationAnchor = TextAnchor.CENTER_LEFT;
					}
				}
				NumberTick tick = new NumberTick(currentTickValue, tickLabel, anchor, rotationAnchor, angle);
				result.add(tick);
				// minor ticks up to the next tick
				double nextTickValue = lowestTickValue + ((i + 1) * size);
				// Minor ticks are spread between this tick and the next. After the last tick they
				// would lie beyond the upper bound and are dropped by the range check.
				for (int minorTick = 1; minorTick < minorTickSpaces; minorTick++) {
					double minorTickValue = currentTickValue
							+ ((nextTickValue - currentTickValue) * minorTick / minorTickSpaces);
					if (getRange().contains(minorTickValue)) {
						result.add(new NumberTick(TickType.MINOR, minorTickValue, "", TextAnchor.TOP_CENTER,
								TextAnchor.CENTER, 0.0));
					}
				}
			}
			return result;
		}
	}


	/**
	 * Worker thread for the analyzing
	 */
	private class AnalyzeWorker extends SwingWorker<Void, Void> {



		/**
		 * The component whose cursor is set to wait while the worker runs and reset when it ends.
		 */
		private final Component owner;
		private final WUFIClimate climate;
		private final ExtendedData extendedData;


		/**
		 * Must be created on the event thread because it sets the cursor. The extended data are
		 * wrapped in a new DefaultExtendedData, which done() passes as the key when saving the
		 * analysis.
		 */
		public AnalyzeWorker(Component owner, WUFIClimate climate, ExtendedData extendedData){
			this.owner = owner;
			this.climate = climate;
			this.extendedData = new DefaultExtendedData(extendedData);
			owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}

		/**
		 * Holds the climate's monitor for the whole analysis. done() takes the same monitor before
		 * closing, so the handle cannot close while loadData still uses it.
		 */
		@Override
		protected Void doInBackground() throws Exception {
			synchronized (climate) {
				reloadGraphs(this,  climate);
			}
			return null;
		}

		/**
		 * Runs on the event thread after the chart updates posted by reloadGraphs, since those
		 * were queued first. The saved snapshot therefore holds rain already divided by years and
		 * converted to rainUnit.
		 */
		@Override
		protected void done() {
			try {
				// A cancelled run saves nothing, and neither does a run whose file has been
				// cleared in the meantime.
				if (!this.isCancelled() && weather != null) {
					// Radiation is saved as raw multi-year sums together with years. Rain is saved
					// as per-year values together with the unit they are in.
					WeatherAnalysisData analysis = new WeatherAnalysisData(
							radiation,
							rain,
							rainUnit,
							years,
							meanTemperature.getValue(SystemUnits.SI),
							maxTemperature.getValue(SystemUnits.SI),
							minTemperature.getValue(SystemUnits.SI),
							radSum.siValueProperty().get(), // empty stays empty
							meanHumidity.getValue(SystemUnits.SI),
							maxHumidity.getValue(SystemUnits.SI),
							minHumidity.getValue(SystemUnits.SI),
							meanWS.siValueProperty().get(),
							normalRainSum.siValueProperty().get(),
							meanCloudIndex.getValue(SystemUnits.SI)
					);

					// Saved under the extended data of this run, which is the key analyze looks up
					// with getAnalysisData.
					weather.saveAnalyzedData(extendedData, analysis);
				}
				setCursor(Cursor.getDefaultCursor());
			} catch (CancellationException ex) {
				logger.info("canceled loading");
			} finally {
				// even if it was cancelled it still has to be closed
				logger.debug("closed wufiClimate: {}", climate);
				// The climate handle is closed in every case, including after cancellation, but
				// only once doInBackground has left it: a cancel runs done() at once.
				synchronized (climate) {
					climate.close();
				}
				owner.setCursor(Cursor.getDefaultCursor());
			}
		}
	}


	/**
	 * Runs on the worker thread. It computes the data there and then posts the chart rebuild to
	 * the event thread. Exceptions are logged and not passed on, so done() still runs and closes
	 * the climate.
	 */
	private  void reloadGraphs(SwingWorker worker, WUFIClimate climate) {
		try {
			// A worker cancelled before it started skips the calculation. The chart update below
			// still checks again.
			if(!worker.isCancelled()) {
				loadData(worker, climate);
			}
			// The charts change on the event thread, before done() runs; a run cancelled by then
			// leaves them alone.
			SwingUtilities.invokeLater(() -> {
				if(!worker.isCancelled()) {
					updateRainChart(false, SystemUnits.SI);
				}

				if(!worker.isCancelled()) {
					WUFIPolarPlot wufiPolarPlot = (WUFIPolarPlot) radiationChart.getPlot();
					wufiPolarPlot.setDataset(createDatasetRadiate());
				}

				if(!worker.isCancelled()) {
					createDataSetAndUpdateRadiationLegend(true);
				}

				if(!worker.isCancelled()) {
					radiationLegendPanel.setVisible(true);
				}
			});

		} catch (Exception e){
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Cancels a running analysis, clears every value, chart and legend, and forgets the last path
	 * so the same file is analysed again when it is next passed to analyze.
	 */
	public void emptyGraphs() {
		if (worker != null) {
			worker.cancel(true); // done() waits until the worker has left the shared arrays
		}
		nullifyData();

		// so it is reanalyzed if set again
		weatherPath = null;
	}

	/**
	 * Turns rain[1] into values in the current display unit and rebuilds the rain chart. With
	 * savedRain false, the values are raw sums and are first divided by years. For example, 1200
	 * over 2 years becomes 600, which is then converted from oldRainUnit. With savedRain true, the
	 * values are only converted.
	 */
	public void updateRainChart(boolean savedRain, SystemUnits oldRainUnit){
		SystemUnits unit = Translator.unit();
		// Reset so the maximum is recomputed from the converted per-year values.
		maxRain = Integer.MIN_VALUE;
		Rain.Sum rainSum = new Rain.Sum("0");
		for (int i = 0; i < NUMBER_OF_AZIMUTH; i++) {

			if (!savedRain) {
				rain[1][i] = rain[1][i] / years;
			}
			// The conversion runs in place, so oldRainUnit must be the unit rain[1] currently
			// holds. Otherwise the values would be converted from the wrong unit.
			rain[1][i] = GuiUnitValues.convert(rain[1][i], rainSum, oldRainUnit, unit);
			if (maxRain < rain[1][i])
				maxRain = rain[1][i];
		}
		// Recorded so the next unit change converts from this unit.
		rainUnit = unit;
		rainItemRenderer.setCalculatedTickUnit(maxRain, unit);
		WUFIPolarPlot wufiPolarPlot = (WUFIPolarPlot) rainChart.getPlot();
		wufiPolarPlot.setDataset(createDatasetRain());
	}

	/**
	 * Posts the refresh to the event thread. When the panel is inactive nothing happens, and
	 * setActive runs this method again once the panel becomes active.
	 */
	@Override
	public void unitChanged(final SystemUnits newUnit) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// only update while active
				if (WeatherAnalyze.this.active){
					SystemUnits unit = Translator.unit();
					radiationChart.setTitle(radChartTitle.getText());
					rainChart.setTitle(rainChartTitle.getText());
					// The rain is converted from the unit it was last shown in; while an analysis
					// sums it (its chart is cleared then) it is left alone.
					if (((WUFIPolarPlot) rainChart.getPlot()).getDataset() != null)
						updateRainChart(true, rainUnit);
					// Without reload, the legend keeps its entries and colours and only re-reads
					// their values and range in the new unit.
					createDataSetAndUpdateRadiationLegend(false);

					lMeanTempValue.setToolTipText(meanTemperature.getValue(unit, NUMBER_FORMAT));
					lMaxTempValue.setToolTipText(maxTemperature.getValue(unit, NUMBER_FORMAT));
					lMinTempValue.setToolTipText(minTemperature.getValue(unit, NUMBER_FORMAT));
					if (fileContainsLWData) {
						lCRadSumValue.setToolTipText(radSum.getValue(unit, NUMBER_FORMAT));
					} else {
						lCRadSumValue.setToolTipText(null);
					}
					// The cloud index tooltip is copied from the label's displayed text unless the
					// label shows the empty marker.
					if (lMeanClInValue.getText().equals(WeatherAnalyze.EMPTY)) {
						lMeanClInValue.setToolTipText(null);
					} else {
						lMeanClInValue.setToolTipText(lMeanClInValue.getText());
					}
					lMeanRHValue.setToolTipText(meanHumidity.getValue(unit, NUMBER_FORMAT));
					lMaxRHValue.setToolTipText(maxHumidity.getValue(unit, NUMBER_FORMAT));
					lMinRHValue.setToolTipText(minHumidity.getValue(unit, NUMBER_FORMAT));
					if (fileContainsWindData) {
						lMeanWSValue.setToolTipText(meanWS.getValue(unit, NUMBER_FORMAT));
					} else {
						lMeanWSValue.setToolTipText(null);
					}
					if (fileContainsNormalRainData) {
						lNormalRainSumValue.setToolTipText(normalRainSum.getValue(unit, NUMBER_FORMAT));
					} else {
						lNormalRainSumValue.setToolTipText(null);
					}
					repaint();
				}
			}
		});
	}

	/**
	 * Required by UnitListener. This panel reacts only through unitChanged.
	 */
	public void valueChanged() {
		// do nothing
	}

	/**
	 * Only the chart titles are read again from the translated symbol labels. The other labels are
	 * translated labels.
	 */
	public void localeChanged(Locale oldLocale, Locale newLocale) {
		radiationChart.setTitle(radChartTitle.getText());
		rainChart.setTitle(rainChartTitle.getText());
	}


	/**
	 * Shows or hides the red warning text at the bottom of the panel.
	 */
	public void showLengthWarning(boolean visible){
		warningText.setVisible(visible);
	}


	/**
	 * On a change from inactive to active, one refresh is run to catch up on unit changes that
	 * were skipped while inactive.
	 */
	public void setActive(boolean active) {
		if (active && !this.active) {
			unitChanged(Translator.unit()); // unit changes made while inactive were skipped
		}
		this.active = active;
	}

}
