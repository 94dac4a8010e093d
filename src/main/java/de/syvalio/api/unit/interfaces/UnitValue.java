package de.syvalio.api.unit.interfaces;

import de.syvalio.api.unit.SystemUnits;

/**
 * A physical value that can be read and written in either unit system.
 */
public interface UnitValue {
    /**
     * @param unit unit system of the result
     * @return the value converted to {@code unit}
     */
    Number getValue(SystemUnits unit);

    /**
     * @param value the value, given in {@code unit}
     * @param unit  unit system of {@code value}
     */
    void setValue(Number value, SystemUnits unit);
}
