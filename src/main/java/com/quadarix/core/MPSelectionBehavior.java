/*
 * Selection settings that outside code can get only through Builder or DEFAULT. The builder keeps
 * a private working instance seeded with the defaults, its setters change that instance and chain,
 * and build copies all five fields into a new object. Because build copies, one builder can
 * produce several behaviors, and later setter calls never alter the ones already built.
 */
package com.quadarix.core;

/**
 * How a location is selected: whether the camera moves to it, animated for how long, whether the
 * map may change to its floor, whether the camera fits its bounds and whether its info window shows.
 */
public class MPSelectionBehavior {

    /**
     * Moves the camera, animated for 500 ms, fitting the bounds and changing floor as needed,
     * and shows the info window.
     */
    public static final MPSelectionBehavior DEFAULT = new Builder().build();

    /**
     * These fields are package-private, so classes in this package can still read or change them
     * on a built instance; the getters are the public view.
     */
    boolean mMoveCamera;
    boolean mShowInfoWindow;
    int mAnimationDuration;
    boolean mAllowFloorChange;
    boolean mZoomToFit;

    /**
     * Private, so an instance comes only from Builder or DEFAULT.
     */
    private MPSelectionBehavior() {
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
        private final MPSelectionBehavior behavior = new MPSelectionBehavior();

        public Builder() {
            behavior.mMoveCamera = true;
            behavior.mShowInfoWindow = true;
            // The default duration of 500 ms; setAnimationDuration takes any int unchecked, 0
            // included.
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

        public MPSelectionBehavior build() {
            MPSelectionBehavior result = new MPSelectionBehavior();
            result.mMoveCamera = behavior.mMoveCamera;
            result.mShowInfoWindow = behavior.mShowInfoWindow;
            result.mAnimationDuration = behavior.mAnimationDuration;
            result.mAllowFloorChange = behavior.mAllowFloorChange;
            result.mZoomToFit = behavior.mZoomToFit;
            return result;
        }
    }
}
