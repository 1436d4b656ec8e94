package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Captures ArrayList<MPCategory> for FilterLoader's string parse path.
 */
class CategoryListStringToken extends TypeToken<ArrayList<MPCategory>>
{
}
