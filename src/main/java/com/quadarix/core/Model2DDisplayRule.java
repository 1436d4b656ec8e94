/*
 * Builds 2D-model display rules by layering. A Model2DDisplayRuleBuilder is seeded from one rule,
 * often the full rule from createDefault, and then merged with more specific rules in order; build
 * copies its fields into a fresh rule. The rule itself has no setters, so its values come only
 * from Gson, createDefault or a builder. Because merge skips nulls, the order of merge calls
 * decides which non-null value wins.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * Display rule for a 2D model, an image laid flat on the map: the image, its size in metres,
 * its bearing, its zoom range and visibility. Every field is boxed, so null means "not set", and
 * the builder's merge relies on that to keep values set earlier.
 */
final class Model2DDisplayRule {

    /**
     * Each key equals its field name; a key missing from the JSON leaves the field null.
     */
    @SerializedName("model")
    private String model;

    @SerializedName("widthMeters")
    private Double widthMeters;

    @SerializedName("heightMeters")
    private Double heightMeters;

    @SerializedName("bearing")
    private Double bearing;

    @SerializedName("zoomFrom")
    private Float zoomFrom;

    @SerializedName("zoomTo")
    private Float zoomTo;

    @SerializedName("visible")
    private Boolean visible;

    /**
     * A rule made here has every field null.
     */
    Model2DDisplayRule() {
    }

    /**
     * Fills every field: no model (""), 1 x 1 metres, bearing 0, visible from zoom 16 up to 99.
     */
    static Model2DDisplayRule createDefault() {
        // Every field is non-null, so a builder seeded from this rule gives a rule with no nulls
        // unless a later setter clears a field.
        Model2DDisplayRule defaultRule = new Model2DDisplayRule();
        defaultRule.model = "";
        defaultRule.widthMeters = 1.0;
        defaultRule.heightMeters = 1.0;
        defaultRule.bearing = 0.0;
        defaultRule.zoomFrom = 16.0f;
        defaultRule.zoomTo = 99.0f;
        defaultRule.visible = Boolean.TRUE;

        return defaultRule;
    }

    final String getModel() {
        return model;
    }

    final Double getWidthMeters() {
        return widthMeters;
    }

    final Double getHeightMeters() {
        return heightMeters;
    }

    final Double getBearing() {
        return bearing;
    }

    final Float getZoomFrom() {
        return zoomFrom;
    }

    final Float getZoomTo() {
        return zoomTo;
    }

    final Boolean getVisible() {
        return visible;
    }

    /**
     * Mirrors the rule's fields; the no-argument constructor starts with all of them null.
     */
    static final class Model2DDisplayRuleBuilder {
        private String model;
        private Double widthMeters;
        private Double heightMeters;
        private Double bearing;
        private Float zoomFrom;
        private Float zoomTo;
        private Boolean visible;

        Model2DDisplayRuleBuilder() {
        }

        /**
         * Copies the rule's fields as they are, nulls included. The rule must not be null.
         */
        Model2DDisplayRuleBuilder(Model2DDisplayRule rule) {
            // Copying references is enough, because String and the boxed types are immutable.
            model = rule.model;
            widthMeters = rule.widthMeters;
            heightMeters = rule.heightMeters;
            bearing = rule.bearing;
            zoomFrom = rule.zoomFrom;
            zoomTo = rule.zoomTo;
            visible = rule.visible;
        }

        /**
         * Only non-null fields of the rule overwrite the builder, so the last non-null value
         * wins. The rule must not be null.
         */
        final Model2DDisplayRuleBuilder merge(Model2DDisplayRule rule) {
            // Example: seeded from createDefault and merged with a rule that holds only bearing
            // 45.0 and visible false, the builder keeps the default model, size and zoom range,
            // but takes bearing 45.0 and visible false.
            if (rule.model != null) {
                model = rule.model;
            }
            if (rule.widthMeters != null) {
                widthMeters = rule.widthMeters;
            }
            if (rule.heightMeters != null) {
                heightMeters = rule.heightMeters;
            }
            if (rule.bearing != null) {
                bearing = rule.bearing;
            }
            if (rule.zoomFrom != null) {
                zoomFrom = rule.zoomFrom;
            }
            if (rule.zoomTo != null) {
                zoomTo = rule.zoomTo;
            }
            if (rule.visible != null) {
                visible = rule.visible;
            }
            return this;
        }

        /**
         * The setters take boxed values, so they can also clear a field back to null.
         */
        final Model2DDisplayRuleBuilder setModel(String model) {
            this.model = model;
            return this;
        }

        final Model2DDisplayRuleBuilder setWidthMeters(Double widthMeters) {
            this.widthMeters = widthMeters;
            return this;
        }

        final Model2DDisplayRuleBuilder setHeightMeters(Double heightMeters) {
            this.heightMeters = heightMeters;
            return this;
        }

        final Model2DDisplayRuleBuilder setBearing(Double bearing) {
            this.bearing = bearing;
            return this;
        }

        final Model2DDisplayRuleBuilder setZoomFrom(Float zoomFrom) {
            this.zoomFrom = zoomFrom;
            return this;
        }

        final Model2DDisplayRuleBuilder setZoomTo(Float zoomTo) {
            this.zoomTo = zoomTo;
            return this;
        }

        final Model2DDisplayRuleBuilder setVisible(Boolean visible) {
            this.visible = visible;
            return this;
        }

        /**
         * Each call returns a new rule. Fields never set stay null.
         */
        final Model2DDisplayRule build() {
            // The builder keeps its values, so building again or changing the builder later never
            // affects a rule already built.
            Model2DDisplayRule rule = new Model2DDisplayRule();
            rule.model = model;
            rule.widthMeters = widthMeters;
            rule.heightMeters = heightMeters;
            rule.bearing = bearing;
            rule.zoomFrom = zoomFrom;
            rule.zoomTo = zoomTo;
            rule.visible = visible;
            return rule;
        }
    }
}
