/*
 * Base for the per-language client writers: the constructor stores the target directory, API
 * version and artifact coordinates in protected fields that subclasses read. generate does the
 * writing, and any failure is passed up as an exception.
 */
package de.jalvovia.vs.apirepo.plugins.clientGenerator;

import de.jalvovia.vs.apirepo.model.repository.Version;

import java.io.File;

/**
 * Writes a client for one API version into the output directory.
 */
public abstract class LanguageGenerator {
    protected File outputDir;
    protected Version version;
    protected String groupId;
    protected String name;
    protected String versionNumber;

    public LanguageGenerator(File outputDir, Version version, String groupId, String name, String versionNumber) {
        this.outputDir = outputDir;
        this.version = version;
        this.groupId = groupId;
        this.name = name;
        this.versionNumber = versionNumber;
    }

    public File getOutputDir() {
        return outputDir;
    }

    /**
     * Generator.generate calls this once, right after construction.
     */
    public abstract void generate() throws Exception;
}
