/*
 * Holds a polygon style whose fields are boxed and may be null, with JSON names fixed by Gson's
 * SerializedName annotations. createDefault fills every field with fixed values. The nested
 * builder starts empty or as a copy of an existing rule, takes changes through chained setters or
 * merge, and build writes all eight values into a new rule through the static setters. merge
 * copies only the non-null fields of the given rule, so merging several rules in turn lets later
 * ones override earlier ones while their unset fields keep the earlier values.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 *
 * Display rule for polygons: visibility, zoom range, stroke and fill.
 *
 */
final class PolygonDisplayRule {

    /**
     * Boxed types let a missing JSON key stay null, which merge treats as no override rather than
     * as false or zero.
     */
    @SerializedName(value = ("visible"))
    private Boolean visible;

    @SerializedName(value = ("zoomFrom"))
    private Float zoomFrom;

    @SerializedName(value = ("zoomTo"))
    private Float zoomTo;

    @SerializedName(value = ("strokeWidth"))
    private Float strokeWidth;

    @SerializedName(value = ("strokeColor"))
    private String strokeColor;

    @SerializedName(value = ("strokeOpacity"))
    private Float strokeOpacity;

    @SerializedName(value = ("fillColor"))
    private String fillColor;

    @SerializedName(value = ("fillOpacity"))
    private Float fillOpacity;

    /**
     * Every field is non-null: hidden by default, shown from zoom 18 to 99, a blue outline of
     * width 2 at full opacity, and the same blue as fill at 0.2 opacity.
     */
    static PolygonDisplayRule createDefault() {
        PolygonDisplayRule defaultRule = new PolygonDisplayRule();
        defaultRule.visible = false;
        defaultRule.zoomFrom = 18f;
        defaultRule.zoomTo = 99f;
        defaultRule.strokeWidth = 2f;
        defaultRule.strokeColor = "#3071D9";
        defaultRule.strokeOpacity = 1f;
        defaultRule.fillColor = "#3071D9";
        defaultRule.fillOpacity = 0.2f;

        return defaultRule;
    }

    /**
     * Mirrors the rule's eight fields; each setter returns the builder so calls chain.
     */
    static final class PolygonDisplayRuleBuilder {
        private Boolean visible;
        private Float zoomFrom;
        private Float zoomTo;
        private Float strokeWidth;
        private String strokeColor;
        private Float strokeOpacity;
        private String fillColor;
        private Float fillOpacity;

        /**
         * Every field starts null, so build gives an empty rule unless setters or merge fill it.
         */
        PolygonDisplayRuleBuilder() {
        }
        /**
         * Makes a new rule on each call and copies all eight fields, nulls included, so later
         * builder changes leave rules already built untouched.
         */
        final PolygonDisplayRule build() {
            PolygonDisplayRule displayRule = new PolygonDisplayRule();
            PolygonDisplayRule.setVisible(displayRule, visible);
            PolygonDisplayRule.setZoomFrom(displayRule, zoomFrom);
            PolygonDisplayRule.setZoomTo(displayRule, zoomTo);
            PolygonDisplayRule.setStrokeWidth(displayRule, strokeWidth);
            PolygonDisplayRule.setStrokeColor(displayRule, strokeColor);
            PolygonDisplayRule.setStrokeOpacity(displayRule, strokeOpacity);
            PolygonDisplayRule.setFillColor(displayRule, fillColor);
            PolygonDisplayRule.setFillOpacity(displayRule, fillOpacity);

            return displayRule;
        }
        /**
         * Overrides a field only when mergeRule holds it non-null. Example: a builder with
         * zoomFrom 18 and strokeColor #3071D9, merged with a rule holding zoomFrom 16 and
         * strokeColor null, ends with zoomFrom 16 and strokeColor #3071D9. A null mergeRule throws
         * NullPointerException at the first getter.
         */
        public final PolygonDisplayRuleBuilder merge(PolygonDisplayRule mergeRule) {
            Boolean ruleValue = getVisible(mergeRule);
            if (null != ruleValue) visible = ruleValue;

            Float ruleValueFloat = getZoomFrom(mergeRule);
            if (null != ruleValueFloat) zoomFrom = ruleValueFloat;

            ruleValueFloat = getZoomTo(mergeRule);
            if (null != ruleValueFloat) zoomTo = ruleValueFloat;

            ruleValueFloat = getStrokeWidth(mergeRule);
            if (null != ruleValueFloat) strokeWidth = ruleValueFloat;

            String ruleValueStr = getStrokeColor(mergeRule);
            if (null != ruleValueStr) strokeColor = ruleValueStr;

            ruleValueFloat = getStrokeOpacity(mergeRule);
            if (null != ruleValueFloat) strokeOpacity = ruleValueFloat;

            ruleValueStr = getFillColor(mergeRule);
            if (null != ruleValueStr) fillColor = ruleValueStr;

            ruleValueFloat = getFillOpacity(mergeRule);
            if (null != ruleValueFloat) fillOpacity = ruleValueFloat;

            return this;
        }

