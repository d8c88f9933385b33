package de.jalvovia.vs.apirepo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

/**
 * Compiles small Java sources for the tests, with debug information so that parameter names can
 * be read from the bytecode.
 */
public class TestSources {

    /**
     * @param sources pairs of qualified class name and source text
     * @return the directory holding the compiled classes
     */
    public static File compile(String... sources) throws Exception {
        return compileInto(Files.createTempDirectory("classes").toFile(), sources);
    }

    public static File compileInto(File classDir, String... sources) throws Exception {
        return compile(classDir, "-g", sources);
    }

    /** Like compile, but leaves out the debug information that names parameters. */
    public static File compileWithoutDebugInformation(String... sources) throws Exception {
        return compile(Files.createTempDirectory("classes").toFile(), "-g:none", sources);
    }

    private static File compile(File classDir, String debug, String... sources) throws Exception {
        File sourceDir = Files.createTempDirectory("sources").toFile();
        List<String> arguments = new ArrayList<>();
        arguments.add(debug);
        arguments.add("-classpath");
        arguments.add(System.getProperty("java.class.path"));
        arguments.add("-d");
        arguments.add(classDir.getPath());
        for (int i = 0; i < sources.length; i += 2) {
            File file = new File(sourceDir, sources[i].replace('.', '/') + ".java");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), sources[i + 1].getBytes("UTF-8"));
            arguments.add(file.getPath());
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])) != 0) {
            throw new IllegalStateException("Test sources do not compile");
        }
        return classDir;
    }
}
