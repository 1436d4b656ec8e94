/*
 * Carries the resolved display values for one location: marker icon and label, polygon style and
 * 2D model image. Fields are package-private, so code in com.quadarix.core fills them after
 * construction, while renderers read them through the getters and use hasMarker, hasPolygon and
 * has2DModel to choose which parts to draw. Until filled, every field keeps its Java default
 * except clickable, so a new instance is invisible and has no marker, polygon or 2D model.
 */
package com.quadarix.core;

/**
 * What a view model shows: its icon opacity and label, its polygon's colours and its 2D model,
 * each already resolved from the display rule for the zoom it was made at.
 */
public final class MPViewPropertyData {

    String name;
    String displayRuleId;
    double rotation;
    /**
     * The only field with a non-default start value; the other booleans start false.
     */
    boolean clickable = true;
    String iconUrl;
    /**
     * "area" for a polygon geometry, "point" otherwise.
     */
    String geometryType;
    int zIndex;

    boolean visible;
    double iconOpacity;
    String label;
    String formattedLabel;
    float badgeWidth;

    boolean polygonVisible;
    String polygonFillColor;
    float polygonFillOpacity;
    String polygonStrokeColor;
    float polygonStrokeOpacity;
    float polygonStrokeWidth;

    String model2DImageId;
    boolean model2DVisible;
    double model2DBearing;
    double model2DWidthMeters;
    double model2DHeightMeters;

    /**
     * Takes the name of the location the data is for.
     */
    MPViewPropertyData(LocationRecord record) {
        name = record.name;
    }

    /**
     * A marker shows the icon, the label or both.
     */
    public boolean hasMarker() {
        // The label is checked against null only, so an empty label still counts as a marker even
        // when the opacity is 0.
        return iconOpacity > 0 || label != null;
    }

    public boolean hasPolygon() {
        // The literal comes first so that a null geometryType returns false instead of throwing.
        return "area".equals(geometryType);
    }

    public boolean has2DModel() {
        return model2DImageId != null;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * @return 0 when the icon is hidden, 1 when it shows
     */
    public double getIconOpacity() {
        return iconOpacity;
    }

    public String getLabel() {
        return label;
    }

    /**
     * @return the label broken into lines no wider than the display rule allows
     */
    public String getFormattedLabel() {
        return formattedLabel;
    }

    public float getBadgeWidth() {
        return badgeWidth;
    }

    public boolean isPolygonVisible() {
        return polygonVisible;
    }

    public String getFillColor() {
        return polygonFillColor;
    }

    public float getFillOpacity() {
        return polygonFillOpacity;
    }

    public String getStrokeColor() {
        return polygonStrokeColor;
    }

    public float getStrokeOpacity() {
        return polygonStrokeOpacity;
    }

    public float getStrokeWidth() {
        return polygonStrokeWidth;
    }

    public String getModel2DImageId() {
        return model2DImageId;
    }

    public boolean isModel2DVisibility() {
        return model2DVisible;
    }

    public double getModel2DBearing() {
        return model2DBearing;
    }

    public double getModel2DWidthMeters() {
        return model2DWidthMeters;
    }

    public double getModel2DHeightMeters() {
        return model2DHeightMeters;
    }
}
