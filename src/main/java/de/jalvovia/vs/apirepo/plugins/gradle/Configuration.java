package de.jalvovia.vs.apirepo.plugins.gradle;

public class Configuration {

    /**
     * Base URL of the registry backend, with no trailing slash. The system property
     * "apirepo.backendUrl" overrides it.
     */
    public static final String BACKEND_URL = System.getProperty("apirepo.backendUrl", "https://registry-backend.example");
}
