/*
 * Base for the map's drawable items. Subclasses in this package fill the per-item fields, while
 * the label style lives in statics shared by every instance, so changing one value changes all
 * labels at once. The getters return the fields as they are, with no copies.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Typeface;

/**
 * What the map provider draws for one thing on the map: its id, icon, anchor, geometry and
 * property data. The label font is the same for every view model and is set from the map config.
 */
public abstract class MPViewModel {

    /**
     * Static and package-visible; these starting values apply until the map config overwrites
     * them.
     */
    static Typeface sTypeface = Typeface.DEFAULT;
    static String sLabelColor = "#000000";
    static boolean sShowHalo = true;
    static int sLabelTextSize = 12;

    String mId;
    String mSource;
    Bitmap mImage;
    MPPoint mAnchor;
    MPGeometry geometry;
    MPViewPropertyData propertyData;
    Bitmap mModel2DImage;
    boolean mSelected;

    public String getId() {
        return mId;
    }

    public Bitmap getImage() {
        return mImage;
    }

    public MPPoint getAnchor() {
        return mAnchor;
    }

    public MPGeometry getGeometry() {
        return geometry;
    }

    public MPViewPropertyData getPropertyData() {
        return propertyData;
    }

    /**
     * @return the key of the icon, which changes when the icon does
     */
    public String getIconId() {
        // Reads the URL straight from the property data, so propertyData must be set before this
        // is called.
        return propertyData.iconUrl;
    }

    public Bitmap getModel2DImage() {
        return mModel2DImage;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public boolean isShowLabelHalo() {
        return sShowHalo;
    }

    /**
     * @return the label colour, black when the map config gave none
     */
    public String getLabelColor() {
        return sLabelColor != null ? sLabelColor : "#000000";
    }

    /**
     * @return the label text size in dp
     */
    public int getLabelTextSize() {
        return sLabelTextSize;
    }

    public Typeface getLabelTypeface() {
        return sTypeface;
    }
}
