/*
 * A single-method callback that receives each camera event. It is also passed to camera animations
 * to report how they ended.
 */
package com.quadarix.core.models;

public interface MPCameraEventListener {

    void onCameraEvent(MPCameraEvent event);
}
