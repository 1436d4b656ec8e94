/*
 * Subclassing TypeToken keeps ArrayList<MPCategory>'s element type available to Gson.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class CategoryListStreamToken extends TypeToken<ArrayList<MPCategory>>
{
}
