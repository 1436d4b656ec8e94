/*
 * Holds a booking in the shape Gson writes, with each JSON key taken from its @SerializedName. The
 * constructor copies an MPBooking's values and passes the start and end times through
 * DateUtils.formatIso8601.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

final class BookingRequest
{
    @SerializedName("id")
    String bookingId;
    @SerializedName("title")
    String title;
    @SerializedName("description")
    String description;
    @SerializedName("locationId")
    String locationId;
    @SerializedName("fromUtc")
    String startTime;
    @SerializedName("toUtc")
    String endTime;
    @SerializedName("userID")
    String userId;
    @SerializedName("inviteList")
    String[] participants;
    BookingRequest(MPBooking booking)
    {
        bookingId = booking.mBookingID;
        locationId = booking.mLocationID;
        // The times go out under the keys fromUtc and toUtc. userId is not assigned by this
        // constructor.
        startTime = DateUtils.formatIso8601(booking.mStartTime);
        endTime = DateUtils.formatIso8601(booking.mEndTime);
        participants = booking.mParticipants;
        title = booking.mTitle;
        description = booking.mDescription;
    }
}
