/*
 * Runs the tasks of the API and client Gradle plugins end to end against a registry that is
 * started once before all tests. Each test builds a throwaway project in a temporary directory and
 * applies java plus one plugin. It fills the "apirepo" extension and executes a task's actions
 * directly. It then checks the registry over HTTP search, captured console output or the thrown
 * GradleException message. Each test that releases a service uses its own service name.
 */
package de.jalvovia.vs.apirepo.plugins.gradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mashape.unirest.http.Unirest;

import de.jalvovia.vs.apirepo.TestRegistry;
import de.jalvovia.vs.apirepo.TestSources;
import de.jalvovia.vs.apirepo.plugins.gradle.extensions.APIExtension;
import de.jalvovia.vs.apirepo.plugins.gradle.extensions.ClientExtension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tasks as Gradle runs them, against the registry stand-in.
 */
public class TasksTest {
    private static final String USER = "package test.tasks; public class User { public long id; public String name; }";
    private static final String GET = "@GetMapping(\"/{id}\") public User getUser(@PathVariable long id) { return null; }";
    private static final String DELETE = "@DeleteMapping(\"/{id}\") public void deleteUser(@PathVariable long id) {}";

    @BeforeClass
    public static void startRegistry() throws Exception {
        // Runs before any test, so the registry is up before a task contacts it; version() calls
        // start() again and uses its return value as the base URL.
        TestRegistry.start();
    }

    private static Project project(String name, String group, String version, Class<? extends Plugin<Project>> plugin) throws Exception {
        File dir = Files.createTempDirectory(name).toFile();
        // The build script only sets the group; group and version are also set on the Project
        // object directly.
        Files.write(new File(dir, "build.gradle").toPath(), ("group '" + group + "'\n").getBytes());
        Project project = ProjectBuilder.builder().withName(name).withProjectDir(dir).build();
        project.setGroup(group);
        project.setVersion(version);
        // The java plugin is applied before the plugin under test, so java's tasks and conventions
        // already exist when that plugin is applied.
        project.getPluginManager().apply("java");
        project.getPluginManager().apply(plugin);
        return project;
    }

    private static void run(Project project, String taskName) {
        Task task = project.getTasks().getByName(taskName);
        // Executes the task's actions in order on the test thread, bypassing Gradle's task graph.
        // Dependent tasks are therefore not run, and a GradleException reaches the caller
        // unchanged.
        for (Action<? super Task> action : task.getActions()) action.execute(task);
    }

    /**
     * Returns only a GradleException's message; any other exception propagates, and a task that
     * completes normally turns into an AssertionError.
     */
    private static String failure(Project project, String taskName) {
        try {
            run(project, taskName);
        } catch (GradleException e) {
            return e.getMessage();
        }
        throw new AssertionError(taskName + " did not fail");
    }

    private static Project release(String name, String version, String methods) throws Exception {
        Project project = project(name, "test.tasks", version, APIPlugin.class);
        // Compiles User and a controller into the java plugin's main classes directory. The
        // methods string is spliced into the class body, so GET + DELETE yields a controller with
        // two handlers.
        TestSources.compileInto(new File(project.getBuildDir(), "classes/java/main"), "test.tasks.User", USER,
                "test.tasks.UserController", "package test.tasks; import org.springframework.web.bind.annotation.*;"
                        + " @RestController @RequestMapping(\"/users\") public class UserController { " + methods + " }");
        ((APIExtension) project.getExtensions().getByName("apirepo")).baseUrl = "http://localhost:8081";
        // The baseUrl must be set before running, because the released paths embed it, as the
        // first test checks.
        run(project, "releaseAPI");
        return project;
    }

    private static Project client(String... ids) throws Exception {
        Project project = project("shop", "test.client", "1.0.0", ClientPlugin.class);
        ((ClientExtension) project.getExtensions().getByName("apirepo")).ids = Arrays.asList(ids);
        return project;
    }

    private static JSONObject version(String service, String versionNumber) throws Exception {
        // Searches by name and the fixed group "test.tasks", takes the first hit, then scans its
        // versions for an exact versionNumber match.
        JSONArray versions = Unirest.get(TestRegistry.start() + "/api/service/search").queryString("name", service)
                .queryString("groupId", "test.tasks").asJson().getBody().getObject()
                .getJSONArray("result").getJSONObject(0).getJSONArray("versions");
        for (int i = 0; i < versions.length(); i++) {
            if (versions.getJSONObject(i).getString("versionNumber").equals(versionNumber)) return versions.getJSONObject(i);
        }
        throw new AssertionError("no version " + versionNumber);
    }

