package de.syvalio.climate.data;

import java.io.File;

/**
 * Class used by user climate locations. Main difference to a normal weather file is that a weather file
 * of this class can be edited (e.g. the comment/description can be changed)
 */
public class UserWeatherFile extends WeatherFile {
	private String comment;

    private String description;

    public UserWeatherFile(File file, ClimateLocation location, String comment, String description) {
        // Fixed values for user files: index 0, the id string "0000", id 0.
        super(file, 0, location, "0000", USER_DEFINED_ID);
        this.comment = comment;
        this.description = description;
    }

    @Override
    public WeatherFile clone() {
        return super.clone();
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean isUser() {
        return true;
    }

    /**
     * Always null, so the top panel never shows a common name for user files.
     */
    @Override
    public String getCommonName() {
        return null;
    }
}
