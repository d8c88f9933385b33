/*
 * Prints a usage summary of the current Gradle project's own service as the backend records it.
 * The task action reads the project's name, group and version and looks the service up through the
 * backend search endpoint. Only when a service comes back does it print a framed list of that
 * service's versions, with usage counts and relative last-used times. The project's current
 * version is marked with an arrow. HTTP and JSON failures during the lookup are logged and mean
 * nothing is printed; they do not fail the build.
 */
package de.jalvovia.vs.apirepo.plugins.gradle;

import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.github.marlonlom.utilities.timeago.TimeAgoMessages;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import de.jalvovia.vs.apirepo.model.repository.APIService;
import de.jalvovia.vs.apirepo.model.repository.Version;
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
        // Group and version are cast to String, so a project whose group or version is some other
        // object fails here with a ClassCastException.
        String groupId = (String) getProject().getGroup();
        String versionNumber = (String) getProject().getVersion();

        TaskLogger.log("\uD83D\uDCE1", "Retrieving APIService with {" + groupId + ":" + name + "}");
        APIService apiService = getApiService(name, groupId);

        // A null service means getApiService has already logged why, so there is nothing to print.
        if (apiService != null) {
            printStatistic(apiService, versionNumber);
        }
    }

    private APIService getApiService(String name, String groupId) {
        try {
            Map<String, Object> queries = new HashMap<>();
            queries.put("name", name);
            queries.put("groupId", groupId);
            // Searches by name and groupId. The body is expected to hold a 'result' array, and its
            // first element is taken as the match.
            HttpResponse<JsonNode> json = Unirest
                    .get(Configuration.BACKEND_URL + "/api/service/search")
                    .queryString(queries)
                    .asJson();
            JSONObject body = json.getBody().getObject();
            JSONArray result = (JSONArray) body.get("result");
            // A missing 'result' key or an empty array throws JSONException and reaches the catch,
            // so "no match" and network errors both end in a logged message and null.
            return GsonUtil.getGsonWithTypeAdapters().fromJson(result.getJSONObject(0).toString(), APIService.class);
        } catch (UnirestException | JSONException e) {
            TaskLogger.err("\u2757", "No APIService version available. (Probably not released yet) Skipping...");
        }
        return null;
    }

    private void printStatistic(APIService apiService, String versionNumber) {
        TaskLogger.log("\uD83D\uDD0E", "Your API statistics:");
        // Title line, e.g. 'org.sample:orders [12] (3 days ago)': group and name, total usage
        // count, and the relative time of last use.
        String title = apiService.getGroupId() + ":" + apiService.getName() + " [" + apiService.getNumberOfUsages() + "] (" + formatDate(apiService.getLastUsed()) + ")";
        StringBuilder builder = new StringBuilder("\t---| " + title + " |---\n");
        for (Version version : apiService.getVersions()) {
            // The project's own version gets '-> ' and every other version gets '-  '. Both
            // markers are the same width, so the columns line up.
            if (version.getVersionNumber().equals(versionNumber)) {
                builder.append("\t   | -> ");
            } else {
                builder.append("\t   | -  ");
            }
            builder.append(version.getVersionNumber() + " [" + version.getNumberOfUsages() + "] (" + formatDate(version.getLastUsed()) + ")\n");
        }
        builder.append("\t---| ");
        // The footer pads with as many spaces as the title is long, so it is exactly as wide as
        // the header line.
        builder.append(" ".repeat(title.length()));
        builder.append(" |---\n");
        System.out.println(builder.toString());
    }

    private String formatDate(Instant lastUsed) {
        // An epoch-millisecond value of 0 is shown as 'never'. lastUsed must be non-null, because
        // toEpochMilli is called on it directly.
        if (lastUsed.toEpochMilli() == 0) {
            return "never";
        }
        // Messages are built in English on each call, so the output does not follow the JVM's
        // default locale.
        Locale locale = Locale.forLanguageTag("en");
        TimeAgoMessages messages = new TimeAgoMessages.Builder().withLocale(locale).build();
        return TimeAgo.using(lastUsed.toEpochMilli(), messages);
    }
}
