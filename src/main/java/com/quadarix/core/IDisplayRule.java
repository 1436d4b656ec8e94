/*
 * Read-only view of a display rule, grouped by the map part each getter styles: extrusion, icon,
 * label, 2D model, polygon and wall, then the rule's overall visibility and zoom range. Boxed
 * return types let a rule leave any attribute unset.
 */
package com.quadarix.core;

/**
 * The attributes of a display rule. A null value means the rule doesn't set the attribute.
 */
public interface IDisplayRule {

    String getExtrusionColor();
    Float getExtrusionHeight();
    Boolean isExtrusionVisible();
    Float getExtrusionZoomFrom();
    Float getExtrusionZoomTo();
    MPIconSize getIconSize();
    String getIconUrl();
    Boolean isIconVisible();
    /**
     * May hold the {{name}} and {{externalId}} placeholders that MPConstants matches.
     */
    String getLabel();
    Integer getLabelMaxWidth();
    Boolean isLabelVisible();
    Float getLabelZoomFrom();
    Float getLabelZoomTo();
    Double getModel2DBearing();
    Double getModel2DHeightMeters();
    String getModel2DModel();
    Boolean isModel2DVisible();
    Double getModel2DWidthMeters();
    Float getModel2DZoomFrom();
    Float getModel2DZoomTo();
    String getPolygonFillColor();
    Float getPolygonFillOpacity();
    String getPolygonStrokeColor();
    Float getPolygonStrokeOpacity();
    Float getPolygonStrokeWidth();
    Boolean isPolygonVisible();
    Float getPolygonZoomFrom();
    Float getPolygonZoomTo();
    Boolean isVisible();
    String getWallColor();
    Float getWallHeight();
    Boolean isWallVisible();
    Float getWallZoomFrom();
    Float getWallZoomTo();
    Float getZoomFrom();
    Float getZoomTo();

    /**
     * @return whether the rule's values are complete and consistent
     */
    boolean isValid();
}
