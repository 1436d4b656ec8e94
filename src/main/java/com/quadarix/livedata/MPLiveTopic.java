/*
 * Base class of received topics and subscription criteria. It holds the five level fields that
 * subclasses fill and bases identity on the rendered topic string.
 */
package com.quadarix.livedata;

/**
 * A live data topic: levels separated by "/", in the order data set, building, floor, location and
 * domain type. Two topics are equal when their topic strings are.
 */
public abstract class MPLiveTopic {

    String datasetId;
    String buildingId;
    String floorId;
    String locationId;
    String domainType;

    MPLiveTopic() {
    }

    /**
     * @return the topic as the broker names it, e.g. "dataset/building/floor/location/availability"
     */
    public abstract String topicString();

    /**
     * @return the domain type of the topic, e.g. "availability", or null when it has none
     */
    public String getDomainType() {
        return domainType;
    }

    @Override
    public boolean equals(Object o) {
        // Equality works across subclasses: criteria with all five levels equal a received topic
        // with the same string. "d/#" and "d/b" differ, since no wildcard is expanded here.
        return o instanceof MPLiveTopic && topicString().equals(((MPLiveTopic) o).topicString());
    }

    @Override
    public int hashCode() {
        return topicString().hashCode();
    }

    @Override
    public String toString() {
        return topicString();
    }
}
