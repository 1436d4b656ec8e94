/*
 * Builds the sync service endpoint URLs. Most methods fill a URI template's placeholders from a
 * map of the solution id and language, and every sync endpoint here carries v=5. logPackageUrl
 * instead builds its URL by plain concatenation.
 */
package com.quadarix.core;

import java.util.HashMap;
import java.util.List;

final class SyncUrls {
    /**
     * The template includes the appUserRoleIds placeholder only when at least one role is given;
     * otherwise the query has just the solution id and language.
     */
    static String locationsUrl(String solutionId, String language, List<MPUserRole> appRoles){
        String url = appRoles != null && !appRoles.isEmpty()
                ? "https://api.sync-service.example/sync/locations?solutionId={solutionId}&lr={lang}&appUserRoleIds={appUserRoleIds}&v=5"
                : "https://api.sync-service.example/sync/locations?solutionId={solutionId}&lr={lang}&v=5";

        HashMap<String, String> tempParams = new HashMap<>(2);
        MPUriTemplate urlTemplate = new MPUriTemplate(url);


        // Role keys are joined with commas, so keys "a" and "b" give "a,b". An empty list puts an
        // empty string, which the role-free template has no placeholder for.
        if(appRoles != null){
            StringBuilder roles = new StringBuilder();
            for(MPUserRole role : appRoles){
                if(roles.length() == 0){
                    roles.append(role.getKey());
                } else {
                    roles.append(StringBuilders.of(",")
                            .append(role.getKey())
                            .toString());
                }
            }
            tempParams.put("appUserRoleIds", roles.toString());
        }
        tempParams.put("solutionId", solutionId);
        tempParams.put("lang", language);

        // The map holds up to three entries despite its initial size of 2; HashMap grows as
        // needed, so the size is only a hint.
        return urlTemplate.generate(tempParams);
    }
    /**
     * Same pattern as the other template methods: one fixed template, with solutionId and lang
     * filled in from the map.
     */
    static String buildingsUrl(String solutionId, String lang){
        HashMap<String, String> tempParams = new HashMap<>(2);
        MPUriTemplate urlTemplate = new MPUriTemplate("https://api.sync-service.example/sync/buildings?solutionId={solutionId}&lr={lang}&v=5");
        tempParams.put("solutionId", solutionId);
        tempParams.put("lang", lang);

        return urlTemplate.generate(tempParams);
    }
    static String solutionsUrl(String solutionId){
        HashMap<String, String> tempParams = new HashMap<>(1);
        MPUriTemplate urlTemplate = new MPUriTemplate("https://api.sync-service.example/sync/solutions?solutionId={solutionId}&v=5");
        tempParams.put("solutionId", solutionId);

        return urlTemplate.generate(tempParams);
    }
    static String categoriesUrl(String solutionId, String lang){
        // The initial size of 1 is only a hint; HashMap grows as needed, so both entries are
        // stored.
        HashMap<String, String> tempParams = new HashMap<>(1);
        MPUriTemplate urlTemplate = new MPUriTemplate("https://api.sync-service.example/sync/categories?solutionId={solutionId}&lr={lang}&v=5");
        tempParams.put("solutionId", solutionId);
        tempParams.put("lang", lang);

        return urlTemplate.generate(tempParams);
    }
    static String logPackageUrl(String solutionId){
        // An empty solution id gives back an empty string instead of a URL. The id must be
        // non-null, because isEmpty on null throws NullPointerException.
        if (solutionId.isEmpty()) {
            return solutionId;
        }
        // The id is placed in the path by concatenation rather than through MPUriTemplate.
        return "https://api.sync-service.example/" + solutionId + "/api/logPackage";
    }
    static String derivedGeometryUrl(String solutionId){
        HashMap<String, String> tempParams = new HashMap<>(1);
        MPUriTemplate urlTemplate = new MPUriTemplate("https://api.sync-service.example/sync/derivedgeometry?solutionId={solutionId}&v=5");
        tempParams.put("solutionId", solutionId);

        return urlTemplate.generate(tempParams);
    }
    static String appConfigUrl(String solutionId, String language){
        HashMap<String, String> tempParams = new HashMap<>(2);
        MPUriTemplate urlTemplate = new MPUriTemplate("https://api.sync-service.example/sync/appconfig?solutionId={solutionId}&lr={lang}&v=5");
        tempParams.put("solutionId", solutionId);
        tempParams.put("lang", language);

        return urlTemplate.generate(tempParams);
    }
    static String datasetUrl(String solutionId, String language){
        HashMap<String, String> tempParams = new HashMap<>(2);
        tempParams.put("solutionId", solutionId);
        String url = "https://api.sync-service.example/sync/dataset?solutionId={solutionId}";
        // A null language leaves out the lr parameter and its placeholder, so datasetUrl("s",
        // null) carries only solutionId and v=5.
        if(language != null){
            url = url + "&lr={lang}";
            tempParams.put("lang", language);
        }
        // v=5 is appended last, so it follows lr whenever a language is given.
        String versionedUrl = url + "&v=5";

        return new MPUriTemplate(versionedUrl).generate(tempParams);
    }
    static String graphUrl(String solutionId, String language){
        HashMap<String, String> tempParams = new HashMap<>(2);
        MPUriTemplate urlTemplate = new MPUriTemplate("https://api.sync-service.example/sync/graph?solutionId={solutionId}&lr={lang}&v=5");
        tempParams.put("solutionId", solutionId);
        tempParams.put("lang", language);

        return urlTemplate.generate(tempParams);
    }
    static String routeLayerUrl(String solutionId, String language){
        HashMap<String, String> tempParams = new HashMap<>(2);
        MPUriTemplate urlTemplate = new MPUriTemplate("https://api.sync-service.example/sync/routelayer?solutionId={solutionId}&lr={lang}&v=5");
        tempParams.put("solutionId", solutionId);
        tempParams.put("lang", language);

        return urlTemplate.generate(tempParams);
    }
    static String appUserRolesUrl(String solutionId, String lang){
        HashMap<String, String> tempParams = new HashMap<>(2);
        MPUriTemplate urlTemplate = new MPUriTemplate("https://api.sync-service.example/sync/appuserroles?solutionId={solutionId}&lr={lang}&v=5");
        tempParams.put("solutionId", solutionId);
        tempParams.put("lang", lang);

        return urlTemplate.generate(tempParams);
    }
    static String venuesUrl(String solutionId, String lang){
        HashMap<String, String> tempParams = new HashMap<>(2);
        MPUriTemplate urlTemplate = new MPUriTemplate("https://api.sync-service.example/sync/venues?solutionId={solutionId}&lr={lang}&v=5");
        tempParams.put("solutionId", solutionId);
        tempParams.put("lang", lang);

        return urlTemplate.generate(tempParams);
    }
}
