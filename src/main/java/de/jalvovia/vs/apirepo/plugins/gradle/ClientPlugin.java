/*
 * Sets up the client-side Gradle plugin: apply registers an "apirepo" extension, the registerUsage
 * and generateClients tasks and a dependency-resolution listener, then requires a group line in
 * the build file. On the first resolution in a project that has the java plugin, beforeResolve
 * adds Maven Central when it is absent, adds three client library dependencies to "compile", and
 * unregisters itself. beforeResolve reads the project stored by apply, so apply must run first.
 */
package de.jalvovia.vs.apirepo.plugins.gradle;

import de.jalvovia.vs.apirepo.plugins.gradle.extensions.ClientExtension;
import de.jalvovia.vs.apirepo.plugins.gradle.tasks.GenerateClientTask;
import de.jalvovia.vs.apirepo.plugins.gradle.tasks.RegisterUsageTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.artifacts.ArtifactRepositoryContainer;
import org.gradle.api.artifacts.DependencyResolutionListener;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.artifacts.ResolvableDependencies;
import org.gradle.api.artifacts.UnknownRepositoryException;
import org.gradle.api.plugins.UnknownPluginException;

public class ClientPlugin implements Plugin<Project>, DependencyResolutionListener {

    private Project project;

    @Override
    public void apply(Project project) {
        this.project = project;
        // Registered on the Gradle instance, so beforeResolve fires for each dependency resolution
        // until the listener removes itself.
        project.getGradle().addListener(this);

        project.getExtensions().create("apirepo", ClientExtension.class);

        RegisterUsageTask registerUsage = project.getTasks().create("registerUsage", RegisterUsageTask.class, task -> {});
        registerUsage.setGroup("apirepo");

        GenerateClientTask generateClients = project.getTasks().create("generateClients", GenerateClientTask.class, task -> {});
        generateClients.setGroup("apirepo");

        File buildFile = project.getBuildFile();
        String group = null;
        // Every line starting with "group" is read and the last one wins; its value is the line
        // with "group" and single quotes removed, e.g. "group 'org.demo'" gives "org.demo".
        // Indented lines are skipped because of startsWith.
        try (BufferedReader reader = new BufferedReader(new FileReader(buildFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("group")) {
                    group = line.replace("group", "").replace("'", "").trim();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw TaskLogger.ex("\u2757", "Error finding build.gradle. Aborting...", e);
        }
        // A missing or empty group stops plugin application with a GradleException.
        if (group == null || group.isEmpty()) {
            throw TaskLogger.ex("\u2757", "No group attribute provided. Aborting...", null);
        }
    }

    @Override
    public void beforeResolve(ResolvableDependencies resolvableDependencies) {
        // getPlugin throws for an unapplied plugin, so non-Java projects drop the listener and get
        // no added dependencies.
        try {
            this.project.getPlugins().getPlugin("java");
        } catch (UnknownPluginException e) {
            this.project.getGradle().removeListener(this);
            return;
        }
        try {
            // getByName throws for an unknown name, so Maven Central is added only when it is not
            // already declared, avoiding a second entry.
            this.project.getRepositories().getByName(ArtifactRepositoryContainer.DEFAULT_MAVEN_CENTRAL_REPO_NAME);
        } catch (UnknownRepositoryException e) {
            this.project.getRepositories().mavenCentral();
        }

        org.gradle.api.artifacts.Configuration configuration = this.project.getConfigurations().getByName("compile");

        DependencySet compileDeps = configuration.getDependencies();

        compileDeps.add(this.project.getDependencies().create("com.mashape.unirest:unirest-java:1.4.9"));
        compileDeps.add(this.project.getDependencies().create("com.google.code.gson:gson:2.8.4"));
        compileDeps.add(this.project.getDependencies().create("com.sun.xml.ws:jaxws-rt:2.3.2"));

        // Removing the listener here means the dependencies are added once, even though later
        // configurations will resolve too.
        this.project.getGradle().removeListener(this);
    }

    @Override
    public void afterResolve(ResolvableDependencies resolvableDependencies) {

    }
}
