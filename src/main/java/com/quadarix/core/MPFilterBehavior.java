/*
 * Set of flags read when a filter is applied. The Builder fills a private scratch instance with
 * the defaults and the setters change it. build copies its five fields into a new instance, so the
 * builder can keep being used without touching behaviours it already built. DEFAULT is one such
 * build with nothing changed.
 */
package com.quadarix.core;

/**
 * How a filter is applied: whether the camera moves to the filtered locations, animated for how
 * long, whether the map may change to their floor, whether the camera fits their bounds and whether
 * the info window of a single remaining location shows.
 */
public class MPFilterBehavior {

    /**
     * Moves the camera, animated for 500 ms, fitting the bounds and changing floor as needed.
     */
    public static final MPFilterBehavior DEFAULT = new Builder().build();

    /**
     * Package-private and not final, so only code in this package can change a behaviour after it
     * is built.
     */
    boolean mMoveCamera;
    boolean mShowInfoWindow;
    int mAnimationDuration;
    boolean mAllowFloorChange;
    boolean mZoomToFit;

    private MPFilterBehavior() {
    }

    public boolean getMoveCamera() {
        return mMoveCamera;
    }

    public boolean getShowInfoWindow() {
        return mShowInfoWindow;
    }

    /**
     * @return the length of the camera animation in milliseconds; 0 for the map's own
     */
    public int getAnimationDuration() {
        return mAnimationDuration;
    }

    public boolean getAllowFloorChange() {
        return mAllowFloorChange;
    }

    public boolean getZoomToFit() {
        return mZoomToFit;
    }

    public static class Builder {
        private final MPFilterBehavior behavior = new MPFilterBehavior();

        /**
         * Defaults: move and fit the camera over 500 ms, allow a floor change, and show no info
         * window.
         */
        public Builder() {
            behavior.mMoveCamera = true;
            behavior.mShowInfoWindow = false;
            behavior.mAnimationDuration = 500;
            behavior.mAllowFloorChange = true;
            behavior.mZoomToFit = true;
        }

        public Builder setMoveCamera(boolean moveCamera) {
            behavior.mMoveCamera = moveCamera;
            return this;
        }

        public Builder setShowInfoWindow(boolean showInfoWindow) {
            behavior.mShowInfoWindow = showInfoWindow;
            return this;
        }

        /**
         * No range check is made; any int is stored as given.
         */
        public Builder setAnimationDuration(int animationDuration) {
            behavior.mAnimationDuration = animationDuration;
            return this;
        }

        public Builder setAllowFloorChange(boolean allowFloorChange) {
            behavior.mAllowFloorChange = allowFloorChange;
            return this;
        }

        public Builder setZoomToFit(boolean zoomToFit) {
            behavior.mZoomToFit = zoomToFit;
            return this;
        }

        public MPFilterBehavior build() {
            // Copies into a fresh instance so the builder's own instance is never handed out.
            MPFilterBehavior result = new MPFilterBehavior();
            result.mMoveCamera = behavior.mMoveCamera;
            result.mShowInfoWindow = behavior.mShowInfoWindow;
            result.mAnimationDuration = behavior.mAnimationDuration;
            result.mAllowFloorChange = behavior.mAllowFloorChange;
            result.mZoomToFit = behavior.mZoomToFit;
            return result;
        }
    }
}
