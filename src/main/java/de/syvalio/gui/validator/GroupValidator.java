package de.syvalio.gui.validator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Valid when all its members are valid. By default only enabled members count; after {@code checkEnabled(false)}
 * every member counts, so an empty disabled field makes the group invalid. Listeners are told when the state of the
 * group changes.
 */
public class GroupValidator {
    private final List<Validatable> members;
    private final List<ValidationListener> listeners = new CopyOnWriteArrayList<>();
    private final ValidationListener memberListener = validated -> update();
    private boolean checkEnabled = true;
    private boolean validated;

    public GroupValidator(final Validatable... members) {
        this.members = List.of(members);
        for (final Validatable member : this.members) {
            member.addValidationListener(memberListener);
        }
        validated = compute();
    }

    /**
     * @return whether all members that count are valid now
     */
    public boolean isValidated() {
        return compute();
    }

    /**
     * @param checkEnabled {@code true}: disabled members are skipped; {@code false}: all members count
     */
    public void checkEnabled(final boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
        update();
    }

    public void addValidationListener(final ValidationListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeValidationListener(final ValidationListener listener) {
        listeners.remove(listener);
    }

    private boolean compute() {
        for (final Validatable member : members) {
            if ((!checkEnabled || member.isEnabled()) && !member.isValidated()) {
                return false;
            }
        }
        return true;
    }

    private void update() {
        final boolean now = compute();
        if (now != validated) {
            validated = now;
            for (final ValidationListener listener : listeners) {
                listener.validationChanged(now);
            }
        }
    }
}
