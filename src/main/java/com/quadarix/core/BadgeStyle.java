/*
 * Holds the settings a badge is rendered with, built through its nested Builder. The Builder
 * starts from defaults and lets a caller change size, position and background colour. The
 * BadgeStyle constructor then copies every builder field once through the static read accessors,
 * so later changes to the builder do not reach a style that is already built. Density and the
 * default size come from DisplayHelper's shared density at the moment the Builder is created.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

final class BadgeStyle {

    private final Bitmap badgeImage;

    private final int width;
    private final int height;

    private final float padding;
    private final int backgroundColor;
    private final Typeface typeface;

    private final MPBadgePosition position;
    private final float textSize;
    private final float density;
    private final Bitmap iconBitmap;

    BadgeStyle(Builder builder) {
        badgeImage = Builder.readBadgeImage(builder);
        width = Builder.readWidth(builder);
        height = Builder.readHeight(builder);
        padding = Builder.readPadding(builder);
        backgroundColor = Builder.readBackgroundColor(builder);
        typeface = Builder.readTypeface(builder);
        position = Builder.readPosition(builder);
        textSize = Builder.readTextSize(builder);
        density = Builder.readDensity(builder);
        iconBitmap  = Builder.readIconBitmap(builder);
    }
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public Bitmap getIconBitmap() { return iconBitmap; }

    public float getPadding() {
        return padding;
    }

    public MPBadgePosition getPosition() {
        return position;
    }

    public float getDensity() {
        return density;
    }

    public float getTextSize() {
        return textSize;
    }


    public Bitmap getBadgeImage() {
        return badgeImage;
    }

    /**
     * Width and height are pixel values. BadgeRenderer pairs getHeight() with horizontal offsets
     * and getWidth() with vertical ones.
     */
    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }


    static final class Builder {

        private Bitmap badgeImage;
        private int width;
        private int height;
        private float padding;
        private int backgroundColor;
        private Typeface typeface;
        private MPBadgePosition position;
        private float textSize;
        private float density;
        private Bitmap iconBitmap;

        /**
         * Both images are kept as given, with no null check. A null icon makes BadgeRenderer
         * return no bitmap.
         */
        Builder(Bitmap badgeImage, Bitmap iconBitmap) {

            MPIconSize defaultIconSize = Defaults.defaultIconSize;
            // Width and height both start from the default icon height scaled by density: 20 at
            // density 1.5 gives 30. If no DisplayHelper has set the density yet, it is 1, giving
            // 20.
            width = DisplayHelper.scaleByDensity(defaultIconSize.getHeight());
            height = DisplayHelper.scaleByDensity(defaultIconSize.getHeight());
            // Padding and text size are stored in unscaled units, and BadgeRenderer multiplies
            // them by density.
            padding = (float) 4;
            backgroundColor = Color.DKGRAY;
            typeface = Typeface.createFromFile("/system/fonts/DroidSans.ttf");
            position = MPBadgePosition.topRight;
            textSize = (float) 10;
            density = DisplayHelper.getDensity();
            this.badgeImage = badgeImage;
            this.iconBitmap = iconBitmap;
        }

        static Bitmap readBadgeImage(Builder self) {
            return self.badgeImage;
        }

        static int readWidth(Builder self) {
            return self.width;
        }

        static int readHeight(Builder self) {
            return self.height;
        }

        static float readPadding(Builder self) {
            return self.padding;
        }

        static int readBackgroundColor(Builder self) {
            return self.backgroundColor;
        }

        static Typeface readTypeface(Builder self) {
            return self.typeface;
        }

        static MPBadgePosition readPosition(Builder self) {
            return self.position;
        }

        static float readTextSize(Builder self) {
            return self.textSize;
        }

        static float readDensity(Builder self) {
            return self.density;
        }

        static Bitmap readIconBitmap(Builder self) {return self.iconBitmap; }

        /**
         * Zero or negative widths are ignored and the previous value is kept. setHeight follows
         * the same rule.
         */
        final Builder setWidth(int width) {
            if (width <= 0) {
                return this;
            } else {
                this.width = width;
                return this;
            }
        }

        final Builder setHeight(int height) {
            if (height <= 0) {
                return this;
            } else {
                this.height = height;
                return this;
            }
        }

        /**
         * Position and colour are stored without checks. A null position makes BadgeRenderer fail
         * when it reads the anchor.
         */
        final Builder setPosition(MPBadgePosition position) {
            this.position = position;
            return this;
        }

        final Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }
    }
}
