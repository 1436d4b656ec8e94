/*
 * Builds and holds display rules that link to parents through weak references: a fixed default
 * rule, a main rule whose parent is the default, one rule per location type with main as parent,
 * one rule per location with its type rule or main as parent, and solution rules with main as
 * parent. Until initialize runs, only the default rule exists and mainRule is null, so lookups
 * other than the default return null. Type and location maps use keys lower-cased with
 * Locale.ROOT, while the solution map uses the enum names.
 */
package com.quadarix.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

// Keeps the default, main, type, location and solution display rules
final class DisplayRuleRegistry {

    /**
     * Keyed by lower-cased type name; one type rule object is the parent of every location rule of
     * that type.
     */
    private final HashMap<String, MPDisplayRule> typeRules;//Shared among all the locations
    /**
     * Keyed by lower-cased location id.
     */
    private final HashMap<String, MPDisplayRule> locationRules;
    private final MPDisplayRule defaultRule;
    /**
     * Keyed by MPSolutionDisplayRule name(), which stays upper case.
     */
    private final HashMap<String, MPDisplayRule> solutionRules;
    /**
     * Null until initialize assigns it; a later initialize replaces it with a new object.
     */
    private MPDisplayRule mainRule;

    final MPDisplayRule getDefaultRule() { return defaultRule; }
    final MPDisplayRule getMainRule() { return mainRule; }

    DisplayRuleRegistry() {
        typeRules = new HashMap<>();
        locationRules = new HashMap<>();
        solutionRules = new HashMap<>();

        // Root of every parent chain, so it is built without a parent; it is visible from zoom 16
        // to 99 and labels with the "{{name}}" template.
        defaultRule = new MPDisplayRule(new MPImmutableDisplayRule.Builder("default").setVisible(true).setIconVisible(true).setZoomFrom(16.0f).setZoomTo(99)
                .setIcon("https://assets.example/cms/assets/icons/misc/default-marker.png?71488")
                .setImageSize(Defaults.defaultIconSize)
                .setLabelVisible(true).setLabel("{{name}}").setLabelZoomFrom(16.0f).setLabelZoomTo(99).setLabelMaxWidth(0)
                .setPolygonDisplayRule(PolygonDisplayRule.createDefault())
                .setWallDisplayRule(WallDisplayRule.createDefault())
                .setExtrusionDisplayRule(ExtrusionDisplayRule.createDefault())
                .setModel3DDisplayRule(ModelTransform.createDefault())
                .setModel2DDisplayRule(Model2DDisplayRule.createDefault())
                .build());
    }

    /**
     * Returns null for every type until initialize has filled the solution map.
     */
    MPDisplayRule getSolutionRule(MPSolutionDisplayRule type) {
        return solutionRules.get(type.name());
    }

    /**
     * Returns the parent of the stored location rule (its type rule or main), not the location
     * rule itself. It returns null when the id has no rule, and also when the weakly held parent
     * has been collected.
     */
    MPDisplayRule getLocationRule(MPLocation location) {
        if (null != locationRules.get(location.getLocationId().toLowerCase(Locale.ROOT)))
            return locationRules.get(location.getLocationId().toLowerCase(Locale.ROOT)).getParentReference().get();
        else
            return null;
    }

    /**
     * Unlike getLocationRule, returns the stored location rule itself.
     */
    MPDisplayRule findLocationRule(MPLocation location) {
        return locationRules.get(location.getLocationId().toLowerCase(Locale.ROOT));
    }

    /**
     * Maps are searched in a fixed order (location, type, solution, main, default), and the first
     * match wins. A location id equal to a type name therefore hides that type rule, and "main"
     * only reaches mainRule if no location or type uses that key.
     */
    MPDisplayRule findRule(String id) {

        id = id.toLowerCase(Locale.ROOT);

        if(locationRules.containsKey(id)) {
            return locationRules.get(id);
        }

        if(typeRules.containsKey(id)) {
            return typeRules.get(id);
        }

        // Solution keys are enum names, so the lower-cased id is turned back to upper case:
        // "selection_highlight" finds "SELECTION_HIGHLIGHT".
        if(solutionRules.containsKey(id.toUpperCase(Locale.ROOT))) {
            return solutionRules.get(id.toUpperCase(Locale.ROOT));
        }

        // mainRule is null before initialize, so this branch is skipped then.
        if(mainRule != null && id.equals(mainRule.getId())) {
            return mainRule;
        }

        if(id.equals(defaultRule.getId())) {
            return defaultRule;
        }

        return null;
    }

