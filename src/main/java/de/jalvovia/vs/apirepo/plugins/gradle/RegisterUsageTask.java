/*
 * Records in the backend that the current project uses each API listed in the 'restApis'
 * extension. For each configured id, checkAvailability resolves the service and version to backend
 * ids. A POST to that version's usage endpoint then names this project as the user, and the
 * version object in the reply is checked for compatibility with the newest version. Ids whose
 * service or version cannot be found are logged and skipped, while a non-200 reply fails the task.
 * The shared header map marks every POST body as JSON.
 */
package de.jalvovia.vs.apirepo.plugins.gradle;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import de.jalvovia.vs.apirepo.model.repository.APIService;
import de.jalvovia.vs.apirepo.model.repository.Version;
import de.jalvovia.vs.apirepo.plugins.gradle.util.GsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUsageTask extends DefaultTask {

    /**
     * Built once when the task is constructed and reused for every usage POST.
     */
    private Map<String, String> headers = initPostHeaders();

    @TaskAction
    void registerUsage() {
        String name = getProject().getName();
        String groupId = (String) getProject().getGroup();
        String versionNumber = (String) getProject().getVersion();

        RestApisClientExtension restApis = (RestApisClientExtension) getProject().getExtensions().findByName("restApis");
        // Both the extension and its ids list are required; without them the task fails rather
        // than doing nothing.
        if (restApis != null && restApis.ids != null) {
            for (RestApisClientExtension.APIID apiId : restApis.getIds()) {
                String depName = apiId.getName();
                String depGroupId = apiId.getGroupId();
                String depVersionNumber = apiId.getVersionNumber();

                // Returns 'serviceId:versionId', or null after logging the reason; null skips this
                // id.
                String ids = checkAvailability(depName, depGroupId, depVersionNumber);
                if (ids != null) {
                    Map<String, Object> usageRequest = new HashMap<>();
                    // The project identifies itself as 'groupId:name', without its own version
                    // number.
                    usageRequest.put("usedBy", groupId + ":" + name);
                    try {
                        // The combined id is split back into its two parts, e.g. '7:12' becomes
                        // /api/service/7/version/12/usage.
                        HttpResponse<JsonNode> json = Unirest
                                .post(Configuration.BACKEND_URL + "/api/service/" + ids.split(":")[0] + "/version/" + ids.split(":")[1] + "/usage")
                                .headers(headers)
                                .body(GsonUtil.getGsonWithTypeAdapters().toJson(usageRequest))
                                .asJson();
                        // Only status 200 counts as success. Any other status throws and stops the
                        // remaining ids.
                        if (json.getStatus() == 200) {
                            checkCompatibility(json.getBody().getObject());
                            TaskLogger.log("\uD83C\uDF89", "Registered usage");
                        } else {
                            throw TaskLogger.ex("\u2757", "Registering went wrong...", null);
                        }
                    } catch (UnirestException e) {
                        // A transport failure is printed, and the loop goes on to the next id
                        // without failing the build.
                        e.printStackTrace();
                    }
                }
            }
        } else {
            throw TaskLogger.ex("\u2757", "No configuration provided.", null);
        }
    }

    private String checkAvailability(String name, String groupId, String versionNumber) {
        TaskLogger.log("\uD83D\uDCE1", "Checking APIService with {" + groupId + ":" + name + "}");
        APIService apiService;
        try {
            Map<String, Object> serviceQuery = new HashMap<>();
            serviceQuery.put("name", name);
            serviceQuery.put("groupId", groupId);
            HttpResponse<JsonNode> json = Unirest
                    .get(Configuration.BACKEND_URL + "/api/service/search")
                    .queryString(serviceQuery)
                    .asJson();
            JSONObject body = json.getBody().getObject();
            JSONArray result = (JSONArray) body.get("result");
            // A missing or empty 'result' array ends in JSONException, so the method returns null.
            apiService = GsonUtil.getGsonWithTypeAdapters().fromJson(result.getJSONObject(0).toString(), APIService.class);
        } catch (UnirestException | JSONException e) {
            TaskLogger.err("\u2757", "No APIService available.");
            return null;
        }

        Version version = null;
        // The loop does not break, so if a version number appears more than once the last match is
        // used.
        for (Version v : apiService.getVersions()) {
            if (v.getVersionNumber().equals(versionNumber)) {
                version = v;
            }
        }
        if (version == null) {
            TaskLogger.err("\u2757", "No Version available.");
            return null;
        } else {
            // Packs both backend ids into one colon-separated string, which registerUsage splits
            // apart again.
            return apiService.getID() + ":" + version.getID();
        }
    }

    private void checkCompatibility(JSONObject jsonObject) {
        // The usage reply must hold a 'version' object. If it does not, getJSONObject throws
        // JSONException, which propagates out of the task action.
        Version version = GsonUtil.getGsonWithTypeAdapters().fromJson(jsonObject.getJSONObject("version").toString(), Version.class);
        // An incompatible version only logs a warning; the usage still counts as registered.
        if (!version.isCompatibleWithNewest()) {
            TaskLogger.err("\u26A0\uFE0F", "The Version you are using is not compatible with the newest!");
        }
    }

    private Map<String, String> initPostHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        return headers;
    }

}
