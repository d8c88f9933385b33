/*
 * Adapts the generator to build-plugin inputs: a class output directory, dependency jars, a group
 * id and a base URL, which map onto the parent's build directory, extra class path, class filter
 * and base URL. The four-argument constructor sets all four and then runs the parent's init(), so
 * the directory and jars are on the class pool before any class is scanned.
 */
package de.jalvovia.vs.apirepo.plugins.definitionGenerator.json;

import java.io.File;
import java.util.Set;

import javassist.NotFoundException;

public class GradleJsonGenerator extends JsonGenerator {

    private Set<File> dependencyJars;

    public GradleJsonGenerator() throws Exception {
        this(null, null, null, null);
    }

    public GradleJsonGenerator(File classPath, Set<File> dependencyJars, String groupId, String baseUrl) throws Exception {
        setClassPath(classPath);
        setDependencyJars(dependencyJars);
        setGroupId(groupId);
        setBaseUrl(baseUrl);
        super.init();
    }

    public File getClassPath() {
        return super.getBuildDirectory();
    }

    public void setClassPath(File classPath) throws NotFoundException {
        super.setBuildDirectory(classPath);
    }

    public Set<File> getDependencyJars() {
        return dependencyJars;
    }

    /**
     * Keeps the set and inserts each jar into the default Javassist ClassPool that also holds the
     * build directory, so field and superclass types from dependencies resolve when classes are
     * described.
     */
    public void setDependencyJars(Set<File> dependencyJars) throws NotFoundException {
        this.dependencyJars = dependencyJars;
        for(File dependencyJar : dependencyJars) {
            super.addClassPath(dependencyJar);
        }
    }

    public String getGroupId() {
        return super.getClassFilter();
    }

    public void setGroupId(String groupId) {
        super.setClassFilter(groupId);
    }

    @Override
    public String getBaseUrl() {
        return super.getBaseUrl();
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        super.setBaseUrl(baseUrl);
    }

}
