/*
 * Pairs an immutable display rule of override values with an optional icon spec; both are fixed
 * when the object is built.
 */
package com.quadarix.core;

/**
 * Values to apply to a display rule: attribute overrides and, optionally, the icon to load.
 */
public class MPDisplayRuleOptions {

    private final MPImmutableDisplayRule displayRule;

    /**
     * The icon to load, or null to keep the rule's icon.
     */
    final MPDisplayRule.IconSpec iconSpec;

    /**
     * The constructor is package-private, so options can only be created inside com.quadarix.core.
     */
    MPDisplayRuleOptions(MPImmutableDisplayRule displayRule, MPDisplayRule.IconSpec iconSpec) {
        this.displayRule = displayRule;
        this.iconSpec = iconSpec;
    }

    /**
     * @return the overrides; the attributes they leave null stay as they are
     */
    final MPImmutableDisplayRule getDisplayRule() {
        return displayRule;
    }
}
