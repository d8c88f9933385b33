/*
 * Builds a client library from a version's OpenAPI document using the openapi-generator library,
 * in the language passed at construction. generate() writes the spec to a temporary JSON file and
 * points a CodegenConfigurator at it and the output directory. It sets package and artifact
 * coordinates from the inherited fields, then runs DefaultGenerator.
 */
package de.jalvovia.vs.apirepo.plugins.clientGenerator;

import de.jalvovia.vs.apirepo.model.repository.Version;
import de.jalvovia.vs.apirepo.plugins.clientGenerator.gradle.Language;

import java.io.File;
import java.io.FileWriter;

import org.openapitools.codegen.ClientOptInput;
import org.openapitools.codegen.DefaultGenerator;
import org.openapitools.codegen.config.CodegenConfigurator;

public class OpenApiGenerator extends LanguageGenerator {
    private final Language language;

    public OpenApiGenerator(File outputDir, Version version, String groupId, String name, String versionNumber, Language language) {
        super(outputDir, version, groupId, name, versionNumber);
        this.language = language;
    }

    @Override
    public void generate() throws Exception {
        final CodegenConfigurator configurator = new CodegenConfigurator();
        // The enum constant's name is used as the generator name, so each constant must match a
        // generator name that openapi-generator knows.
        configurator
                .setGeneratorName(this.language.toString());

        // The configurator reads the spec from a path, so the in-memory document is written to
        // disk first.
        File tempFile = File.createTempFile("openapi", ".json");
        FileWriter writer = new FileWriter(tempFile);
        writer.write(version.getOpenApi());
        writer.close();

        configurator.setInputSpec(tempFile.getAbsolutePath());
        configurator.setOutputDir(outputDir.getAbsolutePath());
        // For example, groupId "de.example" and name "petstore" give package
        // "de.example.petstore".
        configurator.setPackageName(groupId + "." + name);
        // The python templates import the models from "<package>.models", their default folder.
        if (this.language != Language.python) configurator.setModelPackage("model");
        configurator.setInvokerPackage("client");
        configurator.setGroupId(groupId);
        configurator.setArtifactId(name);
        configurator.setArtifactVersion(versionNumber);
        configurator.setVerbose(false);
        try {
            final ClientOptInput clientOptInput = configurator.toClientOptInput();
            new DefaultGenerator().opts(clientOptInput).generate();
        } finally {
            // Runs in finally, so the temporary spec is removed whether generation succeeds or
            // throws.
            tempFile.delete();
        }
    }
}
