package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

// Carries the generic type ArrayList<MPBuilding> for JSON deserialization
class BuildingListStringToken extends TypeToken<ArrayList<MPBuilding>> {
}
