/*
 * Dispatches client generation for one API version. The constructor only stores the output
 * directory, the version and the artifact coordinates; each generate call then builds a new
 * LanguageGenerator for the requested language and runs it. Java goes to JavaGenerator, and every
 * other Language constant goes to OpenApiGenerator, which also receives the language.
 */
package de.jalvovia.vs.apirepo.plugins.clientGenerator;

import de.jalvovia.vs.apirepo.model.repository.Version;
import de.jalvovia.vs.apirepo.plugins.clientGenerator.gradle.Language;
import de.jalvovia.vs.apirepo.plugins.clientGenerator.java.JavaGenerator;

import java.io.File;

/**
 * Picks the generator for a language: the own JavaGenerator for java, OpenAPI Generator for the
 * others.
 */
public class Generator {
    private File outputDir;
    private Version version;
    private String groupId;
    private String name;
    private String versionNumber;

    public Generator(File outputDir, Version version, String groupId, String name, String versionNumber) {
        this.outputDir = outputDir;
        this.version = version;
        this.groupId = groupId;
        this.name = name;
        this.versionNumber = versionNumber;
    }

    public void generate(Language language) throws Exception {
        // A new generator is built on each call, so one Generator can write several languages in
        // turn into the same output directory.
        LanguageGenerator generator = language == Language.java
                ? new JavaGenerator(outputDir, version, groupId, name, versionNumber)
                : new OpenApiGenerator(outputDir, version, groupId, name, versionNumber, language);
        generator.generate();
    }
}
