package de.syvalio.gui.validator;

import java.util.EventListener;

/**
 * Told when the validation state of a {@link Validatable} or {@link GroupValidator} may have changed.
 */
public interface ValidationListener extends EventListener {
    /**
     * @param validated the current state
     */
    void validationChanged(boolean validated);
}
