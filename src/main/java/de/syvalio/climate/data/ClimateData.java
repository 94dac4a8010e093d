/*
 * Holds one climate setting read from and written back to a JDOM element: either an outdoor
 * climate, or an indoor one that can follow another ClimateData's weather file. Each instance
 * keeps its own WeatherFileData. An indoor instance also keeps a derived one, which is rebuilt
 * whenever the source's own weather file changes. The derived flag picks which of the two the
 * usedWeatherFileData binding exposes to getWeatherFile, marshal and the other readers. The
 * constructor fills everything through unmarshal, from named child elements and from Scalars
 * children whose id is a base constant plus the orientation id; marshal writes the same fields
 * back into an element of the same layout.
 */
package de.syvalio.climate.data;

import de.syvalio.api.unit.SystemUnits;
import de.syvalio.climate.V6XML;
import de.syvalio.climate.data.generic.base.ASH160Data;
import de.syvalio.climate.data.generic.base.DataElement;
import de.syvalio.climate.data.generic.base.EN15026Data;
import de.syvalio.climate.data.generic.base.ISO13788Data;
import de.syvalio.climate.data.generic.base.WTAData;
import de.syvalio.climate.gui.generic.Ashrae160;
import de.syvalio.gui.translation.Translator;
import de.syvalio.gui.translation.format.DecimalScientificFormat;

import java.nio.file.Path;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * getInt, getBool and setChanged are not declared here, so they come from DataElement or its
 * supertypes.
 */
public class ClimateData extends DataElement {


	private static final Logger logger = LoggerFactory.getLogger(ClimateData.class);

	/**
	 * Returned by nameOfFileID when V6XML has no name for the current weather file id.
	 */
	public static final String NO_SELECTION = "NONE SELECTED";

	/**
	 * Unit that the stored scalar strings are interpreted in while reading; marshal ignores this
	 * field and writes in Translator.unit().
	 */
	private final SystemUnits unit;
	/**
	 * OUTDOOR when there is no source to derive from, INDOOR otherwise; its id is added to every
	 * base scalar id, so each side reads and writes its own scalars.
	 */
	private final ClimateOrientation orientation;

	/**
	 * When true, usedWeatherFileData shows weatherFileDataDerived instead of weatherFileData.
	 */
	private final BooleanProperty derived = new SimpleBooleanProperty();
	private final ObjectProperty<ClimateTypeID> climateTypeID = new SimpleObjectProperty<>();

	private final ObjectProperty<WeatherFileData> weatherFileData = new SimpleObjectProperty<>();
	/**
	 * Stays null for an outdoor instance; getWeatherFile and getUsedExtendedData handle that null
	 * when derived is set.
	 */
	private final ObjectProperty<WeatherFileData> weatherFileDataDerived = new SimpleObjectProperty<>();
	// follows the derived weather file while derived is set, otherwise the own one
	private final ObjectBinding<WeatherFileData> usedWeatherFileData = Bindings.when(derived).then(weatherFileDataDerived).otherwise(weatherFileData);

	/**
	 * The four data objects are created per constructor and filled by unmarshal; the copy
	 * constructor shares them rather than creating new ones.
	 */
	private final WTAData wtaData;
	private final ISO13788Data iso13788Data;
	private final EN15026Data en15026Data;
	private final ASH160Data ash160Data;

	/**
	 * Source temperature-shift property that the derived extended data is currently bound to, kept
	 * so the binding can be moved when the source's weather file is replaced.
	 */
	private DoubleProperty oldDerivedTempShiftDoubleProperty;

	/**
	 * Outdoor variant: with no source, no derived weather file is ever built.
	 */
	public ClimateData(SystemUnits unit, Element ele) {
		this(unit, ele, null);
	}

