/*
 * Builds the drawable state of one location for the map: the marker image and anchor from the
 * location, and in propertyData the visibility, opacity, label, polygon style and 2D model its
 * display rule gives at a zoom. Every value is computed once, in the full constructor. The two
 * shorter constructors fill in null derived geometries or an unselected state.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.List;
import java.util.regex.Matcher;

/**
 * The view model of a location: its icon and label, its polygon and its 2D model as its display
 * rule shows them at the given zoom. A selected location shows its icon and label at any zoom.
 */
public class MPLocationViewModel extends MPViewModel {

    MPLocationViewModel(MPLocation location, MPDisplayRule rule, float zoom, int zoomOffset, boolean selected) {
        this(location, rule, zoom, zoomOffset, selected, null);
    }

    MPLocationViewModel(MPLocation location, MPDisplayRule rule, float zoom, int zoomOffset, List<MPDerivedGeometry> geometries) {
        this(location, rule, zoom, zoomOffset, false, geometries);
    }

    /**
     * @param geometries the location's derived geometries (walls); a 2D map draws none of them
     */
    MPLocationViewModel(MPLocation location, MPDisplayRule rule, float zoom, int zoomOffset, boolean selected, List<MPDerivedGeometry> geometries) {
        mId = location.getLocationId();
        // The image and iconUrl come from one getIconPair call, so they always match.
        Pair<Bitmap, String> icon = location.getIconPair();
        mImage = icon.first;
        mAnchor = location.getPosition();
        geometry = location.getGeometry();
        mSelected = selected;

        propertyData = new MPViewPropertyData(location.getPropertyData());
        propertyData.displayRuleId = rule.getId();
        propertyData.iconUrl = icon.second;
        // Selection overrides the rule's visibility and zoom range. A selected location shows its
        // icon or label whenever the rule enables them; an unselected one also needs the rule
        // visible and the zoom in range.
        propertyData.visible = selected || rule.isVisible();
        boolean iconVisible = selected ? rule.isIconVisible() : rule.isVisible() && rule.isIconVisibleAtZoom(zoom, zoomOffset);
        propertyData.iconOpacity = iconVisible ? 1.0 : 0.0;

        boolean labelVisible = selected ? rule.isLabelVisible() : rule.isVisible() && rule.isLabelVisibleAtZoom(zoom, zoomOffset);
        String label = rule.getLabel();
        // When the label is hidden or the rule has none, label and formattedLabel stay unset. A
        // missing maximum width is passed to TextWrapper as 0.
        if (labelVisible && label != null) {
            // The name placeholder is replaced first, then the external id placeholder; both are
            // taken literally.
            label = MPConstants.LABEL_NAME_PATTERN.matcher(label).replaceAll(Matcher.quoteReplacement(propertyData.name != null ? propertyData.name : ""));
            label = MPConstants.LABEL_EXTERNAL_ID_PATTERN.matcher(label).replaceAll(Matcher.quoteReplacement(location.getExternalId() != null ? location.getExternalId() : ""));
            propertyData.label = label;
            Integer maxWidth = rule.getLabelMaxWidth();
            propertyData.formattedLabel = TextWrapper.wrapText(label, sLabelTextSize, maxWidth != null ? maxWidth : 0);
        }

        if (geometry instanceof MPPolygonGeometry || geometry instanceof MPMultiPolygonGeometry) {
            propertyData.geometryType = "area";
            // Polygon visibility ignores selection; only the rule and the zoom decide it. Style
            // values are copied only for areas, and a point gets just its geometry type.
            propertyData.polygonVisible = rule.isVisible() && rule.isPolygonVisibleAtZoom(zoom, zoomOffset);
            propertyData.polygonFillColor = rule.getPolygonFillColor();
            propertyData.polygonFillOpacity = rule.getPolygonFillOpacity();
            propertyData.polygonStrokeColor = rule.getPolygonStrokeColor();
            propertyData.polygonStrokeOpacity = rule.getPolygonStrokeOpacity();
            propertyData.polygonStrokeWidth = rule.getPolygonStrokeWidth();
        } else {
            propertyData.geometryType = "point";
        }

        String modelUrl = rule.getLoadedModelUrl();
        if (modelUrl != null) {
            propertyData.model2DImageId = modelUrl;
            // Model visibility is decided by the zoom alone, not by rule.isVisible() or by
            // selection.
            propertyData.model2DVisible = rule.isModel2DVisibleAtZoom(zoom, zoomOffset);
            propertyData.model2DBearing = rule.getModel2DBearing();
            propertyData.model2DWidthMeters = rule.getModel2DWidthMeters();
            propertyData.model2DHeightMeters = rule.getModel2DHeightMeters();
            // The model bitmap is fetched with the same URL that serves as the image id above.
            mModel2DImage = MapIconLoader.getInstance().getBitmapOrDefault(modelUrl).first;
        }
    }
}
