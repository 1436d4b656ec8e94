/*
 * Maps a device position parsed from JSON onto the SDK's position result, so it can be used
 * wherever a position result is taken. The floor fields fall back to defaults when the floor is
 * missing, and no bearing is ever reported.
 */
package com.quadarix.livedata;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.MPPoint;
import com.quadarix.core.MPPositionResultInterface;

/**
 * A device position published on the "ciscodna" data set: the device, its tenant and where it is.
 */
public class CiscoDNAEntry implements MPPositionResultInterface {

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("tenantId")
    private String tenantId;

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    /**
     * Null when the device's floor is not known.
     */
    @SerializedName("floorIndex")
    private Integer floorIndex;

    /**
     * The radius, in meters, that the device is within.
     */
    @SerializedName("accuracy")
    private float accuracy;

    CiscoDNAEntry() {
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getTennantId() {
        return tenantId;
    }

    @Override
    public MPPoint getPoint() {
        // Without a floor index, the two-argument MPPoint constructor is used rather than passing
        // 0.
        return floorIndex != null ? new MPPoint(latitude, longitude, floorIndex) : new MPPoint(latitude, longitude);
    }

    @Override
    public boolean hasFloor() {
        return floorIndex != null;
    }

    @Override
    public int getFloorIndex() {
        // Returns 0 when the floor is unknown, which looks the same as the ground floor, so check
        // hasFloor first.
        return floorIndex != null ? floorIndex : 0;
    }

    @Override
    public float getAccuracy() {
        return accuracy;
    }

    @Override
    public boolean hasBearing() {
        return false;
    }

    @Override
    public float getBearing() {
        return 0;
    }
}