	/**
	 * Order matters: orientation must be set before updateDerivedWeatherFile runs, because that
	 * method uses it. The derived file must exist before unmarshal, which copies loaded settings
	 * into it. The climate-type listener is added before unmarshal so the set there already
	 * triggers it.
	 */
	public ClimateData(SystemUnits unit, Element ele, @Nullable ClimateData toDeriveFrom) {
		this.unit = unit;
		if (toDeriveFrom == null) {
			this.orientation = ClimateOrientation.OUTDOOR;
		} else {
			this.orientation = ClimateOrientation.INDOOR;
			// Listens to the source's own weather file, not its used one, so a chain of derived
			// climates does not pass derived data further along.
			toDeriveFrom.weatherFileData.addListener((observable, oldValue, newValue) -> updateDerivedWeatherFile(newValue));
			updateDerivedWeatherFile(toDeriveFrom.weatherFileData.get());
		}
		this.weatherFileData.set(new WeatherFileData(orientation));
		// Whenever the shown file changes, including a switch of the derived flag, its climate
		// type is copied into this instance's own extended data.
		usedWeatherFileData.addListener((observable, oldValue, newValue) -> {
			DefaultExtendedData extendedData = extendedData();
			extendedData.setClimateType(newValue.weather().getClimateType());
		});

		wtaData = new WTAData();
		iso13788Data = new ISO13788Data();
		en15026Data = new EN15026Data();
		ash160Data = new ASH160Data();

		unmarshal(ele);

		// These debug listeners are added after unmarshal, so loading the element logs nothing
		// through them.
		derived.addListener((observable, oldValue, newValue) -> logger.debug("{}: derived changed from {} to {}", this, oldValue, newValue));
		usedWeatherFileData.addListener((observable, oldValue, newValue) -> logger.debug("{}: used weather file changed from {} to {}", this, oldValue, newValue));
		weatherFileData.addListener((observable, oldValue, newValue) -> logger.debug("{}: weather file changed from {} to {}", this, oldValue, newValue));
	}

	/**
	 * The first call has no derived data yet and starts from fresh extended data. Later calls
	 * reuse the existing extended data object, so settings made on the derived side survive a
	 * change of the source file.
	 */
	private void updateDerivedWeatherFile(WeatherFileData newValue) {

		WeatherFileData weatherFileData = this.weatherFileDataDerived.get();
		DefaultExtendedData extendedData = weatherFileData == null ? new DefaultExtendedData(orientation) : weatherFileData.getExtendedData();

		WeatherFile weather = newValue.weather();
		extendedData.setClimateType(weather.getClimateType());
		// A source file that cannot be derived switches this climate back to its own weather file
		// before the new derived data is published.
		if (orientation == ClimateOrientation.INDOOR && !weather.isDerivable()) {
			this.derived.set(false);
		}
		this.weatherFileDataDerived.set(new WeatherFileData(weather, extendedData));

		// Moves the bidirectional temperature-shift binding from the previous source property to
		// the new one. The derived property first takes the new source's value, and from then on
		// both stay equal.
		if (oldDerivedTempShiftDoubleProperty != null) {
			Bindings.unbindBidirectional(extendedData.tempShiftDoubleProperty(), oldDerivedTempShiftDoubleProperty);
		}
		oldDerivedTempShiftDoubleProperty = newValue.getExtendedData().tempShiftDoubleProperty();
		Bindings.bindBidirectional(extendedData.tempShiftDoubleProperty(), oldDerivedTempShiftDoubleProperty);
	}

	/**
	 * Copies the current values but shares the WeatherFileData objects and the four data objects
	 * with the original, so edits to those show in both. No source listener is registered, so the
	 * copy does not follow a source's weather file.
	 */
	public ClimateData(ClimateData data) {
		this.unit = data.unit;
		this.orientation = data.orientation;
		this.climateTypeID.set(data.climateTypeID.get());

		this.weatherFileData.set(data.weatherFileData.get());
		this.weatherFileDataDerived.set(data.weatherFileDataDerived.get());
		this.derived.set(data.derived.get());

		this.wtaData = data.wtaData;
		this.iso13788Data = data.iso13788Data;
		this.en15026Data = data.en15026Data;
		this.ash160Data = data.ash160Data;
	}

	/**
	 * True only for a positive file id whose selection type is DEFAULT. For example, an id of 0 is
	 * never default, whatever its selection type.
	 */
	public boolean isDefault() {
		return getIdFromWeatherFile() > 0 && getWeatherFile().getClimateSelectionType() == ClimateSelectionType.DEFAULT;
	}

