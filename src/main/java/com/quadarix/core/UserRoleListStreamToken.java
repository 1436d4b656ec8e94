/*
 * The Gson type token for ArrayList<MPUserRole> that UserRoleLoader.parseStream uses.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class UserRoleListStreamToken extends TypeToken<ArrayList<MPUserRole>> {
}
