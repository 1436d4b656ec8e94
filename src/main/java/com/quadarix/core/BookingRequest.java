package com.quadarix.core;

import json.JsonField;

final class BookingRequest
{
    @JsonField("id")
    String bookingId;
    @JsonField("title")
    String title;
    @JsonField("description")
    String description;
    @JsonField("locationId")
    String locationId;
    @JsonField("fromUtc")
    String startTime;
    @JsonField("toUtc")
    String endTime;
    @JsonField("userID")
    String userId;
    @JsonField("inviteList")
    String[] participants;
    /**
     * Start and end times are written as ISO 8601 strings for fromUtc and toUtc. userId is not set
     * here.
     */
    BookingRequest(MPBooking booking)
    {
        bookingId = booking.mBookingID;
        locationId = booking.mLocationID;
        startTime = DateUtils.formatIso8601(booking.mStartTime);
        endTime = DateUtils.formatIso8601(booking.mEndTime);
        participants = booking.mParticipants;
        title = booking.mTitle;
        description = booking.mDescription;
    }
}
