/*
 * Holds how walls are drawn (visibility, color, height and a zoom range) as Gson-mapped fields. It
 * offers a complete default rule and a builder that either copies a rule or overlays the non-null
 * fields of another. The builder reaches the private fields only through the static read and write
 * helpers. build() writes into a fresh rule on each call and never changes the rules the builder
 * read from.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

final class WallDisplayRule {

    /**
     * The fields are boxed, so a key absent from the JSON stays null. mergeFrom treats that null
     * as unset, which primitive fields could not express.
     */
    @SerializedName("visible")
    private Boolean visible;

    @SerializedName("color")
    private String color;

    @SerializedName("height")
    private Float height;

    @SerializedName("zoomFrom")
    private Float zoomFrom;

    @SerializedName("zoomTo")
    private Float zoomTo;

    WallDisplayRule() {
    }

    /**
     * Sets all five fields, so the result can serve as a full base for a builder before partial
     * rules are merged over it.
     */
    static WallDisplayRule createDefault()
    {
        WallDisplayRule defaultRule = new WallDisplayRule();
        defaultRule.visible = Boolean.TRUE;
        defaultRule.color = "#707a89";
        defaultRule.height = 2.0f;
        defaultRule.zoomFrom = 16.0f;
        defaultRule.zoomTo = 99.0f;

        return defaultRule;
    }

    final String getColor() {
        return color;
    }

    final Float getHeight() {
        return height;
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

    static final class WallDisplayRuleBuilder {

        private Float zoomTo;
        private Float zoomFrom;
        private Float height;
        private String color;
        private Boolean visible;

        final WallDisplayRuleBuilder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        WallDisplayRuleBuilder() {
        }

        /**
         * Copies every field as it is, nulls included, unlike mergeFrom, which skips nulls.
         */
        WallDisplayRuleBuilder(WallDisplayRule wallDisplayRule) {
            visible = readVisible(wallDisplayRule);
            color = readColor(wallDisplayRule);
            height = readHeight(wallDisplayRule);
            zoomFrom = readZoomFrom(wallDisplayRule);
            zoomTo = readZoomTo(wallDisplayRule);
        }

        final WallDisplayRuleBuilder setZoomTo(float zoomTo) {
            this.zoomTo = zoomTo;
            return this;
        }

        final WallDisplayRuleBuilder setZoomFrom(float zoomFrom) {
            this.zoomFrom = zoomFrom;
            return this;
        }

        final WallDisplayRuleBuilder setHeight(float height) {
            this.height = height;
            return this;
        }

        final WallDisplayRuleBuilder setColor(String color) {
            this.color = color;
            return this;
        }

        /**
         * Only the non-null fields of rule replace current values. For example, a builder made
         * from createDefault() and merged with a rule whose only set field is color keeps visible
         * true, height 2.0 and zoom 16 to 99, and takes the new color.
         */
        public final WallDisplayRuleBuilder mergeFrom(WallDisplayRule rule) {
            Boolean readVisible = readVisible(rule);
            if (readVisible != null) {
                visible = readVisible;
            }
            String readColor = readColor(rule);
            if (readColor != null) {
                color = readColor;
            }
            Float readHeight = readHeight(rule);
            if (readHeight != null) {
                height = readHeight;
            }
            Float readZoomFrom = readZoomFrom(rule);
            if (readZoomFrom != null) {
                zoomFrom = readZoomFrom;
            }
            Float readZoomTo = readZoomTo(rule);
            if (readZoomTo != null) {
                zoomTo = readZoomTo;
            }
            return this;
        }

        /**
         * Any field never set on the builder stays null in the built rule.
         */
        final WallDisplayRule build() {
            WallDisplayRule rule = new WallDisplayRule();
            writeVisible(rule, visible);
            writeColor(rule, color);
            writeHeight(rule, height);
            writeZoomFrom(rule, zoomFrom);
            writeZoomTo(rule, zoomTo);
            return rule;
        }
    }

    /**
     * These static accessors, with the write group below, are how the nested builder reads and
     * writes the private fields of any rule.
     */
    static Boolean readVisible(WallDisplayRule rule) {
        return rule.visible;
    }

    static String readColor(WallDisplayRule rule) {
        return rule.color;
    }

    static Float readHeight(WallDisplayRule rule) {
        return rule.height;
    }

    static Float readZoomFrom(WallDisplayRule rule) {
        return rule.zoomFrom;
    }

    static Float readZoomTo(WallDisplayRule rule) {
        return rule.zoomTo;
    }

    static void writeVisible(WallDisplayRule rule, Boolean visible) {
        rule.visible = visible;
    }

    static void writeColor(WallDisplayRule rule, String color) {
        rule.color = color;
    }

    static void writeHeight(WallDisplayRule rule, Float height) {
        rule.height = height;
    }

    static void writeZoomFrom(WallDisplayRule rule, Float zoomFrom) {
        rule.zoomFrom = zoomFrom;
    }

    static void writeZoomTo(WallDisplayRule rule, Float zoomTo) {
        rule.zoomTo = zoomTo;
    }

}
