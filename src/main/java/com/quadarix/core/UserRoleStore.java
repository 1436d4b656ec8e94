/*
 * Keeps the current user roles in a lazily created shared instance. setUserRoles replaces the list
 * reference, and getUserRoles returns that same list, not a copy.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;

final class UserRoleStore {

    private List<MPUserRole> userRoles;

    private static UserRoleStore instance;
    UserRoleStore()
    {
        userRoles = new ArrayList<>();
    }

    final List<MPUserRole> getUserRoles()
    {
        return userRoles;
    }

    final void setUserRoles(List<MPUserRole> userRoles)
    {
        this.userRoles = userRoles;
    }

    /**
     * Creates the shared instance on the first call.
     */
    static UserRoleStore getInstance()
    {
        if(instance == null)
        {
            instance = new UserRoleStore();
        }
        return instance;
    }
}
