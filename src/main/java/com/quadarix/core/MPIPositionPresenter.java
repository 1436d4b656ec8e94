/*
 * Contract for drawing the user's position; destroy takes the marker and the circle off the map
 * when they are no longer needed.
 */
package com.quadarix.core;

/**
 * Shows the user's position on the map: a marker and an accuracy circle.
 */
public interface MPIPositionPresenter {

    void setPosition(MPPositionResultInterface position);

    /**
     * Affects the marker; the circle is switched separately with setAccuracyCircleVisible.
     */
    void setMarkerOpacity(float opacity);

    void setVisible(boolean isVisible);

    boolean isVisible();

    void setAccuracyCircleVisible(boolean isVisible);

    /**
     * Styles the marker and circle with the rule; a null rule keeps the current style.
     */
    void updateDisplayRule(MPDisplayRule rule);

    /**
     * Removes the marker and circle from the map.
     */
    void destroy();
}
