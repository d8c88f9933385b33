/*
 * Generates client code for every API id listed in the "apirepo" client extension. For each id it
 * fetches the service through the backend search, picks the version whose number matches the id,
 * and hands it to a Generator that writes into one shared output directory. Any failure throws and
 * stops the task, so ids after the failing one are not processed. After the loop it adds the
 * runtime libraries that the generated clients need to the project's compile dependencies.
 */
package de.jalvovia.vs.apirepo.plugins.gradle.tasks;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import de.jalvovia.vs.apirepo.model.repository.APIService;
import de.jalvovia.vs.apirepo.model.repository.Version;
import de.jalvovia.vs.apirepo.plugins.clientGenerator.Generator;
import de.jalvovia.vs.apirepo.plugins.gradle.Configuration;
import de.jalvovia.vs.apirepo.plugins.gradle.TaskLogger;
import de.jalvovia.vs.apirepo.plugins.gradle.extensions.ClientExtension;
import de.jalvovia.vs.apirepo.plugins.gradle.util.GsonUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenerateClientTask extends DefaultTask {

    @TaskAction
    void generateClients() {
        ClientExtension apirepo = (ClientExtension) getProject().getExtensions().findByName("apirepo");
        // Language has a default, but a build script can still set it to null, so it is checked
        // along with the ids.
        if (apirepo == null || apirepo.ids == null || apirepo.language == null) throw TaskLogger.ex("\u2757", "No configuration provided.", null);

        File outDir = apirepo.getOutput();
        // Without an explicit output, files go to <projectDir>/src/generated/<language>, for
        // example src/generated/java for the default language.
        if (outDir == null) outDir = new File(getProject().getProjectDir().getPath() + "/src/generated/" + apirepo.language);
        // The directory and any missing parents are created only when it does not exist yet; a
        // false return from mkdirs aborts the task.
        if (!outDir.exists()) if (!outDir.mkdirs()) throw TaskLogger.ex("\u2757", "Can't make libs directory.", null);

        for (ClientExtension.APIID api : apirepo.getIds()) {
            TaskLogger.log("\uD83D\uDCE1", "Retrieving APIService version with {" + api.getGroupId() + ":" + api.getName() + ":" + api.getVersionNumber() + "}");
            APIService apiService = getApiService(api);
            // If the service lists the same version number twice, the first one in list order is
            // used.
            Version version = apiService.getVersions().stream()
                    .filter(v -> v.getVersionNumber().equals(api.getVersionNumber()))
                    .findFirst().orElse(null);
            if (version == null) throw TaskLogger.ex("\u2757", "No version available for id: {'" + api + "'}. Aborting...", null);

            Generator generator = new Generator(outDir, version, api.getGroupId(), api.getName(), api.getVersionNumber());
            try {
                TaskLogger.log("✏️", "generating...");
                generator.generate(apirepo.getLanguage());
            } catch (Exception e) {
                throw TaskLogger.ex("\u2757", "Client generation went wrong. Aborting...", e);
            }
            TaskLogger.log("\uD83C\uDF89", "Generation successful for {" + api.getGroupId() + ":" + api.getName() + ":" + api.getVersionNumber() + "}");
        }


        // Libraries needed by the generated clients
        getProject().getDependencies().add("compile", "com.mashape.unirest:unirest-java:1.4.9");
        // This point is reached only when every id generated without throwing, so a failed run
        // adds none of these libraries.
        getProject().getDependencies().add("compile", "com.google.code.gson:gson:2.8.4");
        getProject().getDependencies().add("compile", "com.sun.xml.ws:jaxws-rt:2.3.2");
    }

    /**
     * Unlike the statistics lookup, a failed request or an empty or missing result here aborts the
     * task instead of returning null; the first search hit is taken as the service.
     */
    private APIService getApiService(ClientExtension.APIID api) {
        APIService apiService;
        try {
            Map<String, Object> queries = new HashMap<>();
            queries.put("name", api.getName());
            queries.put("groupId", api.getGroupId());
            HttpResponse<JsonNode> json = Unirest.get(Configuration.BACKEND_URL + "/api/service/search").queryString(queries).asJson();
            JSONObject body = json.getBody().getObject();
            JSONArray result = (JSONArray) body.get("result");
            apiService = GsonUtil.getGsonWithTypeAdapters().fromJson(result.getJSONObject(0).toString(), APIService.class);
        } catch (UnirestException | JSONException e) {
            throw TaskLogger.ex("\u2757", "No APIService available. Aborting...", e);
        }
        return apiService;
    }
}
