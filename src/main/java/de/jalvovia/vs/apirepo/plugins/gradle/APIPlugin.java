/*
 * Sets up the API-side Gradle plugin by registering an "apirepo" extension backed by APIExtension
 * and the releaseAPI and apiStatistic tasks, both placed in the "apirepo" task group so they are
 * listed together.
 */
package de.jalvovia.vs.apirepo.plugins.gradle;

import de.jalvovia.vs.apirepo.plugins.gradle.extensions.APIExtension;
import de.jalvovia.vs.apirepo.plugins.gradle.tasks.APIStatisticTask;
import de.jalvovia.vs.apirepo.plugins.gradle.tasks.ReleaseAPITask;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class APIPlugin implements Plugin<Project> {

	@Override
	public void apply(Project project) {
		// Extensions
		project.getExtensions().create("apirepo", APIExtension.class);

		// Tasks
		ReleaseAPITask releaseAPI = project.getTasks().create("releaseAPI", ReleaseAPITask.class, task -> {});
		releaseAPI.setGroup("apirepo");

		APIStatisticTask apiStatistic = project.getTasks().create("apiStatistic", APIStatisticTask.class, task -> {});
		apiStatistic.setGroup("apirepo");
	}
}
