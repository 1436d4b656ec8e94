package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/** @noinspection ALL*/
class VenueListStreamToken extends TypeToken<ArrayList<MPVenue>> {
}
