/*
 * A value object that Gson reads from venue JSON using the folder and displayName keys. Equality
 * and hashing cover both fields, so two styles with the same folder and name match in comparisons
 * and hash sets.
 */
package com.quadarix.core.models;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * A style of a venue's floor tiles, as the venue data lists it: the folder its tiles are served
 * from and a name to show.
 */
public class MPMapStyle {

    @SerializedName("folder")
    private final String folder;
    @SerializedName("displayName")
    private final String displayName;

    public MPMapStyle(String folder, String displayName) {
        this.folder = folder;
        this.displayName = displayName;
    }

    public String getFolder() {
        return folder;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MPMapStyle)) {
            return false;
        }
        MPMapStyle other = (MPMapStyle) o;
        // Objects.equals treats two null values as equal. So styles missing the same key in the
        // JSON still compare by their other field.
        return Objects.equals(folder, other.folder) && Objects.equals(displayName, other.displayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(folder, displayName);
    }
}
