package com.quadarix.core;

import json.JsonField;

import java.util.HashMap;

/**
 * A log event serialized under the JsonField names. Its date is stamped when the builder is
 * created.
 */
final class LogEventBuilder {
	@JsonField("domain")
	private LogDomain domain;
	@JsonField("name")
	private Event event;
	@JsonField("date")
	private String date = DateUtils.currentTimestamp();
	@JsonField("logType")
	private EventType logType = EventType.LOG_EVENT;
	@JsonField("parameters")
	private final HashMap<String, String> parameters = new HashMap<>();
	static LogEventBuilder create(LogDomain domain, Event event) {
		LogEventBuilder eventBuilder = new LogEventBuilder();
		eventBuilder.event = event;
		eventBuilder.domain = domain;
		return eventBuilder;
	}
	final LogEventBuilder putParameter(String key, String value) {
		// A repeated key overwrites the earlier value.
		parameters.put(key, value);
		return this;
	}

	private LogEventBuilder() {
	}
}