	public boolean isUserDefinedId() {
		return getIdFromWeatherFile() == WeatherFile.USER_DEFINED_ID;
	}

	public String fileName() {
		return getWeatherFile().getXmlName();
	}

	public void setClimateTypeID(ClimateTypeID id) {
		this.climateTypeID.set(id);
	}

	public ObjectProperty<ClimateTypeID> climateTypeIDProperty() {
		return climateTypeID;
	}

	public ClimateTypeID getClimateTypeID() {
		return climateTypeID.get();
	}

	public ClimateOrientation getOrientation() {
		return orientation;
	}

	public boolean isDerived() {
		return derived.get();
	}

	public BooleanProperty derivedProperty() {
		return derived;
	}

	public void setDerived(boolean derived) {
		this.derived.set(derived);
	}

	/**
	 * Recomputed whenever the derived weather file data is replaced. It is true when there is no
	 * derived data, as for an outdoor climate.
	 */
	private final BooleanBinding isWeatherFileDerivable = Bindings.createBooleanBinding(this::isLeftWeatherFileDataDerivable, weatherFileDataDerived);

	public BooleanBinding isWeatherFileDerivableProperty() {
		return isWeatherFileDerivable;
	}

	/**
	 * Falls back to EMPTY_CONTENT when nothing is shown, for example when derived is set on an
	 * outdoor instance that has no derived file.
	 */
	@NotNull
	public WeatherFile getWeatherFile() {
		if (usedWeatherFileData.get() == null) {
			return WeatherFile.EMPTY_CONTENT;
		}
		return usedWeatherFileData.get().weather();
	}

	/**
	 * Without a shown file this returns a new, unattached object, so changes made to it are not
	 * kept anywhere.
	 */
	DefaultExtendedData getUsedExtendedData() {
		if (usedWeatherFileData.get() == null) {
			return new DefaultExtendedData(orientation);
		}
		return usedWeatherFileData.get().getExtendedData();
	}

	public ObjectBinding<WeatherFileData> weatherFileBinding() {
		return usedWeatherFileData;
	}

	/**
	 * Replaces only the weather of the own file and keeps its extended settings. While derived is
	 * set, getWeatherFile does not show the change until derived is cleared.
	 */
	public void setWeather(@NotNull WeatherFile weather) {
		logger.debug("{}, set weather: {}", this, weather);
		WeatherFileData old = getWeatherFileData();
		this.weatherFileData.set(new WeatherFileData(weather, old.getExtendedData()));
		setChanged();
	}

	private WeatherFileData getWeatherFileData() {
		return weatherFileData.get();
	}

	public ObjectProperty<WeatherFileData> weatherFileDataProperty() {
		return weatherFileData;
	}

	/**
	 * Unlike setWeather, this does not call setChanged.
	 */
	public void setWeatherFileData(WeatherFileData weatherFileData) {
		this.weatherFileData.set(weatherFileData);
	}

	public WTAData getWtaData() {
		return wtaData;
	}

	public ISO13788Data getIso13788Data() {
		return iso13788Data;
	}

	public EN15026Data getEn15026Data() {
		return en15026Data;
	}

	public ASH160Data getAsh160Data() {
		return ash160Data;
	}

	/**
	 * Always the own file's settings, even while derived is set; equals, hashCode and
	 * getExtendedData all use this.
	 */
	private DefaultExtendedData extendedData() {
		return weatherFileData.get().getExtendedData();
	}

	public ExtendedDataProperties getExtendedData() {
		return extendedData();
	}

