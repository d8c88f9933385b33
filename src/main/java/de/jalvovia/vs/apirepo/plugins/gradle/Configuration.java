package de.jalvovia.vs.apirepo.plugins.gradle;

public class Configuration {

    /**
     * Base URL of the registry backend, with no trailing slash.
     */
    public static final String BACKEND_URL = "https://registry-backend.example";
}
