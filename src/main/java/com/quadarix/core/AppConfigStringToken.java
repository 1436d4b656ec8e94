/*
 * Type token keeping MPAppConfig as the runtime Type for string parsing.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

class AppConfigStringToken extends TypeToken<MPAppConfig> {
}
