/*
 * Loads climate locations from three sources and merges them for display on a globe: the bundled
 * default description XML, climate files in the system folder (read through the native climate
 * library), and user climate files with their own XML description. One instance is built
 * asynchronously when the class initializes. Its constructor fills dataDefault from the bundled
 * XML, reads the user XML, and then calls updateContinentsData, which runs sortAndOrder to build
 * the merged data map, the path-to-WeatherFile index and the per-region lists. Callers wait for
 * that instance through getInstance, and initialize passes the world list to the Globe on the
 * Swing event thread. A private lock guards rewrites of the user XML list during save and remove.
 */
package de.syvalio.climate.data;

import de.syvalio.climate.config.Config;
import de.syvalio.climate.config.Version;
import de.syvalio.climate.ext.ClimateException;
import de.syvalio.climate.ext.ClimateType;
import de.syvalio.climate.ext.WUFIClimate;
import de.syvalio.climate.gui.select.ogl.Globe;
import de.syvalio.ext.libWUFIClimate;
import de.syvalio.gui.translation.Translator;
import de.syvalio.util.FindPath;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.SAXEngine;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;

public class ReadData {

    private static final Logger logger = LoggerFactory.getLogger(ReadData.class);
    /**
     * Used by resolveDetailsKey to turn each "<br>" in a translated comment into a newline.
     */
    private static final Pattern HTML_BREAK_PATTERN = Pattern.compile("<br>");
    /**
     * Started when the class is initialized, so the constructor runs once, on the common fork-join
     * pool that supplyAsync uses by default; getInstance and initialize both read this same
     * future.
     */
    private static final CompletableFuture<ReadData> readDataFuture = CompletableFuture.supplyAsync(ReadData::new);
    /**
     * Filled by sortAndOrder: WORLD holds every merged location, and every other region holds only
     * locations shown on the globe whose coordinates fall in it; each list is sorted. The map
     * object itself is never replaced, so a holder of getContinentsData's result sees later
     * rebuilds.
     */
    private final Map<Region, List<ClimateLocation>> continentsDataMerged = new EnumMap<>(Region.class);
    /**
     * Merged locations keyed by display name, cleared and refilled by sortAndOrder; user locations
     * whose name clashes are stored under their toString key.
     */
    Map<String, ClimateLocation> data;
    /**
     * User locations passed to sortAndOrder; updateContinentsData replaces the contents with the
     * valid ones that are shown on the globe.
     */
    private List<UserClimateLocation> dataUser = new ArrayList<>();
    /**
     * Default locations keyed by display name, rebuilt by readDefaultFilesFromXML; XML items with
     * the same name end up as one location holding all their weather files.
     */
    private Map<String, ClimateLocation> dataDefault = new HashMap<>();
    /**
     * List parsed from the user XML; saveUserFolderContent replaces its contents in place under
     * lock, and getUserDefinedFromXML hands out this same list.
     */
    private List<UserClimateLocation> userClimateLocationsFromXML;
    /**
     * Filled by sortAndOrder with merged locations whose selected weather is a user file, keyed by
     * that file name.
     */
    private final Map<String, ClimateLocation> userDefinedMap = new HashMap<>();
    /**
     * Guards changes to userClimateLocationsFromXML; removeUserClimatesFromXML calls
     * saveUserFolderContent while holding it, which works because Java monitors are reentrant.
     */
    private final Object lock = new Object();
    /**
     * Index from weather file path to WeatherFile over all merged locations; it is rebuilt by
     * sortAndOrder, which the constructor reaches through updateContinentsData, so it is set
     * before any caller gets the instance.
     */
    private Map<Path, WeatherFile> weatherFiles;
    /**
     * Snapshot of readUserFiles taken once during construction; getCachedUserDefined serves copies
     * of it.
     */
    private final Collection<UserClimateLocation> cachedUserClimateLocations;
    private final Path CLIMATE_DESCRIPTION_UD = FindPath.getUserClimatePath().resolve("climate_description_UD.xml");

    /**
     * Order matters: dataDefault must be filled before updateContinentsData, because sortAndOrder
     * merges user locations into copies of dataDefault's entries. The list that
     * readDefaultFilesFromXML returns is not needed here; only its side effect on dataDefault is.
     */
    private ReadData() {
        logger.trace("creating ReadData");

        // Must exist before sortAndOrder, which clears it first.
        data = new HashMap<>();

        readDefaultFilesFromXML();
        userClimateLocationsFromXML = readUserFilesFromXML();

        updateContinentsData(userClimateLocationsFromXML);
        cachedUserClimateLocations = readUserFiles();
        logger.trace("created ReadData");

    }

