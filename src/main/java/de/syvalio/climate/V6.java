/*
 * Static bridge between a native host program and the Swing climate editor: the host calls
 * initialize once, embeds the editor in a container with getWeatherEditor, loads climate data with
 * setXMLString and selectWeather, and reads it back with getXMLString. In the other direction,
 * private native methods report modification, window state, dialog blocking, help topics, focus
 * and minimum size to the host. Each wrapper catches UnsatisfiedLinkError so the editor also runs
 * without the library, falling back where a value is needed. A reentrant read/write lock guards
 * the shared editor, XML model and current data: embedding and serialising take the read lock,
 * while initialising, loading, selecting, resetting and language changes take the write lock,
 * which lets setXMLString call selectWeather and selectWeather call setData. A global F1
 * dispatcher, a dialog-counting window listener and two frame-cleanup adapters tie AWT events to
 * the native help and blocking calls.
 */
package de.syvalio.climate;

import de.syvalio.api.unit.SystemUnits;
import de.syvalio.climate.config.Config;
import de.syvalio.climate.config.Version;
import de.syvalio.climate.data.ClimateData;
import de.syvalio.climate.data.ClimateLocation;
import de.syvalio.climate.data.ClimateOrientation;
import de.syvalio.climate.data.ReadData;
import de.syvalio.climate.data.Region;
import de.syvalio.climate.data.WeatherFileUtil;
import de.syvalio.climate.db.Country;
import de.syvalio.climate.gui.translation.GuiBundle;
import de.syvalio.gui.translation.Translator;
import de.syvalio.logger.UncaughtExceptionHandler;
import de.syvalio.util.EdtUtilities;
import de.syvalio.util.ThreadFactories;
import de.syvalio.util.WufiLanguage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains the native interface for the climate editor.
 */
public class V6 {

   /**
    * True only when the system property DEBUGXML equals "true" (case ignored), read once when the
    * class loads.
    */
   public static final boolean DEBUG_XML = Boolean.getBoolean("DEBUGXML");

   static {
      // Set in the static initializer so the AWT property is in place before this class builds any
      // component; AWT reads it to skip background erasing.
      System.setProperty("sun.awt.noerasebackground", "true");
   }

