/*
 * Gives Gson the element type of ArrayList<LiveUpdate> at runtime.
 */
package com.quadarix.livedata;

import java.util.ArrayList;

class LiveUpdateListToken extends com.google.gson.reflect.TypeToken<ArrayList<LiveUpdate>> {
}
