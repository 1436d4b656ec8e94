/*
 * Gson target for a solution description; every getter returns what the JSON gave, so a missing
 * key yields null for objects and lists. The config carries map settings such as the main display
 * rule, and types lists the POI types.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A solution as the sync service describes it: {"info", "config", "types", "defaultLanguage",
 * "availableLanguages"}.
 */
public class MPSolution {

    @SerializedName("info")
    private MPSolutionInfo info;

    @SerializedName("config")
    private MPSolutionConfig config;

    @SerializedName("types")
    private List<MPPOIType> types;

    @SerializedName("defaultLanguage")
    private String defaultLanguage;

    @SerializedName("availableLanguages")
    private List<String> availableLanguages;

    /**
     * The folder the solution's data is cached in, which the loader sets.
     */
    private transient String baseDir;

    public MPSolutionInfo getInfo() {
        return info;
    }

    public MPSolutionConfig getConfig() {
        return config;
    }

    public List<MPPOIType> getTypes() {
        return types;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public List<String> getAvailableLanguages() {
        return availableLanguages;
    }

    /**
     * Being transient, the field is skipped by Gson in both directions, so only this setter ever
     * gives it a value.
     */
    void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }
}