	/**
	 * The derived flag is read from the element only when the loaded file is derivable; otherwise
	 * it keeps its current value.
	 */
	private void unmarshal(Element ele) {
		climateTypeID.set(ClimateTypeID.of(getInt(ele.getChildText("ClimateTypeID"))));
		ClimateSelectionType climateSelectType = ClimateSelectionType.of(getInt(ele.getChildText("ClimateSelectTypeID")));

		int fileID = getInt(ele.getChildText("ClimateFileID"));
		String fileName = ele.getChildText("ClimateFileName");
		WeatherFile weather = WeatherFileUtil.get(fileID, fileName, climateSelectType);

		if (weather.isDerivable()) {
			this.derived.set(getBool(ele.getChildText("UseClimateFileLink")));
		}

		DefaultExtendedData extendedData = new DefaultExtendedData(orientation);
		extendedData.setClimateType(weather.getClimateType());
		extendedData.setSide(KliSide.of(getInt(ele.getChildText("KLIClimateSideID"))));
		extendedData.setWestRadiation(getBool(ele.getChildText("WETUseWestRadiation")));
		extendedData.setDrivingRain(getBool(ele.getChildText("WETUseDrivingRain")));
		extendedData.setTemperature(IbpTemperature.of(getInt(ele.getChildText("WETTempID"))));
		extendedData.setRhAdjusted(getBool(ele.getChildText("WETIsRHAdjusted")));

		Element scalars = ele.getChild("Scalars");
		// Goes through a number on purpose: a missing, empty or unparsable scalar becomes 0. For
		// example, an empty value attribute yields "0", then 0.0, then "0.0".
		extendedData.setConstantRH(Double.toString(getScalarAsNumber(scalars, WET_CONST_RH_ID + orientation.id())), unit);
		extendedData.setTempShift(getScalarAsString(scalars, TEMP_SHIFT_ID + orientation.id()), unit);

		// On the indoor side with derived set, the stored settings are also copied into the
		// derived extended data, so both views start from the same saved values.
		if (orientation == ClimateOrientation.INDOOR && isDerived()) {
			WeatherFileData weatherFileData = weatherFileDataDerived.get();
			DefaultExtendedData derivedExtendedData = weatherFileData.getExtendedData();
			derivedExtendedData.update(extendedData);
		}

		this.weatherFileData.set(new WeatherFileData(weather, extendedData));

		// The flag is only reported, never stored; marshal always writes false for it.
		if (getBool(ele.getChildText("NighttimeRadiationCooling"))) {
			logger.warn("Simplified nighttime radiation cooling is not used anymore.");
		}

		unmarshal(wtaData, ele);
		unmarshal(iso13788Data, ele);
		unmarshal(en15026Data, ele);
		unmarshal(ash160Data, ele);
	}

	/**
	 * Each scalar id is a base constant plus orientation.id(). If that id were 1, the WTA
	 * temperature mean would be read from scalar 49.
	 */
	private void unmarshal(WTAData wtaData, Element ele) {

		wtaData.setMoistureLoadID(getInt(ele.getChildText("WTAMoistureLoadID")));
		wtaData.temperatureData.setIsConstant(getBool(ele.getChildText("WTAIsTempConstant")));
		wtaData.temperatureData.setMaxDate(ele.getChildText("WTATempMaxDate"));
		wtaData.rhData.setIsConstant(getBool(ele.getChildText("WTAIsRHConstant")));
		wtaData.rhData.setMaxDate(ele.getChildText("WTARHMaxDate"));

		Element scalars = ele.getChild("Scalars");
		wtaData.temperatureData.setMean(getScalarAsString(scalars, WTA_TEMP_MEAN_ID + orientation.id()), unit);
		wtaData.temperatureData.setAmplitude(getScalarAsString(scalars, WTA_TEMP_AMPL_ID + orientation.id()), unit);
		wtaData.rhData.setMean(getScalarAsString(scalars, WTA_RH_MEAN_ID + orientation.id()), unit);
		wtaData.rhData.setAmplitude(getScalarAsString(scalars, WTA_RH_AMPL_ID + orientation.id()), unit);

	}

	private void unmarshal(ISO13788Data iso13788Data, Element ele) {
		iso13788Data.setMoistureLoadID(getInt(ele.getChildText("EN13788MoistureLoadID")));

		Element scalars = ele.getChild("Scalars");
		iso13788Data.setTemperature(getScalarAsString(scalars, EN13788_TEMP_ID + orientation.id()), unit);
		// ISO13788Data is accepted by a method typed for EN15026Data, so it is a subtype and
		// shares the moisture-load reading.
		unmarshalMoistureLoad(iso13788Data, ele, "MoistureLoad");
	}

	private void unmarshal(EN15026Data en15026Data, Element ele) {
		en15026Data.setMoistureLoadID(getInt(ele.getChildText("EN15026MoistureLoadID")));
		unmarshalMoistureLoad(en15026Data, ele, "EN15026MoistureLoad");
	}

