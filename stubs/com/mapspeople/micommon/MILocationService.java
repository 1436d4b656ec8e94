// Stand-in for the maker's native common library (micommon), which can't be had: the location
// service. It keeps the groups and the registered sources' locations and answers a query plus a
// filter with the data ids of the matching locations, in the order the sources gave them. A
// source's locations are read in full on the first query and whenever its status has changed since
// the last read; in between, the service follows the source's updates and deletions.
package com.mapspeople.micommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class MILocationService {
    /**
     * The locations of each registered source by data id, sources in registration order.
     */
    private final LinkedHashMap<MILocationSource, LinkedHashMap<Integer, MILocation>> locations = new LinkedHashMap<>();
    /**
     * The status each source had when its locations were last read in full.
     */
    private final HashMap<MILocationSource, MILocationSourceStatus> readStatus = new HashMap<>();
    private final HashMap<Integer, MIGroup> groups = new HashMap<>();

    private final MILocationsObserver observer = new MILocationsObserver() {
        @Override
        public void onLocationsUpdated(ArrayList<MILocation> updated, MILocationSource source) {
            synchronized (MILocationService.this) {
                LinkedHashMap<Integer, MILocation> sourceLocations = locations.get(source);
                if (sourceLocations != null) {
                    for (MILocation location : updated) {
                        sourceLocations.put(location.getDataId(), location);
                    }
                }
            }
        }

        @Override
        public void onLocationsDeleted(ArrayList<Integer> dataIds, MILocationSource source) {
            synchronized (MILocationService.this) {
                LinkedHashMap<Integer, MILocation> sourceLocations = locations.get(source);
                if (sourceLocations != null) {
                    sourceLocations.keySet().removeAll(dataIds);
                }
            }
        }
    };

    private MILocationService() {
    }

    public static MILocationService create() {
        return new MILocationService();
    }

    /**
     * Replaces the registered sources.
     */
    public synchronized void registerLocationSources(ArrayList<MILocationSource> sources) {
        for (MILocationSource source : locations.keySet()) {
            source.removeLocationsObserver(observer);
        }
        locations.clear();
        readStatus.clear();
        for (MILocationSource source : sources) {
            locations.put(source, new LinkedHashMap<>());
            source.addLocationsObserver(observer);
        }
    }

    /**
     * Replaces the groups.
     */
    public synchronized void setGroups(ArrayList<MIGroup> groups) {
        this.groups.clear();
        for (MIGroup group : groups) {
            this.groups.put(group.getId(), group);
        }
    }

    /**
     * @param query  the query, or null for one that matches every location
     * @param filter the filter, or null for a new MIFilter
     * @return the data ids of the active locations that match the query and pass the filter
     */
    public synchronized ArrayList<Integer> getLocations(MIQuery query, MIFilter filter) {
        String text = query == null || query.getQuery() == null ? "" : query.getQuery().toLowerCase(Locale.ROOT);
        if (filter == null) {
            filter = new MIFilter();
        }

        ArrayList<Integer> dataIds = new ArrayList<>();
        for (Map.Entry<MILocationSource, LinkedHashMap<Integer, MILocation>> entry : locations.entrySet()) {
            MILocationSource source = entry.getKey();
            LinkedHashMap<Integer, MILocation> sourceLocations = entry.getValue();
            MILocationSourceStatus status = source.status();
            if (!readStatus.containsKey(source) || readStatus.get(source) != status) {
                sourceLocations.clear();
                for (MILocation location : source.getLocations()) {
                    sourceLocations.put(location.getDataId(), location);
                }
                readStatus.put(source, status);
            }

            for (MILocation location : sourceLocations.values()) {
                if (location.getStatus().contains(MILocationStatus.ACTIVE) && matches(location, text) && passes(location, filter)) {
                    dataIds.add(location.getDataId());
                }
            }
        }
        return dataIds;
    }

    private boolean matches(MILocation location, String text) {
        if (text.isEmpty() || contains(location.getName(), text) || contains(location.getDescription(), text)
                || contains(location.getExternalId(), text) || contains(location.getTypeName(), text)
                || containsAny(location.getAliases(), text)) {
            return true;
        }
        if (location.getGroupIds() != null) {
            for (Integer groupId : location.getGroupIds()) {
                MIGroup group = groups.get(groupId);
                if (group == null || !group.getStatus().contains(MILocationStatus.ACTIVE)) {
                    continue;
                }
                if (containsAny(group.getAliases(), text)) {
                    return true;
                }
                for (MITextProperty name : group.getNames()) {
                    if (contains(name.getValue(), text)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean passes(MILocation location, MIFilter filter) {
        if (filter.getLocations() != null && !filter.getLocations().contains(location.getLocationId())) {
            return false;
        }
        if (filter.getFloorIndex() != Integer.MAX_VALUE && filter.getFloorIndex() != location.getFloorIndex()) {
            return false;
        }
        MICoordinateBounds extend = filter.getMapExtend();
        if (extend != null) {
            if (location.getBounds() != null) {
                MICoordinateBounds bounds = location.getBounds();
                if (bounds.getSouthwest().getLat() > extend.getNortheast().getLat()
                        || bounds.getNortheast().getLat() < extend.getSouthwest().getLat()
                        || bounds.getSouthwest().getLng() > extend.getNortheast().getLng()
                        || bounds.getNortheast().getLng() < extend.getSouthwest().getLng()) {
                    return false;
                }
            } else {
                MICoordinate position = location.getPosition();
                if (position == null
                        || position.getLat() < extend.getSouthwest().getLat() || position.getLat() > extend.getNortheast().getLat()
                        || position.getLng() < extend.getSouthwest().getLng() || position.getLng() > extend.getNortheast().getLng()) {
                    return false;
                }
            }
        }
        return filter.getIgnoreLocationSearchableStatus() || location.isSearchable();
    }

    private static boolean containsAny(ArrayList<String> texts, String text) {
        if (texts != null) {
            for (String s : texts) {
                if (contains(s, text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean contains(String s, String text) {
        return s != null && s.toLowerCase(Locale.ROOT).contains(text);
    }
}