    void removeLocationRule(String id) {
        this.locationRules.remove(id.toLowerCase(Locale.ROOT));
    }
    
    /**
     * Returns false and stores nothing for an empty id. A rule with no parent gets mainRule as
     * parent, which is a reference to null if initialize has not run yet. An existing rule for the
     * same lower-cased id is replaced.
     */
    boolean putLocationRule(MPLocation loc, MPDisplayRule displayRule){
    	String id = loc.getLocationId();

    	if(id.isEmpty()){
    		return false;
    	}
    	
    	if (displayRule.getParentReference().get() == null) {
			displayRule.setParentReference(new WeakReference<MPDisplayRule>(mainRule));
		}

        locationRules.put(id.toLowerCase(Locale.ROOT), displayRule);
    	return true;
    }

    /**
     * Creates the main rule with id "main" over the default rule, then fills the maps. Maps are
     * not cleared, so entries from an earlier call stay unless a key is overwritten. The listener
     * is called on the same thread at the end.
     */
    void initialize(final MPImmutableDisplayRule rule , OnResultReadyListener onDataReadyListener) {
        DeveloperChecks.ensureInitialized();

        mainRule = new MPDisplayRule(rule, "main", new WeakReference<MPDisplayRule>(defaultRule));

        // With no current solution there are no type rules, and every location rule gets main as
        // its parent.
        MPSolution solution = QuadaRix.getInstance().getCurrentSolution();

        List<MPPOIType> categories;
        if (solution != null) {
            categories = solution.getTypes();
        }else{
            categories = null;
        }
        // Generate a new set of type based display rules
        if (categories != null) {
            for (MPPOIType c : categories) {
                String cname = c.getName().toLowerCase(Locale.ROOT);
                MPImmutableDisplayRule typeDisplayRule = c.getDisplayRule();

                typeDisplayRule.ensureSubRules();

                typeRules.put(cname, new MPDisplayRule(typeDisplayRule, new WeakReference<MPDisplayRule>(mainRule)));
            }
        }

        // Iterates a copy of the location list.
        ArrayList<MPLocation> locations = new ArrayList<>(QuadaRix.getInstance().getLocationsSafe());

        if(!locations.isEmpty()) {
            for (MPLocation loc : locations) {
                MPImmutableDisplayRule locationDisplayRule = (MPImmutableDisplayRule) loc.getProperty("displayRule");
                if (locationDisplayRule == null) {
                    // Locations without their own rule get a fallback: buildings, venues and
                    // floors get an invisible rule with a random UUID id; all other base types get
                    // an empty rule.
                    switch (loc.getBaseType()) {
                        case BUILDING:
                        case VENUE:
                        case FLOOR: {
                            locationDisplayRule = new MPImmutableDisplayRule.Builder(UUID.randomUUID().toString()).setVisible(false).build();
                        }
                        break;
                        default:
                            locationDisplayRule = new MPImmutableDisplayRule();
                            break;
                    }
                }
                locationDisplayRule.ensureSubRules();

                // A missing, empty or unknown type leaves typeRule null, so the location falls
                // back to main as parent.
                boolean hasCategory = loc.getType() != null && !loc.getType().isEmpty();
                MPDisplayRule typeRule = null;
                if (hasCategory)
                    typeRule = typeRules.get(loc.getType().toLowerCase(Locale.ROOT));

                if (typeRule != null) {
                    // The stored rule's id is the lower-cased location id, the same as its map
                    // key.
                    locationRules.put(loc.getLocationId().toLowerCase(Locale.ROOT), new MPDisplayRule(locationDisplayRule, loc.getLocationId().toLowerCase(Locale.ROOT), new WeakReference<MPDisplayRule>(typeRule)));
                } else {
                    locationRules.put(loc.getLocationId().toLowerCase(Locale.ROOT), new MPDisplayRule(locationDisplayRule, loc.getLocationId().toLowerCase(Locale.ROOT), new WeakReference<MPDisplayRule>(mainRule)));
                }
            }
        }
        
        // Building outline rule, with main as its parent.
        addOutlineRule(new WeakReference<MPDisplayRule>(mainRule));

        // One weak reference, reused for the selection highlight rule.
        WeakReference<MPDisplayRule> mainRuleRef = new WeakReference<MPDisplayRule>(mainRule);

        PolygonDisplayRule selectionHighlightPolygonDisplayRule = new PolygonDisplayRule.PolygonDisplayRuleBuilder()
                .setZoomFrom(15.f).setZoomTo(99.f)
                .setStrokeColor("#43AAA0")
                .setFillOpacity(.60f)
                .setVisible(true)
                .setStrokeWidth(4.0f)
                .setStrokeOpacity(1.0f)
                .setFillColor("#EF6CCE").build();

        // Highlight spans zoom 0 to 99 and is drawn only through its polygon sub-rule.
        MPImmutableDisplayRule selectionHighlightDisplayRule = new MPImmutableDisplayRule.Builder(MPSolutionDisplayRule.SELECTION_HIGHLIGHT.name()).
                setZoomFrom(0.f).setZoomTo(99.f).
                setPolygonDisplayRule(selectionHighlightPolygonDisplayRule).build();

        solutionRules.put(MPSolutionDisplayRule.SELECTION_HIGHLIGHT.name(), new MPDisplayRule(selectionHighlightDisplayRule, mainRuleRef));

        // The position indicator always starts visible here.
        addPositionRule(new WeakReference<MPDisplayRule>(mainRule), true);

        // The listener is optional and receives a null result.
        if (null != onDataReadyListener) {
            onDataReadyListener.onResultReady(null);
        }
    }

