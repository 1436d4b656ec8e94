/*
 * Builds subscription criteria and renders them as broker topic strings, with wildcards for the
 * levels left out. The builder fills one instance directly, and build returns that same instance.
 */
package com.quadarix.livedata;

/**
 * A topic to subscribe to, built from the parts it is limited to. A part left out matches any
 * value: "+" for one level, and "#" for the levels after the last part given, so a criteria with
 * no domain type matches every domain type.
 */
public class LiveTopicCriteria extends MPLiveTopic {

    private LiveTopicCriteria() {
    }

    public static Builder getBuilder(String datasetId) {
        return new Builder(datasetId);
    }

    @Override
    public String topicString() {
        String[] levels = {datasetId, buildingId, floorId, locationId, domainType};
        int last = levels.length - 1;
        // Finds the last level given; everything after it is covered by one trailing "#".
        while (last >= 0 && levels[last] == null) {
            last--;
        }
        StringBuilder topic = new StringBuilder();
        for (int i = 0; i <= last; i++) {
            // Gaps before the last given level become "+". For example, data set "d" and floor "f"
            // give "d/+/f/", and the "#" below then makes "d/+/f/#".
            topic.append(levels[i] != null ? levels[i] : "+").append('/');
        }
        if (last < levels.length - 1) {
            // With no level given at all, the topic is just "#".
            topic.append('#');
        } else {
            // With all five levels given there is no wildcard, so the trailing "/" is cut, giving
            // "d/b/f/l/t".
            topic.setLength(topic.length() - 1);
        }
        return topic.toString();
    }

    public static final class Builder {
        private final LiveTopicCriteria criteria = new LiveTopicCriteria();

        private Builder(String datasetId) {
            criteria.datasetId = datasetId;
        }

        public Builder setBuildingId(String buildingId) {
            criteria.buildingId = buildingId;
            return this;
        }

        public Builder setFloorId(String floorId) {
            criteria.floorId = floorId;
            return this;
        }

        public Builder setLocationId(String locationId) {
            criteria.locationId = locationId;
            return this;
        }

        public Builder setDomainType(String domainType) {
            criteria.domainType = domainType;
            return this;
        }

        public LiveTopicCriteria build() {
            return criteria;
        }
    }
}
