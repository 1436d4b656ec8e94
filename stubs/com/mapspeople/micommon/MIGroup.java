// Stand-in for the maker's native common library (micommon), which can't be had: a group that
// locations belong to (a venue, a building or a category). A query text that matches a group's
// names or aliases matches the group's locations.
package com.mapspeople.micommon;

import java.util.ArrayList;
import java.util.EnumSet;

public final class MIGroup {
    private final int id;
    private final ArrayList<String> aliases;
    private final ArrayList<MITextProperty> names;
    private final EnumSet<MILocationStatus> status;

    /**
     * @param id      the group id, as locations name it in their group ids
     * @param aliases other names of the group
     * @param names   the group's names
     * @param status  the group's status; an inactive group matches no query text
     */
    public MIGroup(int id, ArrayList<String> aliases, ArrayList<MITextProperty> names, EnumSet<MILocationStatus> status) {
        this.id = id;
        this.aliases = aliases;
        this.names = names;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public ArrayList<String> getAliases() {
        return aliases;
    }

    public ArrayList<MITextProperty> getNames() {
        return names;
    }

    public EnumSet<MILocationStatus> getStatus() {
        return status;
    }
}
