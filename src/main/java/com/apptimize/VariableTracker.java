package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Filter that, during a tree visit, fills maps, sets and lists supplied by the caller with
 * enrollment states, variables and pending actions. Every accept returns true, so it never prunes
 * nodes; it only gathers. The session and settings fields have no constructor value and must be
 * set through the static setters before visiting, because accept dereferences them. For each
 * Enrollment it derives or creates a state and marks its ids as changed. For each Constants node
 * under the current session enrollment it registers variants by name and queues ActionNode
 * entries.
 */
class VariableTracker extends DefaultFilter {
    private final SdkContext context;

    private final Map<String, Variant> variablesByName;

    private final Map<String, Long> variableIds;

    private final List<ExperimentEntry> pendingChanges;

    private EnrollmentHolder session;

    private BooleanSetting settings;

    private final Map<Long, EnrollmentState> currentStates;

    private final Map<Long, EnrollmentState> previousStates;

    private final Set<Long> changedIds;

    private static final String[] logMessages;

    public VariableTracker(Map<Long, EnrollmentState> previousStates, Map<Long, EnrollmentState> currentStates, Set<Long> changedIds, Map<String, Variant> variablesByName, Map<String, Long> variableIds, List<ExperimentEntry> pendingChanges, SdkContext context) {
        this.previousStates = previousStates;
        this.currentStates = currentStates;
        this.changedIds = changedIds;
        this.variablesByName = variablesByName;
        this.variableIds = variableIds;
        this.pendingChanges = pendingChanges;
        this.context = context;
    }

    private void recordState(Enrollment enrollment) {
        // Populate currentState
        EnrollmentState previousState = previousStates.get(enrollment.getId());
        EnrollmentState currentState;
        if (previousState != null) {
            currentState = EnrollmentState.derive(enrollment, previousState);
            if (Flags.alternate) {
            	currentState = EnrollmentState.create(enrollment);
            }
        } else {
            currentState = EnrollmentState.create(enrollment);
        }
        // Keyed by enrollment id, so a later enrollment with the same id overwrites the earlier
        // entry.
        currentStates.put(enrollment.getId(), currentState);
        changedIds.add(enrollment.getId());
        if (enrollment instanceof BlockSpec) {
            // the enrolled ids hold each enrolled block's variant too: reconcile reads it from them
            changedIds.add(((BlockSpec) enrollment).getVariantId());
        }
    }

    @Override public boolean accept(Enrollment enrollment) {
        // Recording happens only while settings.get() is true; acceptance is unconditional.
        if (settings.get()) {
            recordState(enrollment);
        }
        return true;
    }

    private void trackVariable(Enrollment enrollment, Constants variableDefinition) {
    	boolean alternate = Flags.alternate;
        // Each Variant is registered by name in both maps. A duplicate name in variablesByName
        // logs a warning and records DUPLICATE_VARIABLE. Derived variants use log entries 2, 3 and
        // 0, and other variants use 1, 5 and 4; with alternate on, both sets are logged.
        if (variableDefinition instanceof Variant) {
            Variant variant = (Variant) variableDefinition;
            String variableName = variant.getName();
            boolean derived = variant instanceof DerivedVariant;
            // a name already defined skips the id check below
            boolean alreadyDefined = false;
            if (variablesByName.containsKey(variableName)) {
                if (derived) Logger.warn(EventDispatcher.TAG, logMessages[2]
                    + Constants.formatName(variableName));
                if (!derived || alternate) Logger.warn(EventDispatcher.TAG, logMessages[1]
                    + Constants.formatName(variableName));
                context.getEventLog().record(EventType.DUPLICATE_VARIABLE);
                // With alternate off, a duplicate name skips the info logging below; with it on,
                // that check still runs.
                alreadyDefined = !alternate;
            }
            // Reached when the name is new to variablesByName, or under alternate for any name; it
            // logs when variableIds already maps the name.
            if (!alreadyDefined && variableIds.containsKey(variableName)) {
                if (derived) Logger.info(EventDispatcher.TAG, logMessages[3]
                    + Constants.formatName(variableName)
                    + logMessages[0]);
                if (!derived || alternate) Logger.info(EventDispatcher.TAG, logMessages[5]
                    + Constants.formatName(variableName)
                    + logMessages[4]);
            }
            // Both maps are overwritten, so the last definition wins: a name registered under
            // enrollment 5 and again under enrollment 9 ends up mapped to 9.
            variablesByName.put(variableName, variant);
            variableIds.put(variableName, enrollment.getId());
            // Without alternate, a Variant never reaches the ActionNode branch; with alternate on,
            // a node that is both can also queue its entry.
            if (!alternate) {
                return;
            }
        }
        if (variableDefinition instanceof ActionNode) {
            ActionNode change = (ActionNode) variableDefinition;
            ExperimentEntry action = change.getEntry();
            pendingChanges.add(action);
        }
    }

    @Override public boolean accept(Constants variableDefinition) {
        // Tracking needs a current session enrollment and settings switched on; either way the
        // node is accepted through DefaultFilter, which returns true.
        if (session.get() != null && settings.get()) {
            Enrollment enrollment = session.get();
            trackVariable(enrollment, variableDefinition);
        }
        return super.accept(variableDefinition);
    }

    /**
     * Setter that returns its argument; it must run before any accept call, because accept reads
     * session without a null check.
     */
    static EnrollmentHolder setSession(VariableTracker tracker, EnrollmentHolder session) {
        tracker.session = session;
        return session;
    }

    /**
     * Setter that returns its argument; it must run before visiting, because both accept methods
     * call settings.get().
     */
    static BooleanSetting setSettings(VariableTracker tracker, BooleanSetting settings) {
        tracker.settings = settings;
        return settings;
    }

    static {
        // Decode the obfuscated strings
        String[] decoded = new String[6];
        String[] encoded = {"", "", "", "", "", ""};
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int length = chars.length;
            int index = 0;
            while (index < length) {
                int mask;
                // Mask cycles by position modulo 5, restarting at zero for each of the six
                // strings.
                switch (index % 5) {
                    case 0:
                        mask = 123;
                        break;
                    case 1:
                        mask = 11;
                        break;
                    case 2:
                        mask = 90;
                        break;
                    case 3:
                        mask = 117;
                        break;
                    default:
                        mask = 118;
                        break;
                }
                chars[index] = (char) (chars[index] ^ mask);
                index++;
            }
            decoded[n] = new String(chars).intern();
        }
        logMessages = decoded;
    }
}
