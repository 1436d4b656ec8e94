package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

/**
 * Type token for deserializing MPDataSet
 */
class DataSetStringToken extends TypeToken<MPDataSet> {
}