        /**
         * Copies every field of original, nulls included.
         */
        PolygonDisplayRuleBuilder(final PolygonDisplayRule original) {
            visible = getVisible(original);
            zoomFrom = getZoomFrom(original);
            zoomTo = getZoomTo(original);
            strokeWidth = getStrokeWidth(original);
            strokeColor = getStrokeColor(original);
            strokeOpacity = getStrokeOpacity(original);
            fillColor = getFillColor(original);
            fillOpacity = getFillOpacity(original);
        }

        /**
         * These setters take primitives, so they cannot reset a field to null; only the copy
         * constructor or merge can carry a null in.
         */
        final PolygonDisplayRuleBuilder setVisible(boolean isVisible) {
            visible = isVisible;
            return this;
        }

        final PolygonDisplayRuleBuilder setZoomFrom(float zoomFrom) {
            this.zoomFrom = zoomFrom;
            return this;
        }

        final PolygonDisplayRuleBuilder setZoomTo(float zoomTo) {
            this.zoomTo = zoomTo;
            return this;
        }

        final PolygonDisplayRuleBuilder setStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        final PolygonDisplayRuleBuilder setStrokeColor(final String hexColor) {
            this.strokeColor = hexColor;
            return this;
        }

        final PolygonDisplayRuleBuilder setStrokeOpacity(float opacity) {
            this.strokeOpacity = opacity;
            return this;
        }

        final PolygonDisplayRuleBuilder setFillColor(final String hexColor) {
            this.fillColor = hexColor;
            return this;
        }

        final PolygonDisplayRuleBuilder setFillOpacity(float opacity) {
            this.fillOpacity = opacity;
            return this;
        }
    }

    final String getFillColor() { return fillColor; }
    final Float getFillOpacity() { return fillOpacity; }
    final String getStrokeColor() { return strokeColor; }
    final Float getStrokeOpacity() { return strokeOpacity; }
    final Float getStrokeWidth() { return strokeWidth; }
    final Float getZoomFrom() { return zoomFrom; }
    final Float getZoomTo() { return zoomTo; }
    final Boolean getVisible() { return visible; }

    /**
     * The instance is passed explicitly; a null self throws NullPointerException.
     */
    static Boolean getVisible(final PolygonDisplayRule self) { return self.visible; }
    static Float getZoomFrom(final PolygonDisplayRule self) { return self.zoomFrom; }
    static Float getZoomTo(final PolygonDisplayRule self) { return self.zoomTo; }

    static Float getStrokeWidth(final PolygonDisplayRule self) { return self.strokeWidth; }
    static String getStrokeColor(final PolygonDisplayRule self) { return self.strokeColor; }
    static Float getStrokeOpacity(final PolygonDisplayRule self) { return self.strokeOpacity; }

    static String getFillColor(final PolygonDisplayRule self) { return self.fillColor; }
    static Float getFillOpacity(final PolygonDisplayRule self) { return self.fillOpacity; }

    /**
     * Writes the field directly, with no check on range or color format; a null value clears it.
     */
    static void setVisible(final PolygonDisplayRule self, final Boolean value) { self.visible = value; }
    static void setZoomFrom(final PolygonDisplayRule self, final Float value) { self.zoomFrom = value;  }
    static void setZoomTo(final PolygonDisplayRule self, final Float value) { self.zoomTo = value; }

    static void setStrokeWidth(final PolygonDisplayRule self, final Float value) { self.strokeWidth = value; }
    static void setStrokeColor(final PolygonDisplayRule self, final String value) { self.strokeColor = value; }
    static void setStrokeOpacity(final PolygonDisplayRule self, final Float value) { self.strokeOpacity = value; }

    static void setFillColor(final PolygonDisplayRule self, final String value) { self.fillColor = value; }
    static void setFillOpacity(final PolygonDisplayRule self, final Float value) { self.fillOpacity = value; }
}
