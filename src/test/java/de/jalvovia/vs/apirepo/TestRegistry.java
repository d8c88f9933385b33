package de.jalvovia.vs.apirepo;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Starts the registry stand-in (stubs/registry.py) once per test JVM on a free loopback port and
 * points the tasks at it, before the plugin's Configuration is first read.
 */
public class TestRegistry {
    private static String url;

    public static synchronized String start() throws Exception {
        if (url == null) {
            Process process = new ProcessBuilder("python3", "stubs/registry.py", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            url = line.substring(line.indexOf("http://")).trim();
            System.setProperty("apirepo.backendUrl", url);
        }
        return url;
    }
}
