/*
 * Publishes the current project's API to the backend as a new version. It reads the project's
 * identity and the 'restApi' extension, then looks the service up by name and groupId, creating it
 * when the lookup fails. If the project's version number already exists, the task aborts.
 * Otherwise it builds three descriptions of the compiled classes (JSON, ASP and OpenAPI) and posts
 * them with the description, base URL, terms, contact and license metadata. All three descriptions
 * come from one GradleJsonGenerator, which is created on first use and cached in a field, so the
 * class scan runs once per task instance.
 */
package de.jalvovia.vs.apirepo.plugins.gradle;

import com.google.gson.Gson;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import de.jalvovia.vs.apirepo.model.repository.APIService;
import de.jalvovia.vs.apirepo.model.repository.Version;
import de.jalvovia.vs.apirepo.plugins.definitionGenerator.asp.AspGenerator;
import de.jalvovia.vs.apirepo.plugins.definitionGenerator.json.GradleJsonGenerator;
import de.jalvovia.vs.apirepo.plugins.definitionGenerator.openApi.OpenAPIGenerator;
import de.jalvovia.vs.apirepo.plugins.gradle.util.GsonUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.TaskAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseAPITask extends DefaultTask {

    /**
     * JSON content-type and accept headers, shared by both POST requests.
     */
    private Map<String, String> headers = initPostHeaders();
    /**
     * Set by the first call to getGradleJsonGenerator and reused after that.
     */
    private GradleJsonGenerator gradleJsonGenerator;

    @TaskAction
    void releaseAPI() {
        String name = getProject().getName();
        String groupId = (String) getProject().getGroup();
        String versionNumber = (String) getProject().getVersion();
        RestApisServerExtension restApi = (RestApisServerExtension) getProject().getExtensions().findByName("restApi");
        if (restApi == null) {
            throw TaskLogger.ex("\u2757", "No configuration provided.", null);
        }
        // baseUrl has no default in the extension, so the build script must set it.
        if (restApi.getBaseUrl() == null) {
            throw TaskLogger.ex("\u2757", "No baseUrl provided.", null);
        }
        String baseUrl = restApi.getBaseUrl();
        // Falls back to the project name only when description has been set to null; otherwise the
        // extension's value, default included, is used.
        String description = restApi.getDescription() == null ? name : restApi.getDescription();
        Map<String, String> contact = new HashMap<>();
        contact.put("email", restApi.getContactEmail());
        contact.put("name", restApi.getContactName());
        Map<String, String> license = new HashMap<>();
        license.put("name", restApi.getLicenseName());
        license.put("url", restApi.getLicenseUrl());
        // A null terms value becomes an empty string. Otherwise the field is read directly, which
        // gives the same value as the getter.
        String terms = restApi.getTermsOfService() == null ? "" : restApi.termsOfService;

        APIService apiService = null;

        TaskLogger.log("\uD83D\uDCE1", "Retrieving APIService with {" + groupId + ":" + name + "}");
        Gson gson = GsonUtil.getGsonWithTypeAdapters();
        // Any HTTP or JSON failure, including an empty result array, is treated as "service does
        // not exist", and the service is created below.
        try {
            Map<String, Object> queries = new HashMap<>();
            queries.put("name", name);
            queries.put("groupId", groupId);
            HttpResponse<JsonNode> json = Unirest
                    .get(Configuration.BACKEND_URL + "/api/service/search")
                    .queryString(queries)
                    .asJson();
            JSONObject body = json.getBody().getObject();
            JSONArray result = (JSONArray) body.get("result");
            apiService = gson.fromJson(result.getJSONObject(0).toString(), APIService.class);
        } catch (UnirestException | JSONException e) {
            TaskLogger.log("\u270F\uFE0F", "No APIService available. Creating one...");
        }
        // Creation replies with a single 'result' object rather than an array. A failure here
        // aborts, because the later steps need the service's id.
        if (apiService == null) {
            Map<String, Object> apiServiceRequest = new HashMap<>();
            apiServiceRequest.put("name", name);
            apiServiceRequest.put("groupId", groupId);
            try {
                HttpResponse<JsonNode> json = Unirest
                        .post(Configuration.BACKEND_URL + "/api/service")
                        .headers(headers)
                        .body(gson.toJson(apiServiceRequest))
                        .asJson();
                JSONObject body = json.getBody().getObject();
                JSONObject result = (JSONObject) body.get("result");
                apiService = gson.fromJson(result.toString(), APIService.class);
                TaskLogger.log("\uD83C\uDF89", "APIService created.");
            } catch (UnirestException | JSONException e) {
                throw TaskLogger.ex("\uD83D\uDC1E", "Creating APIService went wrong. Aborting...", e);
            }
        }
        Version version = null;
        // The last match wins. A non-null version means this version number was already released,
        // and the task aborts in the else branch.
        for (Version v : apiService.getVersions()) {
            if (v.getVersionNumber().equals(versionNumber)) {
                version = v;
            }
        }
        if (version == null) {
            TaskLogger.log("\u270F\uFE0F", "Creating new Version (" + versionNumber + ") for " + apiService.simpleString() + "...");
            Map<String, Object> versionRequest = new HashMap<>();
            versionRequest.put("versionNumber", versionNumber);
            versionRequest.put("description", description);
            versionRequest.put("baseUrl", baseUrl);
            versionRequest.put("termsOfService", terms);
            // contact and license are nested maps, so Gson writes them as nested JSON objects in
            // the request body.
            versionRequest.put("contact", contact);
            versionRequest.put("license", license);

            // Each description is built in its own try, so the abort message names the one that
            // failed. OpenAPI generation receives the request map as filled so far, including the
            // json and asp entries.
            try {
                versionRequest.put("json", getJsonRepresentation(baseUrl));
            } catch (Exception e) {
                throw TaskLogger.ex("\uD83D\uDC1E", "Creating json representation went wrong. Aborting...", e);
            }

            try {
                versionRequest.put("asp", getAspRepresentation(baseUrl));
            } catch (Exception e) {
                throw TaskLogger.ex("\uD83D\uDC1E", "Creating asp representation went wrong. Aborting...", e);
            }

            try {
                versionRequest.put("openApi", getOpenApiRepresentation(baseUrl, apiService, versionRequest));
            } catch (Exception e) {
                throw TaskLogger.ex("\uD83D\uDC1E", "Creating openApi representation went wrong. Aborting...", e);
            }

            try {
                // Posts to the service's version collection, using the id returned by the lookup
                // or the creation step.
                HttpResponse<JsonNode> json = Unirest
                        .post(Configuration.BACKEND_URL + "/api/service/" + apiService.getID() + "/version")
                        .headers(headers)
                        .body(gson.toJson(versionRequest))
                        .asJson();
                JSONObject body = json.getBody().getObject();
                JSONObject result = (JSONObject) body.get("result");
                version = gson.fromJson(result.toString(), Version.class);
            } catch (UnirestException e) {
                throw TaskLogger.ex("\uD83D\uDC1E", "Creating version went wrong. (Maybe duplicate) Aborting...", e);
            }
            TaskLogger.log("\uD83C\uDF89", "APIService successfully registered.");
        } else {
            throw TaskLogger.ex("\u2757", "Version already exists. Aborting...", null);
        }
    }

    private Map<String, String> initPostHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        return headers;
    }


    private String getJsonRepresentation(String baseUrl) throws Exception {
        GradleJsonGenerator jsonGenerator = getGradleJsonGenerator(baseUrl);
        return jsonGenerator.json();
    }

    private String getAspRepresentation(String baseUrl) throws Exception {
        GradleJsonGenerator jsonGenerator = getGradleJsonGenerator(baseUrl);
        AspGenerator aspGenerator = new AspGenerator();
        return aspGenerator.asp(jsonGenerator.getServiceInformation());
    }

    private String getOpenApiRepresentation(String baseUrl, APIService apiService, Map<String, Object> versionRequest) throws Exception {
        GradleJsonGenerator jsonGenerator = getGradleJsonGenerator(baseUrl);
        OpenAPIGenerator openApiGenerator = new OpenAPIGenerator();
        return openApiGenerator.openApi(jsonGenerator.getServiceInformation(), apiService, versionRequest);
    }

    private GradleJsonGenerator getGradleJsonGenerator(String baseUrl) throws Exception {
        // The cached instance is returned whatever baseUrl is passed, so all three descriptions
        // use the base URL from the first call.
        if (gradleJsonGenerator != null) {
            return gradleJsonGenerator;
        }
        // Reads the 'sourceSets' project property. The main output must have exactly one classes
        // directory, because getSingleFile throws otherwise.
        SourceSetContainer sourceSets = (SourceSetContainer) getProject().getProperties().get("sourceSets");
        File classPath = sourceSets.getByName("main").getOutput().getClassesDirs().getSingleFile();
        // Resolves the 'compile' configuration's jars and hands them to the generator together
        // with the classes directory, project group and base URL.
        Set<File> dependencyJars = getProject().getConfigurations().getByName("compile").resolve();
        gradleJsonGenerator = new GradleJsonGenerator(classPath, dependencyJars, (String) getProject().getGroup(), baseUrl);
        return gradleJsonGenerator;
    }

}
