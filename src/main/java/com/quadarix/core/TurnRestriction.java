package com.quadarix.core;

import java.util.List;

/**
 * Access entry for one node or edge. A user holding any listed restriction is denied.
 */
final class TurnRestriction
{

    @json.JsonField("index")
    public int index;
    @json.JsonField("restrictions")
    public List<String> restrictions;
}
