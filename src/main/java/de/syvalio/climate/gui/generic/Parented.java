/*
 * An abstract Swing panel that shows a climate derived from the loaded weather as temperature and
 * humidity curves in one GenericPlot, next to side panels that subclasses supply. A new weather
 * value bound through setData runs setWeather, which resets the view, builds a WUFIClimate and
 * calls doReload. fireModelChanged then starts a LoadDataWorker, which asks the native library for
 * a derived climate from the subclass's model id and parameters and adds each time step to two
 * series. The current climate and the current worker are kept in atomic references so that
 * resetGUI, a newer load, a unit change or a locale change can cancel or replace them. The lock
 * object keeps the native calculation apart from climate creation, reset and unit conversion, and
 * usedUnit records which unit the plotted values are in.
 */
package de.syvalio.climate.gui.generic;

import de.syvalio.api.unit.SystemUnits;
import de.syvalio.api.unit.interfaces.UnitListener;
import de.syvalio.climate.config.Config;
import de.syvalio.climate.data.ClimateData;
import de.syvalio.climate.data.ClimateLocation;
import de.syvalio.climate.data.ExtendedDataProperties;
import de.syvalio.climate.data.GuiUnitValues;
import de.syvalio.climate.data.TopPanelPresentationModel;
import de.syvalio.climate.data.WeatherFile;
import de.syvalio.climate.data.WeatherFileData;
import de.syvalio.climate.data.generic.ChartModelData;
import de.syvalio.climate.ext.ClimateClosingListener;
import de.syvalio.climate.ext.ClimateType;
import de.syvalio.climate.ext.WUFIClimate;
import de.syvalio.climate.gui.ClimateViewer;
import de.syvalio.climate.gui.TopPanel;
import de.syvalio.climate.gui.laf.UIConstants;
import de.syvalio.climate.gui.options.ClimateOptions;
import de.syvalio.climate.gui.select.WeatherSelectDialog;
import de.syvalio.climate.gui.util.WufiDateAxis;
import de.syvalio.climate.jfree.data.xy.GlueXYSeries;
import de.syvalio.ext.libWUFIClimate;
import de.syvalio.gui.translation.LocaleListener;
import de.syvalio.gui.translation.Translator;
import de.syvalio.unit.Humidity;
import de.syvalio.unit.Temperature;
import de.syvalio.unit.helper.GuiUnitValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basisklasse f&uuml;r Ansichten, die ein aus dem geladenen Wetter abgeleitetes Klima
 * als Temperatur- und Feuchteverlauf darstellen.
 */
