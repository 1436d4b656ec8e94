/*
 * Parses a received topic string into the shared level fields, so it can be matched against
 * subscribed criteria. The original string is kept as its identity.
 */
package com.quadarix.livedata;

/**
 * A topic that a live update was published on, read level by level; levels it lacks are null.
 */
final class LiveTopic extends MPLiveTopic {

    private final String topic;

    LiveTopic(String topic) {
        this.topic = topic;
        // The -1 limit keeps empty levels, so "d/b/" gives floor "" rather than null, while "d/b"
        // leaves floor, location and domain type null.
        String[] levels = topic.split("/", -1);
        datasetId = levels[0];
        buildingId = levels.length > 1 ? levels[1] : null;
        floorId = levels.length > 2 ? levels[2] : null;
        locationId = levels.length > 3 ? levels[3] : null;
        domainType = levels.length > 4 ? levels[4] : null;
    }

    String getDataset() {
        return datasetId;
    }

    @Override
    public String topicString() {
        return topic;
    }
}
