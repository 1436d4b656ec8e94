package com.quadarix.core;

import java.util.HashMap;

import json.JsonField;

/**
 * JSON-mapped entry that pairs a numeric index with its "labels" string map.
 */
final class LabelIndexEntry
{
    @JsonField("index")
    int index;
    @JsonField("labels")
    HashMap<String, String> labels;
}
