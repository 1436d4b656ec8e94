/*
 * Subclassing TypeToken gives Gson the BookingRequest type as a Type.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

class BookingTypeToken extends TypeToken<BookingRequest>
{
}
