package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

class AppConfigTypeTokenAlt extends TypeToken<MPAppConfig> {
}
