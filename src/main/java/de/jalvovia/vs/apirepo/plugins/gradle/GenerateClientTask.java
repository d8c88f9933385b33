/*
 * Generates client code for each API listed in the 'restApis' extension, then adds the libraries
 * that code needs to the project's 'compile' configuration. The configuration must supply ids and
 * a language, or the task fails before any network call. Ids are handled in list order. For each
 * one the service is fetched from the backend search endpoint, the requested version is picked
 * out, and a Generator writes into the output directory. A missing service, a missing version or a
 * generation error aborts the whole task, so later ids are skipped and no dependencies are added.
 */
package de.jalvovia.vs.apirepo.plugins.gradle;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import de.jalvovia.vs.apirepo.model.repository.APIService;
import de.jalvovia.vs.apirepo.model.repository.Version;
import de.jalvovia.vs.apirepo.plugins.clientGenerator.Generator;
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
        // findByName returns null when no extension is registered under this name. That case, and
        // a null ids list or language, ends the task.
        RestApisClientExtension restApis = (RestApisClientExtension) getProject().getExtensions().findByName("restApis");

        if (restApis == null || restApis.ids == null || restApis.language == null) {
            throw TaskLogger.ex("\u2757", "No configuration provided.", null);
        }

        // With no explicit output, files go to src/generated/<language> under the project
        // directory.
        File outDir = restApis.getOutput();
        if (outDir == null) {
            outDir = new File(getProject().getProjectDir().getPath() + "/src/generated/" + restApis.language);
        }

        // mkdirs is only tried when the directory is missing. A false result means it could not be
        // created, and the task stops.
        if (!outDir.exists() && !outDir.mkdirs()) {
            throw TaskLogger.ex("\u2757", "Can't make libs directory.", null);
        }

        for (RestApisClientExtension.APIID api : restApis.getIds()) {
            TaskLogger.log("\uD83D\uDCE1", "Retrieving APIService version with {" + api.getGroupId() + ":" + api.getName() + ":" + api.getVersionNumber() + "}");
            APIService apiService = getApiService(api);
            // The configured version number must match exactly as a string; the first matching
            // version is used.
            Version version = apiService.getVersions().stream().filter(v -> v.getVersionNumber().equals(api.getVersionNumber())).findFirst().orElse(null);
            if (version == null) {
                throw TaskLogger.ex("\u2757", "No version available for id: {'" + api + "'}. Aborting...", null);
            }

            Generator generator = new Generator(
                    outDir,
                    version,
                    api.getGroupId(),
                    api.getName(),
                    api.getVersionNumber()
            );

            try {
                TaskLogger.log("\u270F\uFE0F", "generating...");
                // Any exception from generation is rethrown through TaskLogger with the cause
                // attached, which stops the loop.
                generator.generate(restApis.getLanguage());
            } catch (Exception e) {
                throw TaskLogger.ex("\u2757", "Client generation went wrong. Aborting...", e);
            }
            TaskLogger.log("\uD83C\uDF89", "Generation successful for {" + api.getGroupId() + ":" + api.getName() + ":" + api.getVersionNumber() + "}");
        }

        // Reached only after every id has been generated without error. The libraries are added to
        // the 'compile' configuration, which must exist in the project.
        getProject().getDependencies().add("compile", "com.mashape.unirest:unirest-java:1.4.9");
        getProject().getDependencies().add("compile", "com.google.code.gson:gson:2.8.4");
        getProject().getDependencies().add("compile", "com.sun.xml.ws:jaxws-rt:2.3.2");
    }

    /**
     * Unlike the statistic task's lookup, failure here throws. An unreachable backend, a missing
     * 'result' key or an empty result array all abort the build.
     */
    private APIService getApiService(RestApisClientExtension.APIID api) {
        try {
            Map<String, Object> queries = new HashMap<>();
            queries.put("name", api.getName());
            queries.put("groupId", api.getGroupId());
            HttpResponse<JsonNode> json = Unirest
                    .get(Configuration.BACKEND_URL + "/api/service/search")
                    .queryString(queries)
                    .asJson();
            JSONObject body = json.getBody().getObject();
            JSONArray result = (JSONArray) body.get("result");
            return GsonUtil.getGsonWithTypeAdapters().fromJson(result.getJSONObject(0).toString(), APIService.class);
        } catch (UnirestException | JSONException e) {
            throw TaskLogger.ex("\u2757", "No APIService available. Aborting...", e);
        }
    }

}
