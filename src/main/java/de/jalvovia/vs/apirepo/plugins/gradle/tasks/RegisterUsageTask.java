/*
 * Records with the backend that the current project uses each API listed in the "apirepo" client
 * extension. For every id it first resolves the service and version IDs through the search
 * endpoint. It then posts a usage naming the project as groupId:name, and warns if the returned
 * version is not compatible with the newest one. Ids that cannot be resolved are logged and
 * skipped, while a non-200 reply aborts the whole task.
 */
package de.jalvovia.vs.apirepo.plugins.gradle.tasks;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import de.jalvovia.vs.apirepo.model.repository.APIService;
import de.jalvovia.vs.apirepo.model.repository.Version;
import de.jalvovia.vs.apirepo.plugins.gradle.Configuration;
import de.jalvovia.vs.apirepo.plugins.gradle.TaskLogger;
import de.jalvovia.vs.apirepo.plugins.gradle.extensions.ClientExtension;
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
     * Built once per task instance and sent with every usage post.
     */
    private Map<String, String> headers = initPostHeaders();

    @TaskAction
    void registerUsage() {
        String name = getProject().getName();
        String groupId = (String) getProject().getGroup();
        String versionNumber = (String) getProject().getVersion();

        ClientExtension apirepo = (ClientExtension) getProject().getExtensions().findByName("apirepo");
        if (apirepo == null || apirepo.ids == null) throw TaskLogger.ex("\u2757", "No configuration provided.", null);

        // If a post fails in transport after its id was resolved, only a stack trace is printed
        // and the loop moves on to the next id.
        for (ClientExtension.APIID apiId : apirepo.getIds()) {
            String depName = apiId.getName();
            String depGroupId = apiId.getGroupId();
            String depVersionNumber = apiId.getVersionNumber();
            // "serviceId:versionId" or null if not available
            String ids = checkAvailability(depName, depGroupId, depVersionNumber);

            if (ids != null) {
                Map<String, Object> usageRequest = new HashMap<>();
                // The user is named without its version, so usages from different versions of the
                // same project share one usedBy value.
                usageRequest.put("usedBy", groupId + ":" + name);

                try {
                    // checkAvailability returns "serviceId:versionId", so a result of "5:12" posts
                    // to /api/service/5/version/12/usage.
                    HttpResponse<JsonNode> json = Unirest.post(Configuration.BACKEND_URL + "/api/service/" + ids.split(":")[0] + "/version/" + ids.split(":")[1] + "/usage")
                            .headers(headers).body(GsonUtil.getGsonWithTypeAdapters().toJson(usageRequest)).asJson();
                    // Only status 200 counts as success; any other code throws, which also skips
                    // the remaining ids.
                    if (json.getStatus() == 200) {
                        checkCompatibility(json.getBody().getObject());
                        TaskLogger.log("\uD83C\uDF89", "Registered usage");
                    } else throw TaskLogger.ex("\u2757", "Registering went wrong...", null);
                } catch (UnirestException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Resolves the two IDs the usage endpoint needs, using the first search hit and the first
     * version whose number matches exactly. Every failure logs an error and returns null, which
     * the caller treats as skip.
     */
    private String checkAvailability(String name, String groupId, String versionNumber) {
        APIService apiService;

        TaskLogger.log("\uD83D\uDCE1", "Checking APIService with {" + groupId + ":" + name + "}");
        try {
            Map<String, Object> serviceQuery = new HashMap<>();
            serviceQuery.put("name", name);
            serviceQuery.put("groupId", groupId);
            HttpResponse<JsonNode> json = Unirest.get(Configuration.BACKEND_URL + "/api/service/search").queryString(serviceQuery).asJson();
            JSONObject body = json.getBody().getObject();
            JSONArray result = (JSONArray) body.get("result");
            apiService = GsonUtil.getGsonWithTypeAdapters().fromJson(result.getJSONObject(0).toString(), APIService.class);
        } catch (UnirestException | JSONException e) {
            TaskLogger.err("\u2757", "No APIService available.");
            return null;
        }

        Version version = null;
        for (Version v : apiService.getVersions()) {
            if (v.getVersionNumber().equals(versionNumber)) {
                version = v;
                break;
            }
        }
        if (version == null) {
            TaskLogger.err("\u2757", "No Version available.");
            return null;
        }
        return apiService.getID() + ":" + version.getID();
    }

    private void checkCompatibility(JSONObject jsonObject) {
        // Expects the usage response to carry a "version" object; if the key is absent, the
        // JSONException propagates out of the task.
        Version version = GsonUtil.getGsonWithTypeAdapters().fromJson(jsonObject.getJSONObject("version").toString(), Version.class);
        if (!version.isCompatibleWithNewest()) TaskLogger.err("⚠️", "The Version you are using is not compatible with the newest!");
    }

    private Map<String, String> initPostHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        return headers;
    }
}
