/*
 * Gives access to two lists of targeting conditions: the event rules and the event conditions.
 */
package com.apptimize;

import java.util.List;

public interface Versioned {
    List<TargetingCondition> getEventRules();

    List<TargetingCondition> getEventConditions();
}