	/**
	 * JDOM's getChildren returns the live child list, so sorting reorders the element itself.
	 * Children without an Index attribute sort as 0, so Index values 3, none, 1 end up in the
	 * order none, 1, 3. A non-numeric Index throws inside the comparator; that exception is logged
	 * and reading continues with whatever order the list then has.
	 */
	private void unmarshalMoistureLoad(@NotNull EN15026Data data, @NotNull Element ele, @NotNull String ident) {

		Element ml = ele.getChild(ident);
		if (ml != null) {
			List<Element> childs = ml.getChildren();

			try {
				childs.sort(new Comparator<Element>() {
					@Override
					public int compare(Element o1, Element o2) {
						Integer i1 = 0;
						Integer i2 = 0;
						Attribute a1 = o1.getAttribute("Index");
						if (a1 != null) {
							i1 = Integer.parseInt(a1.getValue());
						}
						Attribute a2 = o2.getAttribute("Index");
						if (a2 != null) {
							i2 = Integer.parseInt(a2.getValue());
						}

						return i1.compareTo(i2);
					}
				});
			}
			catch(Exception ex) {
				logger.error(ex.getMessage(), ex);
			}

			// The count includes every child of the moisture-load element, whatever its name. A
			// missing X or Y attribute is passed on as null.
			data.setCount(childs.size());

			for (Element child : childs) {
				String X = child.getAttributeValue("X");
				String Y = child.getAttributeValue("Y");
				data.addXY(X, Y);
			}
		}
	}

	private void unmarshal(ASH160Data ash160Data, Element ele) {

		ash160Data.setAirControlType(Ashrae160.AirControlType.id(getInt(ele.getChildText("ASH160ACSystemID"))));
		ash160Data.setNumberOfBedrooms(getInt(ele.getChildText("ASH160BedroomCount")));
		ash160Data.setWhirlpool(getBool(ele.getChildText("ASH160HasJettedTub")));
		ash160Data.setAirExchangeRateType(Ashrae160.AirExchangeRateType.of(getInt(ele.getChildText("ASH160ConstructionID"))));

		Element scalars = ele.getChild("Scalars");
		ash160Data.setFloatShift(getScalarAsString(scalars, ASH160_FLOAT_SHIFT_ID + orientation.id()), unit);
		ash160Data.setSetPointHeat(getScalarAsString(scalars, ASH160_SET_POINT_H_ID + orientation.id()), unit);
		ash160Data.setSetPointCool(getScalarAsString(scalars, ASH160_SET_POINT_C_ID + orientation.id()), unit);
		ash160Data.setSetPointDehum(getScalarAsString(scalars, ASH160_SET_POINT_DEHUM_ID + orientation.id()), unit);
		ash160Data.setAirChangeRate(getScalarAsString(scalars, ASH160_AIR_EXCHANGE_RATE_ID + orientation.id()), unit);
		ash160Data.setVolume(getScalarAsString(scalars, ASH160_VOLUME_ID + orientation.id()), unit);

		ash160Data.setMoistureGenerationRate(true, getScalarAsString(scalars, ASH160_MOIS_RATE_ID + orientation.id()), unit);
		ash160Data.setIsUserDefMoisRate(getBool(ele.getChildText("ASH160IsUserDefMoisRate")));
	}

