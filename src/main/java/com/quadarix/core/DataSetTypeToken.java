package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

/**
 * Type token for deserializing MPDataSet
 */
class DataSetTypeToken extends TypeToken<MPDataSet> {
}
