/*
 * The values delivered to MPCameraEventListener.onCameraEvent. Each event carries no payload, such
 * as the position or a reason code.
 */
package com.quadarix.core.models;

/**
 * What happened to the map camera: a move started (and why), it moved, it stopped, or an animation
 * finished or was cancelled.
 */
public enum MPCameraEvent {
    FINISHED,
    CANCELLED,
    IDLE,
    MOVE_STARTED_API_ANIMATION,
    MOVE_STARTED_DEVELOPER_ANIMATION,
    MOVE_STARTED_GESTURE,
    ON_MOVE,
    MOVE_CANCELLED
}