	/**
	 * Writes the used file's settings: the derived ones while derived is set, even though
	 * unmarshal reads into the own file. This read runs before the try, so an empty used binding
	 * throws a NullPointerException that is not wrapped.
	 */
	public void marshal(Element ele) {

		DefaultExtendedData extendedData = usedWeatherFileData.get().getExtendedData();
		// written in the unit that V6XML writes as UnitSystem
		SystemUnits unit = Translator.unit();

		// Any failure, for example a missing child element, stops writing at that point; it is
		// rethrown, so the caller does not take the partly written element for the current state.
		try {
			ele.getChild("ClimateTypeID").setText(Integer.toString(climateTypeID.get().id()));
			ele.getChild("UseClimateFileLink").setText(Boolean.toString(derived.get()));

			WeatherFile weatherFile = getWeatherFile();
			ele.getChild("ClimateSelectTypeID").setText(Integer.toString(weatherFile.getClimateSelectionType().id()));
			ele.getChild("ClimateFileID").setText(Integer.toString(weatherFile.getId()));
			ele.getChild("ClimateFileName").setText(weatherFile.getXmlName());

			ele.getChild("KLIClimateSideID").setText(Integer.toString(extendedData.getSide().id()));
			ele.getChild("WETUseWestRadiation").setText(Boolean.toString(extendedData.isWestRadiation()));
			ele.getChild("WETUseDrivingRain").setText(Boolean.toString(extendedData.isDrivingRain()));
			ele.getChild("WETTempID").setText(Integer.toString(extendedData.getTemperature().id()));
			ele.getChild("WETIsRHAdjusted").setText(Boolean.toString(extendedData.isRhAdjusted()));
			ele.getChild("NighttimeRadiationCooling").setText(Boolean.FALSE.toString()); // no longer supported

			Element scalars = ele.getChild("Scalars");
			// Only scalars already present in the element are updated; the supplier runs only for
			// those. These two values use Double.toString rather than the 14-digit
			// DecimalScientificFormat used by the per-standard methods.
			setScalarValueIfPresent(scalars, TEMP_SHIFT_ID + orientation.id(), () -> Double.toString(extendedData.tempShift().getValue(unit).doubleValue()));

			setScalarValueIfPresent(scalars, WET_CONST_RH_ID + orientation.id(), () -> Double.toString(extendedData.constantRH().getValue(unit).doubleValue()));
			marshal(wtaData, ele);
			marshal(iso13788Data, ele);
			marshal(en15026Data, ele);

			marshal(ash160Data, ele);

		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each call builds its own format and reads the current Translator.unit(), matching the unit
	 * the main marshal uses.
	 */
	private void marshal(WTAData wtaData, Element ele) {

		SystemUnits unit = Translator.unit();
		NumberFormat numberFormat = new DecimalScientificFormat(14);
		int offset = orientation.id();

		ele.getChild("WTAMoistureLoadID").setText(Integer.toString(wtaData.getMoistureLoadID()));
		ele.getChild("WTAIsTempConstant").setText(Boolean.toString(wtaData.temperatureData.isConstant()));
		ele.getChild("WTATempMaxDate").setText(wtaData.temperatureData.getMaxDateString());
		ele.getChild("WTAIsRHConstant").setText(Boolean.toString(wtaData.rhData.isConstant()));
		ele.getChild("WTARHMaxDate").setText(wtaData.rhData.getMaxDateString());

		Element scalars = ele.getChild("Scalars");
		setScalarValueIfPresent(scalars, WTA_TEMP_MEAN_ID + offset, () -> wtaData.temperatureData.getMean().getValue(unit, numberFormat));
		setScalarValueIfPresent(scalars, WTA_TEMP_AMPL_ID + offset, () -> wtaData.temperatureData.getAmplitude().getValue(unit, numberFormat));
		setScalarValueIfPresent(scalars, WTA_RH_MEAN_ID + offset, () -> wtaData.rhData.getMean().getValue(unit, numberFormat));
		setScalarValueIfPresent(scalars, WTA_RH_AMPL_ID + offset, () -> wtaData.rhData.getAmplitude().getValue(unit, numberFormat));

	}
	/**
	 * Rewrites the Count attribute and replaces only the XY children; other children stay. Indices
	 * restart at 1, so a count of 3 writes Index 1, 2 and 3. When the named element is missing,
	 * nothing is written.
	 */
	private void marshalMoistureLoad(EN15026Data data, Element ele, String ident) {

		Element ml = ele.getChild(ident);
		if (ml != null) {
			ml.setAttribute("Count", Integer.toString(data.getCount()));
			ml.removeChildren("XY");

			for (int i = 0; i < data.getCount(); i++ ) {
				Element child = new Element("XY");

				child.setAttribute("Index",Integer.toString(i+1));
				child.setAttribute("X",data.getX(i));
				child.setAttribute("Y",data.getY(i));
				ml.addContent(child);
			}
		}
	}

	private void marshal(ISO13788Data iso13788Data, Element ele) {
		ele.getChild("EN13788MoistureLoadID").setText(Integer.toString(iso13788Data.getMoistureLoadID()));

		Element scalars = ele.getChild("Scalars");
		setScalarValueIfPresent(scalars, EN13788_TEMP_ID + orientation.id(), () -> iso13788Data.getTemperature().getValue(Translator.unit(), new DecimalScientificFormat(14)));

		marshalMoistureLoad(iso13788Data, ele, "MoistureLoad");

	}

	private void marshal(EN15026Data en15026Data, Element ele) {
		ele.getChild("EN15026MoistureLoadID").setText(Integer.toString(en15026Data.getMoistureLoadID()));
		marshalMoistureLoad(en15026Data, ele, "EN15026MoistureLoad");
	}


	private void marshal(ASH160Data ash160Data, Element ele) {
		SystemUnits unit = Translator.unit();
		NumberFormat numberFormat = new DecimalScientificFormat(14);

		ele.getChild("ASH160ACSystemID").setText(Integer.toString(ash160Data.getAirControlType().id()));
		ele.getChild("ASH160BedroomCount").setText(Integer.toString(ash160Data.getNumberOfBedrooms()));
		ele.getChild("ASH160HasJettedTub").setText(Boolean.toString(ash160Data.isWhirlpool()));
		ele.getChild("ASH160IsUserDefMoisRate").setText(Boolean.toString(ash160Data.isUserDefMoisRate()));
		ele.getChild("ASH160ConstructionID").setText(Integer.toString(ash160Data.getAirExchangeRateType().id()));

		Element scalars = ele.getChild("Scalars");
		int offset = orientation.id();

		setScalarValueIfPresent(scalars, ASH160_FLOAT_SHIFT_ID + offset, () -> ash160Data.getFloatShift().getValue(unit, numberFormat));

		setScalarValueIfPresent(scalars, ASH160_SET_POINT_H_ID + offset, () -> ash160Data.getSetPointHeat().getValue(unit, numberFormat));
		setScalarValueIfPresent(scalars, ASH160_SET_POINT_C_ID + offset, () -> ash160Data.getSetPointCool().getValue(unit, numberFormat));
		setScalarValueIfPresent(scalars, ASH160_SET_POINT_DEHUM_ID + offset, () -> ash160Data.getSetPointDehum().getValue(unit, numberFormat));
		setScalarValueIfPresent(scalars, ASH160_MOIS_RATE_ID + offset, () -> ash160Data.getMoistureGenerationRate(true).getValue(unit, numberFormat));
		setScalarValueIfPresent(scalars, ASH160_AIR_EXCHANGE_RATE_ID + offset, () -> ash160Data.getAirChangeRate().getValue(unit, numberFormat));
		setScalarValueIfPresent(scalars, ASH160_VOLUME_ID + offset, () -> ash160Data.getVolume().getValue(unit, numberFormat));
	}


	/**
	 * A missing scalar, a missing value attribute and an empty value all yield "0".
	 */
	private String getScalarAsString(Element scalars, int id) {
		return getScalarElement(scalars, id)
				  .map(scalar -> scalar.getAttributeValue("value"))
				  .map(value -> value.isEmpty() ? "0" : value)
				  .orElse("0");
	}

	/**
	 * A parse failure is logged and the method returns 0.
	 */
	private double getScalarAsNumber(Element scalars, int id) {
		double ret = 0;
		String scalarAsString = getScalarAsString(scalars, id);
		try {
			ret = new DecimalScientificFormat().parse(scalarAsString).doubleValue();
		}
		catch (ParseException e) {
			logger.error(e.getMessage(), e);
		}
		return ret;
	}


	/**
	 * Writes nothing when no scalar with this id exists, so the layout of the element decides
	 * which values are stored.
	 */
	private static void setScalarValueIfPresent(Element scalars, int id, Supplier<String> value) {
		getScalarElement(scalars, id)
				  .ifPresent(s -> s.setAttribute("value", value.get()));
	}

	/**
	 * Returns the first child whose id matches. Every child is expected to carry an integer id
	 * attribute, since Integer.parseInt throws NumberFormatException for a missing or non-numeric
	 * one.
	 */
	private static Optional<Element> getScalarElement(Element scalars, int id) {
		for (Element ele : scalars.getChildren()) {
			int aid = Integer.parseInt(ele.getAttributeValue("id"));
			if (aid == id) {
				return Optional.of(ele);
			}
		}
		return Optional.empty();
	}

	public String nameOfFileID() {
		return V6XML.getNameForId(getIdFromWeatherFile()).orElse(NO_SELECTION);
	}

	/**
	 * Null derived data counts as derivable, so outdoor instances always report true.
	 */
	private boolean isLeftWeatherFileDataDerivable() {
		WeatherFileData data = weatherFileDataDerived.get();
		return data == null || data.weather().isDerivable();
	}

	private int getIdFromWeatherFile() {
		return getWeatherFile().getId();
	}

	/**
	 * Base scalar ids; the id actually read or written is each base plus orientation.id().
	 */
	private static final int WTA_TEMP_MEAN_ID = 48;
	private static final int WTA_TEMP_AMPL_ID = 50;
	private static final int WTA_RH_MEAN_ID = 56;
	private static final int WTA_RH_AMPL_ID = 58;
	private static final int EN13788_TEMP_ID = 62;
	private static final int WET_CONST_RH_ID = 72;
	private static final int ASH160_FLOAT_SHIFT_ID = 78;
	private static final int ASH160_SET_POINT_H_ID = 80;
	private static final int ASH160_SET_POINT_C_ID = 82;
	private static final int ASH160_SET_POINT_DEHUM_ID = 84;
	private static final int ASH160_MOIS_RATE_ID = 92;
	private static final int ASH160_AIR_EXCHANGE_RATE_ID = 96;
	private static final int ASH160_VOLUME_ID = 98;
	private static final int TEMP_SHIFT_ID = 102;

	/**
	 * Compares climate type, the derived flag, the own extended settings and the four data
	 * objects. Orientation and the weather files themselves are left out.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ClimateData)) return false;

		ClimateData that = (ClimateData) o;

		if (getClimateTypeID() != that.getClimateTypeID()) return false;
		if (isDerived() != that.isDerived()) return false;
		if (!extendedData().equals(that.extendedData())) return false;
		if (wtaData != null ? !wtaData.equals(that.wtaData) : that.wtaData != null)
			return false;
		if (iso13788Data != null ? !iso13788Data.equals(that.iso13788Data) : that.iso13788Data != null)
			return false;
		if (en15026Data != null ? !en15026Data.equals(that.en15026Data) : that.en15026Data != null)
			return false;
		return ash160Data != null ? ash160Data.equals(that.ash160Data) : that.ash160Data == null;

	}

	/**
	 * Combines exactly the fields that equals compares, so equal instances hash alike.
	 */
	@Override
	public int hashCode() {
		int result = getClimateTypeID() != null ? getClimateTypeID().hashCode() : 0;
		result = 31 * result + (isDerived() ? 1 : 0);
		result = 31 * result + extendedData().hashCode();
		result = 31 * result + (wtaData != null ? wtaData.hashCode() : 0);
		result = 31 * result + (iso13788Data != null ? iso13788Data.hashCode() : 0);
		result = 31 * result + (en15026Data != null ? en15026Data.hashCode() : 0);
		result = 31 * result + (ash160Data != null ? ash160Data.hashCode() : 0);
		return result;
	}

	public void printOffset() {
		logger.debug("{} offset: {}", wtaData, orientation.id());
	}

	/**
	 * Follows the used weather file, so the path changes when derived is toggled.
	 */
	public Path getFilePath() {
		return getWeatherFile().getPath();
	}

	/**
	 * Also used by the debug log lines above; it prints all three weather file values so a switch
	 * between them can be traced.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ClimateData{");
		sb.append("orientation=").append(orientation);
		sb.append(", derived=").append(derived.get());
		sb.append(", usedWeatherFile=").append(usedWeatherFileData.get());
		sb.append(", weatherFile=").append(weatherFileData.get());
		sb.append(", weatherFileDerived=").append(weatherFileDataDerived.get());
		sb.append('}');
		return sb.toString();
	}
}
