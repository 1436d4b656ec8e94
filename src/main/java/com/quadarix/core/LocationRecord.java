package com.quadarix.core;

import json.JsonField;

import java.util.HashMap;

/**
 * Holder filled from JSON under the JsonField names. All fields are reference or boxed types, so
 * any field that is not set stays null.
 */
final class LocationRecord {
	@JsonField("externalId")
	String externalId;
	@JsonField("name")
	String name;
	@JsonField("status")
	Integer status;
	@JsonField("type")
	String type;
	@JsonField("imageURL")
	String imageUrl;
	@JsonField("venue")
	String venue;
	@JsonField("fields")
	HashMap<String, MPDataField> fields;
	@JsonField("floor")
	String floor;
	@JsonField("floorName")
	String floorName;
	@JsonField("building")
	String building;
	@JsonField("categories")
	HashMap<String, String> categories;
	@JsonField("activeFrom")
	Long activeFrom;
	@JsonField("activeTo")
	Long activeTo;
	@JsonField("aliases")
	String[] aliases;
	@JsonField("description")
	String description;
	@JsonField("locationType")
	String locationType;
	@JsonField("contact")
	HashMap<String, MPDataField> contact;
	@JsonField("displayRule")
	MPImmutableDisplayRule displayRule;
	@JsonField("anchor")
	MPPoint anchor;
	@JsonField("bookable")
	Boolean bookable;
}
