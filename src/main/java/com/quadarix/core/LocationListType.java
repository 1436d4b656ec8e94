package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/** @noinspection ALL*/
class LocationListType extends TypeToken<ArrayList<MPLocation>> {
}
