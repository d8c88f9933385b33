/*
 * Prints usage statistics for the current project's API. It looks the project up by name and group
 * through the backend search, then lists each stored version with its usage count and how long ago
 * it was last used. A failed lookup is logged and the task ends without output instead of failing
 * the build. The version equal to the project's own version is marked with an arrow.
 */
package de.jalvovia.vs.apirepo.plugins.gradle.tasks;

import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.github.marlonlom.utilities.timeago.TimeAgoMessages;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import de.jalvovia.vs.apirepo.model.repository.APIService;
import de.jalvovia.vs.apirepo.model.repository.Version;
import de.jalvovia.vs.apirepo.plugins.gradle.Configuration;
import de.jalvovia.vs.apirepo.plugins.gradle.TaskLogger;
import de.jalvovia.vs.apirepo.plugins.gradle.util.GsonUtil;

import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIStatisticTask extends DefaultTask {

    @TaskAction
    void apiStatistic() {
        String name = getProject().getName();
        // Group and version are cast to String, so a project whose group or version is set to
        // another type fails here with ClassCastException.
        String groupId = (String) getProject().getGroup();
        String versionNumber = (String) getProject().getVersion();


        TaskLogger.log("\uD83D\uDCE1", "Retrieving APIService with {" + groupId + ":" + name + "}");
        APIService apiService = getApiService(name, groupId);
        if (apiService != null) printStatistic(apiService, versionNumber);
    }


    private APIService getApiService(String name, String groupId) {
        APIService apiService;
        try {
            Map<String, Object> queries = new HashMap<>();
            queries.put("name", name);
            queries.put("groupId", groupId);
            HttpResponse<JsonNode> json = Unirest.get(Configuration.BACKEND_URL + "/api/service/search")
                    .queryString(queries)
                    .asJson();
            JSONObject body = json.getBody().getObject();
            JSONArray result = (JSONArray) body.get("result");
            // Only the first search result is used; an empty result array makes getJSONObject(0)
            // throw JSONException, which is caught below and turns into a null return.
            apiService = GsonUtil.getGsonWithTypeAdapters().fromJson(result.getJSONObject(0).toString(), APIService.class);
        } catch (UnirestException | JSONException e) {
            TaskLogger.err("\u2757", "No APIService version available. (Probably not released yet) Skipping...");
            return null;
        }
        return apiService;
    }

    private void printStatistic(APIService apiService, String versionNumber) {
        TaskLogger.log("\uD83D\uDD0E", "Your API statistics:");
        // Example: group "org.demo", name "api", 3 usages and never used gives the title
        // "org.demo:api [3] (never)".
        String title = apiService.getGroupId() + ":" + apiService.getName() + " [" + apiService.getNumberOfUsages() + "] (" + formatDate(apiService.getLastUsed()) + ")";
        StringBuilder builder = new StringBuilder("\t---| " + title + " |---\n");

        for (Version version : apiService.getVersions()) {
            // Marks the version of the current project
            if (version.getVersionNumber().equals(versionNumber)) builder.append("\t   | -> ");
            else builder.append("\t   | -  ");
            builder.append(version.getVersionNumber())
                    .append(" [").append(version.getNumberOfUsages()).append("] (")
                    .append(formatDate(version.getLastUsed())).append(")\n");
        }
        // The footer fills the title's width with spaces so that its closing bars line up with the
        // header's.
        builder.append("\t---| ").append(" ".repeat(title.length())).append(" |---\n");
        System.out.println(builder.toString());
    }

    private String formatDate(Instant lastUsed) {
        // An epoch-zero timestamp stands for never used; any other instant becomes an English
        // relative phrase from the TimeAgo library.
        if (lastUsed.toEpochMilli() == 0) return "never";
        Locale locale = Locale.forLanguageTag("en");
        TimeAgoMessages messages = new TimeAgoMessages.Builder().withLocale(locale).build();
        return TimeAgo.using(lastUsed.toEpochMilli(), messages);
    }

}
