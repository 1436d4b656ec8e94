package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Holder filled from JSON under the SerializedName names. All fields are reference or boxed types, so
 * any field that is not set stays null.
 */
final class LocationRecord {
	@SerializedName("externalId")
	String externalId;
	@SerializedName("name")
	String name;
	@SerializedName("status")
	Integer status;
	@SerializedName("type")
	String type;
	@SerializedName("imageURL")
	String imageUrl;
	@SerializedName("venue")
	String venue;
	@SerializedName("fields")
	HashMap<String, MPDataField> fields;
	@SerializedName("floor")
	String floor;
	@SerializedName("floorName")
	String floorName;
	@SerializedName("building")
	String building;
	@SerializedName("categories")
	HashMap<String, String> categories;
	@SerializedName("activeFrom")
	Long activeFrom;
	@SerializedName("activeTo")
	Long activeTo;
	@SerializedName("aliases")
	String[] aliases;
	@SerializedName("description")
	String description;
	@SerializedName("locationType")
	String locationType;
	@SerializedName("contact")
	HashMap<String, MPDataField> contact;
	@SerializedName("displayRule")
	MPImmutableDisplayRule displayRule;
	@SerializedName("anchor")
	MPPoint anchor;
	@SerializedName("bookable")
	Boolean bookable;
	/**
	 * What the SDK shows the location as, such as "cluster"; not part of the data.
	 */
	transient String kind;
}