   /**
    * One shared listener instance is attached to every dialog passed to modifyJDialog, so it can
    * be removed by reference before being added again.
    */
   private static BlockingWindowAdapter blockingWindowAdapter = new BlockingWindowAdapter();
   public static final int HELPTOPIC_CLIMATESELECTION_FROMMAP = 5010;
   public static final int HELPTOPIC_CLIMATESELECTION_USER = 5011;
   public static final int HELPTOPIC_CLIMATE = 5000;
   public static final int HELPTOPIC_CLIMATE_OPTIONS = 5020;
   /**
    * Current help topic shown when F1 is pressed or callCHMHelp runs; starts at HELPTOPIC_CLIMATE
    * and is replaced atomically by setTOPIC.
    */
   private static final AtomicInteger TOPIC = new AtomicInteger(HELPTOPIC_CLIMATE);
   private static final Logger logger = LoggerFactory.getLogger(V6.class);
   /**
    * Monitor shared by the two frame adapters; they call notifyAll on it when the frame closes or
    * is hidden.
    */
   private static final Object lock = new Object();
   /**
    * Guards weatherEditor, v6xml, data and globId. The write lock is reentrant, so a thread
    * holding GUI_CHANGE may call methods that lock it again, but a thread holding GUI_READ must
    * not ask for GUI_CHANGE, since a read lock cannot be upgraded and the request would wait
    * forever.
    */
   private static final ReadWriteLock GUI_LOCK = new ReentrantReadWriteLock();
   private static final Lock GUI_READ = GUI_LOCK.readLock();
   private static final Lock GUI_CHANGE = GUI_LOCK.writeLock();
   /**
    * Single worker thread, so native modification notices and the shutdown delay run one at a
    * time, in submission order and off the caller's thread.
    */
   private static final ExecutorService NOTIFY_POOL =
         Executors.newSingleThreadExecutor(ThreadFactories.newNamedDaemonThreadFactory("WUFI6-notify"));
   private static WeatherEditor weatherEditor;
   private static ClosingWindowAdapter closingWindowAdapter = new ClosingWindowAdapter();
   private static HiddenComponentAdapter hiddenComponentAdapter = new HiddenComponentAdapter();
   /**
    * Container the editor is currently embedded in; compared by identity in getWeatherEditor to
    * skip re-embedding.
    */
   static Container container;
   /**
    * Global F1 handler: consumes the press and opens help for the current topic. Returning false
    * lets the focus manager keep dispatching the consumed event. Registered through
    * setWeatherEditorVisible and removed again by the frame adapters.
    */
   private static final KeyEventDispatcher keyEventDispatcher = new KeyEventDispatcher() {
      @Override
      public boolean dispatchKeyEvent(KeyEvent e) {
         if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_F1) {
            e.consume();
            V6.callCHMHelp();
         }
         return false;
      }
   };
   /**
    * getAndSet lets only the first call of initialize run the setup, even among concurrent
    * callers.
    */
   private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
   /**
    * Parsed XML model built by setXMLString; volatile so a thread reading it sees the newest
    * instance.
    */
   private static volatile V6XML v6xml;
   /**
    * Climate data last pushed into the editor by selectWeather; setXMLString clears it so the next
    * selection counts as a change.
    */
   private static ClimateData data;
   // stays -1 until a weather has been selected
   private static int globId = -1;
   /**
    * Number of open blocking dialogs, changed only under BLOCK_LOCK in doBlock.
    */
   private static int blockCount = 0;
   private static final Object BLOCK_LOCK = new Object();
   /**
    * Created by the background step of getWeatherEditor only when the container is a Window;
    * hidePopups does nothing until then.
    */
   private static AwtFocusHandler handler;

   public static void setTOPIC(int topic) {
      // getAndSet returns the old topic atomically, so the native help id is updated only on a
      // real change; setting HELPTOPIC_CLIMATE_OPTIONS twice forwards it once.
      int previous = TOPIC.getAndSet(topic);
      if (topic != previous) {
         logger.trace("setting help topic from {} to {}", previous, topic);
         setHelpContext(topic);
      }
   }

   /** Logs the given exception. */
   public static void exceptionOccurred(Throwable throwable) {
      logger.error(throwable.getMessage(), throwable);
   }

   /**
    * Adds the weather editor to the given container.
    *
    * @param backgroundRGB background color as RGB value
    * @param container the weather editor is added to this container
    */
   public static void getWeatherEditor(int backgroundRGB,
         Container container) {
      // Delegates with doInBackground true, so the caller does not wait for the editor's owner,
      // data and focus setup.
      getWeatherEditor(backgroundRGB, container, true);
   }

   public static void setWeatherEditorVisible(boolean visible) {
      KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
      // Removing before adding keeps repeated calls with true from registering the dispatcher
      // twice, and a call with false leaves it unregistered.
      manager.removeKeyEventDispatcher(keyEventDispatcher);
      if (visible) {
         manager.addKeyEventDispatcher(keyEventDispatcher);
      }
   }

   /**
    * Adds the weather editor to the given container.
    *
    * @param backgroundRGB background color as RGB value
    * @param container the weather editor is added to this container
    * @param doInBackground if {@code false}, waits for the background setup to finish
    */
   public static void getWeatherEditor(int backgroundRGB,
         Container container, boolean doInBackground) {
      // Set only when a new container is attached; it is awaited after the read lock is released.
      SwingWorker worker = null;

      logger.debug("getWeatherEditor: lock");
      // Read lock: allows concurrent readers but excludes loading, selecting and resetting, which
      // take GUI_CHANGE.
      GUI_READ.lock();
      try {
         logger.debug("getWeatherEditor: locked");
         Color backGround = new Color(backgroundRGB);
         // The default panel colour is set before the early return, so it changes for panels
         // created later even when nothing is re-embedded.
         UIManager.put("Panel.background", backGround);
         // Nothing can be embedded before initialize has created the editor, and re-attaching the
         // same container is skipped.
         if ((weatherEditor == null) || (V6.container == container)) {
            return;
         }
         weatherEditor.setBackground(backGround);
         if (V6.container != null) {
            // Clears the previous host completely: all components and every focus and container
            // listener, not only those added here, plus window focus listeners when it is a Frame.
            V6.container.removeAll();
            for (FocusListener l : V6.container.getFocusListeners()) {
               V6.container.removeFocusListener(l);
            }
            for (ContainerListener l : V6.container.getContainerListeners()) {
               V6.container.removeContainerListener(l);
            }
            if (V6.container instanceof Frame) {
               Frame f = (Frame) V6.container;
               for (WindowFocusListener l : f.getWindowFocusListeners()) {
                  f.removeWindowFocusListener(l);
               }
            }
         }
         if (container != null) {
            container.setBackground(backGround);
            // The editor's content pane is wrapped in a fresh JApplet with BorderLayout so it
            // fills the host container.
            JApplet applet = new JApplet();
            applet.setLayout(new BorderLayout());
            applet.add(weatherEditor.getContentPane());
            container.add(applet);
            // Reports a minimum size of 850 by 665 to the native tab; ignored when the library is
            // absent.
            setWeatherTabMinSize(850, 665);
            if (V6.container != container) {
               V6.container = container;
               // The setup runs on a worker thread. Its setData call takes GUI_CHANGE and
               // therefore waits until this method releases GUI_READ.
               worker = new SwingWorker() {
                  @Override
                  protected Object doInBackground() throws Exception {
                     Window wnd = null;
                     // Only a Window host becomes the editor's owner and gets the focus handler
                     // and traversal policy; any other container leaves the owner null.
                     if (container instanceof Window) {
                        wnd = (Window) container;
                     }
                     weatherEditor.setOwner(wnd);
                     // Data shown before the container was attached is pushed again so the newly
                     // owned editor shows it; doResetGUI is false so the GUI keeps its state.
                     if (data != null) {
                        setData(data, false);
                     }
                     if (wnd != null) {
                        handler = new AwtFocusHandler(wnd);
                        wnd.setFocusTraversalPolicy(new EmbeddedChildFocusTraversalPolicy(handler));
                     }
                     return null;
                  }
               };
               worker.execute();
            }
            // Focus on the host switches the help topic back to the general climate topic. The
            // listener is added each time a container is attached and is stripped when the next
            // container replaces it.
            container.addFocusListener(new FocusAdapter() {
               @Override
               public void focusGained(FocusEvent e) {
                  super.focusGained(e);
                  V6.setTOPIC(HELPTOPIC_CLIMATE);
               }
            });
         }
      } catch (RuntimeException e) {
         // Runtime failures are logged and rethrown; the finally block still releases the read
         // lock.
         logger.error(e.getMessage(), e);
         throw e;
      } finally {
         logger.debug("getWeatherEditor: unlock");
         GUI_READ.unlock();
         logger.debug("getWeatherEditor: unlocked");
      }

      // Waiting happens only after GUI_READ is released: the worker's setData needs GUI_CHANGE, so
      // waiting while still holding the read lock would never finish. Worker failures are logged,
      // not rethrown.
      if ((!doInBackground) && (worker != null)) {
         try {
            worker.get();
         } catch (final InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
            logger.error(e.getMessage(), e);
         } catch (final ExecutionException e) {
            logger.error(e.getMessage(), e);
         }
      }

   }

   /**
    * Hides all open popups.
    */
   public static void hidePopups() {
      logger.trace("hiding popups");
      if (handler != null) {
         // Runs on the event dispatch thread, at once if already there; any exception from hiding
         // popups is swallowed.
         EdtUtilities.invokeOnEdtOrLater(() -> {
            try {
               handler.hidePopups();
            } catch (Exception ignored) {
            }
         });
      }
   }

   /**
    * Sets the {@code user.dir} system property.
    * @param workingDir working directory
    */
   public static void setWorkingDir(final String workingDir) {
      logger.trace("set user dir to {}", workingDir);
      System.setProperty("user.dir", workingDir);
   }

   /**
    * Loads the data from an XML string.
    *
    * @param xmlData the xml data
    */
   public static void setXMLString(final String xmlData) {
      logger.debug("setXMLString: lock");
      GUI_CHANGE.lock();
      try {
         logger.debug("setXMLString: locked");
         // Clearing data before parsing makes the replayed selection below differ from the stored
         // data, so the editor receives the full new data instead of an update.
         data = null;
         v6xml = new V6XML(xmlData);
         // A weather selected earlier is selected again against the new model; the reentrant write
         // lock lets selectWeather lock it again here.
         if (globId > -1) {
            selectWeather(globId);
         }
      } catch (Exception e) {
         // Parse or selection errors are logged and swallowed; if parsing fails, v6xml keeps the
         // previous model while data stays cleared.
         logger.error(e.getLocalizedMessage(), e);
      } finally {
         logger.debug("setXMLString: unlock");
         GUI_CHANGE.unlock();
         logger.debug("setXMLString: unlocked");
      }
   }

   /**
    * Retrieves the current directory from the native library.
    *
    * @return the string for the path
    */
   private static native String getCurrentDir();

   public static String getCurrentDirectory() {
      logger.trace("retrieve current directory");
      String path;
      try {
         path = getCurrentDir();
         // Adds a trailing separator unless the native path is empty or already ends with one, so
         // /tmp/work becomes /tmp/work/ on Unix.
         if (!path.isEmpty() && path.charAt(path.length() - 1) != File.separatorChar) {
            path += File.separator;
         }
      } catch (UnsatisfiedLinkError ignored) {
         // Without the native library the path falls back to a fixed-name directory resolved
         // against the JVM working directory, created if missing, and given a trailing separator.
         logger.trace("failed to load library");
         File f = new File("7989010418743889026");
         f.mkdir();
         path = f.getAbsolutePath();
         if (path.charAt(path.length() - 1) != File.separatorChar) {
            path += File.separator;
         }
      }
      logger.trace("current directory is {}", path);
      return path;
   }

   /**
    * Notifies the native part that something has been modified.
    */
   private static native void setModified();

   public static void setModified1() {
      // The native notice is sent on NOTIFY_POOL, so the caller never waits on the host; a missing
      // library is ignored inside the task.
      NOTIFY_POOL.submit(() -> {
         try {
            setModified();
         } catch (UnsatisfiedLinkError ignored) {
            // ignored
         }
      });
   }

   /**
    * Changes the state of the native window.
    *
    * @param newState the new state
    */
   private static native void setWindowState(int newState);

   public static void windowStateChanged(int newState) {
      try {
         WindowState state;
         // Only the ICONIFIED bit decides: MAXIMIZED_BOTH (6) gives 6 & 1 = 0 and RESTORE, while
         // ICONIFIED combined with MAXIMIZED_BOTH (7) gives HIDE.
         if ((newState & Frame.ICONIFIED) == 0) {
            state = WindowState.RESTORE;
         } else {
            state = WindowState.HIDE;
         }
         logger.trace("change the window state to {}", state);
         // The native side receives the enum ordinal, so HIDE is 0 and RESTORE is 2; reordering
         // WindowState changes the values sent.
         setWindowState(state.ordinal());
      } catch (UnsatisfiedLinkError ignored) {
      }

   }

   private static native void block(boolean isModal);

   /**
    * Blocks or unblocks the main window while {@link JDialog} instances are open. The native method is called
    * only once while blocking and once while unblocking.
    *
    * @param isModal {@code true} when a dialog is opened, {@code false} when it is closed
    */

   public static void doBlock(boolean isModal) {
      // The counter makes nested dialogs reach the native side only on the first open and the last
      // close: opening two dialogs gives counts 1 and 2 with one block(true), closing them gives 1
      // and 0 with one block(false). An extra close at 0 goes to -1, is reset to 0 and calls
      // block(false) again.
      synchronized (BLOCK_LOCK) {
         try {
            if (isModal) {
               if (++blockCount == 1) {
                  block(true);
                  logger.debug("doBlock {}", isModal);
               }
            } else {
               if (--blockCount <= 0) {
                  blockCount = 0;
                  block(false);
                  logger.debug("doBlock {}", isModal);
               }
            }
         } catch (UnsatisfiedLinkError ignored) {
         }
      }
   }

   private static native void setFocusToWeatherTab(int focusDirection);

   private static native void setWeatherTabConstraints(int minimalWidth, int minimalHeight);

   public static void setWeatherTabMinSize(final int minimalWidth, final int minimalHeight) {
      try {
         setWeatherTabConstraints(minimalWidth, minimalHeight);
      } catch (UnsatisfiedLinkError ignored) {
      }
   }

   private static native void setHelpId(int context);

   private static void setHelpContext(int context) {
      try {
         setHelpId(context);
      } catch (UnsatisfiedLinkError ignored) {
      }
   }

   public static void transferFocus(int focusDirection) {
      try {
         setFocusToWeatherTab(focusDirection);
      } catch (UnsatisfiedLinkError ignored) {
      }
   }

   public static String getXMLString() {
      logger.debug("getXMLString: lock");
      // Serialises under the read lock, so it cannot interleave with setXMLString or selectWeather
      // replacing the model or data.
      GUI_READ.lock();
      try {
         logger.debug("getXMLString: locked");
         return v6xml.getXMLString();
      } finally {
         logger.debug("getXMLString: unlock");
         GUI_READ.unlock();
         logger.debug("getXMLString: unlocked");
      }
   }

   /**
    * Returns the path of the weather file with the given id.
    *
    * @param id The id of the weather file.
    * @return The path of the weather file with the id
    */
   public static String getWeatherFileName(int id) {
      String path;
      // Ids of 0 or below, and ids V6XML has no name for, give an empty string; otherwise the name
      // is resolved against the configured climate system path.
      if (id > 0) {
         path = V6XML.getNameForId(id).map(name -> Config.getClimateSystemPath().resolve(name).toString()).orElse("");
         logger.debug("getWeatherFileName {}={}", id, path);
      } else {
         path = "";
      }
      return path;
   }

   /**
    * For the climate file with the given file ID, the name of the weather location is requested
    *
    * @param id The id of the weather file.
    * @return Description of the weather file with the specified ID.
    */
   public static String getWeatherFileDescription(int id) {
      logger.debug("getWeatherFileDescription");
      String result;
      // Same lookup as getWeatherFileName, but the resolved path is passed to the editor to get
      // the location's common name; unknown or non-positive ids give an empty string.
      if (id > 0) {
         result =
               V6XML.getNameForId(id)
                     .map(name -> Config.getClimateSystemPath().resolve(name))
                     .map(weatherEditor::getCommonName)
                     .orElse("");
         logger.debug("getWeatherFileDescription {}={}", id, result);
      } else {
         result = "";
      }
      return result;
   }

   /**
    * Returns a formatted string from geographic data such as for example the altitude.
    *
    * @param filePath path to the file
    * @return the latitude, the longitude, the altitude, the UTC offset and the humidity ratio, separated by
    * semicolons, or a message if the data is not available
    */
   public static String getGeoData(final String filePath) {
      String result;
      if (weatherEditor != null) {
         logger.debug("getGeoData");
         // The formatter is forced to a '.' decimal separator and no grouping, so output does not
         // depend on the locale: 1234.5 stays 1234.5 rather than 1.234,5 in a German locale.
         DecimalFormat df = new DecimalFormat();
         DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
         dfs.setDecimalSeparator('.');
         df.setDecimalFormatSymbols(dfs);
         df.setGroupingUsed(false);
         Optional<ClimateLocation> climateLocation =
               WeatherEditor.getLocationForFile(filePath);
         if (climateLocation.isPresent()) {
            ClimateLocation cl = climateLocation.get();
            Path fP = Paths.get(filePath);
            cl.getWeatherList().stream().
                  filter(wf -> wf.getPath().equals(fP)).findFirst();

            // Deprecation is checked first, so a deprecated location reports that message even if
            // its values are valid; only valid locations produce numbers.
            if (cl.isDeprecated()) {
               result = ClimateFileMessages.FILE_DEPRECATED.translateMessage();
            } else if (cl.isValid()) {
               String lon = df.format(cl.getLongitude());
               String lat = df.format(cl.getLatitude());
               String height = df.format(cl.getAltitude());
               String dutc = df.format(cl.getTimeZone());
               String humidityRatio = df.format(cl.getHumidityRatio());
               // Order is latitude, longitude, altitude, UTC offset, humidity ratio, for example
               // 48.1;11.6;520;1;0.01.
               result = lat + ";" + lon + ";" + height + ";" + dutc + ";"
                     + humidityRatio;
            } else {
               result = ClimateFileMessages.FILE_MISSING_VALUES.translateMessage();
            }
         } else {
            result = ClimateFileMessages.FILE_NOT_FOUND.translateMessage();
         }
      } else {
         // Plain, untranslated text returned while initialize has not created the editor.
         result = "weather editor not initialized correctly";
      }
      logger.debug("getGeoData for {}: {}", filePath, result);
      return result;
   }

   /**
    * Returns the currently selected region ID.
    *
    * @return region ID
    */
   public static int getSelectedRegionId() {
      return Config.region().id();
   }

   /** Select a weather file. */
   public static void selectWeather(int id) {
      logger.debug("selectWeather({})", id);

      // Orientation is derived from the id before locking; INDOOR is the one orientation that
      // makes setData reset the GUI.
      ClimateOrientation orientation = ClimateOrientation.of(id);

      logger.debug("selectWeather:change lock");
      GUI_CHANGE.lock();
      try {
         logger.debug("selectWeather:change locked");
         ClimateData cd = v6xml.getData(orientation);
         logger.debug("checking v6xml.{} {} against {}", orientation, cd, data);
         // Equal data only updates the editor. Different data first resets the GUI when it is a
         // default condition (no file name, plus either a user-defined id or the NONE SELECTED
         // marker), then is pushed, stored, and its id kept for replay by setXMLString.
         if (Objects.equals(cd, data)) {
            weatherEditor.updateClimateData(cd);
         } else {
            boolean isDefaultCondition = cd.fileName().isEmpty()
                  && (cd.isUserDefinedId() || Objects.equals(cd.nameOfFileID(), "NONE SELECTED"));
            if (isDefaultCondition) {
               weatherEditor.resetGUI();
            }
            setData(cd, orientation == ClimateOrientation.INDOOR);
            data = cd;
            logger.debug("setting global id to {}", id);
            globId = id;
         }
      } catch (Exception e) {
         // Any exception is logged and swallowed; the finally block still releases the write lock.
         logger.error(e.getLocalizedMessage(), e);
      } finally {
         logger.debug("selectWeather:change unlock");
         GUI_CHANGE.unlock();
         logger.debug("selectWeather:change unlocked");
      }
   }

   private static void setData(final ClimateData climateData, final boolean doResetGUI) {
      // Does nothing before initialize has created the editor. Callers may already hold GUI_CHANGE
      // (selectWeather) or hold no lock (the worker in getWeatherEditor), and the reentrant write
      // lock serves both.
      if (weatherEditor != null) {
         logger.debug("setData:change lock");
         GUI_CHANGE.lock();
         try {
            logger.debug("setData:change locked");
            weatherEditor.setData(climateData, doResetGUI);
            if (container != null) {
               Container container1 = container;
               // Repaint is scheduled on the event dispatch thread for the container captured now,
               // so a later change of V6.container does not redirect it.
               EdtUtilities.invokeOnEdtOrLater(container1::repaint);
            }
         } finally {
            logger.debug("setData:change unlock");
            GUI_CHANGE.unlock();
            logger.debug("setData:change unlocked");
         }
      }
   }

   /**
    * @param defaultClimatePath path of the climate files
    * @param languageID language ID to init the translator
    * @param unitID unit to init the translator
    * @param versionID version to load the default climate files
    * @param regionID region to load the climate list
    * @param encodedAreaId encoded country id
    */
   public static void initialize(String defaultClimatePath, int languageID, int unitID, int versionID, int regionID,
         int encodedAreaId) {
      // A second call returns at once, so the arguments of later calls are ignored.
      if (INITIALIZED.getAndSet(true)) {
         logger.trace("already initialized");
         return;
      }
      // Process-wide setup: a shutdown hook that only logs, and an uncaught exception handler
      // installed as the default and for the calling thread, since a thread's own handler takes
      // precedence over the default.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> { logger.debug("running shutdown hook"); }));
      final Thread.UncaughtExceptionHandler exceptionHandler = new UncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
      Thread.currentThread().setUncaughtExceptionHandler(exceptionHandler);
      // Version, region, country, language and unit are set before the editor is constructed, so
      // they are in place when it is built.
      Config.setVersion(Version.of(versionID));
      Config.setRegion(Region.of(regionID));
      Config.setCountry(Country.parseByEncodedId(encodedAreaId));
      setLanguageAndUnit(languageID, unitID);
      logger.debug("initialize:change lock");
      // The editor is built on the event dispatch thread and this thread waits for it, all while
      // GUI_CHANGE is held, so callers taking either GUI lock wait until both the editor and
      // ReadData are initialized.
      GUI_CHANGE.lock();
      try {
         logger.debug("initialize:change locked");
         Config.getInstance().setClimateSystemPath(defaultClimatePath);
         logger.trace("creating weather editor: main");
         EdtUtilities.invokeOnEdtOrWait(() -> {
            logger.trace("creating weather editor: edt");
            weatherEditor = new WeatherEditor();
            logger.trace("created weather editor");
         });
         logger.debug("calling readData.initialize");
         ReadData.initialize();
         logger.debug("readData.initialize called");
      } finally {
         logger.debug("initialize:change unlock");
         GUI_CHANGE.unlock();
         logger.debug("initialize:change unlocked");
      }
      // Loads the bundled default XML only if no model has been set yet; its lines are joined
      // without separators and passed to setXMLString.
      if (v6xml == null) {
         try (InputStream xmlStream = V6.class.getResourceAsStream("/de/syvalio/climate/defaultV6XML.xml");
               InputStreamReader isr = new InputStreamReader(xmlStream, StandardCharsets.UTF_8);
               BufferedReader reader = new BufferedReader(isr);
               Stream<String> lines = reader.lines()) {
            String xmlString = lines.collect(Collectors.joining());
            setXMLString(xmlString);
         } catch (final IOException e) {
            logger.error(e.getMessage(), e);
         }
      }
   }

   private static void setLanguageId(int languageId) {
      logger.debug("setLanguageId:change lock");
      GUI_CHANGE.lock();
      try {
         logger.debug("setLanguageId:change locked");
         final WufiLanguage lan = WufiLanguage.of(languageId);
         logger.info("try to set language for the id {} to {}", languageId, lan);
         String translationBundle = GuiBundle.class.getCanonicalName();
         // Bundle names come from GuiBundle's package:
         // de.syvalio.climate.gui.translation.GuiBundle is cut after its last dot and gets climate
         // appended; the two extra bundles reuse that prefix, giving translation.cityNames and
         // translation.weatherDetails.
         translationBundle = translationBundle.substring(0, translationBundle.lastIndexOf('.') + 1) + "climate";
         Translator.initTranslator(translationBundle, lan.locale());
         Translator.addResourceBundle(translationBundle.substring(0, translationBundle.lastIndexOf('.') + 1) + "cityNames");
         Translator.addResourceBundle(translationBundle.substring(0, translationBundle.lastIndexOf('.') + 1) + "weatherDetails");
      } finally {
         logger.debug("setLanguageId:change unlock");
         GUI_CHANGE.unlock();
         logger.debug("setLanguageId:change unlocked");
      }
   }

   public static void setUnitId(int unitID) {
      final SystemUnits unitNew = SystemUnits.of(unitID);
      // Unlike setLanguageId, the unit change does not take GUI_CHANGE.
      Translator.unit(unitNew);
      logger.info("changed unit to {}", unitNew);
   }

   private static void setLanguageAndUnit(final int languageId, final int unitId) {
      setLanguageId(languageId);
      setUnitId(unitId);
   }

   private static native void displayTopic(int topic);

   public static void callCHMHelp() {
      try {
         // Shows the topic held in TOPIC; a missing library or runtime failure is logged rather
         // than thrown into the key dispatcher.
         displayTopic(TOPIC.get());
      } catch (UnsatisfiedLinkError | RuntimeException re) {
         logger.error(re.getLocalizedMessage(), re);
      }
   }

   public static void onNewProject() {
      logger.trace("onNewProject");
      // Before initialize there is no editor to reset, and the analysis data is left as is.
      if (weatherEditor == null) {
         return;
      }
      logger.debug("onNewProject:change lock");
      GUI_CHANGE.lock();
      try {
         logger.debug("onNewProject:change locked");
         weatherEditor.resetGUI();
      } finally {
         logger.debug("onNewProject:change unlock");
         GUI_CHANGE.unlock();
         logger.debug("onNewProject:change unlocked");
      }
      // Analysis data is cleared after the write lock is released.
      WeatherFileUtil.clearAnalysisData();
   }

   /** Exits the program after the delay given by the property de.syvalio.climate.SHUTDOWN_DELAY (seconds). */
   public static void onShutdown() {
      logger.debug("onShutdown");
      // The delay runs on NOTIFY_POOL so the caller returns at once; Integer.getInteger falls back
      // to 10 seconds when the property is unset or not a number. With one pool thread,
      // modification notices submitted after this wait behind the delay and are not sent before
      // the exit.
      NOTIFY_POOL.submit(() -> {
         try {
            TimeUnit.SECONDS.sleep(Integer.getInteger("de.syvalio.climate.SHUTDOWN_DELAY", 10));
            logger.debug("shutting down now");
            System.exit(0);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
      });
   }

   /**
    * Returns the native screen number.
    *
    * @return the native screen number. 0 is the primary screen or a single screen.
    */
   private static native int getMonitorNum();

   public static int getMonitorNumber() {
      try {
         return getMonitorNum();
      } catch (UnsatisfiedLinkError ignored) {
      }
      // 0, the primary screen, is the fallback when the library is missing.
      return 0;
   }

   private static native String getVersion();

   public static Optional<String> getProgramVersion() {
      try {
         return Optional.of(getVersion());
      } catch (UnsatisfiedLinkError ignored) {
      }
      // Empty only when the native library is missing.
      return Optional.empty();
   }

   /**
    * Ordinals are the values passed to setWindowState.
    */
   private enum WindowState {
      HIDE,
      ICONIFY,
      RESTORE;
   }

   /**
    * Opening a tracked dialog increments the block count and closing it decrements the count
    * through doBlock, so the host stays blocked while any such dialog is open.
    */
   private static class BlockingWindowAdapter extends WindowAdapter {

      @Override
      public void windowOpened(WindowEvent e) {
         logger.trace("window opened");
         super.windowOpened(e);
         doBlock(true);
      }

      @Override
      public void windowClosed(WindowEvent e) {
         logger.trace("window closed");
         doBlock(false);
         super.windowClosed(e);
      }
   }

   public static void modifyJDialog(final JDialog dialog) {
      logger.trace("remove blocking window adapter");
      // Removing first makes repeated calls for the same dialog leave a single registration, which
      // keeps the open and close counts paired.
      dialog.removeWindowListener(blockingWindowAdapter);
      logger.trace("adding blocking window adapter");
      dialog.addWindowListener(blockingWindowAdapter);
   }

   /**
    * On windowClosing it hides its frame, wakes any thread waiting on lock, and detaches itself,
    * the hidden-component adapter and the F1 dispatcher. setFrame must have been called before the
    * frame can close.
    */
   private static class ClosingWindowAdapter extends WindowAdapter {

      private JFrame frame;

      public void setFrame(JFrame frame) {
         this.frame = frame;
      }

      @Override
      public void windowClosing(WindowEvent event) {
         synchronized (lock) {
            frame.setVisible(false);
            lock.notifyAll();
            frame.removeComponentListener(hiddenComponentAdapter);
            frame.removeWindowListener(closingWindowAdapter);
            KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            manager.removeKeyEventDispatcher(keyEventDispatcher);
         }
      }

      @Override
      public String toString() {
         return super.toString() + "WindowListener";
      }
   }

   /**
    * Runs the same cleanup as ClosingWindowAdapter when the frame is hidden, without hiding it
    * itself. setFrame must have been called first.
    */
   private static class HiddenComponentAdapter extends ComponentAdapter {

      private JFrame frame;

      @Override
      public void componentHidden(ComponentEvent e) {
         synchronized (lock) {
            lock.notifyAll();
            frame.removeComponentListener(hiddenComponentAdapter);
            frame.removeWindowListener(closingWindowAdapter);
            KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            manager.removeKeyEventDispatcher(keyEventDispatcher);
         }
      }

      @Override
      public String toString() {
         return super.toString() + "ComponentListener";
      }

      public void setFrame(JFrame frame) {
         this.frame = frame;
      }
   }

}
