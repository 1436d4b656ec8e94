/*
 * Builds one log event: create sets the domain and event, putParameter adds key/value pairs in a
 * chain, and the date and log type are filled in by default when the object is made.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * A log event serialized under the SerializedName names. Its date is stamped when the builder is
 * created.
 */
final class LogEventBuilder {
	@SerializedName("domain")
	private LogDomain domain;
	@SerializedName("name")
	private Event event;
	@SerializedName("date")
	private String date = DateUtils.currentTimestamp();
	@SerializedName("logType")
	private EventType logType = EventType.LOG_EVENT;
	@SerializedName("parameters")
	private final HashMap<String, String> parameters = new HashMap<>();
	static LogEventBuilder create(LogDomain domain, Event event) {
		LogEventBuilder eventBuilder = new LogEventBuilder();
		eventBuilder.event = event;
		eventBuilder.domain = domain;
		return eventBuilder;
	}
	/**
	 * A repeated key replaces the earlier value. Returning this allows calls to be chained.
	 */
	final LogEventBuilder putParameter(String key, String value) {
		parameters.put(key, value);
		return this;
	}

	private LogEventBuilder() {
	}
}
