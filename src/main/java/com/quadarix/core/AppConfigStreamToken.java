/*
 * Gives MPJsonParser the MPAppConfig type through a Gson TypeToken.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

class AppConfigStreamToken extends TypeToken<MPAppConfig> {
}
