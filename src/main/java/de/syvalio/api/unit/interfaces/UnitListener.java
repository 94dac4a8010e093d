package de.syvalio.api.unit.interfaces;

import de.syvalio.api.unit.SystemUnits;

import java.util.EventListener;

/**
 * Told when the unit system of the display changed.
 */
public interface UnitListener extends EventListener {
    /**
     * @param newUnit the unit system now in use
     */
    void unitChanged(SystemUnits newUnit);
}
