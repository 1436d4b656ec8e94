/*
 * Plain holder of a booking's fields, read and written directly within the package.
 */
package com.quadarix.core;

import java.util.Date;

/**
 * A booking of a location, as BookingRequest sends it.
 */
public class MPBooking {
    String mBookingID;
    String mLocationID;
    Date mStartTime;
    Date mEndTime;
    String[] mParticipants;
    String mTitle;
    String mDescription;
}
