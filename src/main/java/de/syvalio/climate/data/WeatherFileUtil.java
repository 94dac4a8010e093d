package de.syvalio.climate.data;

import de.syvalio.climate.V6XML;
import de.syvalio.climate.WeatherEditor;
import de.syvalio.climate.config.Config;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for instantiating the a climate.
 * This client only needs to collect the necessary information about the climate (id, filepath and preferred type).
 * Then the client can receive the required climate from here, which fits the given input settings.
 */
public class WeatherFileUtil {
    private static final Logger logger = LoggerFactory.getLogger(WeatherFileUtil.class);

    private WeatherFileUtil() {
        // Prevent instantiating this util class.
    }

    /**
     * Creates a {@link WeatherFile} to the given climate settings.
     *
     * @param id                   given id to search for (0 for user defined climate files).
     * @param fileName             given file name to search for (or absolute path). An empty string can be given for
     *                             a system climate, whose file name is then taken from its id.
     * @param climateSelectionType the climate selection type
     * @return the corresponding {@link WeatherFile} if it could be created, otherwise {@link WeatherFile#EMPTY_CONTENT} is returned.
     */
    public static WeatherFile get(int id, String fileName, ClimateSelectionType climateSelectionType) {
        // Only id > 0 with DEFAULT selection counts as a system climate.
        boolean systemClimate = isSystemClimate(id, climateSelectionType);
        // Accepted inputs are a system climate, id 0, or USER selection; anything else, such as a
        // positive id with another selection type, throws.
        if (!(systemClimate || id == WeatherFile.USER_DEFINED_ID || climateSelectionType == ClimateSelectionType.USER)) {
            logger.error("Could not read given climateData(id={}, fileName={}, climateSelectionType={})! Please check xml input.", id, fileName, climateSelectionType);
            throw new IllegalArgumentException("Could not read given climateData! Please check xml input.");
        }
        // Only system climates may omit the file name, because their name comes from the id.
        if (fileName == null || (fileName.isEmpty() && !systemClimate)) {
            // Cannot create climate file, because there is no given path to be created for user or dynamic weather files.
            return WeatherFile.EMPTY_CONTENT;
        }

        Path filePath;
        if (systemClimate) {
            // If climate is a system climate without file name, we can get the file from id.
            String name = fileName.isEmpty() ? V6XML.getNameForId(id).orElse("") : fileName;
            filePath = Config.getClimateSystemPath().resolve(name);
        } else {
            filePath = Paths.get(fileName);
        }

        // Try to find WeatherFile in wacoutq system:
        WeatherFile weatherFile = ReadData.getInstance().locateWeatherFileByFilePath(filePath);
        if (weatherFile != null) {
            return weatherFile;
        }
        // Not in system, so it'll be probably an additional file
        ClimateLocation climateLocation = WeatherEditor.getLocationForFile(filePath.toString()).orElseGet(() -> new UserClimateLocation(filePath.toFile(), id));

        return climateLocation.getSelectedWeather();
    }

    /**
     * Clears saved analysis information of the climate data of all climate files.
     */
    public static void clearAnalysisData() {
        ReadData.getInstance().clearAnalysisData();
    }

    /**
     * Id 0, the user-defined value, and negative ids are never system climates.
     */
    private static boolean isSystemClimate(int id, ClimateSelectionType climateSelectionType) {
        return id > 0 && climateSelectionType == ClimateSelectionType.DEFAULT;
    }
}
