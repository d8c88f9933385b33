/*
 * Publishes the current project's API as a new version in the backend. It looks the project up by
 * name and group, creates the service when that search fails, and aborts if the project's version
 * number already exists. For a new version it builds a request from the "apirepo" API extension
 * plus three generated descriptions: a JSON form, an ASP form and an OpenAPI document. All three
 * come from one GradleJsonGenerator over the compiled main classes, and the request is posted
 * under the service's ID.
 */
package de.jalvovia.vs.apirepo.plugins.gradle.tasks;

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
import de.jalvovia.vs.apirepo.plugins.gradle.Configuration;
import de.jalvovia.vs.apirepo.plugins.gradle.TaskLogger;
import de.jalvovia.vs.apirepo.plugins.gradle.extensions.APIExtension;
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
     * The same JSON content-type and accept headers go with both POST requests.
     */
    private Map<String, String> headers = initPostHeaders();
    /**
     * Set lazily by getGradleJsonGenerator and shared by the three representation builders within
     * one run.
     */
    private GradleJsonGenerator gradleJsonGenerator;


    @TaskAction
    void releaseAPI() {
        String name = getProject().getName();
        String groupId = (String) getProject().getGroup();
        String versionNumber = (String) getProject().getVersion();

        // The "apirepo" extension must be an APIExtension here, while the client tasks cast the
        // same name to ClientExtension, so the extension's type decides which tasks can run; the
        // wrong type fails with ClassCastException.
        APIExtension apirepo = (APIExtension) getProject().getExtensions().findByName("apirepo");
        if (apirepo == null) throw TaskLogger.ex("\u2757", "No configuration provided.", null);
        if (apirepo.getBaseUrl() == null) throw TaskLogger.ex("\u2757", "No baseUrl provided.", null);

        String baseUrl = apirepo.getBaseUrl();
        // A null description falls back to the project name, and a null terms of service below
        // becomes an empty string.
        String description = apirepo.getDescription() == null ? name : apirepo.getDescription();
        Map<String, String> contact = new HashMap<>();

        contact.put("email", apirepo.getContactEmail());
        contact.put("name", apirepo.getContactName());
        Map<String, String> license = new HashMap<>();
        license.put("name", apirepo.getLicenseName());
        license.put("url", apirepo.getLicenseUrl());
        String terms = apirepo.getTermsOfService() == null ? "" : apirepo.termsOfService;

        APIService apiService = null;

        TaskLogger.log("\uD83D\uDCE1", "Retrieving APIService with {" + groupId + ":" + name + "}");
        Gson gson = GsonUtil.getGsonWithTypeAdapters();
        // A request failure, a missing result key or an empty result array leaves apiService null,
        // which leads to creating the service below instead of aborting.
        try {
            Map<String, Object> queries = new HashMap<>();
            queries.put("name", name);
            queries.put("groupId", groupId);
            HttpResponse<JsonNode> json = Unirest.get(Configuration.BACKEND_URL + "/api/service/search")
                    .queryString(queries)
                    .asJson();
            JSONObject body = json.getBody().getObject();
            JSONArray result = (JSONArray) body.get("result");
            apiService = gson.fromJson(result.getJSONObject(0).toString(), APIService.class);
        } catch (UnirestException | JSONException e) {
            TaskLogger.log("✏️", "No APIService available. Creating one...");
        }

        // The create endpoint answers with a single result object rather than an array; a failure
        // here aborts, since the version needs the service's ID.
        if (apiService == null) {
            Map<String, Object> apiServiceRequest = new HashMap<>();
            apiServiceRequest.put("name", name);
            apiServiceRequest.put("groupId", groupId);

            try {
                HttpResponse<JsonNode> json = Unirest.post(Configuration.BACKEND_URL + "/api/service")
                        .headers(headers).body(gson.toJson(apiServiceRequest)).asJson();
                JSONObject body = json.getBody().getObject();
                JSONObject result = (JSONObject) body.get("result");
                apiService = gson.fromJson(result.toString(), APIService.class);
                TaskLogger.log("\uD83C\uDF89", "APIService created.");
            } catch (UnirestException | JSONException e) {
                throw TaskLogger.ex("\uD83D\uDC1E", "Creating APIService went wrong. Aborting...", e);
            }
        }

        Version version = null;
        // The loop has no break, so if the list holds the number more than once the last match is
        // kept; below, only null or non-null matters.
        for (Version v : apiService.getVersions()) if (v.getVersionNumber().equals(versionNumber)) version = v;

        if (version == null) {
            TaskLogger.log("✏️", "Creating new Version (" + versionNumber + ") for " + apiService.simpleString() + "...");
            Map<String, Object> versionRequest = new HashMap<>();
            versionRequest.put("versionNumber", versionNumber);
            versionRequest.put("description", description);
            versionRequest.put("baseUrl", baseUrl);
            versionRequest.put("termsOfService", terms);
            versionRequest.put("contact", contact);
            versionRequest.put("license", license);
            try {
                // The JSON representation runs first and builds the cached generator with this
                // baseUrl, which the ASP and OpenAPI steps then reuse.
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
                // The OpenAPI generator receives the request map as filled so far, including the
                // metadata and the json and asp entries added above.
                versionRequest.put("openApi", getOpenApiRepresentation(baseUrl, apiService, versionRequest));
            } catch (Exception e) {
                throw TaskLogger.ex("\uD83D\uDC1E", "Creating openApi representation went wrong. Aborting...", e);
            }
            try {
                // The version is posted under the ID of the service found or created above.
                HttpResponse<JsonNode> json = Unirest.post(Configuration.BACKEND_URL + "/api/service/" + apiService.getID() + "/version")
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
            // An existing version number is never overwritten; releasing it again aborts the
            // build.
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

    /**
     * Reuses the service information of the shared generator rather than building a new generator.
     */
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

    // Created once and reused for all representations
    private GradleJsonGenerator getGradleJsonGenerator(String baseUrl) throws Exception {
        // Only the first call's baseUrl takes effect; later calls return the cached instance
        // whatever they pass.
        if (gradleJsonGenerator != null) return gradleJsonGenerator;
        SourceSetContainer sourceSets = (SourceSetContainer) getProject().getProperties().get("sourceSets");
        // The main source set must have exactly one classes directory, since getSingleFile throws
        // otherwise.
        File classPath = sourceSets.getByName("main").getOutput().getClassesDirs().getSingleFile();

        // Resolving the compile configuration gives the generator the dependency jars next to the
        // compiled classes.
        Set<File> dependencyJars = getProject().getConfigurations().getByName("compile").resolve();
        gradleJsonGenerator = new GradleJsonGenerator(classPath, dependencyJars, (String) getProject().getGroup(), baseUrl);
        return gradleJsonGenerator;
    }

}
