// Stand-in for the maker's native common library (micommon), which can't be had: a text in one
// language, such as a group's name.
package com.mapspeople.micommon;

public final class MITextProperty {
    private final String language;
    private final String name;
    private final String value;

    /**
     * @param language the language code of the text
     * @param name     what the text is, e.g. "name"
     * @param value    the text
     */
    public MITextProperty(String language, String name, String value) {
        this.language = language;
        this.name = name;
        this.value = value;
    }

    public String getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
