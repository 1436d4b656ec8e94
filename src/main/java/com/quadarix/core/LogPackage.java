/*
 * Serializable batch of log entries for one API key and session, identified by its creation time
 * in milliseconds. Entries are added under the package's own lock, and shouldRotate tells
 * LogManager when to close the batch.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

final class LogPackage {

    @SerializedName("apiKey")
    private final String apiKey;
    @SerializedName("sessionId")
    private final String sessionId;
    @SerializedName("entries")
    private final List<LogEventBuilder> entries = new ArrayList<>(2000);
    @SerializedName("sessionData")
    private final SessionInfo sessionData;
    @SerializedName("packageStart")
    private final long startTime;
    @SerializedName("packageEnd")
    private long endTime;

    LogPackage(SessionInfo session, String apiKey) {
        this.sessionData = session;
        // The id also serves as the file name in the logs folder, so two packages made in the same
        // millisecond share one file.
        this.sessionId = String.valueOf(System.currentTimeMillis());
        this.startTime = System.currentTimeMillis();

        this.apiKey = apiKey;
    }

    final void addEntry(LogEventBuilder entry) {
        synchronized (this) {
            entries.add(entry);
        }
    }

    final void markEnd() {
        this.endTime = System.currentTimeMillis();
    }

    final String getApiKey() {
        return apiKey;
    }

    final String getSessionId() {
        return sessionId;
    }

    final SessionInfo getSessionData() {
        return sessionData;
    }

    final boolean shouldRotate() {
        // For example, a package started at time t rotates at t+60000 ms even if it holds only 5
        // entries.
        return this.entries.size() >= 2000 || ((System.currentTimeMillis() - this.startTime) >= 60000); // Max 2000 entries or 1 minute
    }
}