    /**
     * Swaps System.out or System.err for an autoflushing buffer and restores the original in
     * finally, even if the runnable throws; in that case the exception propagates and the captured
     * text is discarded.
     */
    private static String capture(boolean err, Runnable runnable) {
        PrintStream original = err ? System.err : System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (err) System.setErr(new PrintStream(bytes, true)); else System.setOut(new PrintStream(bytes, true));
        try {
            runnable.run();
        } finally {
            if (err) System.setErr(original); else System.setOut(original);
        }
        return bytes.toString();
    }

    @Test
    public void releaseApiRegistersAVersionOnce() throws Exception {
        Project project = release("orders", "1.0.0", GET);

        JSONObject version = version("orders", "1.0.0");
        assertTrue(version.getString("json").contains("\"path\": \"http://localhost:8081/users/{id}\""));
        assertTrue(version.getString("asp").contains("method(getUser, userController, 1)."));
        assertTrue(version.getString("openApi").contains("\"/users/{id}\""));
        // Releasing the same version a second time must be refused.
        assertTrue(failure(project, "releaseAPI").contains("Version already exists. Aborting..."));
    }

    @Test
    public void apiStatisticMarksTheCurrentVersion() throws Exception {
        release("stats", "1.0.0", GET);
        Project current = release("stats", "2.0.0", GET);
        // Only 2.0.0 gets a usage, so the statistic should show a count of 1 for 2.0.0 and 0 for
        // 1.0.0.
        run(client("test.tasks:stats:2.0.0"), "registerUsage");

        String out = capture(false, () -> run(current, "apiStatistic"));

        assertTrue(out, out.contains("test.tasks:stats [1] ("));
        // A used version prints a usage time instead of "never".
        assertTrue(out, out.contains("| -> 2.0.0 [1] (") && !out.contains("2.0.0 [1] (never)"));
        assertTrue(out, out.contains("| -  1.0.0 [0] (never)"));
    }

    @Test
    public void registerUsageWarnsOnAnIncompatibleVersionAndSkipsAnUnknownId() throws Exception {
        release("catalog", "1.0.0", GET + DELETE);
        release("catalog", "2.0.0", GET);
        Project client = client("test.tasks:nothing:1.0.0", "test.tasks:catalog:1.0.0", "test.tasks:catalog:2.0.0");

        String err = capture(true, () -> run(client, "registerUsage"));

        assertTrue(err, err.contains("No APIService available."));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one equals
        // the number of occurrences. Exactly one of the two catalog ids must draw the warning.
        assertEquals(1, err.split("not compatible with the newest", -1).length - 1);
        // Both catalog versions still get their usage counted despite the warning, while the
        // unknown "nothing" id is skipped.
        assertEquals(1, version("catalog", "1.0.0").getInt("numberOfUsages"));
        assertEquals(1, version("catalog", "2.0.0").getInt("numberOfUsages"));
    }

    @Test
    public void generateClientsWritesEarlierClientsThenAbortsOnAnUnknownVersion() throws Exception {
        release("billing", "1.0.0", GET);
        Project client = client("test.tasks:billing:1.0.0", "test.tasks:billing:9.9.9");

        assertTrue(failure(client, "generateClients").contains("No version available for id: {'test.tasks:billing:9.9.9'}"));
        // The client for the earlier, valid id was already written before the unknown version made
        // the task fail.
        assertTrue(new File(client.getProjectDir(), "src/generated/java/test/tasks/billing/UserController.java").exists());
    }

    @Test
    public void tasksRefuseAMissingBaseUrlAndAMalformedId() throws Exception {
        Project api = project("nobase", "test.tasks", "1.0.0", APIPlugin.class);
        // This id has only group and name, with no version part.
        Project client = client("test.tasks:billing");

        assertTrue(failure(api, "releaseAPI").contains("No baseUrl provided."));
        assertTrue(failure(client, "generateClients").contains("Malformated id found!"));
    }
}
