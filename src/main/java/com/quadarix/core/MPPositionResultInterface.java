/*
 * Describes one reported position: a point and an accuracy radius, plus floor and bearing values
 * that mean something only when hasFloor() or hasBearing() is true, so readers check those first.
 */
package com.quadarix.core;

/**
 * One position of the user, as a position provider reports it.
 */
public interface MPPositionResultInterface {

    MPPoint getPoint();

    boolean hasFloor();

    /**
     * Meaningful only when hasFloor() is true.
     */
    int getFloorIndex();

    /**
     * @return the radius of the position's accuracy, in metres
     */
    float getAccuracy();

    boolean hasBearing();

    /**
     * @return the heading in degrees clockwise from north; meaningful only when hasBearing() is true
     */
    float getBearing();
}
