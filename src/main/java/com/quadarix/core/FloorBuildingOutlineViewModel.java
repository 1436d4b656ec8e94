/*
 * Builds the non-clickable view model that draws a floor's outline polygon: icon and base
 * properties come from a location, anchor and geometry from the floor, and polygon styling and
 * visibility from the display rule.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.regex.Matcher;

final class FloorBuildingOutlineViewModel extends MPViewModel
{
    FloorBuildingOutlineViewModel( MPLocation _mpLoc, MPDisplayRule _mpDisplayRule, float _mapZoom, int _nativeZoomOffset, MPFloor floor )
    {

        mId = "FLOORBUILDINGOUTLINE";
        mSource = "MIGeojson";

        // The location supplies both the bitmap and its URL; the URL goes to iconUrl below.
        Pair<Bitmap,String> imgAndUrl = _mpLoc.getIconPair();
        mImage = imgAndUrl.first;

        mAnchor = floor.getPosition();
        geometry = floor.getGeometry();

        // Property data starts from the location's properties; the assignments below then override
        // display rule, styling and geometry fields.
        propertyData = new MPViewPropertyData( _mpLoc.getPropertyData() );

        propertyData.displayRuleId = _mpDisplayRule.getId();
        propertyData.rotation = 0.0d;
        propertyData.clickable = false;
        propertyData.iconUrl = imgAndUrl.second;
        propertyData.geometryType = "area";
        propertyData.polygonVisible = _mpDisplayRule.isPolygonVisible();

        // Overall visibility is tied to polygon visibility, the same flag as polygonVisible.
        propertyData.visible = _mpDisplayRule.isPolygonVisible();
        propertyData.polygonStrokeColor = _mpDisplayRule.getPolygonStrokeColor();
        propertyData.polygonStrokeOpacity = _mpDisplayRule.getPolygonStrokeOpacity().floatValue();
        propertyData.polygonStrokeWidth = _mpDisplayRule.getPolygonStrokeWidth().floatValue();

        propertyData.polygonFillColor = _mpDisplayRule.getPolygonFillColor();
        propertyData.polygonFillOpacity = _mpDisplayRule.getPolygonFillOpacity().floatValue();

        propertyData.zIndex = 0;

        // A label is set only when the rule shows labels at all and at this zoom and native zoom
        // offset; otherwise label keeps whatever the property data constructor gave it.
        if( _mpDisplayRule.isLabelVisible() && _mpDisplayRule.isLabelVisibleAtZoom(_mapZoom, _nativeZoomOffset) )
        {
            String str = _mpDisplayRule.getLabel();
            if( str != null )
            { // Render name
                // The name placeholder is replaced first, then the external id placeholder in that
                // result. A null name or external id becomes "". Both are taken literally ($ and \
                // are no group references).
                propertyData.label = MPConstants.LABEL_NAME_PATTERN.matcher( str ).replaceAll( Matcher.quoteReplacement( propertyData.name != null ? propertyData.name : "" ) );
                propertyData.label = MPConstants.LABEL_EXTERNAL_ID_PATTERN.matcher( propertyData.label ).replaceAll( Matcher.quoteReplacement( _mpLoc.getExternalId() != null ? _mpLoc.getExternalId() : "" ) );
            }
        }
    }

} // class
