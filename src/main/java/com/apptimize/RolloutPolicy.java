package com.apptimize;

/** How the staged rollout may decide: whether the decision is forced and whether it may enable. */
class RolloutPolicy {
    private final boolean forced;
    private final boolean enabled;

    RolloutPolicy() {
        this(false, true);
    }

    RolloutPolicy(boolean forced, boolean enabled) {
        this.forced = forced;
        this.enabled = enabled;
    }

    boolean isForced() {
        return forced;
    }

    boolean allowsEnabled() {
        return enabled;
    }
}
