package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Same target type as CategoryListTypeToken, kept as a separate class.
 */
class CategoryListTypeTokenAlt extends TypeToken<ArrayList<MPCategory>>
{
}