    /**
     * Replaces any existing BUILDING_OUTLINE entry. Fill opacity 0 leaves only the stroke, drawn
     * from zoom 17 to 22.
     */
    void addOutlineRule(WeakReference<MPDisplayRule> mainRuleRef) {
        PolygonDisplayRule outlinePolygonDisplayRule = new PolygonDisplayRule.PolygonDisplayRuleBuilder().
        		setStrokeColor("#EF6CCE").setFillOpacity(.0f).setVisible(true).setZoomFrom(17.f).setZoomTo(22.f).setStrokeWidth(10.0f).setStrokeOpacity(1.0f).build();

        MPImmutableDisplayRule outlineDisplayRule = new MPImmutableDisplayRule.Builder(MPSolutionDisplayRule.BUILDING_OUTLINE.name()).
        		setPolygonDisplayRule(outlinePolygonDisplayRule).build();

        solutionRules.put(MPSolutionDisplayRule.BUILDING_OUTLINE.name(), new MPDisplayRule(outlineDisplayRule, mainRuleRef));
    }

    /**
     * Replaces any existing POSITION_INDICATOR entry. visible applies to both the rule and its
     * polygon, and the icon is set on the wrapper after it is built.
     */
    void addPositionRule(WeakReference<MPDisplayRule> mainRuleRef, boolean visible) {
        PolygonDisplayRule positionPolygonDisplayRule = new PolygonDisplayRule.PolygonDisplayRuleBuilder().setFillColor("#99A6FF").setStrokeColor("#99A6FF").setFillOpacity(0.25f).setStrokeOpacity(0.5f).setVisible(visible).build();

        MPImmutableDisplayRule positionDisplayRule = new MPImmutableDisplayRule.Builder(MPSolutionDisplayRule.POSITION_INDICATOR.name()).
        		setVisible(visible).
        		setImageSize(Defaults.IconDefaults.myLocationIconSize).
        		setPolygonDisplayRule(positionPolygonDisplayRule).
        		build();

        MPDisplayRule positionRule = new MPDisplayRule(positionDisplayRule, mainRuleRef);
        positionRule.setIcon(Defaults.IconDefaults.myLocationDrawable, 0);
        solutionRules.put(MPSolutionDisplayRule.POSITION_INDICATOR.name(), positionRule);
    }
}