public abstract class Parented<U extends GuiUnitValue<?>, V extends GuiUnitValue<?>> extends JPanel
        implements ClimateViewer, ActionListener, UnitListener, LocaleListener {

   /** Umrechnung eines Temperaturwerts aus SI in die aktuelle Einheit */
   private interface SI2IP {
      /**
       * Takes a temperature in SI and returns it in the unit that was current when the load
       * started; the worker chooses an identity function for SI and a Temperature conversion
       * otherwise.
       */
      double convert(double value);
   }

   private static final Logger log = LoggerFactory.getLogger(Parented.class);

   private static final long serialVersionUID = 3132281185129108051L;

   protected static final String CMD_MODEL = "model";

   protected static final String CMD_CB = "change";

   protected static final String CMD_MEAN_TEMP = "mean";

   /**
    * Held by the worker for its whole native calculation and by setWeather while it creates a
    * climate; updateData takes it to convert values, and resetGUI takes it only to wait until a
    * running calculation has left it.
    */
   private final Object lock = new Object();
   /** Plot f&uuml;r Temperatur und Feuchte */
   private final GenericPlot plotT;

   private final TopPanel topPanel;

   /**
    * Bound in setData; each change of its value runs setWeather, which is how a newly selected
    * weather file reaches the plot.
    */
   private final ObjectProperty<WeatherFileData> weatherFileData = new SimpleObjectProperty<>();

   /**
    * While true, fireModelChanged starts no worker; setWeather sets it to false before it reloads.
    */
   protected boolean doResetGUI;

   private JPanel temperaturePanel;

   /**
    * Its temperature and humidity entries give the series names and the conversion rules for the
    * two plotted series.
    */
   protected GuiUnitValues guiUnitValues = new GuiUnitValues();

   /** Unterdr&uuml;ckt das Neuladen bei Modell&auml;nderungen */
   protected boolean skipModelChange = false;

   /**
    * Replaced by setWeather, cleared and closed by resetGUI, and read by fireModelChanged to start
    * a worker.
    */
   private final AtomicReference<WUFIClimate> cli = new AtomicReference<>();

   /**
    * The latest load; fireModelChanged swaps in a new worker and cancels the one it replaces, and
    * resetGUI clears and cancels it.
    */
   private final AtomicReference<LoadDataWorker> worker = new AtomicReference<>();

   /** Unit of the values in the datasets, set by each new load and after each conversion. */
   private SystemUnits usedUnit = Translator.unit();

   protected Parented(ObjectProperty<WeatherSelectDialog> weatherSelectDialog) {
      // Row 0 holds the top panel across both columns; column 1 stacks the temperature panel, the
      // humidity panel and a glue panel, and the plot fills column 0 over rows 1 to 3.
      super(new GridBagLayout());
      topPanel = new TopPanel(weatherSelectDialog);
      GridBagConstraints gc = UIConstants.getGridBagConstraints();
      gc.gridx = 0;
      gc.gridy = 0;
      gc.gridwidth = 2;
      gc.weighty = 0d;
      gc.fill = GridBagConstraints.HORIZONTAL;
      gc.weightx = 1d;
      gc.insets = new Insets(0, 0, 11, 0);
      gc.anchor = GridBagConstraints.NORTHWEST;
      add(topPanel, gc);
      gc.weightx = 0d;
      gc.gridwidth = 1;
      gc.fill = GridBagConstraints.BOTH;
      gc.insets.top = 0;
      gc.insets.bottom = 11;
      gc.insets.right = 12;
      gc.insets.left = 12;
      gc.gridy++;
      gc.gridx = 1;
      temperaturePanel = createTemperaturePanel();
      add(temperaturePanel, gc);
      JPanel humidityPanel = createHumidityPanel();
      gc.gridy++;
      add(humidityPanel, gc);
      // Keeps the side column at least 180 pixels wide and, with weighty 1, takes the vertical
      // space the two side panels leave.
      Component glue = new JPanel();
      glue.setMinimumSize(new Dimension(180, 0));
      glue.setPreferredSize(new Dimension(180, 0));
      gc.gridy++;
      gc.weighty = 1d;
      gc.fill = GridBagConstraints.BOTH;
      add(glue, gc);
      /*
       * PlotPanels
       */
      plotT = new GenericPlot(getTemperatureUnitValue(), getHumidityUnitValue(), new Color(183, 0, 0),
            new Color(2, 129, 2));
      gc.anchor = GridBagConstraints.CENTER;
      gc.insets.right = 0;
      gc.gridy = 1;
      gc.gridx = 0;
      gc.gridwidth = 1;
      gc.gridheight = 3;
      gc.weightx = 1d;
      gc.weighty = 1d;
      gc.fill = GridBagConstraints.BOTH;
      add(plotT, gc);
      // Listeners
      Config.addUnitListener(this);
      Translator.addWeakLocaleListener(this);
      // A change listener runs only when the value actually changes, so binding to an unchanged
      // weather file does not reload.
      weatherFileData.addListener((observable, oldValue, newValue) -> {
         setWeather(newValue);
      });
   }

   /**
    * Binding sets this property to the binding's current value, so the listener loads that weather
    * if it differs from the one shown.
    */
   public void setData(ClimateData climateData, TopPanelPresentationModel model) {
      topPanel.setModel(model);
      weatherFileData.bind(climateData.weatherFileBinding());
   }

   protected abstract JPanel createTemperaturePanel();

   protected abstract JPanel createHumidityPanel();

   protected abstract Temperature getTemperatureUnitValue();

   protected abstract Humidity.Relative.Percent getHumidityUnitValue();

   protected abstract void setHumidityModel(ChartModelData<U, V> model, boolean doCallChanged);

   @Override
   public void resetGUI() {
      // The worker is taken and cleared first so that it stops adding points before nullifyData
      // empties the datasets and before the climate it reads from is closed. get returns at once
      // on a cancelled worker, so the wait is for the lock, which it holds for its whole native
      // calculation.
      LoadDataWorker worker = this.worker.getAndSet(null);
      if (worker != null) {
         worker.cancel(true);
         synchronized (lock) {
            log.debug("cancelled {}", worker);
         }
      }
      // nullifyData must run before the climate is cleared, because it unregisters cli.get() from
      // ClimateOptions; after getAndSet(null) that lookup would find null.
      nullifyData();
      WUFIClimate cli = this.cli.getAndSet(null);
      if (cli != null) {
         cli.close();
      }
   }

   private void nullifyData() {
      // Removes the series from every dataset, leaving the plot empty until a worker adds new
      // ones.
      for (XYSeriesCollection d : plotT.getDataset()) {
         d.removeAllSeries();
      }
      ClimateOptions.getInstance().removeDetailsChangedListener(cli.get());
   }

   @Override
   public void doReload() {
      // Clears skipModelChange only for this call so that an explicit reload runs even while model
      // changes are being skipped, then restores the caller's setting.
      boolean oldState = skipModelChange;
      skipModelChange = false;
      fireModelChanged();
      skipModelChange = oldState;
   }

   private void setWeather(WeatherFileData data) {
      // Cancels the running load and closes the old climate first; null data leaves the view
      // empty.
      resetGUI();
      if (data != null) {
         WeatherFile weather = data.weather();
         ExtendedDataProperties extendedData = data.getExtendedData();
         // Without a location nothing is reloaded; with an invalid location no climate is set, so
         // doReload finds cli null and starts no worker.
         if (weather.getLocation() != null) {
            ClimateLocation location = weather.getLocation();
            if (location.isValid()) {
               // Taking the lock here waits for any calculation still running; if creation throws,
               // the error is only logged and cli stays null.
               synchronized (lock) {
                  try {
                     WUFIClimate cli = new WUFIClimate(weather, extendedData);
                     this.cli.set(cli);
                     ClimateOptions.getInstance().addDetailsChangedListener(cli);
                  } catch (Exception e) {
                     log.warn(e.getLocalizedMessage(), e);
                  }
               }
            }
            doResetGUI = false;
            doReload();
         }
      }
   }

   void fireModelChanged() {
      // Neu Laden
      LoadDataWorker worker = null;
      WUFIClimate cli = this.cli.get();
      // Otherwise worker stays null, and storing null below still cancels the previous load.
      if (!skipModelChange && !doResetGUI && cli != null) {
         // The worker's constructor already replaces the plotted series and sets usedUnit, on the
         // calling thread, before its background work starts.
         worker = new LoadDataWorker(this, cli);
         worker.execute();
      }
      // The new worker's background thread blocks on lock until the cancelled one leaves its loop,
      // which tests isCancelled and interruption on each step; get on a cancelled worker throws,
      // and that exception is ignored.
      LoadDataWorker previousWorker = this.worker.getAndSet(worker);
      if (previousWorker != null) {
         if (previousWorker.cancel(true)) {
            try {
               previousWorker.get(1, TimeUnit.SECONDS);
            } catch (Throwable e) {
               // ignore
            }
         }
      }
   }
   /**
    * Converts each y value in place from oldUnit to the current unit. For 8760 items, a change
    * event is fired at i = 0, 730, ..., 8030 (12 times) and once more after the loop.
    */
   private void convertSeries(final XYSeries series, final GuiUnitValue<?> unitValue, final SystemUnits oldUnit) {
      SystemUnits unit = Translator.unit();
      int count = series.getItemCount();
      if (count > 0) {
         // Werte direkt ersetzen, ohne neue DataItems zu erzeugen
         for (int i = 0; i < count; i++) {
            XYDataItem xy = series.getDataItem(i);
            xy.setY(GuiUnitValues.convert(xy.getY().doubleValue(), unitValue, oldUnit, unit));
            if (i % 730 == 0) {
               // Repaint every 730 items
               series.fireSeriesChanged();
            }
         }
      }
      series.fireSeriesChanged();
   }

   /**
    * Waits up to one second for an unfinished worker and only logs a timeout; the lock taken below
    * then blocks until that worker's calculation ends. Example: usedUnit SI and newUnit IP
    * converts both series and sets usedUnit to IP; a second call with IP changes nothing.
    */
   private synchronized void updateData(final SystemUnits newUnit) {
      // reset Units
      LoadDataWorker worker = this.worker.get();
      if (worker != null && !worker.isDone()) {
         try {
            worker.get(1, TimeUnit.SECONDS);
         } catch (Throwable e) {
            log.error(e.getMessage(), e);
         }
      }
      // Conversion only runs when the datasets hold values of another unit; a worker that already
      // used newUnit produced correct values and converting again would apply the change twice.
      if (usedUnit != newUnit) {
         synchronized (lock) {
            final XYSeriesCollection[] ds = plotT.getDataset();
            // A dataset without series, as after resetGUI, is skipped, but usedUnit is still set
            // to newUnit.
            if (ds.length > 0 && ds[0].getSeriesCount() > 0) {
               convertSeries(ds[0].getSeries(0), guiUnitValues.temperature, usedUnit);
            }
            if (ds.length > 1 && ds[1].getSeriesCount() > 0) {
               convertSeries(ds[1].getSeries(0), guiUnitValues.humidity, usedUnit);
            }
            usedUnit = newUnit;
         }
      }
   }

   /**
    * Passed, with its length, to the native call that derives the climate; getModelId selects the
    * derivation model.
    */
   protected abstract double[] getParams();

   protected abstract int getModelId();

   /**
    * Created by fireModelChanged: its constructor sets the axis range and replaces the series,
    * doInBackground fills them under lock, process repaints them, and done unregisters and
    * restores the cursor.
    */
   private class LoadDataWorker extends SwingWorker<Void, Integer> {

      private final Component owner;
      private final WUFIClimate climate;
      private final Date startDate;
      private final int nTimeSteps;
      private final double timeStepSize;
      private final ClimateClosingListener climateClosingListener;
      private final XYSeries series1;
      private final XYSeries series2;

      public LoadDataWorker(Component owner, WUFIClimate cli) {
         // Closing the climate, as resetGUI does, makes the worker cancel itself; any exception
         // from get is ignored.
         climateClosingListener = () -> {
            log.debug("onClimateClosed: cancel worker {}", this);
            if (cancel(true)) {
               try {
                  get(1, TimeUnit.SECONDS);
               } catch (Exception e) {
                  // ignore
               }
            }
         };
         this.owner = owner;
         // Values this worker adds are in the unit current now, so updateData later converts from
         // this unit.
         usedUnit = Translator.unit();
         this.climate = cli;
         this.climate.addClimateClosingListener(climateClosingListener);
         // work
         owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         timeStepSize = climate.getTimeStepSize();
         nTimeSteps = climate.getNTimeSteps();
         startDate = climate.getStartDate();
         long startMillis = startDate.getTime();
         final XYPlot plot = (XYPlot)plotT.getChart().getPlot();
         // mindestens ein Jahr anzeigen
         Range range = WufiDateAxis.defaultRange(startMillis,
               startMillis + Math.max(365d * 86400d * 1000d, nTimeSteps * timeStepSize * 3600 * 1000));
         ValueAxis domainAxis = plot.getDomainAxis();
         domainAxis.setRange(range);
         domainAxis.setDefaultAutoRange(range);
         // Dataset
         SystemUnits unit = Translator.unit();
         final XYSeriesCollection[] ds = plotT.getDataset();
         // Series keys are the long names in the current unit; addOrReplaceSeries drops any series
         // with the same key, such as one from the previous worker.
         String key1 = guiUnitValues.temperature.getLongName(unit);
         this.series1 = new GlueXYSeries(key1);
         String key2 = guiUnitValues.humidity.getLongName(unit);
         this.series2 = new GlueXYSeries(key2);
         addOrReplaceSeries(ds[0], series1);
         addOrReplaceSeries(ds[1], series2);
         log.info("start loading {}", this);
      }

      @Override
      protected Void doInBackground() throws Exception {
         try {
            double[] params = getParams();
            // Receives the id of the derived native climate from setClimateDerivated.
            long[] ida = new long[1];
            synchronized (lock) {
               // params are read before the lock is taken; a cancellation meanwhile, which resetGUI
               // makes before it waits for the lock, returns without creating a native climate.
               if (isCancelled()) {
                  return null;
               }
               if (climate.getType() == ClimateType.IBP) {
                  climate.initDeriveFromWET();
               }
               long id1;
               try {
                  // getID throws once the parent climate is closed; that is logged only for a
                  // worker that was not cancelled, since a cancelled one expects the close.
                  id1 = climate.getID();
               } catch (RuntimeException e) {
                  if (!isCancelled()) {
                     log.debug("parent climate already closed");
                  }
                  return null;
               }
               // A non-zero err skips the calculation; the finally below still finalizes whatever
               // id ida holds if it is non-zero.
               int err = libWUFIClimate.setClimateDerivated(ida, 0, id1, getModelId(), params.length, params, 0);
               long id0 = ida[0];
               try {
                  if (err == 0) {
                     SystemUnits unit = Translator.unit();
                     final Temperature temp = new Temperature("0");
                     final SI2IP si2IP;
                     if (unit == SystemUnits.SI) {
                        si2IP = value -> value;
                     } else {
                        si2IP = value -> temp.convert((value), false);
                     }
                     log.trace("start calc {}", id0);
                     // The native calculation starts at a fixed date, while the plotted x values
                     // start at the climate's startDate.
                     check(libWUFIClimate.startCalcS(id0, 2004 /* year */, 1 /* month */, 1 /* day */, 0 /* hour */),
                           "startCalcS");
                     final double[] data = new double[3];
                     long millis = startDate.getTime();
                     for (int i = 0; !Thread.currentThread().isInterrupted() && !isCancelled()
                           && i < nTimeSteps; i++) {
                        // Every 730th step (i = 0, 730, 1460, ...) checks the series and
                        // publishes; 8760 steps publish 12 times.
                        final boolean notify = i % 730 == 0;
                        check(libWUFIClimate.nextTimeStepS(id0, timeStepSize, 0 /* timezone */), "nextTimeStep");
                        check(libWUFIClimate.getClimateData(id0, data, 0 /* type */, data, 1, data, 2), "getClimateData");
                        data[1] = si2IP.convert((data[1]));
                        // A series emptied while this worker is still adding means resetGUI or a
                        // newer worker cleared the datasets, so loading stops instead of filling a
                        // series no longer shown; the finally below finalizes the native climate.
                        if (notify && i > 1 && (series1.getItemCount() < 1 || series2.getItemCount() < 1)) {
                           log.error("series were modified");
                           return null;
                        }
                        // Items are added without events; listeners are told only in process and
                        // done.
                        series1.add(new XYDataItem(millis, data[1]), false);
                        // Humidity comes as a fraction and is plotted in percent, for example 0.65
                        // becomes 65.
                        series2.add(new XYDataItem(millis, data[2] * 100), false);
                        if (notify) {
                           publish(0);
                        }
                        // Converts the step size in hours to milliseconds and truncates it: 1.0
                        // gives 3,600,000 and 0.5 gives 1,800,000.
                        millis += Double.valueOf(timeStepSize * 3600d * 1000d).longValue();
                     }
                  }
               } catch (Exception e) {
                  log.error(e.getMessage(), e);
               } finally {
                  // Finalizes the derived climate whenever one was created, including after the
                  // early return above.
                  if (id0 != 0) {
                     check(libWUFIClimate.finalizeClimateS(id0), "finalizeClimate id=" + id0);
                  }
               }
            }
         } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Rethrown so that get reports it as an ExecutionException.
            throw e;
         }
         return null;
      }

      @Override
      protected void process(List<Integer> chunks) {
         // Several published chunks may arrive in one call; each call gives one change event per
         // series.
         series1.fireSeriesChanged();
         series2.fireSeriesChanged();
      }

      @Override
      protected void done() {
         log.info("finished loading {}", this);
         if (climate != null) {
            climate.removeClimateClosingListener(climateClosingListener);
         }
         // Only a load that was not cancelled rescales the value axis.
         if (!isCancelled()) {
            try {
               plotT.updateRangeAxis();
            } catch (Throwable e) {
               log.error("caught exception caused by update of RangeAxis " + e.getMessage());
            }
         }
         owner.setCursor(Cursor.getDefaultCursor());
      }

      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder(owner.getClass().getName());
         sb.append(", ").append(climate);
         sb.append(" with ").append(nTimeSteps);
         sb.append(" steps each ").append(timeStepSize);
         sb.append(" hours.");
         return sb.toString();
      }

      /**
       * A non-zero code is logged with its step name and handed to climate.check.
       */
      private void check(int err, String msg) {
         if (err != 0) {
            log.error("{} : {}", msg, err);
            climate.check(err);
         }
      }

   }

   /**
    * @param newUnit de.syvalio.api.unit.SystemUnits
    * @see de.syvalio.api.unit.interfaces.UnitListener#unitChanged(de.syvalio.api.unit.SystemUnits)
    */
   @Override
   public void unitChanged(SystemUnits newUnit) {
      // Existing values are converted first, so the range axis is rescaled to the converted
      // values.
      updateData(newUnit);
      plotT.updateRangeAxis();
      repaint();
   }

   /**
    * Methode valueChanged.
    * 
    * @see de.syvalio.climate.gui.ClimateViewer#valueChanged()
    */
   public void valueChanged() {
      // skipped
   }

   /**
    * Locale is changed.
    * 
    * @see de.syvalio.gui.translation.LocaleListener
    */
   public void localeChanged(Locale oldLocale, Locale newLocale) {
      // After converting, the whole weather is reloaded, which rebuilds the series with names in
      // the new locale.
      updateData(Translator.unit());
      repaint();
      setWeather(weatherFileData.get());
   }

   /**
    * Keeps at most one series per key in the dataset; an index of -1 means no series with that key
    * exists yet.
    */
   private static void addOrReplaceSeries(XYSeriesCollection dataset, XYSeries series) {
      int index = dataset.indexOf(series.getKey());
      if (index != -1) {
         dataset.removeSeries(index);
      }
      dataset.addSeries(series);
   }

}
