package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/** @noinspection ALL*/
class VenueListType extends TypeToken<ArrayList<MPVenue>> {
}