    /**
     * Blocks for up to 15 seconds for the asynchronous constructor; once it has completed, later
     * calls return the same instance at once. A timeout does not cancel the future, so a later
     * call can still succeed, and a constructor exception arrives wrapped in ExecutionException;
     * every failure is rethrown as IllegalStateException.
     */
    public static ReadData getInstance() {
        try {
            return readDataFuture.get(15, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            logger.error(e.getMessage(), e);
            throw new IllegalStateException(e);
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag cleared by get so code further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException("readData failed in initialization");
        }
    }

    public Collection<UserClimateLocation> getUserDefined() {
        // Rescans the user folder and the user XML on every call, unlike getCachedUserDefined.
        return readUserFiles();
    }

    public Collection<UserClimateLocation> getCachedUserDefined() {
        // Returns a new list each time, so callers cannot change the cached collection.
        return new ArrayList<>(cachedUserClimateLocations);
    }

    public List<UserClimateLocation> getUserDefinedFromXML() {
        // Returns the live list, so later saves and removals are visible through it.
        return userClimateLocationsFromXML;
    }

    public Map<String, ClimateLocation> getDefaultFromXML() {
        return this.dataDefault;
    }

    /**
     * Scans the system climate folder; for each file of known type it reads position, name and two
     * values by code from the native library, applies overrides from the climate description keyed
     * by file name, and builds one location per file holding that single weather file. The
     * collected locations are then written out by saveClimateFolderContent. If the folder cannot
     * be listed, the result is empty and nothing is saved.
     */
    public Collection<ClimateLocation> readDefaultFiles() {
        logger.trace("started reading default files");
        Collection<ClimateLocation> climateLocations = new ArrayDeque<>();

        File folder = Config.getClimateSystemPath().toFile();
        File[] listOfFiles = folder.listFiles();
        Map<String, Map<String, Object>> overrides = overrides();

        if (listOfFiles != null) {

            for (File file : listOfFiles) {

                String filePath = file.getAbsolutePath();
                String fileName = file.getName();

                // Files whose type is not recognised are only logged and get no location.
                if (ClimateType.of(file) == ClimateType.UNKNOWN) {

                    logger.info("{} is of unknown type!", fileName);

                } else {

                    //read info from wac
                    int[] nparams = new int[1];
                    // Fixed-size buffer for getParamInfo; the count it writes into nparams[0]
                    // sizes dparams for setClimateFile.
                    int[] params = new int[36];

                    // The native calls take one-element arrays as out-parameters, each followed by
                    // the offset in that array to write to.
                    libWUFIClimate.getParamInfo(filePath, nparams, 0, params, 0);

                    long[] aid = new long[1];
                    double[] lonIn = new double[1];
                    double[] latIn = new double[1];
                    double[] dparams = new double[nparams[0]];

                    // Opens the file in the native library and writes its handle into aid[0]; all
                    // reads below go through that handle.
                    libWUFIClimate.setClimateFile(aid, 0, filePath, nparams[0], dparams, 0);
                    long id = aid[0];

                    libWUFIClimate.getLongitudeLatitude(id, lonIn, 0, latIn, 0);
                    double latitude = latIn[0];
                    double longitude = lonIn[0];
                    String cityName = libWUFIClimate.getStationName(id);

                    double[] altitudeArray = new double[1];
                    libWUFIClimate.getValue(id, 129, altitudeArray, 0);
                    double altitude = altitudeArray[0];
                    double[] timeZoneArray = new double[1];
                    libWUFIClimate.getValue(id, 134, timeZoneArray, 0);
                    // Releases the native handle; id must not be used after this, so every value
                    // is read before it.
                    libWUFIClimate.finalizeClimateS(id);
                    double timeZone = timeZoneArray[0];
                    // -1 stands for "no humidity ratio" unless an override supplies one.
                    float humidityRatio = -1.0f;


                    //modify with values from climate_description.xml
                    String descriptionKey = "";
                    // Overrides are keyed by file name, as in readDefaultFilesFromXML.
                    Map<String, Object> override = overrides.get(fileName);

                    // Each key is applied on its own, and a missing key keeps the value read from
                    // the file; override text that is not a number makes parseDouble or parseFloat
                    // throw out of this method.
                    if (override != null) {
                        Object o = override.get("name");
                        if (o != null) {
                            cityName = (String) o;
                        }
                        o = override.get("longitude");
                        if (o != null) {
                            // Override values are parsed from strings, as getDataOverrides stores
                            // element text.
                            longitude = Double.parseDouble((String) o);
                        }
                        o = override.get("latitude");
                        if (o != null) {
                            latitude = Double.parseDouble((String) o);
                        }
                        o = override.get("altitude");
                        if (o != null) {
                            altitude = Double.parseDouble((String) o);
                        }
                        o = override.get("timeZone");
                        if (o != null) {
                            timeZone = Double.parseDouble((String) o);
                        }
                        o = override.get("humidityRatio");
                        if (o != null) {
                            humidityRatio = Float.parseFloat((String) o);
                        }
                        o = override.get("detail");
                        if (o != null) {
                            descriptionKey = (String) o;
                        }
                    }

                    ClimateLocation cl = new ClimateLocation(longitude, latitude, altitude, timeZone, humidityRatio, cityName);

                    // Every location built here gets sort index 0 and the description key from the
                    // override, or "" if none.
                    WeatherFile weatherFile = new WeatherFile(file, 0, cl, descriptionKey);
                    cl.addWeather(weatherFile);
                    climateLocations.add(cl);
                }
            }
            // Runs only when the folder could be listed.
            saveClimateFolderContent(climateLocations);
        }

        logger.trace("finished reading default files");
        return climateLocations;
    }

    /**
     * A failure to read or parse the description is logged and replaced by an empty map, so
     * callers go on without overrides.
     */
    private Map<String, Map<String, Object>> overrides() {
        Map<String, Map<String, Object>> overrides;
        try {
            overrides = getDataOverrides(Config.climateDescription());
        } catch (JDOMException | IOException e) {
            logger.error(e.getLocalizedMessage(), e);
            overrides = new HashMap<>(0);
        }
        return overrides;
    }

    /**
     * Reads the bundled professional description and returns one location per item with the raw
     * XML values and no weather file. As a side effect it rebuilds dataDefault with overridden
     * values and weather files, merging items that end with the same display name. If the file
     * cannot be loaded, it returns an immutable empty list and dataDefault keeps its old contents.
     */
    public List<ClimateLocation> readDefaultFilesFromXML() {
        List<ClimateLocation> climateLocationsFromXml = Collections.emptyList();
        Map<String, Map<String, Object>> overrides = overrides();

        List<Element> itemsSaved = loadItemsFromFile();

        if (itemsSaved != null) {
            // Rebuilt from the XML on every call, so a second call adds no weather file twice.
            dataDefault.clear();
            climateLocationsFromXml = new ArrayList<>(itemsSaved.size());
            for (Element itemSaved : itemsSaved) {

                // Each item needs a file attribute and name, longitude, latitude, altitude and
                // timeZone children; a missing one throws NullPointerException, and non-numeric
                // text throws NumberFormatException.
                String fileName = itemSaved.getAttribute("file").getValue();
                File file = Config.getClimateSystemPath().resolve(fileName).toFile();
                String cityName = itemSaved.getChild("name").getText();
                Element idItem = itemSaved.getChild("id");

                // The optional id element gives the weather file's sort index; without it the
                // index is 0.
                int sortIndex = 0;
                if (idItem != null) {
                    sortIndex = Integer.parseInt(idItem.getText());
                }
                double longitude = Double.parseDouble(itemSaved.getChild("longitude").getText());
                double latitude = Double.parseDouble(itemSaved.getChild("latitude").getText());
                double altitude = Double.parseDouble(itemSaved.getChild("altitude").getText());
                double timeZone = Double.parseDouble(itemSaved.getChild("timeZone").getText());
                // -1 stands for "no humidity ratio" when the element is absent.
                double humidityRatio = -1.0;

                String descriptionKey = "";

                Element item = itemSaved.getChild("humidityRatio");
                if (item != null) {
                    humidityRatio = Double.parseDouble(itemSaved.getChild("humidityRatio").getText());
                }
                // The mere presence of a deprecated element marks the item, whatever its content.
                boolean isDeprecated = itemSaved.getChild("deprecated") != null;


                // This returned entry keeps the XML values before any override is applied.
                climateLocationsFromXml.add(new ClimateLocation(longitude, latitude, altitude, timeZone, humidityRatio, cityName, isDeprecated));

                //modify with values from climate_description.xml
                Map<String, Object> override = overrides.get(fileName);
                // Override keys are the element names stored by getDataOverrides; here altitude
                // and time zone are taken from the keys height and dutc.
                if (override != null) {
                    Object o = override.get("name");
                    if (o != null) {
                        cityName = (String) o;
                    }
                    o = override.get("longitude");
                    if (o != null) {
                        longitude = Double.parseDouble((String) o);
                    }
                    o = override.get("latitude");
                    if (o != null) {
                        latitude = Double.parseDouble((String) o);
                    }
                    o = override.get("height");
                    if (o != null) {
                        altitude = Double.parseDouble((String) o);
                    }
                    o = override.get("dutc");
                    if (o != null) {
                        timeZone = Double.parseDouble((String) o);
                    }
                    o = override.get("humidityRatio");
                    if (o != null) {
                        humidityRatio = Double.parseDouble((String) o);
                    }
                    o = override.get("detail");
                    if (o != null) {
                        descriptionKey = (String) o;
                    }
                }


                String locationName;
                // A deprecated item gets the translated "buggy" suffix, so it never merges with a
                // non-deprecated location of the same city; for example, a deprecated item named
                // Town is stored as "Town (" + translation + ")".
                if (isDeprecated) {
                    locationName = cityName + " (" + Translator.translate("buggy") + ")";
                } else {
                    locationName = cityName;
                }

                // Looking up by the final display name decides whether this item starts a new
                // location or joins one already built.
                ClimateLocation location = dataDefault.get(locationName);

                if (location == null) {

                    location = new ClimateLocation(longitude, latitude, altitude, timeZone, humidityRatio, locationName, isDeprecated);

                    WeatherFile weatherFile = new WeatherFile(file, sortIndex, location, descriptionKey);
                    // In the LIGHT version, files that Config does not allow are flagged DLC;
                    // sortAndOrder later lets a user climate with the same coordinates replace
                    // such a location.
                    if (Config.version() == Version.LIGHT) {
                        weatherFile.setDLC(!Config.allowClimateFile(fileName));
                    }
                    location.addWeather(weatherFile);
                    dataDefault.put(locationName, location);

                } else {

                    // A merge builds a fresh location from this item's values, copies the earlier
                    // location's weather files into it and adds the new one, so the last item read
                    // with a name decides the coordinates and the list is sorted again each time.
                    ClimateLocation mergedLocation = new ClimateLocation(longitude, latitude, altitude, timeZone, humidityRatio, locationName, isDeprecated);
                    WeatherFile weatherFile = new WeatherFile(file, sortIndex, mergedLocation, descriptionKey);

                    mergedLocation.addWeather(location.getWeatherList());

                    if (Config.version() == Version.LIGHT) {
                        weatherFile.setDLC(!Config.allowClimateFile(fileName));
                    }
                    mergedLocation.addWeather(weatherFile);
                    mergedLocation.sortWeatherList();

                    dataDefault.put(locationName, mergedLocation);
                }
            }

        }
        return climateLocationsFromXml;
    }

    @Nullable
    private List<Element> loadItemsFromFile() {
        List<Element> itemsSaved;
        try {

            SAXEngine builderSaved = new SAXBuilder();
            String descriptionFile = Config.climateDescriptionProfessional();
            InputStream inputStream = ReadData.class.getResourceAsStream(descriptionFile);

            if (descriptionFile.endsWith("gz")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            Document docSaved = builderSaved.build(new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8)));

            Element rootNode = docSaved.getRootElement();
            itemsSaved = rootNode.getChildren("item");

        } catch (IOException | JDOMException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
        return itemsSaved;
    }

    /**
     * Lists the user climate folder, where an IO error yields no files, and reads the user XML.
     * Each file of known type that the XML does not describe is loaded through the native climate
     * reader; XML entries whose file is gone are dropped. The result holds the loaded files first,
     * then the remaining XML entries, and a file that fails to load is logged and skipped.
     */
    private Collection<UserClimateLocation> readUserFiles() {
        logger.trace("started reading user files");
        Collection<UserClimateLocation> userClimateLocations = new ArrayDeque<>();

        List<File> files;
        try (Stream<Path> s = Files.list(Config.getClimateUserPath())) {
            files = s.map(Path::toFile).collect(Collectors.toList());
        } catch (IOException e) {
            files = new ArrayList<>(1);
        }

        List<String> fileNames = new ArrayList<>(files.size());

        List<UserClimateLocation> userClimateLocationsFromXML = readUserFilesFromXML();
        // Sized to the entry count with load factor 1, so the map holds all entries without
        // resizing.
        Map<String, UserClimateLocation> fileName2UserLocation = new HashMap<>(userClimateLocationsFromXML.size(), 1);
        for (UserClimateLocation userClimateLocation : userClimateLocationsFromXML) {
            fileName2UserLocation.put(userClimateLocation.getSelectedWeatherFileName(), userClimateLocation);
        }

        for (File file : files) {
            String fileName = file.getName();
            fileNames.add(fileName);
            // A file named in the XML is taken from its XML entry rather than from the file
            // itself.
            if (fileName2UserLocation.containsKey(file.getName()) || ClimateType.of(file) == ClimateType.UNKNOWN) {
                continue;
            }
            String filePath = file.getAbsolutePath();
            logger.trace("loading user file {}", filePath);
            // try-with-resources closes the native climate after reading, including when
            // readClimate throws.
            try (WUFIClimate climate = new WUFIClimate(filePath)) {
                UserClimateLocation userLocation = UserClimateLocation.readClimate(climate);
                userClimateLocations.add(userLocation);
            } catch (ClimateException e) {
                logger.error(e.getMessage(), e);
            }
        }

        // Collected first and removed afterwards, because removing while iterating the same list
        // would throw ConcurrentModificationException.
        ArrayList<UserClimateLocation> removeThem = new ArrayList<>();
        for (UserClimateLocation userClimateLocation : userClimateLocationsFromXML) {
            if (!fileNames.contains(userClimateLocation.getSelectedWeatherFileName())) {
                removeThem.add(userClimateLocation);
            }
        }

        userClimateLocationsFromXML.removeAll(removeThem);
        userClimateLocations.addAll(userClimateLocationsFromXML);

        logger.trace("finished reading user files");
        return userClimateLocations;
    }

    /**
     * Returns entry 0 as the translation of key + "_desc" and entry 1 as the translation of key +
     * "_com", with <br> turned into newlines; LinkedHashMap keeps 0 before 1. Entry 1 becomes ""
     * when the translator returns the key itself, for example "abc_com" for key "abc". For a null
     * key, both entries are "": result stays "" and does not equal "null_com".
     */
    public Map<Integer, String> resolveDetailsKey(String key) {
        LinkedHashMap<Integer, String> ret = new LinkedHashMap<>();
        String result = "";
        if (key != null) {
            result = Translator.translate(key + "_desc");
        }
        ret.put(0, result);
        String commentKey = key + "_com";
        if (key != null) {
            result = HTML_BREAK_PATTERN.matcher(Translator.translate(commentKey)).replaceAll("\n");
        }
        if (commentKey.equals(result)) {
            result = "";
        }
        ret.put(1, result);
        return ret;
    }


    /**
     * Save user folder content to XML.
     */
    public void saveUserFolderContent(List<UserClimateLocation> userClimateLocations) {
        // Replaces the in-memory list in place under the lock, then writes the given locations to
        // the user XML in the layout that readUserFilesFromXML parses. If no document builder can
        // be created, the in-memory list is already updated but no file is written.
        logger.trace("saving user locations");

        synchronized (this.lock) {
            this.userClimateLocationsFromXML.clear();
            this.userClimateLocationsFromXML.addAll(userClimateLocations);
        }

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = null;
        try {
            docBuilder = docFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            logger.error(e.getLocalizedMessage(), e);
        }

        if (docBuilder != null) {
            org.w3c.dom.Document doc = docBuilder.newDocument();
            org.w3c.dom.Element climateNode = doc.createElement("climate");
            doc.appendChild(climateNode);

            // Per item: the file attribute, a location element with longitude, latitude, altitude
            // and dUTC, then name, comment, description and showOnGlobe; a null coordinate is
            // written as the text "null", which parseDouble reads back as null.
            for (UserClimateLocation userClimateLocation : userClimateLocations) {
                org.w3c.dom.Element item = doc.createElement("item");
                climateNode.appendChild(item);

                Attr attr = doc.createAttribute("file");
                attr.setValue(userClimateLocation.getSelectedWeatherFileName());
                item.setAttributeNode(attr);

                org.w3c.dom.Element location = doc.createElement("location");
                item.appendChild(location);

                org.w3c.dom.Element longitude = doc.createElement("longitude");
                longitude.appendChild(doc.createTextNode(toString(userClimateLocation.getLongitude())));
                location.appendChild(longitude);

                org.w3c.dom.Element latitude = doc.createElement("latitude");
                latitude.appendChild(doc.createTextNode(toString(userClimateLocation.getLatitude())));
                location.appendChild(latitude);

                org.w3c.dom.Element altitude = doc.createElement("altitude");
                altitude.appendChild(doc.createTextNode(toString(userClimateLocation.getAltitude())));
                location.appendChild(altitude);

                org.w3c.dom.Element timeZone = doc.createElement("dUTC");
                timeZone.appendChild(doc.createTextNode(toString(userClimateLocation.getTimeZone())));
                location.appendChild(timeZone);

                org.w3c.dom.Element cityName = doc.createElement("name");
                cityName.appendChild(doc.createTextNode(userClimateLocation.getCityName()));
                item.appendChild(cityName);

                org.w3c.dom.Element comment = doc.createElement("comment");
                comment.appendChild(doc.createTextNode(userClimateLocation.getComment()));
                item.appendChild(comment);

                org.w3c.dom.Element description = doc.createElement("description");
                description.appendChild(doc.createTextNode(userClimateLocation.getDescription()));
                item.appendChild(description);

                org.w3c.dom.Element showOnGlobe = doc.createElement("showOnGlobe");
                showOnGlobe.appendChild(doc.createTextNode(Boolean.toString(userClimateLocation.showOnGlobe())));
                item.appendChild(showOnGlobe);
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer;
            try {
                transformer = transformerFactory.newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            } catch (TransformerConfigurationException e) {
                logger.error(e.getLocalizedMessage(), e);
                // Without a transformer nothing is written, and the method returns before the
                // final trace.
                return;
            }

            DOMSource source = new DOMSource(doc);

            // Overwrites the user XML in UTF-8; a write failure is only logged.
            try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(CLIMATE_DESCRIPTION_UD.toFile()), "UTF-8"))) {
                Result result = new StreamResult(writer);
                transformer.transform(source, result);
            } catch (TransformerException | IOException e) {
                logger.error(e.getLocalizedMessage(), e);
            }
        }
        logger.trace("saved user locations");
    }

    /**
     * Read user defined files from climate_description_UD.xml
     * <p>
     *
     * @return list of user defined ClimateData
     */
    public List<UserClimateLocation> readUserFilesFromXML() {
        // A missing file yields an empty list, and a parse failure is logged and also yields an
        // empty list. Each item needs a file attribute, name, comment, description and a location
        // with the four coordinate elements; a missing one throws NullPointerException. Invalid
        // locations are kept but hidden from the globe, and shown ones are also appended to
        // dataUser.
        List<Element> items;
        Document doc = null;
        SAXBuilder builder = new SAXBuilder();
        File userXMLFile = CLIMATE_DESCRIPTION_UD.toFile();
        ArrayList<UserClimateLocation> userClimateLocationsFromXML = new ArrayList<>(32);

        if (!userXMLFile.exists()) {
            return userClimateLocationsFromXML;
        }

        try {
            doc = builder.build(userXMLFile);
        } catch (JDOMException | IOException e) {
            logger.error(e.getLocalizedMessage(), e);
        }

        if (doc != null) {
            Element rootNode = doc.getRootElement();
            items = rootNode.getChildren("item");
            userClimateLocationsFromXML = new ArrayList<>(items.size());

            for (Element item : items) {
                String fileName = item.getAttribute("file").getValue();
                // The file attribute is resolved against the user climate folder, so it holds a
                // bare file name.
                File file = Config.getClimateUserPath().resolve(fileName).toFile();
                String cityName = item.getChild("name").getText();

                Element location = item.getChild("location");
                // The text "null" gives a null coordinate, so these stay boxed Doubles.
                Double longitude = parseDouble(location.getChild("longitude").getText());
                Double latitude = parseDouble(location.getChild("latitude").getText());
                Double altitude = parseDouble(location.getChild("altitude").getText());
                Double dUTC = parseDouble(location.getChild("dUTC").getText());
                String comment = item.getChild("comment").getText();

                String description = item.getChild("description").getText();
                Element showOnGlobeElement = item.getChild("showOnGlobe");
                // An absent showOnGlobe element counts as false.
                boolean showOnGlobe = showOnGlobeElement != null && Boolean.parseBoolean(showOnGlobeElement.getText());

                Element humRat = location.getChild("humidityRatio");
                double humidityRatio = -1.0;
                if (humRat != null) {
                    humidityRatio = Double.parseDouble(humRat.getText());
                }

                UserClimateLocation userClimateLocation = new UserClimateLocation(
                        longitude, latitude, altitude, dUTC, humidityRatio, cityName, file, comment, description, showOnGlobe);

                // An invalid location is forced off the globe before the dataUser pass below, so
                // it is never appended there.
                if (!userClimateLocation.isValid()) {
                    userClimateLocation.showOnGlobe(false);
                }

                userClimateLocationsFromXML.add(userClimateLocation);
            }

            // Appends without clearing dataUser; updateContinentsData later clears it and refills
            // it itself.
            for (UserClimateLocation userClimateLocation : userClimateLocationsFromXML) {
                if (userClimateLocation.showOnGlobe()) {
                    this.dataUser.add(userClimateLocation);
                }
            }
        }
        return userClimateLocationsFromXML;
    }

    @Nullable
    private static Double parseDouble(String value) {
        // Counterpart of toString: "null" in any letter case gives null, and any other non-numeric
        // text throws NumberFormatException.
        if ("null".equalsIgnoreCase(value)) {
            return null;
        }
        return Double.parseDouble(value);
    }

    private static String toString(@Nullable Double value) {
        // Writes "null" for a missing value, which parseDouble turns back into null.
        if (value == null) {
            return "null";
        }
        return Double.toString(value);
    }

    /**
     * read overriding Names and Coordinates from climate_description
     */
    public Map<String, Map<String, Object>> getDataOverrides(String climate_description) throws JDOMException, IOException {
        // Builds a map from file name to that item's values: "name", each child of location under
        // its element name, and detail and humidityRatio when present. Every value is element text
        // stored as a String, which is why callers cast and parse it. A later item with the same
        // file attribute replaces an earlier one.
        Map<String, Map<String, Object>> data = new HashMap<>();
        SAXBuilder builder = new SAXBuilder();
        InputStream inputStream = ReadData.class.getResourceAsStream(climate_description);

        if (climate_description.endsWith("gz")) {
            inputStream = new GZIPInputStream(inputStream);
        }
        Document doc = builder.build(new BufferedReader(new InputStreamReader(inputStream, "UTF-8")));
        Element rootNode = doc.getRootElement();
        List<Element> items = rootNode.getChildren("item");

        for (Element item : items) {

            String fileName = item.getAttribute("file").getValue();
            String cityName = item.getChild("name").getText();

            // The capacity is only a starting size; the map grows as keys are added.
            Map<String, Object> dataItem = new HashMap<>(3);
            dataItem.put("name", cityName);
            Element ele = item.getChild("location");
            if (ele != null) {
                for (Element elements : ele.getChildren()) {
                    // JDOM's getValue returns the text of the element and all its descendants.
                    dataItem.put(elements.getName(), elements.getValue());
                }
            }
            ele = item.getChild("detail");
            if (ele != null) {
                dataItem.put(ele.getName(), ele.getValue());
            }
            ele = item.getChild("humidityRatio");
            if (ele != null) {
                dataItem.put(ele.getName(), ele.getValue());
            }
            data.put(fileName, dataItem);
        }
        return data;
    }

    public void removeUserClimatesFromXML(Collection<UserClimateLocation> locations) {
        synchronized (lock) {
            for (UserClimateLocation location : locations) {
                // Matches by selected weather file name, so any list entry for the same file is
                // removed, not just the same object.
                this.userClimateLocationsFromXML.removeIf(next -> next.getSelectedWeatherFileName().equals(location.getSelectedWeatherFileName()));
            }
            // Passes a copy because saveUserFolderContent clears userClimateLocationsFromXML
            // before adding its argument; passing the field itself would empty it.
            saveUserFolderContent(new ArrayList<>(userClimateLocationsFromXML));
        }
    }

    /**
     * Rebuilds data from new ClimateLocation objects made from each default entry, then, in
     * commercial versions, merges in the user locations. For a user location whose name is not in
     * data, it is added under its name. If it equals the default, the user location replaces a DLC
     * default; otherwise its weather file is added to the default. With the same name but
     * different coordinates, it is stored under its toString key after appendUser, or added to a
     * location already stored there. Finally the path index and region lists are rebuilt.
     */
    private void sortAndOrder(Map<String, ClimateLocation> defaultClimateLocations, List<UserClimateLocation> userClimateLocations) {

        data.clear();

        for (Map.Entry<String, ClimateLocation> entry : defaultClimateLocations.entrySet()) {
            data.put(entry.getKey(), new ClimateLocation(entry.getValue())); //copy
        }


        if (Config.version().isCommercial()) {

            for (UserClimateLocation userClimateLocation : userClimateLocations) {

                // appendUser below changes this new object, not the instance held in the caller's
                // list.
                userClimateLocation = new UserClimateLocation(userClimateLocation);
                String cityName = userClimateLocation.getCityName();
                ClimateLocation location = data.get(cityName);

                if (location != null) {

                    if (location.equals(userClimateLocation)) { //if same coordinates as default climate

                        if (location.isDLC()) { //if standard climate is DLC replace it with user climate
                            data.put(cityName, userClimateLocation);
                        } else { //else add user weather to standard climate
                            location.addWeather(userClimateLocation.getUserWeatherFile());
                        }

                    } else if (location.getCityName().equals(cityName)) { //if new climate with same name as standard climate

                        userClimateLocation.appendUser(true);
                        String key = userClimateLocation.toString();

                        ClimateLocation climateLocation = data.get(key);

                        if (climateLocation != null) { // key exists
                            climateLocation.addWeather(userClimateLocation.getUserWeatherFile());
                        } else { // put new key
                            userClimateLocation.appendUser(true);
                            data.put(key, userClimateLocation);
                        }
                    }

                } else {
                    data.put(cityName, userClimateLocation);
                }
            }

        }

        // Keyed by path; if two locations held a file with the same path, the one iterated last
        // wins, in HashMap order.
        weatherFiles = new HashMap<>(data.size());

        for (Map.Entry<String, ClimateLocation> entry : data.entrySet()) {
            ClimateLocation loc = entry.getValue();
            for (WeatherFile file : loc.getWeatherList()) {
                weatherFiles.put(file.getPath(), file);
            }
        }

        // WORLD gets every merged location, shown or not; the other regions are reset to empty
        // lists each call, so earlier contents do not pile up.
        continentsDataMerged.put(Region.WORLD, new ArrayList<>(data.values()));
        continentsDataMerged.put(Region.AFRICA, new ArrayList<>());
        continentsDataMerged.put(Region.NORTH_AMERICA, new ArrayList<>());
        continentsDataMerged.put(Region.EUROPE, new ArrayList<>());
        continentsDataMerged.put(Region.JAPAN_KOREA, new ArrayList<>());
        continentsDataMerged.put(Region.OCEANIA, new ArrayList<>());
        continentsDataMerged.put(Region.ASIA, new ArrayList<>());
        continentsDataMerged.put(Region.SOUTH_ASIA, new ArrayList<>());
        continentsDataMerged.put(Region.SOUTH_AMERICA, new ArrayList<>());

        for (ClimateLocation location : data.values()) {

            if (location.getSelectedWeather().isUser()) {
                this.userDefinedMap.put(location.getSelectedWeatherFileName(), location);
            }

            if (location.showOnGlobe()) {
                Double lat = location.getLatitude();
                Double lon = location.getLongitude();
                // A WORLD result means none of the listed regions contains the point, and such a
                // location is skipped, since the WORLD list already holds it.
                Region region = Region.contains(lon, lat);
                switch (region) {
                    case WORLD:
                        break;
                    default:
                        continentsDataMerged.get(region).add(location);
                        break;
                }
            }
        }

        for (List<ClimateLocation> val : continentsDataMerged.values()) {
            // Sorts each region by ClimateLocation's natural order.
            Collections.sort(val);
        }

    }

    public Map<Region, List<ClimateLocation>> getContinentsData() {
        // Returns the live map, not a copy.
        return continentsDataMerged;
    }

    /**
     * Save climate folder content to XML.
     */
    private void saveClimateFolderContent(Collection<ClimateLocation> climateLocations) {

        // Writes the given locations to the path named by Config.climateDescriptionProfessional(),
        // first re-running readDefaultFilesFromXML so dataDefault is rebuilt from the bundled
        // description. The write goes through new File, so the name is resolved against the
        // working directory, while loadItemsFromFile reads the same name as a class resource.
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

        readDefaultFilesFromXML();
        DocumentBuilder docBuilder;
        try {
            docBuilder = docFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            logger.error(e.getLocalizedMessage(), e);
            return;
        }

        org.w3c.dom.Document doc = docBuilder.newDocument();
        org.w3c.dom.Element rootElement = doc.createElement("climate");
        doc.appendChild(rootElement);

        // Only file, longitude, latitude, altitude, timeZone and name are written; reading this
        // file back therefore gives sort index 0, humidity ratio -1 and no deprecated flag.
        for (ClimateLocation location : climateLocations) {
            org.w3c.dom.Element item = doc.createElement("item");
            rootElement.appendChild(item);

            Attr attr = doc.createAttribute("file");
            attr.setValue(location.getSelectedWeatherFileName());
            item.setAttributeNode(attr);

            org.w3c.dom.Element longitude = doc.createElement("longitude");
            longitude.appendChild(doc.createTextNode(toString(location.getLongitude())));
            item.appendChild(longitude);

            org.w3c.dom.Element latitude = doc.createElement("latitude");
            latitude.appendChild(doc.createTextNode(toString(location.getLatitude())));
            item.appendChild(latitude);

            org.w3c.dom.Element altitude = doc.createElement("altitude");
            altitude.appendChild(doc.createTextNode(toString(location.getAltitude())));
            item.appendChild(altitude);

            org.w3c.dom.Element timeZone = doc.createElement("timeZone");
            timeZone.appendChild(doc.createTextNode(toString(location.getTimeZone())));
            item.appendChild(timeZone);

            org.w3c.dom.Element cityName = doc.createElement("name");
            cityName.appendChild(doc.createTextNode(location.getCityName()));
            item.appendChild(cityName);
        }

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        } catch (TransformerConfigurationException e) {
            logger.error(e.getLocalizedMessage(), e);
            return;
        }

        DOMSource source = new DOMSource(doc);

        // Overwrites the file in UTF-8; a write failure is only logged.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(Config.climateDescriptionProfessional())), "UTF-8"))) {
            Result result = new StreamResult(writer);
            transformer.transform(source, result);
        } catch (TransformerException | IOException e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    public void updateContinentsData(List<UserClimateLocation> userDefined) {
        // Replaces dataUser with the given locations that are both shown on the globe and valid,
        // then rebuilds all merged data from dataDefault; dataDefault must already be loaded.
        this.dataUser.clear();

        this.dataUser.addAll(
                userDefined
                        .stream()
                        .filter(UserClimateLocation::showOnGlobe)
                        .filter(UserClimateLocation::isValid)
                        .collect(Collectors.toList())
        );

        sortAndOrder(this.dataDefault, this.dataUser);
    }

    @Nullable
    public UserClimateLocation getUserClimateLocationForPath(Path path) {
        // Scans the XML list in order and returns the owner of the first weather file whose path
        // equals the given one; the owner is cast to UserClimateLocation, so another owner type
        // would throw ClassCastException.
        for (UserClimateLocation userClimateLocation : userClimateLocationsFromXML) {
            for (WeatherFile weatherFile : userClimateLocation.getWeatherList()) {
                if (weatherFile.getPath().equals(path)) {
                    return (UserClimateLocation) weatherFile.getLocation();
                }
            }
        }
        return null;
    }

    @Nullable
    public WeatherFile locateWeatherFileByFilePath(Path filePath) {
        //look up the known weather files first
        WeatherFile weatherFile = this.weatherFiles.get(filePath);
        if (weatherFile == null) {
            //as fallback try to get a weatherFile from user defined location to cope with outdated weatherFile
            UserClimateLocation userClimateLocation = getUserClimateLocationForPath(filePath);
            if (userClimateLocation != null) {
                // Falls back to the selected weather of the user location found, which may not be
                // the file with the requested path.
                weatherFile = userClimateLocation.getSelectedWeather();
            }
        }
        return weatherFile;
    }

    public void clearAnalysisData() {
        // Iterates a copy of the index values and clears the analysis of every known weather file.
        new ArrayList<>(this.weatherFiles.values()).forEach(WeatherFile::clearAnalysis);
    }

    public static void initialize() {
        logger.trace("initializing");
        // Does not block: the callback is queued on the Swing event thread through invokeLater
        // once construction completes, and it does not run if construction failed. Each call
        // registers another callback.
        readDataFuture.thenAcceptAsync(readData -> {
            // init globe as soon as data is ready
            logger.trace("initializing Globe with Data");
            Globe.initialize(readData.continentsDataMerged.get(Region.WORLD));
        }, SwingUtilities::invokeLater);
    }
}
