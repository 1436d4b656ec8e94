package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

/**
 * Fixes the type argument so getType() yields MPAppConfig for the stream parse.
 */
class AppConfigTypeToken extends TypeToken<MPAppConfig> {
}
